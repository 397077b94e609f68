/*
 * Shows a form for booking a car trip between two cities and sends the filled form as a JSON POST.
 * newInstance puts the arguments, and onCreate reads them back. onCreateView inflates the layout
 * once, fills labels, hints and colours from appInfo, and wires the car dropdown, the
 * date-then-time pickers and the booking button. The pickers set dateToSend and bookingDate, and
 * the dropdown sets selectCar; the button reads these together with the text fields. The request
 * runs on the activity's OkHttp client, and its callback returns to the UI thread to close the
 * loading dialog and show the outcome.
 */
package com.teldaza.app.travel

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.navigation.fragment.findNavController
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.teldaza.app.BaseFragment
import com.teldaza.app.DefaultUtils
import com.teldaza.app.MainActivity
import com.teldaza.app.R
import com.teldaza.app.getIntValue
import com.teldaza.app.setNavTitle
import com.teldaza.app.setupBackIV
import com.teldaza.app.showTImage
import java.io.IOException
import java.util.Calendar
import java.util.Date
import java.util.Random
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class TravelBookingFragment : BaseFragment() {

    /**
     * Origin and destination read from the arguments; when null, the city labels and address hints
     * stay empty and id 0 is sent for that city.
     */
    var cityFrom: TravelCity? = null
    var cityTo: TravelCity? = null
    /**
     * Source of the dropdown entries; its list order is what the dropdown positions index into.
     */
    var cars: CarsList? = null

    /**
     * Its bilpr is sent as "bilr" in the request, or 0 when this is null.
     */
    var selectCar: TravelCar? = null
    /**
     * Last picked moment, used only to open the pickers on that moment the next time; the request
     * sends dateToSend instead.
     */
    var bookingDate: Date? = null

    /**
     * Root view kept across onCreateView calls, so the form is built once per fragment instance
     * and typed values survive the view being requested again.
     */
    var v: View? = null

    /**
     * Bound during the first pass of onCreateView; reading any of these before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var fromTV: TextView
    lateinit var fromCard: MaterialCardView
    lateinit var fromIV: ImageView
    lateinit var fromCityTV: TextView
    lateinit var toTV: TextView
    lateinit var toCard: MaterialCardView
    lateinit var toIV: ImageView
    lateinit var toCityTV: TextView

    lateinit var carTextInputLayout: TextInputLayout
    lateinit var carTextInputEditText: AppCompatAutoCompleteTextView
    lateinit var fromAddressTextInputLayout: TextInputLayout
    lateinit var fromAddressET: TextInputEditText
    lateinit var toAddressTextInputLayout: TextInputLayout
    lateinit var toAddressET: TextInputEditText
    lateinit var dateTextInputLayout: TextInputLayout
    lateinit var dateTextInputEditText: TextInputEditText
    lateinit var notesTextInputLayout: TextInputLayout
    lateinit var notesTextInputEditText: TextInputEditText
    lateinit var flyNumberTextInputLayout: TextInputLayout
    lateinit var flyNumberTextInputEditText: TextInputEditText
    lateinit var nameTextInputLayout: TextInputLayout
    lateinit var nameTextInputEditText: TextInputEditText
    lateinit var phoneTextInputLayout: TextInputLayout
    lateinit var phoneTextInputEditText: TextInputEditText
    lateinit var bookingButton: MaterialButton

    /**
     * Date text that is sent and checked for blank; it only changes once a time is confirmed in
     * the second picker, so cancelling either dialog keeps the previous value.
     */
    var dateToSend = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The as? cast gives null rather than throwing when the key is missing or holds
            // another type.
            cityFrom = it.getSerializable("cityFrom") as? TravelCity
            cityTo = it.getSerializable("cityTo") as? TravelCity
            cars = it.getSerializable("cars") as? CarsList
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Only the first call inflates and binds; later calls return the same view with its
        // listeners and field contents intact.
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_travel_booking, container, false)

            v?.apply {

                fromTV = findViewById(R.id.fromTV)
                fromCard = findViewById(R.id.fromCard)
                fromIV = findViewById(R.id.fromIV)
                fromCityTV = findViewById(R.id.fromCityTV)
                toTV = findViewById(R.id.toTV)
                toCard = findViewById(R.id.toCard)
                toIV = findViewById(R.id.toIV)
                toCityTV = findViewById(R.id.toCityTV)
                carTextInputLayout = findViewById(R.id.carTextInputLayout)
                carTextInputEditText = findViewById(R.id.carTextInputEditText)
                fromAddressTextInputLayout = findViewById(R.id.fromAddressTextInputLayout)
                fromAddressET = findViewById(R.id.fromAddressET)
                toAddressTextInputLayout = findViewById(R.id.toAddressTextInputLayout)
                toAddressET = findViewById(R.id.toAddressET)
                dateTextInputLayout = findViewById(R.id.dateTextInputLayout)
                dateTextInputEditText = findViewById(R.id.dateTextInputEditText)
                notesTextInputLayout = findViewById(R.id.notesTextInputLayout)
                notesTextInputEditText = findViewById(R.id.notesTextInputEditText)
                flyNumberTextInputLayout = findViewById(R.id.flyNumberTextInputLayout)
                flyNumberTextInputEditText = findViewById(R.id.flyNumberTextInputEditText)
                nameTextInputLayout = findViewById(R.id.nameTextInputLayout)
                nameTextInputEditText = findViewById(R.id.nameTextInputEditText)
                phoneTextInputLayout = findViewById(R.id.phoneTextInputLayout)
                phoneTextInputEditText = findViewById(R.id.phoneTextInputEditText)
                bookingButton = findViewById(R.id.bookingButton)

                setupBackIV { baseActivity.onBackPressed() }
                setNavTitle(appInfo.strings.getWord("travelBookingTitle"))
            }

            fromTV.text = appInfo.strings.getWord("taxiFromTitle")
            toTV.text = appInfo.strings.getWord("taxiToTitle")

            baseActivity.showTImage(cityFrom?.photo, fromIV)
            baseActivity.showTImage(cityTo?.photo, toIV)

            // isArabic chooses between the two name fields of each city, and the same choice feeds
            // the address hints below.
            fromCityTV.text = if (isArabic) cityFrom?.ciudadn else cityFrom?.ciudadnEN
            toCityTV.text = if (isArabic) cityTo?.ciudadn else cityTo?.ciudadnEN

            fromCityTV.setBackgroundColor(appInfo.colors.primary)
            toCityTV.setBackgroundColor(appInfo.colors.primary)

            fromCityTV.setTextColor(appInfo.colors.textOnPrimary)
            toCityTV.setTextColor(appInfo.colors.textOnPrimary)

            bookingButton.setBackgroundColor(appInfo.colors.primary)
            bookingButton.setTextColor(appInfo.colors.textOnPrimary)

            // Each label is the localized name followed by bilpr converted with toInt; this local
            // list shadows the cars field, which is why the field is reached as this.cars below.
            val cars = cars?.cars?.map { car ->
                "${if (isArabic) car.ciudadpr else car.ciudadprEN} ${car.bilpr.toInt()}"
            }.orEmpty()

            val adapter: ArrayAdapter<String> =
                ArrayAdapter<String>(
                    baseActivity,
                    android.R.layout.simple_dropdown_item_1line,
                    cars
                )
            carTextInputEditText.setAdapter(adapter)
            // Passing false skips filtering, so this initial text does not pop the dropdown open.
            carTextInputEditText.setText(cars.first(), false)
            // The car shown is the car booked until the user picks another.
            selectCar = this.cars?.cars?.first()

            // The position indexes this.cars.cars, which relies on the labels above being built in
            // the same order.
            carTextInputEditText.setOnItemClickListener { _, _, position, _ ->
                selectCar = this.cars?.cars?.get(position)
            }

            // Opens a date picker, then a time picker once a day is confirmed; both start at
            // bookingDate or, before any pick, at the current moment.
            dateTextInputEditText.setOnClickListener {
                hideKeyboard()
                val calendar: Calendar = Calendar.getInstance()
                bookingDate?.let { calendar.time = it }

                val year = calendar.get(Calendar.YEAR)
                val month = calendar.get(Calendar.MONTH)
                val day = calendar.get(Calendar.DAY_OF_MONTH)

                val hour = calendar.get(Calendar.HOUR_OF_DAY)
                val minute = calendar.get(Calendar.MINUTE)

                // The lambda's year, month and dayOfMonth shadow the seed values above and are
                // captured by the time picker's callback.
                val datePickerDialog = DatePickerDialog(
                    baseActivity,
                    R.style.datePicker,
                    { _, year, month, dayOfMonth ->

                        val timePickerDialog = TimePickerDialog(
                            baseActivity,
                            R.style.datePicker,
                            { _, hourOfDay, minuteOfHour ->
                                dateToSend = "${year}-${month + 1}-${dayOfMonth}T${hourOfDay}:${minuteOfHour}"
                                // The picker's month is 0-based, hence month + 1; nothing is
                                // zero-padded, so month index 2, day 5 and 9:07 give "-3-5T9:7"
                                // after the year, shown and sent exactly so.
                                dateTextInputEditText.setText(
                                    dateToSend
                                )

                                // A fresh calendar: set fills only year through minute, so seconds
                                // and milliseconds keep the current time's values.
                                val calendar = Calendar.getInstance()
                                calendar.set(year, month, dayOfMonth, hourOfDay, minuteOfHour)
                                bookingDate = calendar.time
                            },
                            hour,
                            minute,
                            true
                        )
                        // Dialog buttons exist only once the dialog is shown, so the getButton
                        // calls must follow show.
                        timePickerDialog.show()

                        // These constants are inherited from DialogInterface, so they also name
                        // the time dialog's buttons.
                        timePickerDialog.getButton(DatePickerDialog.BUTTON_NEGATIVE)
                            .setTextColor(Color.BLACK)
                        timePickerDialog.getButton(DatePickerDialog.BUTTON_POSITIVE)
                            .setTextColor(Color.BLACK)
                    },
                    year,
                    month,
                    day
                )
                // The minimum is the present moment, so days before today cannot be chosen in the
                // date picker.
                val cal = Calendar.getInstance()
                cal.time = Date()
                datePickerDialog.datePicker.setMinDate(cal.time.getTime())
                // show comes before getButton for the same reason as with the time dialog.
                datePickerDialog.show()
                datePickerDialog.getButton(DatePickerDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK)
                datePickerDialog.getButton(DatePickerDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK)
            }

            carTextInputLayout.hint = appInfo.strings.getWord("travelCarType")

            // The "addressIn" text has ### replaced by the city's name; when that name is null the
            // hint is set to null.
            fromAddressTextInputLayout.hint = (if (isArabic) cityFrom?.ciudadn else cityFrom?.ciudadnEN)?.let {
                appInfo.strings.getWord("addressIn").replace("###", it)
            }

            toAddressTextInputLayout.hint = (if (isArabic) cityTo?.ciudadn else cityTo?.ciudadnEN)?.let {
                appInfo.strings.getWord("addressIn").replace("###", it)
            }

            dateTextInputLayout.hint = appInfo.strings.getWord("travelDate")

            notesTextInputLayout.hint = appInfo.strings.getWord("travelNotes")

            flyNumberTextInputLayout.hint = appInfo.strings.getWord("flyNumber")

            nameTextInputLayout.hint = appInfo.strings.getWord("travelName")

            phoneTextInputLayout.hint = appInfo.strings.getWord("travelPhone")

            bookingButton.text = appInfo.strings.getWord("travelBookingButton")

            // Reads every field, marks each blank required one, and only when all pass builds and
            // posts the request.
            bookingButton.setOnClickListener {
                hideKeyboard()
                val selectedCarID = selectCar?.id
                val fromAddress = fromAddressET.text.toString()
                val toAddress = toAddressET.text.toString()
                val date = dateToSend
                val notes = notesTextInputEditText.text.toString()
                val flyNumber = flyNumberTextInputEditText.text.toString()
                val name = nameTextInputEditText.text.toString()
                val phone = phoneTextInputEditText.text.toString()

                val editTextList = listOf(
                    carTextInputLayout,
                    fromAddressTextInputLayout,
                    toAddressTextInputLayout,
                    dateTextInputLayout,
                    notesTextInputLayout,
                    flyNumberTextInputLayout,
                    nameTextInputLayout,
                    phoneTextInputLayout,
                )

                // Errors from a previous tap are cleared first, so a field fixed since then loses
                // its message.
                editTextList.forEach {
                    it.error = null
                }
                // All checks run before the return, so every blank required field is marked at
                // once; car, notes and flight number are not checked.
                var readyToBook = true

                if (fromAddress.isBlank()) {
                    fromAddressTextInputLayout.error = appInfo.strings.getWord("thisFieldIsRequired")
                    readyToBook = false
                }
                if (toAddress.isBlank()) {
                    toAddressTextInputLayout.error = appInfo.strings.getWord("thisFieldIsRequired")
                    readyToBook = false
                }
                // The check uses dateToSend, not the field's text, so only a value set through the
                // pickers counts.
                if (date.isBlank()) {
                    dateTextInputLayout.error = appInfo.strings.getWord("thisFieldIsRequired")
                    readyToBook = false
                }
                if (name.isBlank()) {
                    nameTextInputLayout.error = appInfo.strings.getWord("thisFieldIsRequired")
                    readyToBook = false
                }

                if (phone.isBlank()) {
                    phoneTextInputLayout.error = appInfo.strings.getWord("thisFieldIsRequired")
                    readyToBook = false
                }

                if (readyToBook.not()) {
                    return@setOnClickListener
                }

                // Besides the typed fields, values come from the chosen cities and car, a random
                // number and the stored user data read through DefaultUtils.
                val requestBody = JSONObject()
                requestBody.put("chofer", 1)
                requestBody.put("funcionario", 1)
                requestBody.put("clienter", name)
                requestBody.put("telofonocr", phone)
                requestBody.put("direccioncr", fromAddress)
                requestBody.put("direcciondcr", toAddress)
                requestBody.put("fetcha_accr", date)
                requestBody.put("numviajer", flyNumber)
                // A missing city sends id 0.
                requestBody.put("estacionr", cityFrom?.id ?: 0)
                requestBody.put("destinor", cityTo?.id ?: 0)
                requestBody.put("detall_acc", notes)
                // A new value is drawn on each tap, from 0 up to 9999998.
                requestBody.put("booking_id", Random().nextInt(9999999))
                requestBody.put("bilr", selectCar?.bilpr ?: 0)
                // User id, name and phone are read through DefaultUtils with the activity as
                // context; the name is first and last name joined by one space.
                requestBody.put("app_user_id", DefaultUtils.getUserId(baseActivity))
                requestBody.put(
                    "app_user_name",
                    "${DefaultUtils.getFirstName(baseActivity)} ${
                        DefaultUtils.getLastName(
                            baseActivity
                        )
                    }"
                )
                requestBody.put("app_user_phone", DefaultUtils.getMobile(baseActivity))
                requestBody.put("user", 40)

                // Shown here and dismissed in both callbacks below.
                baseActivity.loadingDialog?.show()
                // The host must be MainActivity, or this cast throws ClassCastException; sm.td is
                // the prefix of the URL and sm.tt the Authorization header value.
                val bookingUrl = "${(baseActivity as MainActivity).sm.td}/routs/do_post_new"
                val mediaType = "application/json; charset=utf-8".toMediaType()
                val requestBuilder = Request.Builder().url(bookingUrl)
                    .addHeader("Authorization", (baseActivity as MainActivity).sm.tt)
                val request =
                    requestBuilder.post(requestBody.toString().toRequestBody(mediaType)).build()
                // enqueue runs the call on OkHttp's threads and calls back there, so each callback
                // moves to the UI thread before touching dialogs or views.
                baseActivity.client?.newCall(request)?.enqueue(object : Callback {
                    // Called when no response arrives, such as on a connection error or timeout.
                    override fun onFailure(call: Call, e: IOException) {
                        baseActivity.runOnUiThread {
                            baseActivity.loadingDialog?.dismiss()
                            baseActivity.showNoInternetAlert()
                            e.printStackTrace()
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {

                        // The body is read here, on the callback thread, because reading it is
                        // blocking I/O; a missing body is parsed as an empty object.
                        val res = response.body?.string() ?: "{}"
                        Log.e("res", res)
                        baseActivity.runOnUiThread {
                            baseActivity.loadingDialog?.dismiss()
                            try {
                                // A body that is not a JSON object throws here and lands in the
                                // catch, giving the same alert as a failed request.
                                val resObj = JSONObject(res)
                                // a non-zero id means the booking was stored
                                if (resObj.getIntValue("id") != 0) {
                                    baseActivity.showAlert(appInfo.strings.getWord("travelBookingSuccess")) {
                                        // Given to showAlert as its callback; pops every
                                        // destination above mainFragment and leaves mainFragment
                                        // itself on the stack.
                                        findNavController().popBackStack(
                                            R.id.mainFragment,
                                            false
                                        )
                                    }
                                } else {
                                    // Any parsed response without a non-zero id gets the same
                                    // alert as a network failure.
                                    baseActivity.showNoInternetAlert()
                                }
                            } catch (e: Exception) {
                                baseActivity.showNoInternetAlert()
                            }
                        }
                    }
                })

            }


        }

        // The same view object on every call after the first.
        return v
    }


    companion object {
        /**
         * Lets Java callers use newInstance without the Companion qualifier.
         */
        @JvmStatic
        fun newInstance(cityFrom: TravelCity, cityTo: TravelCity, cars: CarsList) =
            TravelBookingFragment().apply {
                // These keys must match the getSerializable keys in onCreate, and all three values
                // travel as Serializable.
                arguments = Bundle().apply {
                    putSerializable("cityFrom", cityFrom)
                    putSerializable("cityTo", cityTo)
                    putSerializable("cars", cars)
                }
            }
    }
}
