/*
 * Shows a two-column grid of destination cities for a trip from the city passed in the arguments,
 * then opens booking with the cars found for the chosen pair. onCreate reads the departure city,
 * onCreateView builds the view once, wires the adapter whose tap callback requests prices, and
 * starts getData. getData refills the list the adapter shares by reference and drops the departure
 * city. Because the view is cached, coming back to this fragment reuses the grid without fetching
 * again.
 */
package com.teldaza.app.travel

import android.os.Bundle
import android.util.Log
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

class TravelCityToFragment : BaseFragment() {
    /**
     * Cached root view: onCreateView inflates, wires and fetches only while this is null.
     */
    private var v: View? = null

    /**
     * The adapter holds this same list, so getData clears and refills it in place before
     * notifying.
     */
    var list: MutableList<TravelCity> = ArrayList()
    var cityFrom: TravelCity? = null
    lateinit var adapter: Adapter
    lateinit var animationView: LottieAnimationView
    lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // If the argument is missing or not a TravelCity, cityFrom stays null and getData
            // keeps every city.
            cityFrom = it.getSerializable("city") as? TravelCity
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_travel_city_to, container, false)
            v?.apply {
                setNavTitle(appInfo.strings.getWord("travelCityToTitle"))
                setupBackIV {
                    baseActivity.onBackPressed()
                }
                animationView = findViewById(R.id.animationView)
                recyclerView = findViewById(R.id.recyclerView)
            }
            // The callback receives the tapped city; the request sends the departure id as d and
            // the tapped id as dd.
            adapter = Adapter(list, isArabic) {
                tGetReq(
                    "routs/api/cprecio?d=${cityFrom?.id}&dd=${it.id}",
                    isArray = true,
                    loading = true
                ) { reqRes ->
                    if (reqRes.err != null) {
                        // On a failed request no navigation happens, only the alert.
                        showNoInternetAlert()
                    } else reqRes.resArr?.let { res ->
                        if (res.length() > 0) {
                            // Cars are kept only when their destino equals the tapped id, e.g.
                            // three rows with one other destino give two cars; an empty response
                            // skips navigation entirely, but a non-empty one navigates even if
                            // nothing matches.
                            val newList = mutableListOf<TravelCar>()
                            for (i in 0 until res.length()) {
                                val carJson = res.getJSONObject(i)
                                val car = TravelCar(carJson)
                                if (car.destino == it.id) {
                                    newList.add(car)
                                }
                            }
                            Log.e("newList", newList.toString())
                            // Booking receives both cities and the cars wrapped in CarsList under
                            // the keys cityFrom, cityTo and cars.
                            findNavController().customNavigate(
                                this@TravelCityToFragment,
                                R.id.action_travelCityToFragment_to_travelBookingFragment,
                                bundleOf("cityFrom" to cityFrom, "cityTo" to it, "cars" to CarsList(newList))
                            )
                        }
                    }
                }
            }
            recyclerView.layoutManager = GridLayoutManager(baseActivity, 2)
            recyclerView.adapter = adapter
            // Runs after the adapter is attached, since the response handler notifies it.
            getData()
        }
        return v
    }

    private fun getData() {
        tGetReq(
            "routs/api/ciudad/",
            isArray = true,
            loading = true
        ) { reqRes ->
            animationView.visibility = View.GONE
            // The loading animation is hidden before this check, so a missing array leaves it
            // hidden with the list unchanged.
            reqRes.resArr?.let { res ->
                list.clear()
                for (i in 0 until res.length()) {
                    // Each array element is reparsed from its JSON text into a TravelCity by Gson.
                    val city = GsonBuilder().create()
                        .fromJson(res.get(i).toString(), TravelCity::class.java)
                    // The departure city is not offered as a destination
                    if (cityFrom == null || city.id != cityFrom?.id) {
                        list.add(city)
                    }
                }
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Shows each city's photo and a name chosen by isArabic, and passes the tapped item to
     * completion.
     */
    class Adapter(var list: List<TravelCity>, val isArabic: Boolean, var completion: (TravelCity) -> Unit) : RecyclerView.Adapter<Adapter.VH>() {
        class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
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
            // The cell context must be a MainActivity, or these casts throw.
            holder.textView.setBackgroundColor((holder.itemView.context as MainActivity).appInfo.colors.primary)
            holder.textView.setTextColor((holder.itemView.context as MainActivity).appInfo.colors.textOnPrimary)
            holder.itemView.context.showTImage(list[position].photo, holder.nodeIV, true)
            if (isArabic) {
                holder.textView.text = list[position].ciudadn
            } else {
                holder.textView.text = list[position].ciudadnEN
            }
            // The listener captures the position from bind time.
            holder.itemView.setOnClickListener {
                completion(list[position])
            }
            // Slide direction alternates by position and is mirrored by language: in Arabic
            // position 0 slides right_to_left and position 1 left_to_right, otherwise the reverse.
            if (isArabic) {
                if (position % 2 == 0) {
                    holder.itemView.animation = AnimationUtils.loadAnimation(holder.itemView.context, R.anim.right_to_left)
                } else {
                    holder.itemView?.animation =
                        AnimationUtils.loadAnimation(holder.itemView.context, R.anim.left_to_right)
                }
            } else {
                if (position % 2 != 0) {
                    holder.itemView.animation = AnimationUtils.loadAnimation(holder.itemView.context, R.anim.right_to_left)
                } else {
                    holder.itemView?.animation =
                        AnimationUtils.loadAnimation(holder.itemView.context, R.anim.left_to_right)
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(city: TravelCity) =
            TravelCityToFragment().apply {
                // The key must match the one onCreate reads.
                arguments = Bundle().apply {
                    putSerializable("city", city)
                }
            }
    }
}
