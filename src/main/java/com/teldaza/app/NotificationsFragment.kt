/*
 * Shows the user's notifications as a paged list. On first view creation getData loads the first
 * page and replaces the list. A scroll listener then calls loadMore, which appends each later page
 * from the stored nextUrl. Both methods parse the same "notification" JSON shape into Notification
 * rows and change the list the adapter shares. While a request is pending, isLoading keeps the
 * scroll listener from starting another.
 */
package com.teldaza.app

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.card.MaterialCardView

class NotificationsFragment: BaseFragment() {
    /**
     * Holds the inflated view so that later onCreateView calls, such as a return from the back
     * stack, reuse it and skip setup and the first-page request.
     */
    var v: View? = null
    lateinit var recyclerView: RecyclerView
    lateinit var animationView: LottieAnimationView
    lateinit var progressBar: ProgressBar

    lateinit var layoutManager: LinearLayoutManager
    lateinit var adapter: Adapter
    /**
     * The adapter keeps this same list object, so the list is changed in place with clear and
     * addAll, and rows update only after notifyDataSetChanged.
     */
    var list = mutableListOf<Notification>()
    var nextUrl: String? = null
    /**
     * Set before each request and cleared in its callback before the error check, so a failed
     * request can be retried by scrolling again.
     */
    var isLoading = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_notifications, container, false)
            recyclerView = v!!.findViewById(R.id.recyclerView)
            animationView = v!!.findViewById(R.id.animationView)

            progressBar = v!!.findViewById(R.id.progressBar)
            progressBar.visibility = View.GONE
            progressBar.indeterminateTintList = ColorStateList.valueOf(appInfo.colors.primary)

            layoutManager = LinearLayoutManager(baseActivity)
            recyclerView.layoutManager = layoutManager
            adapter = Adapter(list)
            recyclerView.adapter = adapter

            v!!.setNavTitle(appInfo.strings.getWord("notificationsPageTitle"))

            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)

                    // This runs on every scroll state change, not only when scrolling stops, so
                    // duplicate calls rely on the isLoading guard in loadMore. Example: with 20
                    // rows and last visible position 19, 19 >= 19 triggers a load; with zero or
                    // one row nothing loads.
                    val totalItemCount = layoutManager.itemCount
                    val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()

                    // Fetch the next page once the last item becomes visible
                    if (totalItemCount > 1 && lastVisibleItemPosition >= totalItemCount - 1) {
                        loadMore()
                    }
                }
            })

            getData()
        }
        return v
    }

    private fun loadMore() {
        // getString turns a JSON null into the string "null", so that string and a Kotlin null
        // both mean there is no further page.
        if (nextUrl == null || nextUrl == "null" || isLoading) return

        isLoading = true
        progressBar.visibility = View.VISIBLE

        pGetReqFullUrl(nextUrl!!.getNextUrl(baseActivity), false) {
            progressBar.visibility = View.GONE
            // On error nextUrl is left unchanged, so the next scroll to the end requests the same
            // page again.
            isLoading = false

            if (it.err != null) {
                showNoInternetAlert()
                return@pGetReqFullUrl
            }

            val tempList = mutableListOf<Notification>()
            // A non-error response is assumed to carry res with a "notification" object holding a
            // "data" array and "next_page_url"; a missing key makes these org.json getters throw.
            val notificationsList = it.res!!.getJSONObject("notification")
            val dataArray = notificationsList.getJSONArray("data")
            nextUrl = it.res.getJSONObject("notification").getString("next_page_url")

            if (dataArray.length() != 0) {
                for (i in 0 until dataArray.length()) {
                    val id = dataArray.getJSONObject(i).getInt("id")
                    val title = dataArray.getJSONObject(i).getString("title")
                    val description = dataArray.getJSONObject(i).getString("descriptions")
                    val date = dataArray.getJSONObject(i).getStringValue("created_at")
                    tempList.add(Notification(id, title, description, date))
                }
            }

            // Appends after the existing rows; notifyDataSetChanged rebinds every row, not only
            // the new range.
            list.addAll(tempList)
            adapter.notifyDataSetChanged()
        }
    }

    private fun getData() {
        isLoading = true
        pGetReq("user/notification", false) {
            // The animation is hidden whether the request succeeded or failed.
            animationView.visibility = View.GONE
            isLoading = false

            if (it.err != null) {
                showNoInternetAlert()
                return@pGetReq
            }

            val tempList = mutableListOf<Notification>()
            val notificationsList = it.res!!.getJSONObject("notification")
            val dataArray = notificationsList.getJSONArray("data")
            nextUrl = it.res.getJSONObject("notification").getString("next_page_url")

            if (dataArray.length() != 0) {
                for (i in 0 until dataArray.length()) {
                    val id = dataArray.getJSONObject(i).getInt("id")
                    val title = dataArray.getJSONObject(i).getString("title")
                    val description = dataArray.getJSONObject(i).getString("descriptions")
                    val date = dataArray.getJSONObject(i).getStringValue("created_at")
                    tempList.add(Notification(id, title, description, date))
                }
            }

            // Clearing first makes a reload replace the rows instead of appending them; on error
            // the early return leaves the old rows in place.
            list.clear()
            list.addAll(tempList)
            adapter.notifyDataSetChanged()
        }
    }

    class Adapter(val list: List<Notification>): RecyclerView.Adapter<Adapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(LayoutInflater.from(parent.context).inflate(R.layout.cell_notification, parent, false))
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.titleTV.setTextColor(holder.appInfo.colors.textColor)
            holder.bodyTV.setTextColor(holder.appInfo.colors.textColor)

            holder.titleTV.text = list[position].title
            holder.bodyTV.text = list[position].body
            holder.dateTV.text = list[position].created_at

            val context = holder.itemView.context
            // In dark mode the card outline is removed by setting its stroke width to zero.
            if (context.isDarkMode()) holder.mainCard.strokeWidth = 0
        }

        class VH(itemView: View): RecyclerView.ViewHolder(itemView) {
            /**
             * Casts the row's context to MainActivity to read appInfo, so rows must be inflated
             * from a MainActivity context; any other context throws ClassCastException.
             */
            val appInfo = (itemView.context as MainActivity).appInfo
            val titleTV: TextView = itemView.findViewById(R.id.titleTV)
            val bodyTV: TextView = itemView.findViewById(R.id.bodyTV)
            val dateTV: TextView = itemView.findViewById(R.id.dateTV)
            val mainCard: MaterialCardView = itemView.findViewById(R.id.mainCard)
        }

        override fun getItemCount(): Int {
            return list.size
        }
    }

    data class Notification(
        val id: Int,
        val title: String,
        val body: String,
        val created_at: String
    )
}
