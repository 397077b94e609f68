/*
 * Shows a two-column grid of cities loaded from the "api/ciudad/" request, and tapping a city
 * navigates to the hotels screen with that city in the arguments bundle. The root view is cached
 * in v, so inflation, adapter setup and the fetch run only the first time onCreateView is called
 * for this fragment instance. The fragment and its Adapter share one list object, which getData
 * refills in place before telling the adapter to redraw.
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

class HotelsCityFragment : BaseFragment() {
    /**
     * Cached root view; a later onCreateView call returns it unchanged, keeping the loaded cities
     * and skipping another request.
     */
    private var v: View? = null
    /**
     * The adapter keeps a reference to this same list object, so it must be cleared and refilled,
     * never reassigned, or the grid would keep showing the old list.
     */
    var list = mutableListOf<Hotels_City>()
    lateinit var adapter: Adapter
    lateinit var recyclerView: RecyclerView
    lateinit var animationView: LottieAnimationView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return if (v != null) v!!
        else {
            v = inflater.inflate(R.layout.fragment_hotels_city, container, false)


            v!!.setNavTitle(appInfo.strings.getWord("HotelsCityTitle"))
            v!!.setupBackIV {
                baseActivity.onBackPressed()
            }
            animationView = v!!.findViewById(R.id.animationView)
            recyclerView = v!!.findViewById(R.id.recyclerView)
            // The tapped Hotels_City goes into the bundle under "city"; bundleOf throws if the
            // value is not a type a Bundle can hold.
            adapter = Adapter(list, isArabic) {
                findNavController().customNavigate(
                    this,
                    R.id.action_hotelsCityFragment_to_hotelsFragment,
                    bundleOf("city" to it)
                )
            }

            // The span count of 2 is what the per-column parity in onBindViewHolder assumes.
            recyclerView.layoutManager = GridLayoutManager(baseActivity, 2)
            recyclerView.adapter = adapter


            // Called only after adapter is assigned, because the response callback uses the
            // lateinit adapter.
            getData()


            v!!
        }
    }


    fun getData() {
        // The loading animation is hidden on every response; when resArr is null the list is left
        // untouched and the previous content stays visible.
        hGetReq("api/ciudad/", true) { result ->
            animationView.visibility = View.GONE
            result.resArr?.let {
                list.clear()
                // Each array element is turned back into a JSON string and parsed by Gson into a
                // Hotels_City.
                for (i in 0 until it.length()) {
                    list.add(
                        GsonBuilder().create().fromJson(
                            it.get(i).toString(),
                            Hotels_City::class.java
                        )
                    )
                }
                // A full refresh is used because the whole list content was replaced.
                adapter.notifyDataSetChanged()
            }
        }

    }

    class Adapter(
        var list: List<Hotels_City>,
        val isArabic: Boolean,
        var completion: (Hotels_City) -> Unit
    ) :
        RecyclerView.Adapter<Adapter.VH>() {
        class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val nodeIV: NodeIV = itemView.findViewById<NodeIV>(R.id.nodeIV)
            val textView: TextView = itemView.findViewById<TextView>(R.id.textView)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.cell_hotels_city,
                    parent,
                    false
                )
            )
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            // Colors come from the hosting activity, so this cast works only when the item view's
            // context is a MainActivity.
            holder.textView.setBackgroundColor((holder.itemView.context as MainActivity).appInfo.colors.primary)
            holder.textView.setTextColor((holder.itemView.context as MainActivity).appInfo.colors.textOnPrimary)
            holder.itemView.context.showHImage(
                list[position].photo,
                holder.nodeIV,
                true
            )

            // isArabic chooses ciudadnAR over ciudadn for the label.
            holder.textView.text = if (isArabic) list[position].ciudadnAR else list[position].ciudadn
            holder.itemView.setOnClickListener {
                // Uses the position captured at bind time to pick the city passed to the
                // navigation callback.
                completion(list[position])
            }

            // Alternate slide-in direction per column, mirrored for right-to-left layouts
            if (isArabic) {
                if (position % 2 == 0) {
                    holder.itemView.animation =
                        AnimationUtils.loadAnimation(
                            holder.itemView.context,
                            R.anim.right_to_left
                        )

                } else {
                    holder.itemView.animation =
                        AnimationUtils.loadAnimation(
                            holder.itemView.context,
                            R.anim.left_to_right
                        )
                }

            } else {
                // For example, in left-to-right mode position 0 (left column) gets left_to_right
                // and position 1 (right column) gets right_to_left; in Arabic mode position 0 gets
                // right_to_left instead.
                if (position % 2 != 0) {
                    holder.itemView.animation =
                        AnimationUtils.loadAnimation(
                            holder.itemView.context,
                            R.anim.right_to_left
                        )


                } else {
                    holder.itemView.animation =
                        AnimationUtils.loadAnimation(
                            holder.itemView.context,
                            R.anim.left_to_right
                        )
                }
            }
        }

    }

}
