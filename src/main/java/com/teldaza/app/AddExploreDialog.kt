/*
 * Shows a full-screen form where the user picks a store, attaches a cropped photo, rates price and
 * quality, writes a comment and posts it all as one multipart request. onCreateView inflates and
 * wires the view once and caches it in v. Tapping the image asks for storage permission; on grant
 * the cropper opens, and its result fills iv and sets fileBody. Submit checks storeID, fileBody
 * and the comment in that order, encodes iv's current drawable as PNG and sends the form; a parsed
 * reply dismisses the dialog and goes to completion.
 */
package com.teldaza.app

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.graphics.drawable.toBitmap
import androidx.core.view.drawToBitmap
import androidx.fragment.app.DialogFragment
import com.canhub.cropper.CropImageContract
import com.canhub.cropper.options
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.GsonBuilder
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * list feeds the store dropdown and the store ID lookup, and completion receives the created
 * Explore after a successful upload. Both come only through the constructor, so an instance built
 * with the defaults shows an empty dropdown and reports to a no-op.
 */
class AddExploreDialog(val list: List<ExploreFragment.Store> = listOf(), val completion: (explore: Explore) -> Unit = {}) : DialogFragment() {
    lateinit var iv:ImageView
    private lateinit var submitButton: MaterialButton
    // Holds the inflated layout so later onCreateView calls return the same view without inflating
    // again or adding listeners a second time.
    var v: View? = null
    lateinit var appCompatTextView: AutoCompleteTextView
    lateinit var et: EditText
    lateinit var addImageTV: TextView
    lateinit var ratingQualityBar: RatingBar
    lateinit var ratingQualityTV: TextView
    lateinit var ratingPriceBar: RatingBar
    lateinit var ratingPriceTV: TextView
    lateinit var titleTV: TextView
    lateinit var closeButton: ImageView
    lateinit var textInputLayout: TextInputLayout
    // Stays null until a dropdown item is clicked; the submit handler refuses to send while it is
    // null.
    var storeID:Int? = null
    var localPath: Uri? = null
    // Set only by a successful crop result while a context is attached; submit treats null as "no
    // image chosen".
    var fileBody: MultipartBody.Part? = null

