/*
 * Shows a scrolling list that plays every bundled raw animation next to its resource name. The
 * view is inflated once and kept in v, so later onCreateView calls return the same view without
 * rebuilding the list. The list comes from reflection over R.raw. Three non-animation entries are
 * skipped. Each remaining entry becomes an Item, which Adapter binds to a label and a
 * LottieAnimationView.
 */
package com.teldaza.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView

class AboutUsFragment : BaseFragment() {
    var v: View? = null
    lateinit var recyclerView: RecyclerView
    lateinit var adapter: AboutUsFragment.Adapter
    var list = mutableListOf<AboutUsFragment.Item>()
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The cached view also guards list, a field that the loop only appends to; building the
        // view again would add every entry a second time.
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_about_us, container, false)
            v?.let { v ->
                v.setupBackIV { baseActivity.onBackPressed() }
                v.setNavTitle("About US")
                recyclerView = v.findViewById(R.id.recyclerView)
                recyclerView.setLayoutManager(LinearLayoutManager(baseActivity))
                // Every raw resource except the non-animation files is listed as a Lottie animation
                for (field in R.raw::class.java.fields) {
                    println(field)
                    if (field.name != "map_dark_style" && field.name != "places_keep" && field.name != "counties_code")
                        // For a static field the argument to getInt is ignored, so this reads the
                        // generated resource id constant under its entry name.
                        list.add(Item(field.name, field.getInt(field.name)))
                }
                adapter = Adapter(list)
                recyclerView.setAdapter(adapter)
            }
        }
        return v
    }
    /**
     * name is the raw resource entry name shown as the label; rawId is its resource id.
     */
    data class Item(val name: String, val rawId: Int)
    class Adapter(var list: MutableList<AboutUsFragment.Item>) :
        RecyclerView.Adapter<Adapter.VH>() {
        class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val animationView: LottieAnimationView = itemView.findViewById(R.id.animationView)
            val tv: TextView = itemView.findViewById(R.id.tv)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.cell_about_as, parent, false)
            )
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.tv.text = list[position].name
            // The animation is loaded from the raw resource again on every bind, including when a
            // recycled holder is reused for another row.
            holder.animationView.setAnimation(list[position].rawId)
        }

        override fun getItemCount(): Int { return list.size }
    }
}
