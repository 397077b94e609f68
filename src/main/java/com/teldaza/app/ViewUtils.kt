/*
 * Shows a system alert that cannot be cancelled, whose single button runs the given callback.
 */
package com.teldaza.app

import android.app.AlertDialog
import android.content.Context

object ViewUtils {

    fun showNormalAlert(context: Context,message: String,callBack: () -> Unit){
        val isArabic = (context.applicationContext as? App)?.isArabic ?: false
        // The button label comes from the app strings when the context is a MainActivity that
        // holds them, otherwise from a fixed label chosen by isArabic.
        val ok = (context as? MainActivity)?.viewModel?.appInfo?.value?.strings?.getWord("ok")
        val okStr = ok ?: if(isArabic) "تم" else "OK"
        AlertDialog.Builder(context)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(okStr) { _, _ ->
                callBack()
            }.show()
    }

}
