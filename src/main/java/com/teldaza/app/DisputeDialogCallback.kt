/*
 * Forwards a chosen dispute reason's id and text, with the stored history item id, to
 * HistoryFragment.createDispute.
 */
package com.teldaza.app

internal class DisputeSelectedCallback(private val fragment: HistoryFragment, private val id: String) :
    Function2<Int, String, Unit> {
    override fun invoke(rid: Int, reason: String) {
        fragment.createDispute(rid, reason, id)
    }
}
