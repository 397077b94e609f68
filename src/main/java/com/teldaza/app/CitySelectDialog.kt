/*
 * Shows a full-screen dialog listing cities. Tapping a row closes the dialog and hands the chosen
 * city to the caller's completion callback. onCreateView inflates the layout once and caches it in
 * v. It colours the title and close button from the host MainActivity's appInfo and connects the
 * nested Adapter, whose row clicks go through the lambda built there. onCreateDialog supplies an
 * untitled, transparent, full-size window to hold that content.
 */
package com.teldaza.app

import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Both arguments have defaults, so an instance built with no arguments shows an empty list and its
 * completion does nothing.
 */
class CitySelectDialog(val list:List<OnboardingFragment.CountryResponseData.Country.City> = listOf(),val completion: (OnboardingFragment.CountryResponseData.Country.City) -> Unit = {}):DialogFragment(){

    // Cached root view. Once it is non-null, onCreateView skips all setup and returns the same
    // view tree.
    var v:View? = null
    lateinit var closeButton:ImageView
    lateinit var recyclerView:androidx.recyclerview.widget.RecyclerView
    lateinit var titleTV:TextView

    lateinit var adapter:Adapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {


        if(v == null){

            v = inflater.inflate(R.layout.dialog_country,container,false)
            v?.apply {
                closeButton = findViewById(R.id.closeButton)
                recyclerView = findViewById(R.id.recyclerView)
                titleTV = findViewById(R.id.titleTV)
            }
            (requireActivity() as MainActivity).appInfo.apply {
                titleTV.setBackgroundColor(colors.primary)
                titleTV.setTextColor(colors.textOnPrimary)
                titleTV.text = strings.getWord("country")

                closeButton.imageTintList = ColorStateList.valueOf(colors.textOnPrimary)
            }

            closeButton.setOnClickListener {
                dismiss()
            }

            // The adapter's click lambda dismisses first and then calls completion, so the caller
            // receives the city while the dialog is already closing.
            adapter = Adapter(list,{
                dismiss()
                completion(it)
            })
            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(requireActivity())

        }



        return v
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NORMAL,android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // A recreated instance gets the default empty list and no-op callback, so after a restore
        // from saved state it closes itself at once.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val main = RelativeLayout(activity)
        main.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT)

        return Dialog(requireContext()).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(main)
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT)
        }
    }


    class Adapter(var list:List<OnboardingFragment.CountryResponseData.Country.City>,val completion: (OnboardingFragment.CountryResponseData.Country.City) -> Unit):
        RecyclerView.Adapter<Adapter.VH>(){

        class VH(itemView: View):RecyclerView.ViewHolder(itemView){
            val tv:TextView = itemView.findViewById(R.id.tv)

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(LayoutInflater.from(parent.context).inflate(R.layout.cell_search_address,parent,false))
        }

        override fun onBindViewHolder(holder: VH, position: Int) {

            // The application object must be App. Its isArabic flag is read on every bind and
            // chooses the language of each row's name.
            val isArabic = (holder.itemView.context.applicationContext as App).isArabic

            holder.apply {
                tv.text = list[position].city_name.getTransCountryCityName(isArabic)
                itemView.setOnClickListener {
                    // The listener captures the position it was bound with, so a tap on row 2
                    // reports list[2].
                    completion(list[position])
                }
            }


        }

        override fun getItemCount(): Int {
            return list.size
        }

    }
}
