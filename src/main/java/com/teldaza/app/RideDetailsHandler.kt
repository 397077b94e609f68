/*
 * Shows a RideDetailsDialog built from a successful reply, or the no-internet alert on error. With
 * neither, it does nothing.
 */
package com.teldaza.app

internal class RideDetailsCallback(private val fragment: HistoryFragment): (BaseActivity.ReqRes) -> Unit {

    override fun invoke(res: BaseActivity.ReqRes) {
        if (res.err != null) {
            fragment.showNoInternetAlert()
        } else if (res.res != null) {
            var details = RideDetails(res.res!!)
            var dialog = RideDetailsDialog(details)
            dialog.show(fragment.childFragmentManager, "RideDetailsDialog")
        }
    }
}
