/*
 * Sets enabled on a view and, when it is a ViewGroup, on every descendant, depth-first.
 */
package com.teldaza.app

import android.view.View
import android.view.ViewGroup

fun View.setEnabledRecursively(enabled: Boolean) {
    this.isEnabled = enabled
    if (this is ViewGroup) {
        (0 until this.childCount)
            .map(this::getChildAt)
            .forEach { it.setEnabledRecursively(enabled) }
    }
}
