package com.teldaza.app

internal class RideDetailsCallback(private val fragment: HistoryFragment): (BaseActivity.ReqRes) -> Unit {

    /**
     * An error takes precedence over a result; if both are null, nothing is shown.
     */
    override fun invoke(it: BaseActivity.ReqRes) {
        if (it.err != null) {
            fragment.showNoInternetAlert()
        } else if (it.res != null) {
            var details = RideDetails(it.res!!)
            var dialog = RideDetailsDialog(details)
            dialog.show(fragment.childFragmentManager, "RideDetailsDialog")
        }
    }
}
