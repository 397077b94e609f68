/*
 * Shows a full-screen, non-cancelable picker of addresses; tapping a row dismisses it and hands
 * that AddressModel to the caller's callback. The constructor copies the given entries and
 * settings. onCreateView builds the view once and caches it in v, optionally puts a "current
 * location" row first, and lets the add button open a map picker whose result is inserted at the
 * top. Every dismiss goes through hideWithAnimation: the fade-out and card-out animations play,
 * then v is cleared and the fragment really closes.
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
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.teldaza.app.taxi.SelectLocationDialog

class SelectAddressDialog : DialogFragment {
    lateinit var adapter : Adapter
    lateinit var card : MaterialCardView
    var v : View? = null
    /**
     * A copy of the caller's entries. The current-location row and map picks are inserted here, so
     * the caller's own list never changes.
     */
    var list = mutableListOf<AddressModel>()
    /**
     * Only the second constructor sets this. An instance built with the no-arg constructor throws
     * if the callback is read.
     */
    private lateinit var completion: (AddressModel) -> Unit
    var isArabic = false
    var appInfo : AppInfo? = null
    private var withCurrentLocation = false
    /**
     * The framework uses this when it recreates the fragment. onCreate then closes such a restored
     * instance at once.
     */
    constructor () : super()

    constructor(appInfo: AppInfo ,
                isArabic : Boolean,
                list : List<AddressModel>,
                withCurrentLocation :Boolean = false,
                completion: (model: AddressModel) -> Unit) : this() {
        this.list.addAll(list)
        this.completion = completion
        this.isArabic = isArabic
        this.appInfo = appInfo
        this.withCurrentLocation = withCurrentLocation
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is built only while v is null, so a second onCreateView returns the same view
        // and does not prepend the current-location row again. dismiss resets v to null.
        if (v == null){
            v = inflater.inflate(R.layout.view_select_address,container,false)
            val titleTV = v!!.findViewById<TextView>(R.id.addressesTitleTV)
            val closeButton = v!!.findViewById<ImageView>(R.id.closeButton)
            val addButton = v!!.findViewById<ImageView>(R.id.addButton)
            val recyclerView = v!!.findViewById<RecyclerView>(R.id.addressesRecyclerView)
            // Colors and strings come from the host activity, which must be a MainActivity. The
            // appInfo passed to the constructor is used only for the adapter.
            val colors = (requireActivity() as MainActivity).appInfo.colors
            card = v!!.findViewById(R.id.card)
            titleTV.setBackgroundColor(colors.primary)
            titleTV.setTextColor(colors.textOnPrimary)
            addButton.imageTintList = ColorStateList.valueOf(colors.textOnPrimary)
            closeButton.imageTintList = ColorStateList.valueOf(colors.textOnPrimary)

            // Back presses and outside touches can't close it. Only the close button or a row tap
            // can, and both go through the animated dismiss.
            isCancelable = false
            closeButton.setOnClickListener {
                dismiss()
            }
            titleTV.text = (requireActivity() as MainActivity).appInfo.strings.getWord("selectAddress")
            recyclerView.layoutManager = LinearLayoutManager(context)

            if (withCurrentLocation){
                val currentLocationAddress = AddressModel()
                currentLocationAddress.title = (requireActivity() as MainActivity).appInfo.strings.getWord("currentLocation")
                // This is added before the adapter exists, so no notify call is needed. Three
                // given addresses become four, with this row at position 0.
                list.add(0,currentLocationAddress)
            }
            // The adapter holds the same list object, so later insertions into list show up in it
            // once notified.
            adapter = Adapter(appInfo!!,this, list,completion)
            recyclerView.adapter = adapter
            addButton.setOnClickListener {
                val mapFragment = SelectLocationDialog { address ->
                    // اضافه کردن آدرس انتخاب شده به لیست آدرس‌ها
                    list.add(0, address)
                    // Without this notify, the RecyclerView would not show the new first row.
                    adapter.notifyItemInserted(0)
                }
                mapFragment.show(requireActivity().supportFragmentManager, "mapFF")

            }
            v!!.animation = AnimationUtils.loadAnimation(requireContext(), R.anim.alpha_in)
            card.animation  = AnimationUtils.loadAnimation(requireContext(), R.anim.card_in)
        }


        return v
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // A non-null bundle means the fragment was restored. It is closed right away through the
        // base dismiss, which skips the exit animation.
        if (savedInstanceState != null) super.dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val relativeLayout = RelativeLayout(activity)
        relativeLayout.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        // The window is transparent and fills the screen, so only the inflated layout and its
        // animations are visible.
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(relativeLayout)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        return dialog
    }

    /**
     * The real dismiss runs only after the fade-out ends. If v is already null, hideWithAnimation
     * does nothing and the fragment stays open.
     */
    override fun dismiss() {
        hideWithAnimation {
            // Cleared so that the next onCreateView inflates and wires a fresh view.
            v = null
            super.dismiss()
        }
    }
    class Adapter(val appInfo: AppInfo, var dialog: DialogFragment, var list: List<AddressModel>, var completion: (address:AddressModel)->Unit) : RecyclerView.Adapter<Adapter.VH>(){
        class VH(itemView : View) : RecyclerView.ViewHolder(itemView) {
            var titleTV : TextView
            var descTV : TextView
            val iv: ImageView
            init {
                titleTV = itemView.findViewById(R.id.titleTV)
                descTV = itemView.findViewById(R.id.descTV)
                iv = itemView.findViewById(R.id.iv)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(LayoutInflater.from(parent.context).inflate(R.layout.cell_select_address,parent,false))

        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val model = list[position]
            holder.iv.imageTintList = ColorStateList.valueOf((appInfo.colors.textColor))
            holder.titleTV.text = model.title
            // Only a non-null, non-empty street shows the description line and the city icon. Any
            // other entry hides the description and shows the pin icon.
            if (model.street != "" && model.street != null){
                holder.descTV.visibility = View.VISIBLE
                holder.descTV.text = model.street
                holder.iv.setImageResource(R.drawable.ic_baseline_location_city_24)
            }else{
                holder.descTV.visibility = View.GONE
                holder.iv.setImageResource(R.drawable.ic_baseline_location_on_24)
            }
            holder.itemView.setOnClickListener {
                // dismiss only starts the animation, so completion runs right away while the
                // fade-out is still playing.
                dialog.dismiss()
                completion(model)
            }
        }

        override fun getItemCount(): Int {
            return list.size
        }

    }
    /**
     * Fades out the whole view and calls completion when the fade ends. Nothing runs at all when v
     * is null.
     */
    fun hideWithAnimation(completion: () -> Unit) {
        if (v != null) {
            val alphaOut = AnimationUtils.loadAnimation(requireContext(), R.anim.alpha_out)
            alphaOut.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(arg0: Animation) {
                    // The card's exit animation starts together with the fade, so both play at the
                    // same time.
                    card.animation  = AnimationUtils.loadAnimation(requireContext(), R.anim.card_out)

                }

                override fun onAnimationRepeat(arg0: Animation) {}
                override fun onAnimationEnd(arg0: Animation) {
                    // Runs only here, so the caller's close logic waits for the fade to finish.
                    completion()

                }
            })

            v!!.startAnimation(alphaOut)
        }
    }

}
