package com.teldaza.app

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.json.JSONObject

/** The request layer, config and appInfo parsers and zone loading that every job rests on. */
@RunWith(RobolectricTestRunner::class)
class RequestLayerTest {
    @Test
    fun configAndAppInfoParse() {
        val activity = Host.configuredActivity()
        assertEquals(Host.server.base() + "/sampleapp", activity.sm.d)
        assertTrue(activity.sm.s.startsWith("ws://localhost:"))
        val appInfo = activity.appInfo
        assertEquals("Log in", appInfo.strings.getWord("login"))
        assertEquals("XXXXX", appInfo.strings.getWord("noSuchWord"))
        assertTrue(appInfo.cities.any { it.code == "damascus" })
        // Full next-page addresses stay as they are while sm.d holds "sampleapp".
        val next = activity.sm.d + "/api/v1/user/explore/index2?page=2"
        assertEquals(next, next.getNextUrl(activity))
    }

    @Test
    fun serverErrorShowsItsMessageAndStopsTheChain() {
        val activity = Host.configuredActivity()
        var called = false
        activity.pPostReq("user/login", mapOf("salt_key" to "MQ==", "device_type" to "ANDROID", "password" to "wrong",
            "mobile" to "944123456", "country_code" to "963", "device_token" to "t"), loading = false) { called = true }
        assertTrue(Host.settle { activity.supportFragmentManager.findFragmentByTag("customAlertDialog") != null })
        Host.settle(500)
        assertFalse(called)
        val alert = activity.supportFragmentManager.findFragmentByTag("customAlertDialog") as CustomAlertDialog
        assertTrue(alert.dialog!!.findViewById<TextView>(R.id.textTV).text.isNotBlank())
    }

    @Test
    fun unknownTokenClearsTheUserAndRestarts() {
        val activity = Host.configuredActivity()
        DefaultUtils.setToken(activity, "no-such-token")
        DefaultUtils.setUserId(activity, 7)
        var called = false
        activity.pGetReq("user/profile?version=21") { called = true }
        assertTrue(Host.settle { DefaultUtils.getToken(activity) == null })
        assertFalse(called)
        assertNull(DefaultUtils.getUserId(activity))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun cityZonesLoadAsPolygons() {
        val activity = Host.configuredActivity()
        activity.getDataFromApi("damascus")
        assertTrue(Host.settle { activity.viewModel.polygonItemList.value != null })
        val zones = activity.viewModel.polygonItemList.value!!
        assertTrue(zones.isNotEmpty())
        zones.forEachIndexed { i, zone ->
            assertEquals(i.toString(), zone.tag)
            assertTrue(zone.points.size >= 3)
            assertTrue(zone.name.isNotBlank() && zone.name_ar.isNotBlank())
        }
    }
}
