/*
 * Shows the hotels of one city in a two-column grid, loaded from a server request keyed by the
 * city id, and opens a details screen when a cell is tapped. onCreate reads the city from the
 * arguments before onCreateView, which needs it for the title, the request and navigation. The
 * root view is inflated once and cached, so the request runs only on first creation. Results fill
 * a list shared with the nested Adapter, which then redraws, and a cell tap hands its Hotel back
 * to the fragment for navigation.
 */
package com.teldaza.app.hotels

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
import com.teldaza.app.showHImage

class HotelsFragment : BaseFragment() {

    /**
     * Cached root view: once set, later onCreateView calls return it without inflating again or
     * repeating the request.
     */
    private var v: View? = null
    lateinit var city: Hotels_City
    lateinit var animationView: LottieAnimationView
    lateinit var recyclerView: RecyclerView
    lateinit var adapter: Adapter
    /**
     * The same list instance is passed to Adapter, so getData refills it in place and the adapter
     * sees the new items once notified.
     */
    var list: MutableList<Hotel> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The key matches the one newInstance writes; if it is missing, the cast of null to
            // the non-null type throws.
            city = it.getSerializable("city") as Hotels_City
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        if(v == null) {
            v = inflater.inflate(R.layout.fragment_hotels, container, false)
            v!!.setNavTitle(
                if (isArabic) city.ciudadnAR else city.ciudadn,
            )
            v!!.setupBackIV {
                baseActivity.onBackPressed()
            }
            animationView = v!!.findViewById(R.id.animationView)
            recyclerView = v!!.findViewById(R.id.recyclerView)
            // The click callback gets the tapped Hotel, and the bundle carries both it and the
            // city to the details screen.
            adapter = Adapter(list, isArabic){
                findNavController().customNavigate(
                    this,
                    R.id.action_hotelsFragment_to_hotelDetailsFragment,
                    bundleOf("hotel" to it, "city" to city)
                )
            }
            recyclerView.layoutManager = GridLayoutManager(baseActivity, 2)
            recyclerView.adapter = adapter
            getData()
        }
        return v
    }
    fun getData() {
        // The callback hides the loading animation first, whatever the response holds.
        hGetReq("api/hotels/?c=${city.id}", true){
            animationView.visibility = View.GONE
            if(it.resArr != null){
                // Clearing before the refill makes a repeated call replace the items, not append
                // to them; when resArr is null the old items stay and the adapter is not notified.
                list.clear()
                val len = it.resArr.length()
                if (len > 0) {
                    for (i in 0 until len ) {
                        // Each array element is turned back into a JSON string and parsed by Gson
                        // into a Hotel, in server order.
                        list.add(
                            GsonBuilder().create()
                                .fromJson(it.resArr.get(i).toString(), Hotel::class.java)
                        )
                    }
                }
                adapter.notifyDataSetChanged()
            }

        }
    }
    companion object {
        @JvmStatic
        fun newInstance(city: Hotels_City) = HotelsFragment().apply {
            arguments = Bundle().apply {
                putSerializable("city", city)
            }
        }
    }
    class Adapter(
        var list: MutableList<Hotel>,
        val isArabic: Boolean,
        var completion: (Hotel) -> Unit
    ): RecyclerView.Adapter<Adapter.VH>(){
        class VH(itemView: View): RecyclerView.ViewHolder(itemView) {
            val nodeIV: NodeIV = itemView.findViewById(R.id.nodeIV)
            val textView: TextView = itemView.findViewById(R.id.textView)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(LayoutInflater.from(parent.context).inflate(R.layout.cell_hotels_city, parent, false))
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            // Assumes the cell's context is a MainActivity, whose appInfo colors give the label
            // its background and text color.
            holder.textView.setBackgroundColor((holder.itemView.context as MainActivity).appInfo.colors.primary)
            holder.textView.setTextColor((holder.itemView.context as MainActivity).appInfo.colors.textOnPrimary)
            holder.itemView.context.showHImage(list[position].photo, holder.nodeIV, true)
            if(isArabic)
                holder.textView.text = list[position].nombrehtAR
            else
                holder.textView.text = list[position].nombreht

            holder.itemView.setOnClickListener {
                // Reads list[position] with the position captured at bind time, so the callback
                // gets the hotel that was shown in this cell.
                completion(list[position])
            }
            // Cells alternate slide direction by position parity, and the choice flips with
            // language: position 3 slides left_to_right in Arabic but right_to_left otherwise.
            if(isArabic){
                if (position % 2 == 0) {
                    holder.itemView.animation = AnimationUtils.loadAnimation(
                        holder.itemView.context,
                        R.anim.right_to_left
                    )
                } else {
                    holder.itemView.animation = AnimationUtils.loadAnimation(
                        holder.itemView.context,
                        R.anim.left_to_right
                    )
                }
            }
            else{
                if (position % 2 != 0) {
                    holder.itemView.animation = AnimationUtils.loadAnimation(
                        holder.itemView.context,
                        R.anim.right_to_left
                    )
                } else {
                    holder.itemView.animation = AnimationUtils.loadAnimation(
                        holder.itemView.context,
                        R.anim.left_to_right
                    )
                }
            }
        }
    }
}
