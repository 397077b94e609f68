/*
 * Shows the selected hotel's rooms in a list whose prices switch between citizen and foreigner
 * rates, and opens the booking screen for a tapped room. The hotel and city come in through the
 * arguments bundle in onCreate, which must run before onCreateView reads them. The isCitizen flag
 * is shared: the radio group writes it into both the fragment and the adapter. The flag is then
 * passed on to booking along with the hotel, the room and the city.
 */
package com.teldaza.app.hotels

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.teldaza.app.BaseActivity
import com.teldaza.app.BaseFragment
import com.teldaza.app.NodeIV
import com.teldaza.app.R
import com.teldaza.app.customNavigate
import com.teldaza.app.setNavTitle
import com.teldaza.app.setupBackIV
import com.teldaza.app.showHImage

class HotelsRoomsFragment : BaseFragment() {

    /**
     * Caches the inflated view, so a later onCreateView returns it without rebuilding the adapter
     * or adding listeners again.
     */
    var v: View? = null
    lateinit var hotel: Hotel
    lateinit var city: Hotels_City
    lateinit var recyclerView: RecyclerView
    lateinit var adapter: Adapter
    lateinit var radioGroup: RadioGroup
    lateinit var citizenButton: RadioButton
    lateinit var foreignerButton: RadioButton
    /**
     * Starts true, so the list first shows citizen prices until the radio group changes it.
     */
    var isCitizen: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Expects both "hotel" and "city" keys, as newInstance provides; otherwise the lateinit
        // fields stay unset.
        arguments?.let {
            hotel = it.getSerializable("hotel") as Hotel
            city = it.getSerializable("city") as Hotels_City
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_hotels_rooms, container, false)
            v?.apply {
                recyclerView = findViewById(R.id.recyclerView)
                radioGroup = findViewById(R.id.radioGroup)
                citizenButton = findViewById(R.id.citizenButton)
                foreignerButton = findViewById(R.id.foreignerButton)
                setupBackIV { baseActivity.onBackPressed() }
                // Uses the name in the active language, falls back to the other language, and uses
                // an empty string if both are null.
                setNavTitle((if (isArabic) hotel.nombrehtAR ?: hotel.nombreht else hotel.nombreht ?: hotel.nombrehtAR) ?: "")
            }
            citizenButton.buttonTintList = ColorStateList.valueOf(appInfo.colors.primary)
            foreignerButton.buttonTintList = ColorStateList.valueOf(appInfo.colors.primary)

            citizenButton.text = appInfo.strings.getWord("hotelCitizen")
            foreignerButton.text = appInfo.strings.getWord("hotelForeigner")
            // The tap callback reads isCitizen when the row is tapped, so booking gets the
            // currently selected rate type.
            adapter = Adapter(hotel.roomsdata, isCitizen) { room ->
                findNavController()
                    .customNavigate(this@HotelsRoomsFragment, R.id.action_hotelsRoomsFragment_to_hotelBookingFragment, bundleOf(
                        "hotel" to hotel,
                        "room" to room,
                        "isCitizen" to isCitizen,
                        "city" to city
                ))
            }
            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(baseActivity)
            // Any checked id other than citizenButton counts as foreigner; the whole list is
            // refreshed because every row's price changes.
            radioGroup.setOnCheckedChangeListener { _, checkedId ->
                isCitizen = checkedId == R.id.citizenButton
                adapter.isCitizen = isCitizen
                adapter.notifyDataSetChanged()
            }
        }
        return v
    }

    companion object {
        @JvmStatic
        fun newInstance(hotel: Hotel, city: Hotels_City) =
            HotelsRoomsFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("hotel", hotel)
                    putSerializable("city", city)
                }
            }
    }

    /**
     * The fragment mutates isCitizen, then must call notifyDataSetChanged for rows to pick up the
     * change.
     */
    class Adapter(var list: List<Room>, var isCitizen: Boolean, val completion: (room: Room) -> Unit) : RecyclerView.Adapter<Adapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(
                LayoutInflater.from(parent.context).inflate(R.layout.cell_room, parent, false)
            )
        }
        override fun onBindViewHolder(holder: VH, position: Int) {
            // Rooms with null roomphotos get no image call; an empty photo list passes a null path
            // instead.
            list[position].roomphotos?.let {
                holder.itemView.context.showHImage(if (it.isEmpty()) null else it.first().path, holder.nodeIV, true)
            }
            // Foreigner prices get a "$ " prefix, so rprecioEx 80 displays "$ 80"; citizen prices
            // show rprecio as is.
            holder.priceTV.text = if (isCitizen) list[position].rprecio.toString() else "$ ${list[position].rprecioEx}"
            // Casts the cell's context to BaseActivity to read the language flag.
            holder.nameTV.text = if((holder.itemView.context as BaseActivity).isArabic) list[position].rtypoAR else list[position].rtypo
            holder.itemView.setOnClickListener {
                completion(list[position])
            }
        }
        override fun getItemCount(): Int { return list.size }
        /**
         * Looks up the row views once per inflated cell so rebinding reuses them.
         */
        class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val nodeIV: NodeIV = itemView.findViewById(R.id.nodeIV)
            val nameTV: TextView = itemView.findViewById(R.id.nameTV)
            val priceTV: TextView = itemView.findViewById(R.id.priceTV)
        }
    }

}
