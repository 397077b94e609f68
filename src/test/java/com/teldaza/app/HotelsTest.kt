/*
 * Robolectric tests that drive the hotel and travel flows through the real UI. Each test logs in
 * with Host.loginAs, taps list rows by their visible text, waits until Host.screen reports the
 * expected fragment, and then checks that fragment's fields along with the rows written to
 * Host.server.state. The open helpers chain these steps to reach a hotel's details, its booking
 * form or the travel destination list. Picked dates are counted in days from today, so expected
 * values come from fmt rather than fixed strings.
 */
package com.teldaza.app

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.teldaza.app.hotels.*
import com.teldaza.app.travel.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

/** Hotels (city, list, details, rooms, booking, invoice) and travel (from, to, cars, booking) from Home's tiles. */
@RunWith(RobolectricTestRunner::class)
class HotelsTest {
    /**
     * Set by Host.loginAs in each test or open helper; waitFor reads the current screen from it.
     */
    private lateinit var activity: MainActivity

    /** Taps the row (of any shown list) whose texts include [text]. */
    private fun tapRow(text: String) {
        // Depth-first search for the first visible view that is a direct child of a RecyclerView
        // and holds a TextView whose text equals the given text exactly.
        fun find(v: View): View? {
            // Hidden subtrees are skipped, so rows of screens behind the current one are never
            // tapped.
            if (!v.isShown) return null
            if (v.parent is RecyclerView && rowHas(v, text)) return v
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
            return null
        }
        // The last of Host.roots() is searched first, so a matching row in the newest window wins
        // over one behind it. The thrown message lists every shown text to help with debugging;
        // this is kotlin.error, not the Int overload below.
        val row = Host.roots().reversed().firstNotNullOfOrNull { find(it) } ?: error("no row '$text' in " + Host.texts())
        row.performClick()
        // Gives the click's navigation and loading time to run before the caller checks the next
        // screen.
        Host.settle(800)
    }

    /**
     * Matches only whole texts, so "Suite" does not match a row that reads "Junior Suite".
     */
    private fun rowHas(v: View, text: String): Boolean =
        (v is TextView && v.text.toString() == text) || (v is ViewGroup && (0 until v.childCount).any { rowHas(v.getChildAt(it), text) })

    /**
     * Reified so that both the wait condition and the cast use the fragment type the caller asks
     * for.
     */
    private inline fun <reified T> waitFor(): T {
        // On timeout the failure message names the fragment that is showing instead.
        assertTrue("waiting for " + T::class.simpleName + ", at " + Host.screen(activity), Host.settle { Host.screen(activity) is T })
        return Host.screen(activity) as T
    }

    /**
     * Waits until some shown text equals the given string exactly.
     */
    private fun waitText(text: String) = assertTrue("'$text' not in " + Host.texts(), Host.settle { Host.texts().contains(text) })

