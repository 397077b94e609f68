/*
 * Shows the user's saved addresses in a list. It lets the user add one through a location picker
 * dialog and delete one with an HTTP DELETE after confirming. The fragment and its nested Adapter
 * share one mutable list: the fragment changes it (insert at the top, remove by id, replace after
 * a fetch) and then calls the matching notify method so the RecyclerView redraws. The view is
 * built once and cached, and the first fetch starts 300 ms after creation. Each of these paths
 * decides whether the empty-state label is visible.
 */
package com.teldaza.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.button.MaterialButton
import com.google.gson.GsonBuilder
import com.teldaza.app.taxi.SelectLocationDialog

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AddressesFragment : BaseFragment(){

    /**
     * Cached root view. Setup runs only while this is null, so a recreated view returns the same
     * tree with no second fetch or listener wiring.
     */
    var v: View? = null
    lateinit var recyclerView: RecyclerView
    lateinit var adapter: Adapter
    /**
     * This same instance is handed to the Adapter, so any change here shows up once the adapter is
     * notified.
     */
    var list = mutableListOf<AddressModel>()
    lateinit var animationView: LottieAnimationView
    private lateinit var emptyTV: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_addresses, container, false)

            v?.setupBackIV {
                baseActivity.onBackPressed()
            }

            v?.setNavTitle(appInfo.strings.getWord("Addresses"))

            recyclerView = v!!.findViewById(R.id.recyclerView)
            animationView = v!!.findViewById(R.id.animationView)

            val addIV = v!!.findViewById<ImageView>(R.id.addIV)
            addIV.visibility = View.VISIBLE

            addIV.setOnClickListener {
                val dialog = SelectLocationDialog { addressModel ->
                    list.add(0, addressModel)
                    adapter.notifyItemInserted(0)
                    emptyTV.visibility = View.GONE
                }
                dialog.show(childFragmentManager, "mapFF")
            }

            // This is assigned before any click can happen, so the add callback above can safely
            // hide it.
            emptyTV = v!!.findViewById(R.id.emptyTV)
            emptyTV.text = appInfo.strings.getWord("emptyAddressList")
            emptyTV.visibility = View.GONE

            recyclerView.layoutManager = LinearLayoutManager(baseActivity)
            adapter = Adapter(list) { id ->
                showConfirmAlert(appInfo.strings.getWord("AreYouSure")) {
                    val activity = baseActivity
                    activity.makeHttpRequest(
                        (activity as MainActivity).sm.d + "/api/v1/user/address/$id",
                        "DELETE", null, false, true, null, true) {
                        if (it.err == null) {
                            // Finds the address by id rather than by tapped position, since
                            // inserts or removals after binding may have shifted positions. If the
                            // id is no longer in the list, nothing is removed.
                            var index = - 1
                            for (i in list.indices) {
                                if (list[i].id == id) {
                                    index = i
                                    break
                                }
                            }
                            if (index != -1) {
                                list.removeAt(index)
                                adapter.notifyItemRemoved(index)
                            }

                            if (list.isEmpty()) emptyTV.visibility = View.VISIBLE

                        }else {
                            activity.showNoInternetAlert()
                        }
                    }
                }
            }
            recyclerView.adapter = adapter

            // Loads after a 300 ms pause, and lifecycleScope cancels the load if the fragment is
            // destroyed first.
            lifecycleScope.launch {
                delay(300)
                getData()
            }
        }
        return v
    }

    private fun getData() {
        animationView.visibility = View.VISIBLE
        pGetReq("user/address", true) {
            animationView.visibility = View.GONE
            if (it.err == null) {
                val tempList = ArrayList<AddressModel>()
                val resArr = it.resArr
                // A missing or empty array leaves the current list untouched, and only a non-empty
                // one replaces it as a whole.
                if (resArr != null && resArr.length() != 0) {
                    for (i in 0 until resArr.length()) {
                        val addressModel = GsonBuilder().create().fromJson(resArr.getJSONObject(i).toString(), AddressModel::class.java)
                        tempList.add(addressModel)
                    }
                    list.clear()
                    list.addAll(tempList)
                    adapter.notifyDataSetChanged()
                }
                // For example, an empty response with nothing added yet shows the empty label.
                if (list.isEmpty()) emptyTV.visibility = View.VISIBLE
            }else {
                showNoInternetAlert()
            }
        }
    }

    /**
     * Displays the list it is given and reports each delete tap as the address id through
     * onDelete.
     */
    class Adapter(var list: List<AddressModel>, val onDelete: (Int) -> Unit): RecyclerView.Adapter<Adapter.VH>() {
        class VH(v: View): RecyclerView.ViewHolder(v) {
            val titleTV: TextView = v.findViewById(R.id.titleTV)
            val addressTV: TextView = v.findViewById(R.id.addressTV)
            val deleteButton: MaterialButton = v.findViewById(R.id.deleteButton)
            var id: Int = 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(LayoutInflater.from(parent.context).inflate(R.layout.cell_address, parent, false))
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            // Colors and button text come from the hosting activity, so the cast requires the list
            // to live inside MainActivity.
            holder.deleteButton.setBackgroundColor((holder.itemView.context as MainActivity).appInfo.colors.primary)
            holder.deleteButton.setTextColor((holder.itemView.context as MainActivity).appInfo.colors.textOnPrimary)
            val addressModel = list[position]
            // A null id becomes 0, and that 0 is what onDelete receives for such a row.
            holder.id = list[position].id ?: 0
            holder.titleTV.text = addressModel.title
            // For example, flat "4B", street "Main St" and landmark "Park" display as "4B, Main
            // St, Park".
            holder.addressTV.text = addressModel.flatNumber +", "+ addressModel.street +", "+ addressModel.landmark

            holder.deleteButton.text = (holder.itemView.context as MainActivity).appInfo.strings.getWord("delete")
            holder.deleteButton.setOnClickListener {
                onDelete(holder.id)
            }
        }

        override fun getItemCount(): Int {
            return list.size
        }
    }
}
