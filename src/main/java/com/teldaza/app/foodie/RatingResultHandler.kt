/*
 * Request callback: on error it shows the no-internet alert, while on success it stores the order
 * id with status COMPLETED in the previous back-stack entry's saved state and goes back.
 */
package com.teldaza.app.foodie

import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController

import com.teldaza.app.BaseActivity

internal class RatingResultHandler(private val fragment: OrderFragment) : (BaseActivity.ReqRes) -> Unit {

    override fun invoke(res: BaseActivity.ReqRes) {
        // Check error
        if(res.err != null) {
            fragment.showNoInternetAlert()
            return
        }

        // Send result to previous fragment
        fragment.findNavController().previousBackStackEntry?.savedStateHandle?.set(
            "order",
            bundleOf(
                "id" to fragment.order_id,
                "status" to "COMPLETED"
            ))

        // This runs after the result is stored, so the previous entry already holds it.
        fragment.baseActivity.onBackPressed()
    }
}
