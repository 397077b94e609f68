/*
 * Extension functions on a nullable Context that load remote images with Picasso into a plain
 * ImageView or into a NodeIV, which pairs an image view with a loader view. The showImage
 * overloads work only when the context is MainActivity: they strip known host prefixes taken from
 * appInfo.constKeys and then prepend the host for the current mode. showHImage and showTImage
 * instead append the url to sm.hd or sm.td unchanged. A null or empty url, or a missing target
 * view, loads nothing.
 */
@file:JvmName("AppKt")

package com.teldaza.app

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.squareup.picasso.Picasso

fun Context?.showImage(url: String?, iv: ImageView?, placeholder: Int? = null) {
    val activity = this as? MainActivity
    // On any missing input the placeholder is set only when both the placeholder and iv are
    // non-null; otherwise the view is left as it is.
    if (activity == null || url == null || iv == null || url == "") {
        placeholder?.let { iv?.setImageResource(it) }
    } else {
        // Strip any known host prefix, then prepend the one for the current mode
        val withoutHost = url
            .removePrefix(activity.appInfo.constKeys.getKey("sid"))
            .removePrefix(activity.appInfo.constKeys.getKey("pidms"))
            .removePrefix(activity.appInfo.constKeys.getKey("pid"))

        // The url is first reduced to a relative path: a url starting with the "pid" key's value
        // becomes the remainder, for example "/a.png", and then gets the "sid" host when sm.isS is
        // true, or the host keyed by imagesPrefix when it is false.
        val separatedHost = if (activity.sm.isS) {
            activity.appInfo.constKeys.getKey("sid") + withoutHost
        } else {
            activity.appInfo.constKeys.getKey(activity.appInfo.imagesPrefix) + withoutHost
        }

        val request = Picasso.get().load(separatedHost)
        request?.into(iv)
    }
}

fun Context?.showImage(url: String?, nodeIv: NodeIV?, withLoader: Boolean = false) {
    val activity = this as? MainActivity
    // The loader is hidden before any checks, so a spinner left visible by an earlier request is
    // cleared even when this call loads nothing.
    nodeIv?.loader?.visibility = View.GONE
    if (activity == null || url == null || nodeIv == null || url == "") {
    } else {
        // Strip any known host prefix, then prepend the one for the current mode
        val withoutHost = url
            .removePrefix(activity.appInfo.constKeys.getKey("sid"))
            .removePrefix(activity.appInfo.constKeys.getKey("pidms"))
            .removePrefix(activity.appInfo.constKeys.getKey("pid"))

        val separatedHost = if (activity.sm.isS) {
            activity.appInfo.constKeys.getKey("sid") + withoutHost
        } else {
            activity.appInfo.constKeys.getKey(activity.appInfo.imagesPrefix) + withoutHost
        }
        if (withLoader) {
            nodeIv.loader.visibility = View.VISIBLE
            // Both callbacks hide the loader, so it disappears whether the load succeeds or fails.
            Picasso.get().load(separatedHost)?.into(nodeIv.iv, object : com.squareup.picasso.Callback {
                override fun onSuccess() {
                    nodeIv.loader.visibility = View.GONE
                }

                override fun onError(e: java.lang.Exception?) {
                    nodeIv.loader.visibility = View.GONE
                }
            })
        } else {
            Picasso.get().load(separatedHost)?.into(nodeIv.iv)
        }
    }
}

/**
 * The url is appended to sm.hd as given, with no host stripping, so it is expected to be relative.
 */
fun Context?.showHImage(url: String?, nodeIv: NodeIV?, withLoader: Boolean = false) {
    nodeIv?.loader?.visibility = View.GONE
    if (this == null || url == null || nodeIv == null || url == "") {
    } else {
        if (withLoader) {
            nodeIv.loader.visibility = View.VISIBLE
            Picasso.get().load((this as MainActivity).sm.hd + url)?.into(nodeIv.iv, object : com.squareup.picasso.Callback {
                override fun onSuccess() {
                    nodeIv.loader.visibility = View.GONE
                }

                override fun onError(e: java.lang.Exception?) {
                    nodeIv.loader.visibility = View.GONE
                }
            })
        } else {
            Picasso.get().load((this as MainActivity).sm.hd + url)?.into(nodeIv.iv)
        }
    }
}

fun Context?.showHImage(url: String?, iv: ImageView?) {
    if (this == null || url == null || iv == null || url == "") {
    } else {
        Picasso.get().load((this as MainActivity).sm.hd + url)?.into(iv)
    }
}

/**
 * Same flow as showHImage, but the base is sm.td.
 */
fun Context?.showTImage(url: String?, nodeIv: NodeIV?, withLoader: Boolean = false) {
    nodeIv?.loader?.visibility = View.GONE
    if (this == null || url == null || nodeIv == null || url == "") {
    } else {
        if (withLoader) {
            nodeIv.loader.visibility = View.VISIBLE
            Picasso.get().load((this as MainActivity).sm.td + url)?.into(nodeIv.iv, object : com.squareup.picasso.Callback {
                override fun onSuccess() {
                    nodeIv.loader.visibility = View.GONE
                }

                override fun onError(e: java.lang.Exception?) {
                    nodeIv.loader.visibility = View.GONE
                }
            })
        } else {
            Picasso.get().load((this as MainActivity).sm.td + url)?.into(nodeIv.iv)
        }
    }
}

fun Context?.showTImage(url: String?, iv: ImageView?) {
    if (this == null || url == null || iv == null || url == "") {
    } else {
        Picasso.get().load((this as MainActivity).sm.td + url)?.into(iv)
    }
}
