package com.teldaza.app

import android.graphics.Paint
import android.widget.TextView

/**
 * OR adds the underline flag and keeps any paint flags already set.
 */
fun TextView.underline() {
    paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
}
