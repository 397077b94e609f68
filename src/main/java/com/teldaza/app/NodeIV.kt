/*
 * Shows an image view with a Lottie loading animation stacked in one layout. Each constructor
 * stores the inflater and then calls init, which inflates sample_node_i_v into this view and binds
 * both children. The loader is tinted through a value callback that reads the primary color from
 * the hosting MainActivity.
 */
package com.teldaza.app

import android.content.Context
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.SimpleLottieValueCallback

class NodeIV : RelativeLayout {
    lateinit var iv: ImageView
    lateinit var loader: LottieAnimationView
    /**
     * Set in every constructor before init runs, since init inflates through it.
     */
    var mInflater: LayoutInflater

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
            context,
            attrs,
            defStyle
    ) {
        mInflater = LayoutInflater.from(context)
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        mInflater = LayoutInflater.from(context)
        init()
    }

    constructor(context: Context) : super(context) {
        mInflater = LayoutInflater.from(context)
        init()
    }

    /**
     * Inflating with attachToRoot true returns this layout, so findViewById searches the newly
     * added children; iv and loader are lateinit and are bound only here.
     */
    private fun init() { val mRootView = mInflater.inflate(R.layout.sample_node_i_v, this, true)
        iv = mRootView.findViewById(R.id.iv)
        loader = mRootView.findViewById(R.id.loader)
        // Tint the whole loader animation with the app's primary color
        loader.addValueCallback(
                KeyPath("**"),
                LottieProperty.COLOR_FILTER,
                SimpleLottieValueCallback<ColorFilter> {
                    // The callback casts context to MainActivity, so this view must be created
                    // with that activity as its context. SRC_ATOP paints the color only where the
                    // animation is drawn, keeping its transparency.
                    PorterDuffColorFilter(
                            (context as MainActivity).appInfo.colors.primary,
                            PorterDuff.Mode.SRC_ATOP
                    )
                }
        )
    }
}
