/*
 * Shows a paged feed of posts in a RecyclerView, where the user can like, share or delete a post
 * and add a new one. onCreateView builds the view once, wires an Adapter that shares the
 * fragment's list object, and starts getData for the first page. A scroll listener calls loadMore
 * to append later pages by following next_page_url. Row buttons call back with the post id and an
 * event name, and the fragment turns these into delete or like requests sent with OkHttp,
 * switching to the UI thread before it touches the list or adapter. The add button loads the
 * user's stores once, then opens a dialog whose result is inserted at the top.
 */
package com.teldaza.app

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.google.gson.GsonBuilder

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class ExploreFragment: BaseFragment() {

    /**
     * Holds the inflated root so that later onCreateView calls return the same view without
     * building it again or fetching the first page again.
     */
    var v: View? = null
    lateinit var recyclerView: RecyclerView
    lateinit var animationView: LottieAnimationView
    lateinit var progressBar: ProgressBar
    lateinit var addIV: ImageView
    /**
     * Stays null until getUserStores succeeds. A null value makes onClickAdd fetch the stores
     * before opening the dialog.
     */
    var stores: List<Store>? = null

    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Setup runs only when no view has been cached yet. When the fragment's view is created
        // again, the old view is returned with its adapter, listeners and loaded rows as they
        // were.
        if(v == null){
            v = inflater.inflate(R.layout.fragment_explore, container, false)
            v!!.setNavTitle(appInfo.strings.getWord("explorePageTitle"))
            recyclerView = v!!.findViewById(R.id.recyclerView)
            animationView = v!!.findViewById(R.id.animationView)
            progressBar = v!!.findViewById(R.id.progressBar)
            addIV = v!!.findViewById(R.id.addIV)
            addIV.visibility = View.VISIBLE
            addIV.setOnClickListener { onClickAdd() }
            progressBar.visibility = View.GONE
            progressBar.indeterminateTintList = ColorStateList.valueOf(appInfo.colors.primary)
            layoutManager = LinearLayoutManager(baseActivity)
            recyclerView.layoutManager = layoutManager
            // The adapter gets the same MutableList object as the fragment. The fragment never
            // reassigns list and only changes its contents, so both always see the same rows.
            adapter = Adapter(
                isArabic = isArabic,
                list,
                onClickButtons = { id: Int, event: String  ->
                    if(event == "delete"){
                        // The request is sent only after the user confirms. The loading dialog is
                        // shown here and is dismissed on every failure or response path below.
                        baseActivity.showConfirmAlert(appInfo.strings.getWord("AreYouSure"), completion = {
                            val activity = baseActivity
                            activity.loadingDialog?.show()
                            val request = Request.Builder()
                                .url("${(baseActivity as MainActivity).sm.d}/api/v1/user/explore/delete/$id")
                                .delete(FormBody.Builder().add("asd", "asd").build())
                                .addHeader("Authorization", "Bearer ${DefaultUtils.getToken(activity)}")
                                .build()
                            activity.client?.newCall(request)?.enqueue(object : Callback{
                                override fun onFailure(call: Call, e: IOException) {
                                    activity.runOnUiThread {
                                        activity.loadingDialog?.dismiss()
                                        activity.showErrorAlert(appInfo.strings.getWord("noInternetConnection"))
                                    }
                                }

                                // The body is read on the OkHttp callback thread, before the
                                // switch to the UI thread, so the UI work only handles the string.
                                override fun onResponse(call: Call, response: Response) {
                                    val responseBody = response.body?.string()
                                    Log.e("e", responseBody ?: "")
                                    activity.runOnUiThread {
                                        activity.loadingDialog?.dismiss()
                                        try {
                                            val json = responseBody?.let { JSONObject(it) }
                                            if(json?.getString("statusCode") == "200"){
                                                // The post is looked up again by id rather than by a
                                                // stored position, because rows may have been added
                                                // or removed while the request ran.
                                                val pos = list.indexOfFirst { it.id == id }
                                                if(pos != -1){
                                                    list.removeAt(pos)
                                                    adapter.notifyItemRemoved(pos)
                                                    // Leaving the block here is the only way to skip the
                                                    // error alert below. A status other than 200, a post
                                                    // no longer in the list, or a body that fails to
                                                    // parse (swallowed by the catch) all end in the
                                                    // alert.
                                                    return@runOnUiThread
                                                }
                                            }
                                        }catch (_: Exception){}
                                        activity.showErrorAlert(appInfo.strings.getWord("noInternetConnection"))
                                    }
                                }
                            })
                        })
                    }else if(event == "like") {
                        makeLike(id)
                    }

                }
            )
            recyclerView.adapter = adapter
            recyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // Example: with 10 rows and row 9 visible, the last row is on screen and
                    // loadMore runs. With one row or none, paging is never triggered from here.
                    val total = layoutManager.itemCount
                    val last = layoutManager.findLastVisibleItemPosition()
                    if(total > 1){
                        if(last >= total-1){
                            loadMore()
                        }
                    }

                }
            })
            getData()
        }

        return v
    }

    /**
     * The completion runs only when the request succeeds with an array. On error an alert is shown
     * and stores stays null, so the next tap on add tries again.
     */
    private fun getUserStores(completion: () -> Unit){
        pGetReq("user/explore/getStores2", isArray = true, loading = true){ it ->
            Log.e("stores", it.toString())
            if(it.err == null && it.resArr != null){
                val storesTemp = mutableListOf<Store>()
                if(it.resArr!!.length() > 0){
                    for (i in 0 until it.resArr!!.length()){
                        val storeJO = it.resArr!!.getJSONObject(i)
                        // Each element must have id, name and name_ar. A missing key throws from
                        // getInt or getString.
                        val store = Store(     storeJO.getInt("id"), storeJO.getString("name"), storeJO.getString("name_ar"))
                        storesTemp += store
                    }
                }
                stores = storesTemp
                completion()
            }else{
                showNoInternetAlert()
            }
        }
    }

    /**
     * Both branches end the same way: an empty store list shows an alert, and otherwise the add
     * dialog opens. The first branch only adds the one-time fetch that fills stores.
     */
    private fun onClickAdd() {
        if(stores == null){
            getUserStores {
                if(stores!!.isEmpty()){
                    showAlert(appInfo.strings.getWord("youHaveNoOrder"))
                    return@getUserStores
                }
                // The dialog's result goes to the top of the list, the adapter is told about the
                // one inserted row, and the list scrolls to the top so the new post is visible.
                AddExploreDialog(list = stores!!, { it ->
                    list.add(0, it)
                    adapter.notifyItemInserted(0)
                    layoutManager.scrollToPositionWithOffset(0,0)
                }).show(baseActivity.supportFragmentManager, "addExplore")
            }
        }else{
            if(stores!!.isEmpty()){
                showAlert(appInfo.strings.getWord("youHaveNoOrder"))
                return
            }
            AddExploreDialog(list = stores!!, { it ->
                list.add(0, it)
                adapter.notifyItemInserted(0)
                layoutManager.scrollToPositionWithOffset(0,0)
            }).show(baseActivity.supportFragmentManager, "addExplore")
        }
    }

    /**
     * Set while a page request is in flight, so loadMore will not start a second request or
     * overlap with getData.
     */
    var isLoading = false

    lateinit var layoutManager: LinearLayoutManager

    var list = mutableListOf<Explore>()
    lateinit var adapter: Adapter

    private fun makeLike(id: Int){
        // The index is computed when the tap arrives. A post that is not in the list is ignored.
        val index = list.indexOfFirst { it.id == id }
        if(index == -1){
            return
        }
        // The flag sent is the opposite of the current state: a liked post sends 0 to unlike, and
        // any other sends 1.
        val like = if(list[index].isLiked){
            "0"
        }else{
            "1"
        }
        baseActivity.loadingDialog?.show()
        val activity = baseActivity
        val formBody = FormBody.Builder()
        formBody.add("like", like)
        formBody.add("store_explore_id", list[index].id.toString())

        val url = "${(baseActivity as MainActivity).sm.d}/api/v1/user/explore/dolike"

        val request = Request.Builder()
            .url(url)
            .post(formBody.build())
            .addHeader("Authorization", "Bearer ${DefaultUtils.getToken(baseActivity)}")
            .build()

        baseActivity.client?.newCall(request)?.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                baseActivity.runOnUiThread {
                    baseActivity.loadingDialog?.dismiss()
                    activity.showNoInternetAlert() }
            }

            override fun onResponse(call: Call, response: Response) {
                // A missing body becomes an empty object. getString("statusCode") then throws
                // JSONException, which leads to the same alert as a network failure.
                val responseBody = response.body?.string() ?: "{}"
                Log.e("body", responseBody)
                try {
                    val json = JSONObject(responseBody)
                    val statusCode = json.getString("statusCode")
                    baseActivity.runOnUiThread {
                        baseActivity.loadingDialog?.dismiss()
                        // The row changes only after the server confirms. Example: likes 5 with
                        // isLiked false sends 1, and on 200 the row shows liked with 6. Any other
                        // status only dismisses the dialog and leaves the row as it was.
                        if(statusCode == "200"){
                            if(like == "0"){
                                list[index].isLiked = false
                                list[index].likes--
                            }else{
                                list[index].isLiked = true
                                list[index].likes++
                            }
                            adapter.notifyItemChanged(index)
                        }
                    }
                }catch (e: JSONException){
                    baseActivity.runOnUiThread {
                        baseActivity.loadingDialog?.dismiss()
                        activity.showNoInternetAlert() }
                }
            }
        })
    }

    private fun getData(){
        // Marked as loading before the request, so a scroll to the end during the first load
        // cannot start loadMore.
        isLoading = true
        pGetReq("user/explore/index2", isArray = false){ it ->
            animationView.visibility = View.GONE
            isLoading = false
            if(it.err != null){
                showNoInternetAlert()
                return@pGetReq
            }
            val explores = mutableListOf<Explore>()
            val exploresArray = it.res!!.getJSONArray("data")
            // The next page link is stored for loadMore. With getString, a JSON null arrives as
            // the text null, which loadMore treats as the end of the feed.
            nextUrl = it.res!!.getString("next_page_url")
            if(exploresArray.length() != 0){
                for (i in 0 until exploresArray.length()){
                    // Each element is turned back into JSON text and mapped to an Explore by Gson.
                    val explore = GsonBuilder().create().fromJson(exploresArray.getJSONObject(i).toString(), Explore::class.java)
                    explores += explore
                }
            }
            // The contents are replaced instead of assigning a new list, because the adapter holds
            // this same list object.
            list.clear()
            list.addAll(explores)
            adapter.notifyDataSetChanged()
        }
    }

    var nextUrl: String? = null

    private fun loadMore(){
        // Paging stops when there is no link, when the link is the text null, or while another
        // page request is running.
        if (nextUrl != null && nextUrl != "null" && !isLoading){
            isLoading = true
            progressBar.visibility = View.VISIBLE
            pGetReqFullUrl(nextUrl!!.getNextUrl(baseActivity), isArray = false){ it ->
                progressBar.visibility = View.GONE
                // isLoading is cleared before the error check. A failed page leaves nextUrl
                // unchanged, so the next scroll to the end asks for the same page again without
                // showing an alert.
                isLoading = false
                if(it.err != null){
                    return@pGetReqFullUrl
                }
                val explores = mutableListOf<Explore>()
                val exploresArray = it.res!!.getJSONArray("data")
                nextUrl = it.res!!.getString("next_page_url")
                if(exploresArray.length() != 0){
                    for (i in 0 until exploresArray.length()){
                        val explore = GsonBuilder().create().fromJson(exploresArray.getJSONObject(i).toString(), Explore::class.java)
                        explores += explore
                    }
                }
                // New rows are appended after the existing ones. The first page is never cleared
                // here.
                list.addAll(explores)
                adapter.notifyDataSetChanged()
            }
        }
    }

    data class Store(val id: Int, val name: String, val name_ar: String)

    class Adapter(val isArabic: Boolean, val list: MutableList<Explore>, val onClickButtons: (id: Int, event: String) -> Unit): RecyclerView.Adapter<Adapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val cell = LayoutInflater.from(parent.context).inflate(R.layout.cell_explore, parent, false)
            return VH(cell)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            // The post id is stored on the holder, so click handlers read the id of whatever post
            // the recycled row shows at click time.
            holder.id = list[position].id


            val primaryColor = (holder.itemView.context as MainActivity).appInfo.colors.primary
            // mutate gives this bar its own drawable state, so the tint does not spread to other
            // views that share the same drawable.
            holder.ratingPriceBar.progressDrawable.mutate().setTint(primaryColor)
            holder.ratingQualityBar.progressDrawable.mutate().setTint(primaryColor)
            holder.shareTV.imageTintList = ColorStateList.valueOf(primaryColor)
            holder.likeCount.setTextColor(primaryColor)
            holder.likeTV.imageTintList= ColorStateList.valueOf(primaryColor)


            if(isArabic){
                holder.storeNameTV.text = list[position].store.store_name_ar
            }else{
                holder.storeNameTV.text = list[position].store.store_name
            }
            holder.ratingPriceTV.text = (holder.itemView.context as MainActivity).appInfo.strings.getWord("explorePrice")
            holder.ratingQualityTV.text = (holder.itemView.context as MainActivity).appInfo.strings.getWord("exploreQuality")
            holder.processingTV.text = (holder.itemView.context as MainActivity).appInfo.strings.getWord("exploreProcessing")

            holder.userNameTV.text = list[position].user.first_name
            holder.itemView.context.showImage(list[position].picture, holder.postImageView, true)
            holder.itemView.context.showImage(list[position].store.picture, holder.storeImageView)
            holder.itemView.context.showImage(list[position].user.picture, holder.userImageView, R.drawable.logo)

            holder.ratingPriceBar.rating = list[position].rating_price.toFloat()
            holder.ratingQualityBar.rating = list[position].rating_quality.toFloat()

            holder.bodyTV.text = list[position].note
            holder.likeCount.text = list[position].likes.toString()

            if(list[position].isLiked){
                holder.likeTV.setImageResource(R.drawable.like)
            }else{
                holder.likeTV.setImageResource(R.drawable.like2)
            }
            holder.likeLL.setOnClickListener { onClickButtons(holder.id, "like") }
            holder.shareTV.setOnClickListener {
                // As like and delete do, the post is found by the holder's id, since rows shift
                // when a post is added at the top or deleted.
                val post = list.firstOrNull { it.id == holder.id } ?: return@setOnClickListener
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.type = "text/plain"
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, holder.itemView.context.getString(R.string.app_name))
                val text = post.store.store_name + "\n" + post.note + "\n" +
                        (holder.itemView.context as MainActivity).appInfo.strings.getWord("googlePlayLink") + "\n" +
                        (holder.itemView.context as MainActivity).appInfo.strings.getWord("appStoreLike")

                shareIntent.putExtra(Intent.EXTRA_TEXT, text)

                holder.itemView.context.startActivity(Intent.createChooser(shareIntent, "Share"))
            }



            // Posts in processing show the processing label and the delete button and hide share.
            // Otherwise the reverse holds, so delete is offered only for posts in processing. Both
            // branches set all three views, because a recycled holder keeps the visibility from
            // its last bind.
            if(list[position].is_inprosses == true){
                holder.shareTV.visibility = View.GONE
                holder.processingTV.visibility = View.VISIBLE
                holder.deleteButton.visibility = View.VISIBLE
            }else{
                holder.shareTV. visibility = View.VISIBLE
                holder.processingTV.visibility = View.GONE
                holder.deleteButton.visibility = View.GONE
            }

            holder.dateTV.text = list[position].created_at.getAbbreviatedFromDateTime("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm")
            holder.deleteButton.setOnClickListener { onClickButtons(holder.id, "delete") }
        }

        override fun getItemCount(): Int {
            return list.size
        }

        class VH(itemView: View): RecyclerView.ViewHolder(itemView) {
            val userNameTV: TextView = itemView.findViewById(R.id.userNameTV)
            val userImageView: ImageView = itemView.findViewById(R.id.userImageView)
            val storeNameTV: TextView = itemView.findViewById(R.id.storeNameTV)
            val storeImageView: ImageView = itemView.findViewById(R.id.storeImageView)
            val postImageView: NodeIV = itemView.findViewById(R.id.postImageView)
            val ratingPriceBar: RatingBar = itemView.findViewById(R.id.ratingPriceBar)
            val ratingQualityBar: RatingBar = itemView.findViewById(R.id.ratingQualityBar)
            val bodyTV: TextView = itemView.findViewById(R.id.bodyTV)
            val likeTV: ImageView = itemView.findViewById(R.id.likeTV)
            val shareTV: ImageView = itemView.findViewById(R.id.shareTV)
            val dateTV: TextView = itemView.findViewById(R.id.dateTV)
            val processingTV: TextView = itemView.findViewById(R.id.processingTV)
            val ratingPriceTV: TextView = itemView.findViewById(R.id.ratingPriceTV)
            val ratingQualityTV: TextView = itemView.findViewById(R.id.ratingQualityTV)
            val likeCount: TextView = itemView.findViewById(R.id.likeCount)
            val deleteButton: ImageView = itemView.findViewById(R.id.deleteButton)
            val likeLL: LinearLayout = itemView.findViewById(R.id.likeLL)
            /**
             * Holds -1 until the first bind sets the post id.
             */
            var id = -1
        }
    }
}
