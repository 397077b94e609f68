/*
 * Shows a full-screen invoice for booking hotel rooms and hands confirmation back to the caller.
 * The secondary constructor supplies the hotel, room, citizen flag, room count, tax rate, night
 * count and a completion callback. onCreate sets a full-screen style and closes any instance
 * rebuilt from saved state. onCreateDialog makes a transparent, full-size window. onCreateView
 * inflates the layout once, applies colors and localized labels from MainActivity's app info, and
 * fills in the prices. The booking button closes the dialog and then runs the callback.
 */
package com.teldaza.app.hotels

import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.google.android.material.button.MaterialButton
import com.teldaza.app.BaseActivity
import com.teldaza.app.MainActivity
import com.teldaza.app.R

class HotelInvoiceDialog () : DialogFragment()
{
    /**
     * Defaults for when the empty constructor is used; tax is a multiplier on the subtotal, so
     * 0.15 adds fifteen percent, and completion does nothing until the secondary constructor
     * replaces it.
     */
    lateinit var hotel:Hotel; lateinit var room:Room; var isCitizen = false; var numberOfRooms = 0; var tax = 0.0; var duration = 0; var completion: () -> Unit = {}
    /**
     * This is the only place hotel and room are assigned, so a dialog built without it throws when
     * onCreateView reads them.
     */
    constructor(hotel:Hotel, room:Room, isCitizen:Boolean, numberOfRooms:Int, tax:Double, duration:Int, completion: () -> Unit) : this() {
        this.hotel = hotel; this.room = room; this.isCitizen = isCitizen; this.numberOfRooms = numberOfRooms; this.tax = tax; this.duration = duration; this.completion = completion
    }
    /**
     * Cached root view; later onCreateView calls return it as is, so the bindings, texts and
     * listeners are set up only once.
     */
    var v:View? = null
    lateinit var titleRL:RelativeLayout
    lateinit var titleTV:TextView
    lateinit var closeButton:ImageView
    lateinit var hotelTV:TextView
    lateinit var hotelValueTV:TextView
    lateinit var roomTV:TextView
    lateinit var roomValueTV:TextView
    lateinit var roomCountTV:TextView
    lateinit var roomCountValueTV:TextView
    lateinit var singlePriceTV:TextView
    lateinit var singlePriceValueTV:TextView
    lateinit var durationTV:TextView
    lateinit var durationValueTV:TextView
    lateinit var subtotalTV:TextView
    lateinit var subtotalValueTV:TextView
    lateinit var taxTV:TextView
    lateinit var taxValueTV:TextView
    lateinit var totalTV:TextView
    lateinit var totalValueTV:TextView
    lateinit var bookingButton:MaterialButton

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // The view is built only once and reused afterwards
        if (v == null)
        {
            // Inflated without attaching to container because the DialogFragment attaches the
            // returned view itself.
            v = inflater.inflate(R.layout.dialog_hotel_invoice,container,false)
            v?.let { view ->
                titleRL = view.findViewById(R.id.titleRL)
                titleTV = view.findViewById(R.id.titleTV)
                closeButton = view.findViewById(R.id.closeButton)
                hotelTV = view.findViewById(R.id.hotelTV)
                hotelValueTV = view.findViewById(R.id.hotelValueTV)
                roomTV = view.findViewById(R.id.roomTV)
                roomValueTV = view.findViewById(R.id.roomValueTV)
                roomCountTV = view.findViewById(R.id.roomCountTV)
                roomCountValueTV = view.findViewById(R.id.roomCountValueTV)
                singlePriceTV = view.findViewById(R.id.singlePriceTV)
                singlePriceValueTV = view.findViewById(R.id.singlePriceValueTV)
                durationTV = view.findViewById(R.id.durationTV)
                durationValueTV = view.findViewById(R.id.durationValueTV)
                subtotalTV = view.findViewById(R.id.subtotalTV)
                subtotalValueTV = view.findViewById(R.id.subtotalValueTV)
                taxTV = view.findViewById(R.id.taxTV)
                taxValueTV = view.findViewById(R.id.taxValueTV)
                totalTV = view.findViewById(R.id.totalTV)
                totalValueTV = view.findViewById(R.id.totalValueTV)
                bookingButton = view.findViewById(R.id.bookingButton)
            }

            (requireActivity() as MainActivity).appInfo.colors.let { colors ->
                titleRL.setBackgroundColor(colors.primary)
                titleTV.setTextColor(colors.textOnPrimary)
                bookingButton.setBackgroundColor(colors.primary)
                bookingButton.setTextColor(colors.textOnPrimary)
                closeButton.imageTintList = ColorStateList.valueOf(colors.textOnPrimary)
            }

            // Closing only dismisses; completion is not called.
            closeButton.setOnClickListener {dismiss()}

            (requireActivity() as MainActivity).appInfo.strings.let { strings->
                titleTV.text = strings.getWord("hotelInvoiceTitle")
                hotelTV.text = strings.getWord("hotel")
                roomTV.text = strings.getWord("room")
                roomCountTV.text = strings.getWord("hotelRoomCount")
                singlePriceTV.text = strings.getWord("hotelSinglePrice")
                durationTV.text = strings.getWord("hotelDuration")
                subtotalTV.text = strings.getWord("hotelSubtotal")
                taxTV.text = strings.getWord("hotelTax")
                totalTV.text = strings.getWord("hotelTotal")
                bookingButton.text = strings.getWord("hotelBooking")

                // Chooses between the Arabic and default name fields of the hotel and room below.
                var isArabic = false
                (requireActivity() as BaseActivity).let {
                    isArabic = it.isArabic
                }
                hotelValueTV.text = if (isArabic) hotel.nombrehtAR else hotel.nombreht
                roomValueTV.text = if (isArabic) room.rtypoAR else room.rtypo
                roomCountValueTV.text = numberOfRooms.toString()
                // Citizens see rprecio and everyone else rprecioEx; this same choice feeds the
                // subtotal, tax and total.
                singlePriceValueTV.text = (if (isCitizen) room.rprecio else room.rprecioEx).toString()
                durationValueTV.text = "$duration ${strings.getWord("night")}"
                // Subtotal is price times rooms times nights, with a missing price counted as 0;
                // for example price 200, 2 rooms and 3 nights give 1200.
                subtotalValueTV.text = (((if (isCitizen) room.rprecio else room.rprecioEx) ?: 0) * numberOfRooms * duration).toString()
                // Tax is the rate times the subtotal, truncated toward zero by toInt; with rate
                // 0.15 and subtotal 1201 this gives 180.15, shown as 180.
                taxValueTV.text = (tax * (((if (isCitizen) room.rprecio else room.rprecioEx) ?: 0) * numberOfRooms * duration)).toInt().toString()
                // Total adds the truncated tax to a recomputed subtotal, so it always matches the
                // two figures shown above it; the example gives 1200 + 180 = 1380.
                totalValueTV.text = ((tax * (((if (isCitizen) room.rprecio else room.rprecioEx) ?: 0) * numberOfRooms * duration)).toInt() + (((if (isCitizen) room.rprecio else room.rprecioEx) ?: 0) * numberOfRooms * duration)).toString()
            }

            bookingButton.setOnClickListener {
                // Dismissal comes first, so the dialog is already closing when completion runs.
                dismiss()
                completion()
            }
        }

        return v
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // The full-screen no-title theme lets the invoice cover the whole screen.
        setStyle(STYLE_NORMAL,android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // After a configuration change or process restore the fragment is recreated through the
        // empty constructor without its booking data, so it closes immediately.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        // An empty RelativeLayout sized to fill its parent serves as the dialog's initial content.
        val view = RelativeLayout(activity)
        view.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        // A transparent window background means only the inflated layout's own drawing is visible.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The window is stretched to the full screen size, matching the full-screen theme.
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return dialog
    }
}
