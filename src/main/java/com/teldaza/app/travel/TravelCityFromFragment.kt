/*
 * Shows a two-column grid of departure cities loaded from the server. Tapping a city opens the
 * destination screen with that city in the bundle. onCreateView builds the view once and keeps it
 * in v. It wires the adapter to the shared list and then calls getData, which refills that same
 * list and notifies the adapter. The adapter binds each city's photo and localized name, and hands
 * the tapped city back through its completion lambda.
 */
package com.teldaza.app.travel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.google.gson.GsonBuilder
import com.teldaza.app.BaseFragment
import com.teldaza.app.MainActivity
import com.teldaza.app.NodeIV
import com.teldaza.app.R
import com.teldaza.app.customNavigate
import com.teldaza.app.setNavTitle
import com.teldaza.app.setupBackIV
import com.teldaza.app.showTImage

class TravelCityFromFragment : BaseFragment() {

    private var v: View? = null

    lateinit var recyclerView: RecyclerView
    lateinit var animationView: LottieAnimationView
    var list: MutableList<TravelCity> = ArrayList()
    lateinit var adapter: Adapter

    override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflation and setup run only while v is null. Later calls return the kept view as it is,
        // so the listeners, adapter and network request are not set up again.
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_travel_city_from, container, false)
            v?.let {v ->
                v.setNavTitle(appInfo.strings.getWord("travelCityFromTitle"))
                v.setupBackIV {
                    baseActivity.onBackPressed()
                }
                animationView = v.findViewById(R.id.animationView)
                recyclerView = v.findViewById(R.id.recyclerView)

            }
            // The adapter is given the same list object that getData clears and refills, so
            // notifyDataSetChanged alone makes new cities visible. The lambda receives the tapped
            // TravelCity and passes it under the key "city".
            adapter = Adapter(list, isArabic = isArabic ,completion = {
                findNavController().customNavigate(
                    this,
                    R.id.action_travelCityFromFragment_to_travelCityToFragment,
                    bundleOf("city" to it)
                )

            }  )


            recyclerView.layoutManager = GridLayoutManager(baseActivity, 2)
            recyclerView.adapter = adapter

            getData()
        }
        return v
    }

    private fun getData(){
        tGetReq("routs/api/ciudad/", true) {
            // The loading animation is hidden on every callback. If resArr is null, the list keeps
            // its previous contents unchanged.
            animationView.visibility = View.GONE
            if (it.resArr != null) {
                list.clear()
                for (i in 0 until it.resArr.length()) {
                    // Each array element is turned back into a JSON string and parsed into a
                    // TravelCity with a freshly built Gson.
                    val city = GsonBuilder().create().fromJson(it.resArr.get(i).toString() , TravelCity::class.java)
                    list.add(city)
                }
                adapter.notifyDataSetChanged()
            }
        }
    }



    class Adapter(
        var list: List<TravelCity>,
        val isArabic: Boolean,
        var completion: ((TravelCity) -> Unit)
    ): RecyclerView.Adapter<Adapter.VH>(){


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(LayoutInflater.from(parent.context).inflate(R.layout.cell_hotels_city , parent , false))
        }

        override fun getItemCount(): Int = list.size

        override fun onBindViewHolder(holder: VH, position: Int) {

            // Casts the cell's context to MainActivity to read the theme colors from its appInfo.
            // Any other host context would throw here.
            holder.textView.setBackgroundColor((holder.itemView.context as MainActivity).appInfo.colors.primary)
            holder.textView.setTextColor((holder.itemView.context as MainActivity).appInfo.colors.textOnPrimary)
            holder.itemView.context.showTImage(list[position].photo , holder.nodeIV , true)
            // Arabic shows ciudadn; every other language shows ciudadnEN.
            if (isArabic)holder.textView.text = list[position].ciudadn
            else holder.textView.text = list[position].ciudadnEN
            holder.itemView.setOnClickListener {
                // Reads list[position] at click time, using the position captured when the cell
                // was bound.
                completion(list[position])
            }
            // Cells slide in from alternating sides, mirrored for right-to-left text
            if (isArabic){
                // Worked example: in Arabic, position 0 uses right_to_left and position 1 uses
                // left_to_right. Otherwise position 0 uses left_to_right and position 1 uses
                // right_to_left. Either way, the two cells of a grid row enter from opposite
                // sides.
                if(position%2==0){
                    holder.itemView.animation=  AnimationUtils.loadAnimation(holder.itemView.context!! , R.anim.right_to_left )

                }else{
                    holder.itemView.animation=  AnimationUtils.loadAnimation(holder.itemView.context!! , R.anim.left_to_right )

                }}else{
                if(position%2!=0){
                    holder.itemView.animation=  AnimationUtils.loadAnimation(holder.itemView.context!! , R.anim.right_to_left )

                }else{
                    holder.itemView.animation=  AnimationUtils.loadAnimation(holder.itemView.context!! , R.anim.left_to_right )

                }
            }
        }

        /**
         * Looks up the photo view and the label once, when the cell is inflated, so binding does
         * not search the view tree again.
         */
        class VH(itemView: View): RecyclerView.ViewHolder(itemView) {
            val nodeIV: NodeIV =itemView.findViewById(R.id.nodeIV)
            val textView: TextView =itemView.findViewById(R.id.textView)

        }
    }
}
