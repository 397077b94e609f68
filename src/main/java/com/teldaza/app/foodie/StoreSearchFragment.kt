package com.teldaza.app.foodie

import android.content.Context
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

fun View.hideKeyboard() {
    val inputMethodManager = this.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(this.windowToken, 0)
}

fun EditText.onDone(callback: () -> Unit) {
    // Forces a single-line field with a search action key.
    imeOptions = EditorInfo.IME_ACTION_SEARCH
    maxLines = 1
    // Any editor action triggers the callback
    setOnEditorActionListener { _, _, _ ->
        callback.invoke()
        // Returning true consumes the action, so the default IME handling does not also run.
        true
    }
}