    // Registered as a property initializer, so the launcher exists before the fragment starts,
    // which registerForActivityResult requires.
    private val cropImage =
        registerForActivityResult(CropImageContract()) { result ->
            if (result.isSuccessful) {
                iv.setImageURI(result.uriContent)
                // If the fragment has no context when the result arrives, fileBody becomes null
                // and submit will still ask for an image.
                fileBody = context?.let {
                    val file =
                        getBitmapFromPath(result.getUriFilePath(it, true).toString())
                    MultipartBody.Part.createFormData("picture[]", file.name, file.asRequestBody("image/*".toMediaType()))
                }
            }
        }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (v == null) {
            v = inflater.inflate(R.layout.dialog_add_explore, container, false)
            v?.let { v ->
                titleTV = v.findViewById(R.id.titleTV)
                closeButton = v.findViewById(R.id.closeButton)
                addImageTV = v.findViewById(R.id.addImageTV)
                iv = v.findViewById(R.id.iv)
                et = v.findViewById(R.id.et)
                ratingPriceTV = v.findViewById(R.id.ratingPriceTV)
                ratingPriceBar = v.findViewById(R.id.ratingPriceBar)
                ratingQualityTV = v.findViewById(R.id.ratingQualityTV)
                ratingQualityBar = v.findViewById(R.id.ratingQualityBar)
                submitButton = v.findViewById(R.id.submitButton)
                textInputLayout = v.findViewById(R.id.textInputLayout)
                appCompatTextView = v.findViewById(R.id.appCompatTextView)
            }

            // With the app language "ar", each store shows name_ar, otherwise name; names keeps
            // the same order as list.
            val names = list.map { if (DefaultUtils.getLang(requireActivity()) == "ar") it.name_ar else it.name}
            val options = ArrayAdapter(requireActivity(), android.R.layout.simple_dropdown_item_1line, names)
            appCompatTextView.setAdapter(options)
            // The position refers to the filtered dropdown, so map the chosen name back to the full list
            appCompatTextView.setOnItemClickListener { parent, _, position, _ ->
                storeID = list[names.indexOf(parent.getItemAtPosition(position))].id
            }

            val appInfo = (requireActivity() as MainActivity).appInfo
            titleTV.text = appInfo.strings.getWord("addExplore")
            addImageTV.text = appInfo.strings.getWord("addImage")
            submitButton.text = appInfo.strings.getWord("publish")
            ratingPriceTV.text = appInfo.strings.getWord("explorePrice")
            ratingQualityTV.text = appInfo.strings.getWord("exploreQuality")
            et.hint = appInfo.strings.getWord("addComment")
            textInputLayout.hint = appInfo.strings.getWord("addExploreStore")
            titleTV.setBackgroundColor(appInfo.colors.primary)
            submitButton.setBackgroundColor(appInfo.colors.primary)
            // mutate() gives each bar its own drawable copy, so tinting one does not recolor other
            // RatingBars that share the same drawable state.
            ratingPriceBar.progressDrawable.mutate().setTint(appInfo.colors.primary)
            ratingQualityBar.progressDrawable.mutate().setTint(appInfo.colors.primary)

            titleTV.setTextColor(appInfo.colors.textOnPrimary)
            closeButton.imageTintList = ColorStateList.valueOf(appInfo.colors.textOnPrimary)
            submitButton.setTextColor(appInfo.colors.textOnPrimary)

            // Back presses and touches outside do not close the dialog; only the close button, a
            // successful upload or the settings path in onPermissionDenied dismiss it.
            isCancelable = false

            closeButton.setOnClickListener {
                this.dismiss()
            }

            iv.setOnClickListener {
                checkPermissions()
            }

            submitButton.setOnClickListener {
                val storeID = storeID
                val text = et.text.toString()
                val ratingPrice = ratingPriceBar.rating
                val ratingQuality = ratingQualityBar.rating
                // The checks run in a fixed order and stop at the first failure, so only one alert
                // shows at a time.
                if(storeID == null) {
                    (requireActivity() as BaseActivity).showErrorAlert(appInfo.strings.getWord("pleaseSelectStore"))
                    return@setOnClickListener
                }
                if(fileBody == null) {
                    (requireActivity() as BaseActivity).showErrorAlert(appInfo.strings.getWord("pleaseAddAImage"))
                    return@setOnClickListener
                }
                // isEmpty rejects only "", so a comment of spaces passes.
                if(text.isEmpty()) {
                    (requireActivity() as BaseActivity).showErrorAlert(appInfo.strings.getWord("pleaseAddYourComment"))
                    return@setOnClickListener
                }
                if(fileBody != null) {
                    // The image sent is re-rendered from iv's drawable at 300 by 200 pixels, the
                    // same 3:2 ratio the cropper enforces. The temporary bitmap is recycled once
                    // its bytes are copied out.
                    val pngBytes = iv.drawable.toBitmap(300, 200).run {
                        val bytes = ByteArrayOutputStream().run {
                            // PNG is lossless, so Android ignores the quality value 50 here.
                            compress(Bitmap.CompressFormat.PNG, 50, this)
                            toByteArray()
                        }
                        recycle()
                        bytes
                    }
                    val multipart: MultipartBody = MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("note", text)
                        .addFormDataPart("store_id", storeID.toString())
                        .addFormDataPart("rating_price", ratingPrice.toString())
                        .addFormDataPart("rating_quality", ratingQuality.toString())
                        .addFormDataPart(
                            "picture", "picture.png",
                            pngBytes.toRequestBody("image/png".toMediaTypeOrNull())
                        )
                        .build()
                    val activity = requireActivity() as BaseActivity
                    activity.makeHttpRequest("${(activity as MainActivity).sm.d}/api/v1/user/addExplore2", "POST", multipart, false, true, null) {
                        // A transport error shows the no-internet alert. Otherwise a non-null body
                        // is parsed as Explore, the dialog is dismissed, and completion receives
                        // the result. If both values are null, nothing happens and the dialog
                        // stays open.
                        if (it.err != null) {
                            activity.showNoInternetAlert()
                        } else if (it.res != null) {
                            val explore = GsonBuilder().create().fromJson(it.res.toString(), Explore::class.java)
                            this.dismiss()
                            completion(explore)
                        }
                    }
                }
            }
        }
        return v
    }

    // Writes a PNG of iv's current on-screen rendering at full quality to filePath, replacing any
    // content there, and returns that file.
    fun getBitmapFromPath(filePath: String): File {
        val file = File(filePath)
        val outputStream = FileOutputStream(file)
        val bitmap = iv.drawToBitmap()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
        outputStream.flush()
        outputStream.close()
        return file
    }

    // Only a granted permission opens the cropper. A denial offers a shortcut to the app's
    // settings page, and only when the host is MainActivity.
    fun checkPermissions() {
        Dexter.withContext(requireActivity())
            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                    cropImage.launch(options {
                        // The 3:2 crop ratio matches the 300 by 200 bitmap built on submit.
                        setAspectRatio(3,2)
                        setOutputCompressQuality(100)
                        // Gallery picking is always offered; the camera option follows the
                        // isCameraEnable flag in appInfo.
                        setImageSource(true, (requireActivity() as MainActivity).appInfo.bools.getBool("isCameraEnable"))
                    })
                }

                override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {
                    // Continuing the request lets the system prompt appear without a custom
                    // explanation first.
                    token?.continuePermissionRequest()
                }

                override fun onPermissionDenied(response: PermissionDeniedResponse) {
                    if (requireActivity() is MainActivity) {
                        val mainActivity = requireActivity() as MainActivity
                        mainActivity.showAlert(mainActivity.appInfo.strings.getWord("storagePlease")) {
                            // The dialog closes before the settings screen opens, so the user
                            // comes back to the host screen rather than a half-filled form.
                            this@AddExploreDialog.dismiss()
                            val intent = Intent()
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            val uri = Uri.fromParts("package", mainActivity.packageName, null)
                            intent.data = uri
                            // FLAG_ACTIVITY_NEW_TASK opens the app details screen as its own task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            mainActivity.startActivity(intent);
                        }
                    }
                }
            }).check()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // A dialog restored from saved state is dismissed at once, because a recreated instance
        // would have only the default empty list and no-op callback.
        if (savedInstanceState != null) dismiss()
    }

    @Suppress("DEPRECATION")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This empty RelativeLayout is only the initial content; DialogFragment places the view
        // returned by onCreateView into the dialog.
        val mLayout = RelativeLayout(activity)
        mLayout.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)

        val mDialog = Dialog(requireActivity())
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mDialog.setContentView(mLayout)
        // A transparent window background with match-parent size lets the inflated layout fill the
        // screen without the default dialog frame showing.
        mDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mDialog.window!!.setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        return mDialog
    }
}