    /** Picks a day [days] from today in the date dialog just opened, then confirms it. */
    private fun pickDate(days: Int) {
        val d = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Counting from today keeps the dates valid whenever the test runs. DAY_OF_MONTH rolls
        // over month and year ends.
        val c = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, days) }
        d.updateDate(c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH])
        // Pressing the positive button, not updateDate alone, is what makes the dialog deliver the
        // date to the form.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.settle(300)
    }

    /**
     * Builds the date text the form is expected to show: MONTH is zero-based, hence +1, and
     * nothing is zero-padded, so month index 2 and day 5 end in "-3-5".
     */
    private fun fmt(days: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, days) }
        .let { "${it[Calendar.YEAR]}-${it[Calendar.MONTH] + 1}-${it[Calendar.DAY_OF_MONTH]}" }

    /**
     * Returns the layout's error text, or null when no error is set; this Int overload is distinct
     * from kotlin.error(String).
     */
    private fun error(id: Int) = Host.view<TextInputLayout>(id)!!.error?.toString()

    private fun openHotel(): HotelDetailsFragment {
        activity = Host.loginAs()
        // The GPS fix is the route's start point; hotelDetailsShowPhotosStarsMapAndRoute expects
        // the first polyline point near latitude 33.5138.
        Host.gpsFix(33.5138, 36.2765)
        tapRow("Hotels")
        waitFor<HotelsCityFragment>()
        // Waits for a second city to show, so the city list has loaded before Damascus is tapped.
        waitText("Aleppo")
        tapRow("Damascus")
        waitFor<HotelsFragment>()
        waitText("Jasmine Palace Hotel")
        tapRow("Jasmine Palace Hotel")
        // The type parameter of waitFor is inferred from the return type, HotelDetailsFragment.
        return waitFor()
    }

    private fun openBooking(room: String): HotelBookingFragment {
        openHotel()
        waitText("Show rooms")
        // The rooms button appears only after the details have loaded, which is why the caller
        // waits for "Show rooms" first.
        Host.click(R.id.roomsButton)
        waitFor<HotelsRoomsFragment>()
        tapRow(room)
        return waitFor()
    }

    @Test
    fun hotelCitiesThenTheCitysHotels() {
        activity = Host.loginAs()
        tapRow("Hotels")
        waitFor<HotelsCityFragment>()
        waitText("Latakia")
        assertTrue(Host.texts().containsAll(listOf("Hotels: choose a city", "Damascus", "Aleppo")))
        tapRow("Aleppo")
        val f = waitFor<HotelsFragment>()
        // ciudadn is the chosen city's field that holds its name.
        assertEquals("Aleppo", f.city.ciudadn)
        assertTrue(Host.settle { f.list.isNotEmpty() })
        // Builds the expected names from the server's seed: the hotels with city 2, in seed order.
        // The list must therefore be Aleppo's hotels, in the same order.
        val expected = Host.server.state.seed.getAsJsonObject("hotels").getAsJsonArray("hotels")
            .map { it.asJsonObject }.filter { it["city"].asInt == 2 }.map { it["nombreht"].asString }
        assertEquals(expected, f.list.map { it.nombreht })
        expected.forEach { waitText(it) }
    }

    @Test
    fun hotelDetailsShowPhotosStarsMapAndRoute() {
        val f = openHotel()
        waitText("Show rooms")
        assertTrue(Host.texts().any { it.startsWith("A five-star hotel in the heart of Damascus") })
        // Three photo pages are expected, with the dot indicator shown.
        assertEquals(3, f.viewPager.adapter!!.itemCount)
        assertEquals(View.VISIBLE, f.wormDotsIndicator.visibility)
        assertEquals(5f, f.ratingBar.rating)
        val map = f.googleMap!!
        assertEquals(listOf("Jasmine Palace Hotel"), map.markers.map { it.title })
        // The route line arrives after the marker, so the test waits for it instead of checking at
        // once.
        assertTrue("route", Host.settle { map.polylines.isNotEmpty() })
        val line = map.polylines.first().points
        assertEquals(33.5138, line.first().latitude, 0.01)
        // The route ends near the hotel's latitude, 33.5112, within 0.01.
        assertEquals(33.5112, line.last().latitude, 0.01)
    }

    @Test
    fun roomsSwitchCitizenAndForeignerPrices() {
        openHotel()
        waitText("Show rooms")
        Host.click(R.id.roomsButton)
        waitFor<HotelsRoomsFragment>()
        assertTrue(Host.texts().containsAll(listOf("Single room", "350000", "Double room", "500000", "Suite", "900000")))
        // In foreigner mode the dollar prices replace the local ones; 350000 no longer shows.
        Host.click(R.id.foreignerButton)
        assertTrue(Host.texts().containsAll(listOf("$ 60", "$ 85", "$ 150")))
        assertFalse(Host.texts().contains("350000"))
        tapRow("Double room")
        val b = waitFor<HotelBookingFragment>()
        // 102 is the Double room's id; isCitizen stays false because foreigner prices were chosen
        // before the tap.
        assertEquals(102, b.room.id)
        assertFalse(b.isCitizen)
        // The screen's arguments (the hotel, the room and its photos) are parcelled when the app saves its state.
        android.os.Parcel.obtain().apply { writeBundle(b.requireArguments()); recycle() }
    }

    @Test
    fun bookingInvoiceConfirmStoresBookingShownInHistory() {
        val b = openBooking("Double room")
        Host.type(R.id.firstNameET, "Sami")
        Host.type(R.id.lastNameET, "Haddad")
        Host.type(R.id.phoneTextInputEditText, "944123456")
        // Two rooms for three nights (check-in at day 3, check-out at day 6) give the 3000000
        // subtotal checked on the invoice.
        Host.type(R.id.roomsTextInputEditText, "2")
        Host.type(R.id.notesTextInputEditText, "Late arrival")
        Host.click(R.id.checkInTextInputEditText); pickDate(3)
        Host.click(R.id.checkOutTextInputEditText); pickDate(6)
        assertEquals(fmt(3), b.checkInTextInputEditText.text.toString())
        Host.click(R.id.bookingButton)
        waitText("Booking invoice")
        // 500000 x 2 rooms x 3 nights, Damascus tax 10 %
        assertTrue(Host.texts().containsAll(listOf("Jasmine Palace Hotel", "Double room", "2", "500000", "3 night", "3000000", "300000", "3300000")))
        // Records the count first, so the assertion below proves that exactly one row was added.
        val before = Host.server.state.table("hotelBookings").size
        // The same button id now confirms the invoice and sends the booking.
        Host.click(R.id.bookingButton)
        waitText("Your booking was sent")
        val row = Host.server.state.table("hotelBookings").last()
        assertEquals(before + 1, Host.server.state.table("hotelBookings").size)
        // timePeriod is the night count, 6 - 3 = 3; rmno is the room count typed above.
        assertEquals(102, row["room"].asInt); assertEquals(2, row["rmno"].asInt); assertEquals(3, row["timePeriod"].asInt)
        assertEquals(fmt(3), row["date_from"].asString); assertEquals("Late arrival", row["special_request"].asString)
        assertEquals(3300000, row["total_sent"].asInt)
        // Dismissing the success message leads back to Home.
        Host.click(R.id.button)
        waitFor<HomeFragment>()
        Host.click(R.id.historyFragment)
        // The Hotels section of History must show the new booking's 3300000 total.
        Host.clickText("Hotels")
        waitText("3300000")
    }

    @Test
    fun bookingChecksRequiredFieldsAndCheckInFirst() {
        val b = openBooking("Suite")
        Host.click(R.id.checkOutTextInputEditText)
        // Opening check-out before check-in shows a message, and R.id.button dismisses it.
        waitText("Choose the check-in date first")
        Host.click(R.id.button)
        // A room count of 0 gets the same required error as an empty field.
        Host.type(R.id.roomsTextInputEditText, "0")
        Host.click(R.id.bookingButton)
        for (id in listOf(R.id.firstNameTextInputLayout, R.id.lastNameTextInputLayout, R.id.phoneTextInputLayout,
                R.id.roomsTextInputLayout, R.id.checkInTextInputLayout, R.id.checkOutTextInputLayout))
            assertEquals("This field is required", error(id))
        // Notes are optional, so their layout has no error.
        assertNull(error(R.id.notesTextInputLayout))
        Host.click(R.id.checkInTextInputEditText)
        val min = (ShadowDialog.getLatestDialog() as DatePickerDialog).datePicker.minDate
        // The check-in picker's minimum date falls within the last 24 hours, i.e. today.
        assertTrue("check-in not before today", min <= System.currentTimeMillis() && min > System.currentTimeMillis() - 86_400_000)
        pickDate(2)
        Host.click(R.id.checkOutTextInputEditText)
        assertTrue("check-out not before check-in", (ShadowDialog.getLatestDialog() as DatePickerDialog).datePicker.minDate > min + 86_400_000)
        // Check-in was picked at day 2, so the earliest allowed check-out should be day 3.
        // Requiring more than 2.5 days past today's minimum separates day 3 from a same-day
        // minimum of day 2.
        assertTrue("check-out a night after check-in", (ShadowDialog.getLatestDialog() as DatePickerDialog).datePicker.minDate > min + 86_400_000 * 5 / 2)
        pickDate(4)
        // A later check-in clears the check-out it passes, which is then asked for again.
        Host.click(R.id.checkInTextInputEditText); pickDate(5)
        assertEquals("", b.checkOutTextInputEditText.text.toString())
        Host.click(R.id.bookingButton)
        assertEquals("This field is required", error(R.id.checkOutTextInputLayout))
        // The rejected form must not send a booking for room 103.
        assertTrue(Host.server.state.table("hotelBookings").none { it["room"].asInt == 103 })
        Host.type(R.id.firstNameET, "Sami"); Host.type(R.id.lastNameET, "Haddad"); Host.type(R.id.phoneTextInputEditText, "944123456")
        Host.type(R.id.roomsTextInputEditText, "1"); Host.click(R.id.checkOutTextInputEditText); pickDate(6)
        Host.click(R.id.bookingButton); waitText("Booking invoice")
        // Ends with the invoice open and hands its duration view to Host.rotate, so the invoice
        // must outlast a rotation.
        Host.rotate(activity, R.id.durationValueTV)
    }

    private fun openTravelTo(from: String): TravelCityToFragment {
        activity = Host.loginAs()
        tapRow("Travel")
        waitFor<TravelCityFromFragment>()
        waitText(from)
        tapRow(from)
        // Returns the destination list for the chosen origin.
        return waitFor()
    }

    @Test
    fun travelFromAndToCitiesGiveTheRoutesCars() {
        val to = openTravelTo("Aleppo")
        waitText("Travel to")
        waitText("Homs")
        // Destinations in order, excluding the origin Aleppo itself.
        assertEquals(listOf("Damascus", "Homs", "Latakia", "Tartus", "Beirut", "Amman"), to.list.map { it.ciudadnEN })
        tapRow("Homs")
        val b = waitFor<TravelBookingFragment>()
        assertEquals(listOf("Sedan", "SUV", "Van (7 seats)"), b.cars!!.cars.map { it.ciudadprEN })
        // Each car offered must belong to destination 3, the Homs picked above, and have a
        // positive price.
        assertTrue(b.cars!!.cars.all { it.destino == 3 && it.bilpr > 0 })
        val labels = (0 until b.carTextInputEditText.adapter.count).map { b.carTextInputEditText.adapter.getItem(it).toString() }
        // Each dropdown label is the car's ciudadprEN followed by its bilpr cut to a whole number.
        assertEquals(b.cars!!.cars.map { "${it.ciudadprEN} ${it.bilpr.toInt()}" }, labels)
        assertEquals(labels.first(), b.carTextInputEditText.text.toString())
        // The first car is preselected, both in the field text and in selectCar.
        assertSame(b.cars!!.cars.first(), b.selectCar)
        assertTrue(Host.texts().containsAll(listOf("Aleppo", "Homs", "Address in Aleppo", "Address in Homs")))
    }

    @Test
    fun travelBookingChecksFieldsThenStoresTheBooking() {
        openTravelTo("Damascus")
        waitText("Beirut")
        tapRow("Beirut")
        val b = waitFor<TravelBookingFragment>()
        Host.click(R.id.bookingButton)
        for (id in listOf(R.id.fromAddressTextInputLayout, R.id.toAddressTextInputLayout, R.id.dateTextInputLayout,
                R.id.nameTextInputLayout, R.id.phoneTextInputLayout))
            assertEquals("This field is required", error(id))
        // The flight number is optional.
        assertNull(error(R.id.flyNumberTextInputLayout))
        b.carTextInputEditText.showDropDown()
        Host.settle(300)
        // Finds the popup's ListView in the newest window, where showDropDown put it.
        fun listIn(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { listIn(g.getChildAt(it)) } }
        val list = listIn(Host.roots().last())!!
        // Falls back to an adapter-built view when the popup has not laid out row 1 yet, then
        // clicks position 1.
        list.performItemClick(list.getChildAt(1) ?: list.adapter.getView(1, null, list), 1, 1)
        Host.settle(300)
        assertEquals(b.carTextInputEditText.adapter.getItem(1), b.carTextInputEditText.text.toString())
        Host.type(R.id.fromAddressET, "Mazzeh, Street 12")
        Host.type(R.id.toAddressET, "Hamra Street")
        Host.type(R.id.flyNumberTextInputEditText, "ME 432")
        Host.type(R.id.nameTextInputEditText, "Sami Haddad")
        Host.type(R.id.phoneTextInputEditText, "944123456")
        Host.click(R.id.dateTextInputEditText)
        pickDate(4)
        // Confirming the date opens a time dialog next, and this handle is that time dialog.
        val t = ShadowDialog.getLatestDialog() as TimePickerDialog
        t.updateTime(9, 30)
        t.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.settle(300)
        // The stored value is the date, then "T", then the unpadded hour and minute: 9:30 becomes
        // "T9:30".
        assertEquals(fmt(4) + "T9:30", b.dateTextInputEditText.text.toString())
        val before = Host.server.state.table("travelBookings").size
        Host.click(R.id.bookingButton)
        waitText("Your booking was sent")
        assertEquals(before + 1, Host.server.state.table("travelBookings").size)
        val row = Host.server.state.table("travelBookings").last()
        assertEquals("Hamra Street", row["direcciondcr"].asString)
        // estacionr and destinor are the origin and destination picked above, Damascus and Beirut.
        assertEquals(1, row["estacionr"].asInt); assertEquals(6, row["destinor"].asInt)
        // bilr is the price of the second car, the one chosen from the dropdown.
        assertEquals(b.cars!!.cars[1].bilpr, row["bilr"].asDouble, 0.1)
        Host.click(R.id.button)
        waitFor<HomeFragment>()
    }
}
