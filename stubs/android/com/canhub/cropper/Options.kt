// Stand-in for the cropper's `options { }` builder, which the served Android-Image-Cropper version
// no longer has; it fills the library's real CropImageOptions. Only what the app calls.
package com.canhub.cropper

import android.net.Uri

fun options(uri: Uri? = null, builder: OptionsBuilder.() -> Unit = {}): CropImageContractOptions =
    CropImageContractOptions(uri, OptionsBuilder().apply(builder).options)

class OptionsBuilder {
    val options = CropImageOptions()

    fun setAspectRatio(x: Int, y: Int) {
        options.aspectRatioX = x
        options.aspectRatioY = y
        options.fixAspectRatio = true
    }

    fun setCropShape(shape: CropImageView.CropShape) {
        options.cropShape = shape
    }

    fun setImageSource(includeGallery: Boolean, includeCamera: Boolean) {
        options.imageSourceIncludeGallery = includeGallery
        options.imageSourceIncludeCamera = includeCamera
    }

    fun setOutputCompressQuality(quality: Int) {
        options.outputCompressQuality = quality
    }
}
