/*
 * Collects guest details, room count and stay dates for one hotel room, then sends a reservation
 * to the server. `newInstance` packs the hotel, room, city and citizen flag into arguments, which
 * `onCreate` reads back before any view exists. `onCreateView` builds the view once and wires the
 * two date pickers, which share the check-in state: check-out can only be picked after check-in.
 * The booking button validates every field, counts nights with `getDaysBetweenDates` and opens
 * `HotelInvoiceDialog`, whose callback computes the total and calls `registerRoom`. `registerRoom`
 * posts the JSON asynchronously and reports the result back on the UI thread.
 */
package com.teldaza.app.hotels

import android.app.DatePickerDialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.navigation.fragment.findNavController
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.teldaza.app.BaseFragment
import com.teldaza.app.DefaultUtils
import com.teldaza.app.MainActivity
import com.teldaza.app.R
import com.teldaza.app.getIntValue
import com.teldaza.app.setNavTitle
import com.teldaza.app.setupBackIV
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class HotelBookingFragment : BaseFragment() {

    lateinit var hotel: Hotel
    lateinit var room: Room
    lateinit var city: Hotels_City
    /**
     * Chooses between `rprecio` and `rprecioEx` when pricing, and sets the nationality code that
     * is sent; it stays true unless the arguments say otherwise.
     */
    var isCitizen = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments must carry "hotel", "room" and "city", as `newInstance` writes them. If
        // arguments are null, these lateinit fields stay unset and the first read of them throws.
        arguments?.let {
            hotel = it.getSerializable("hotel") as Hotel
            room = it.getSerializable("room") as Room
            isCitizen = it.getBoolean("isCitizen", true)
            city = it.getSerializable("city") as Hotels_City
        }
        requireActivity().onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The callback disables itself before calling `onBackPressed`. Otherwise the
                // dispatcher would hand the same back press to this callback again and loop.
                isEnabled = false
                hideKeyboard()
                requireActivity().onBackPressed()
            }
        })
    }



    lateinit var firstNameTextInputLayout: TextInputLayout

    lateinit var firstNameET: TextInputEditText

    lateinit var lastNameTextInputLayout: TextInputLayout

    lateinit var lastNameET: TextInputEditText

    lateinit var phoneTextInputLayout: TextInputLayout

    lateinit var phoneTextInputEditText: TextInputEditText

    lateinit var roomsTextInputLayout: TextInputLayout

    lateinit var roomsTextInputEditText: TextInputEditText

    lateinit var notesTextInputLayout: TextInputLayout

    lateinit var notesTextInputEditText: TextInputEditText

    lateinit var checkInTextInputLayout: TextInputLayout

    lateinit var checkInTextInputEditText: TextInputEditText

    lateinit var checkOutTextInputLayout: TextInputLayout

    lateinit var checkOutTextInputEditText: TextInputEditText

    lateinit var bookingButton: MaterialButton

    /**
     * `checkInDate` sets the lower bound of the check-out picker. The two strings are the unpadded
     * "year-month-day" text shown in the fields and sent to the server; null means not yet picked.
     */
    private var checkInDate: Date? = null
    var checkInDateToSend: String? = null
    var checkOutDateToSend: String? = null

    /**
     * The view is cached, so a later `onCreateView` call returns the same view, with its typed
     * text and listeners, and the setup block below runs only once.
     */
    var v: View? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        if (v == null) {
            v = inflater.inflate(R.layout.fragment_hotel_booking, container, false)

            v?.apply {

                firstNameTextInputLayout = findViewById(R.id.firstNameTextInputLayout)

                firstNameET = findViewById(R.id.firstNameET)

                lastNameTextInputLayout = findViewById(R.id.lastNameTextInputLayout)

                lastNameET = findViewById(R.id.lastNameET)

                phoneTextInputLayout = findViewById(R.id.phoneTextInputLayout)

                phoneTextInputEditText = findViewById(R.id.phoneTextInputEditText)

                roomsTextInputLayout = findViewById(R.id.roomsTextInputLayout)

                roomsTextInputEditText = findViewById(R.id.roomsTextInputEditText)

                notesTextInputLayout = findViewById(R.id.notesTextInputLayout)

                notesTextInputEditText = findViewById(R.id.notesTextInputEditText)

                checkInTextInputLayout = findViewById(R.id.checkInTextInputLayout)

                checkInTextInputEditText = findViewById(R.id.checkInTextInputEditText)

                checkOutTextInputLayout = findViewById(R.id.checkOutTextInputLayout)

                checkOutTextInputEditText = findViewById(R.id.checkOutTextInputEditText)

                bookingButton = findViewById(R.id.bookingButton)

                setupBackIV {
                    baseActivity.onBackPressed()
                }

                // Uses `nombrehtAR` when `isArabic`, falling back to `nombreht`, and the reverse
                // otherwise. The title is empty only when both are null.
                var title = if (isArabic) hotel.nombrehtAR
                ?: hotel.nombreht else hotel.nombreht ?: hotel.nombrehtAR
                setNavTitle(title ?: "")
            }

            listOf(
                firstNameTextInputLayout,
                lastNameTextInputLayout,
                phoneTextInputLayout,
                roomsTextInputLayout,
                notesTextInputLayout,
                checkInTextInputLayout,
                checkOutTextInputLayout,
                ).forEach {
                // Tints each layout's end icon with the text colour so the icons match the labels.
                it.setEndIconTintList(ColorStateList.valueOf(resources.getColor(R.color.textColor, null)))

            }

            firstNameTextInputLayout.hint = appInfo.strings.getWord("hotelFirstName")
            lastNameTextInputLayout.hint = appInfo.strings.getWord("hotelLastName")
            phoneTextInputLayout.hint = appInfo.strings.getWord("hotelPhone")
            roomsTextInputLayout.hint = appInfo.strings.getWord("hotelRoomCount")
            notesTextInputLayout.hint = appInfo.strings.getWord("hotelNotes")
            checkInTextInputLayout.hint = appInfo.strings.getWord("hotelCheckIn")
            checkOutTextInputLayout.hint = appInfo.strings.getWord("hotelCheckOut")
            bookingButton.text = appInfo.strings.getWord("hotelBooking")
            bookingButton.setBackgroundColor(appInfo.colors.primary)
            bookingButton.setTextColor(appInfo.colors.textOnPrimary)

            checkInTextInputEditText.setOnClickListener {
                hideKeyboard()
                val cal = Calendar.getInstance() // Get current date

                // The picker opens on today's date.
                val year = cal[Calendar.YEAR]
                val month = cal[Calendar.MONTH]
                val day = cal[Calendar.DAY_OF_MONTH]
                // Create the DatePickerDialog
                val datePickerDialog = DatePickerDialog(
                    baseActivity, R.style.datePicker, // Optional style, or use 0 for default
                    DatePickerDialog.OnDateSetListener { view, selectedYear, selectedMonth, selectedDay ->
                        // Handle the selected date
                        checkInDateToSend = "$selectedYear-${selectedMonth + 1}-$selectedDay"
                        checkInTextInputEditText.setText(checkInDateToSend)
                        // Only the date parts are set, so `checkInDate` keeps the current time of
                        // day. The check-out minimum below is counted from that instant.
                        val cal = Calendar.getInstance()
                        cal.set(selectedYear, selectedMonth, selectedDay)
                        checkInDate = cal.time
                        // A check-out no longer after the new check-in is cleared, to be picked again
                        if (checkOutDateToSend != null && getDaysBetweenDates(checkInDateToSend!!, checkOutDateToSend!!, "yyyy-MM-dd") <= 0) {
                            // Example: check-out was day 12 and the new check-in is day 12 or
                            // later, so the difference is 0 or negative and the old check-out is
                            // dropped.
                            checkOutDateToSend = null
                            checkOutTextInputEditText.setText("")
                        }
                    }, year, month, day
                )
                // Days before the current moment are greyed out, so check-in cannot be in the
                // past.
                datePickerDialog.datePicker.minDate =
                    Calendar.getInstance().time.time // Set minimum date to current date
                datePickerDialog.show()
                // The buttons are restyled after `show()` because `getButton` only returns them
                // once the dialog has been created.
                datePickerDialog.getButton(DatePickerDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK)
                datePickerDialog.getButton(DatePickerDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK)
            }
            checkOutTextInputEditText.setOnClickListener {
                hideKeyboard()
                // The check-out minimum comes from `checkInDate`, so check-in must be picked
                // first. This guard also keeps the `!!` below from seeing null.
                if (checkInDateToSend == null) {
                    showErrorAlert(appInfo.strings.getWord("checkInFirst"))
                    return@setOnClickListener
                }

                // The dialog opens on today, but `minDate` blocks every day up to the check-in
                // day.
                val cal = Calendar.getInstance() // Get current date
                val year = cal[Calendar.YEAR]
                val month = cal[Calendar.MONTH]
                val day = cal[Calendar.DAY_OF_MONTH]
                // Create the DatePickerDialog
                val datePickerDialog = DatePickerDialog(
                    baseActivity, R.style.datePicker, // Optional style, or use 0 for default
                    DatePickerDialog.OnDateSetListener { view, selectedYear, selectedMonth, selectedDay ->
                        // Handle the selected date

                        checkOutDateToSend = "$selectedYear-${selectedMonth + 1}-$selectedDay"
                        checkOutTextInputEditText.setText(checkOutDateToSend)
                    }, year, month, day
                )
                datePickerDialog.datePicker.minDate =
                    checkInDate!!.time + 24 * 60 * 60 * 1000 // Check-out is at least one night after check-in
                datePickerDialog.show()
                datePickerDialog.getButton(DatePickerDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK)
                datePickerDialog.getButton(DatePickerDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK)
            }

            // The room count starts at 1, so a default booking passes the rooms check.
            roomsTextInputEditText.setText("1")

            bookingButton.setOnClickListener {
                hideKeyboard()
                val firstName = firstNameET.text.toString()
                val lastName = lastNameET.text.toString()
                val phoneNumber = phoneTextInputEditText.text.toString()
                val rooms = roomsTextInputEditText.text.toString()
                var isValid = true
                var inputs= listOf(firstNameTextInputLayout,
                    lastNameTextInputLayout,
                    phoneTextInputLayout,
                    roomsTextInputLayout,
                    checkInTextInputLayout,
                    checkOutTextInputLayout)
                // Errors from the previous attempt are cleared, so only the current failures are
                // shown.
                inputs.forEach { layout ->
                    layout.error = null
                }

                // All checks run before returning, so every missing field is flagged in one pass.
                if(firstName.isBlank()){
                    isValid = false
                    firstNameTextInputLayout.error = appInfo.strings.getWord("thisFieldIsRequired")
                }

                if(lastName.isBlank()){
                    isValid = false
                    lastNameTextInputLayout.error = appInfo.strings.getWord("thisFieldIsRequired")
                }

                if(phoneNumber.isBlank()){
                    isValid = false
                    phoneTextInputLayout.error = appInfo.strings.getWord("thisFieldIsRequired")
                }

                // A count that is blank or exactly "0" is treated as missing.
                if(rooms.isBlank() || rooms == "0"){
                    isValid = false
                    roomsTextInputLayout.error = appInfo.strings.getWord("thisFieldIsRequired")
                }

                if(checkInDateToSend.isNullOrBlank()){
                    isValid = false
                    checkInTextInputLayout.error = appInfo.strings.getWord("thisFieldIsRequired")
                }

                if(checkOutDateToSend.isNullOrBlank()){
                    isValid = false
                    checkOutTextInputLayout.error = appInfo.strings.getWord("thisFieldIsRequired")
                }

                if(!isValid)
                    return@setOnClickListener

                // The dialog receives the room count, the city tax (0.0 when null) and the number
                // of nights. The trailing lambda is the only place `registerRoom` is called.
                HotelInvoiceDialog(hotel, room, isCitizen, rooms.toInt(), city.tax ?: 0.0, getDaysBetweenDates(checkInDateToSend!!, checkOutDateToSend!!,"yyyy-MM-dd")){
                    // Total is the room price × rooms × nights plus the city tax on it, as the invoice shows
                    val subtotal = ((if (isCitizen) room.rprecio else room.rprecioEx) ?: 0) * rooms.toInt() *
                        getDaysBetweenDates(checkInDateToSend!!, checkOutDateToSend!!,"yyyy-MM-dd")
                    // The tax part is truncated to an Int before it is added. Example: price 100,
                    // 2 rooms, 3 nights gives a subtotal of 600; with tax 0.1 that adds 60, so the
                    // total is 660.
                    val total = (subtotal * (city.tax ?: 0.0)).toInt() + subtotal

                    // The account fields come from `DefaultUtils`, with 0 or "" when absent.
                    // `booking_id` is a random number from 0 to 9999999, and `rmno` is the room
                    // count.
                    registerRoom(
                        DefaultUtils.getUserId(baseActivity) ?: 0,
                        "${DefaultUtils.getFirstName(baseActivity)} ${DefaultUtils.getLastName(baseActivity)}",
                        DefaultUtils.getMobile(baseActivity) ?: "",
                        firstName,
                        lastName,
                        "SY",
                        if (isCitizen) "SY" else "US",
                        "email@test.com",
                        phoneNumber,
                        checkInDateToSend!!,
                        checkOutDateToSend!!,
                        (0..9999999).random(),
                        getDaysBetweenDates(checkInDateToSend!!, checkOutDateToSend!!,"yyyy-MM-dd"),
                        room.id,
                        total,
                        notesTextInputEditText.text.toString(),
                        rooms.toInt(),
                        )
                }.show(childFragmentManager,"hotelInvoice")
            }
        }

        // Returns the cached view on every call.
        return v
    }

    /**
     * Parses both strings with `format` in the default locale, subtracts the times and divides by
     * 86,400,000 ms, truncating toward zero. The `yyyy-MM-dd` pattern also accepts the unpadded
     * text built by the pickers. Example: day 10 to day 13 gives 3, and a second date before the
     * first gives a negative count. A result of 1 is returned only if `parse` yields null;
     * unparseable text throws `ParseException` instead.
     */
    fun getDaysBetweenDates(firstDateValue: String, secondDateValue: String, format : String): Int {
        val sdf = SimpleDateFormat(format, Locale.getDefault())
        val firstDate = sdf.parse(firstDateValue)
        val secondDate = sdf.parse(secondDateValue)
        if (firstDate != null && secondDate != null) {
            val diffMS: Long = secondDate.time - firstDate.time
            val diffDays = diffMS / (24 * 60 * 60 * 1000)
            return diffDays.toInt()
        }
        return 1
    }

    internal fun registerRoom(app_user_id: Int, app_user_name:String, app_user_phone: String, forename:String,surname:String,
                     country:String, nationality: String, email: String,phone: String, date_from: String, date_until: String, booking_id: Int,
                     time_period: Int, room: Int, total: Int, special_request: String, rmno: Int) {

        // Each parameter becomes one JSON field under its own name, so the order and types of the
        // arguments are what the request carries.
        val json = JSONObject()
        json.put("app_user_id", app_user_id)
        json.put("app_user_name", app_user_name)
        json.put("app_user_phone", app_user_phone)
        json.put("forename", forename)
        json.put("surname", surname)
        json.put("country", country)
        json.put("nationality", nationality)
        json.put("email", email)
        json.put("phone", phone)
        json.put("date_from", date_from)
        json.put("date_until", date_until)
        json.put("booking_id", booking_id)
        json.put("time_period", time_period)
        json.put("room", room)
        json.put("total", total)
        json.put("special_request", special_request)
        json.put("rmno", rmno)

        val JSON: MediaType = "application/json; charset=utf-8".toMediaType()
        // `baseActivity` must be a `MainActivity`: the URL prefix comes from `sm.hd` and the
        // Authorization value from `sm.ht`, and the casts throw otherwise.
        Request.Builder()
            .url("${(baseActivity as MainActivity).sm.hd}/api/reserv/")
            .addHeader("Authorization", (baseActivity as MainActivity).sm.ht)
            .post(json.toString().toRequestBody(JSON)).build()
            .apply {
                // The loading dialog is shown before the call and dismissed in both the failure
                // and the response path.
                baseActivity.loadingDialog?.show()
                baseActivity.run {
                    // `enqueue` runs the call on OkHttp's threads, so every UI change below goes
                    // through `runOnUiThread`. When `client` is null, no request is made.
                    client?.newCall(this@apply)?.enqueue(object :
                        Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            runOnUiThread {
                                this@HotelBookingFragment.baseActivity.loadingDialog?.dismiss()
                                showNoInternetAlert()
                            }
                        }

                        override fun onResponse(call: Call, response: Response) {
                            // The body is read on the network thread, and only the resulting
                            // string is passed to the UI thread.
                            response.body?.string()?.let { res ->
                                runOnUiThread {
                                    this@HotelBookingFragment.baseActivity.loadingDialog?.dismiss()
                                    try {
                                        val resObj = JSONObject(res)
                                        // A nonzero "id" in the response counts as a booking.
                                        // After the alert, the back stack is popped to
                                        // `mainFragment`, which stays on the stack.
                                        if(resObj.getIntValue("id") != 0){
                                            showAlert(this@HotelBookingFragment.appInfo.strings.getWord("hotelBookingSuccess")){
                                                this@HotelBookingFragment.findNavController().popBackStack(R.id.mainFragment, false)
                                            }
                                            // Returning here skips the fallback alert after a
                                            // success.
                                            return@runOnUiThread
                                        }
                                    }
                                    catch (_: Exception){

                                    }
                                    // Reached when the JSON fails to parse or when "id" is 0, so
                                    // both cases show the no-internet alert.
                                    showNoInternetAlert()

                                }
                            }
                        }
                    })
                }
            }
    }

    companion object {
        @JvmStatic
        fun newInstance(hotel: Hotel, room : Room, isCitizen : Boolean, city : Hotels_City) =
            HotelBookingFragment().apply {
                // The keys must match those read in `onCreate`. `putSerializable` requires
                // `Hotel`, `Room` and `Hotels_City` to be `Serializable`.
                arguments = Bundle().apply {
                    putSerializable("hotel", hotel)
                    putSerializable("room", room)
                    putBoolean("isCitizen",isCitizen)
                    putSerializable("city", city)
                }
            }
    }
}
