/*
 * Checks, on an activity configured by Host, that the parsed config points sm.d at Host.server's
 * base plus /sampleapp and sm.s at a local WebSocket. It also checks that appInfo's strings and
 * cities are filled, and that loading a city's zones fills the view model's polygon list.
 */
package com.teldaza.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The config and appInfo parsers, paging addresses and zone loading that every job rests on. */
@RunWith(RobolectricTestRunner::class)
class RequestLayerTest {
    @Test
    fun configAndAppInfoParse() {
        val activity = Host.configuredActivity()
        assertEquals(Host.server.base() + "/sampleapp", activity.sm.d)
        assertTrue(activity.sm.s.startsWith("ws://localhost:"))
        val appInfo = activity.appInfo
        assertEquals("Log in", appInfo.strings.getWord("login"))
        // A word missing from the strings table comes back as XXXXX, not as null.
        assertEquals("XXXXX", appInfo.strings.getWord("noSuchWord"))
        assertTrue(appInfo.cities.any { it.code == "damascus" })
        // Full next-page addresses stay as they are while sm.d holds "sampleapp".
        val next = activity.sm.d + "/api/v1/user/explore/index2?page=2"
        assertEquals(next, next.getNextUrl(activity))
    }

    @Test
    fun cityZonesLoadAsPolygons() {
        val activity = Host.configuredActivity()
        activity.getDataFromApi("damascus")
        // getDataFromApi answers later, so the list is awaited; settle gives false on timeout and
        // fails the assertion.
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
