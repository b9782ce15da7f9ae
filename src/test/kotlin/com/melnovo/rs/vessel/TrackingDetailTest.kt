/*
 * Exercises the tracking detail screen against the rig's bridge and GeocoderStandIn, which is
 * registered as a Robolectric shadow. The test posts container events to the bridge's tracking
 * route and saves a tracking number on carrier V1. It then refreshes and checks the events in
 * three places: on screen, in the bridge's stored events and as points and a line on the osmdroid
 * map. The place coordinates are put into GeocoderStandIn.places before the screen is opened. A
 * second class checks the helpers the map rests on: date parsing, a path across the date line,
 * interpolation and place name expansion.
 */
package com.melnovo.rs.vessel

import android.location.Address
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.melnovo.rs.R
import com.melnovo.rs.Screen
import com.melnovo.rs.shipments.ShipmentsRig
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.geocoder.GeocoderStandIn
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GeocoderStandIn::class])
class TrackingDetailTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val rig by lazy { ShipmentsRig(compose).start() }

    @After fun stop() = rig.stop()

    /**
     * Builds one event with the fields the tracking API answers with, and every event it builds
     * belongs to container MSCU123.
     */
    private fun event(order: Int, date: String, location: String, description: String) = JSONObject()
        .put("event_order", order).put("event_date", date).put("event_location", location).put("event_description", description).put("container_number", "MSCU123")

    /** Tells the tracking API stand-in the moves it knows of container MSCU123. */
    private fun apiKnows(vararg events: JSONObject) =
        java.net.URL(rig.bridge.url.replace("/bridge", "/tracking/MSCU123")).openConnection().let { it as java.net.HttpURLConnection }.run {
            requestMethod = "POST"; doOutput = true
            // The URL is the bridge address with /bridge swapped for /tracking/MSCU123, so it
            // reaches the same server, and the body wraps the events in an "events" array.
            outputStream.use { it.write(JSONObject().put("events", JSONArray(events)).toString().toByteArray()) }
            // Reading the response is what sends the request and waits for it, so the events are
            // stored before the test goes on; the stream is then closed.
            inputStream.close()
        }

    /** The route line the map draws. */
    private fun routeLine(): List<GeoPoint>? {
        // Walks the view tree depth first and returns the first MapView found, so the route is
        // read from the real map overlay rather than from Compose nodes.
        fun View.map(): MapView? = this as? MapView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.map() }
        // singleOrNull gives null while the map has no polyline or more than one, so the callers
        // keep waiting until exactly one is drawn.
        return compose.activity.window.decorView.map()?.overlays?.filterIsInstance<Polyline>()?.singleOrNull()?.actualPoints
    }

    @Test
    fun theTrackingNumberIsSetAndTheAdminRefreshBringsTheApiEventsToTheServer() {
        rig.seed()
        // The tracking API (the address the start sets) knows two moves of container MSCU123; the geocoder finds every place.
        apiKnows(event(1, "2025-03-20", "Kinshasa, CD", "Discharged"), event(0, "2025-03-01", "Houston, US", "Loaded"))
        // Houston gets longitude -95.4 and Kinshasa 15.3, the two values the route line check
        // below expects.
        GeocoderStandIn.places["Houston"] = Address(Locale.US).apply { latitude = 29.8; longitude = -95.4 }
        GeocoderStandIn.places["Kinshasa"] = Address(Locale.US).apply { latitude = -4.3; longitude = 15.3 }

        compose.runOnUiThread { rig.nav.navigate(Screen.TrackingDetail.createRoute("V1")) }
        // Without a tracking number a refresh has nothing to ask for.
        compose.onNodeWithContentDescription(rig.text(R.string.refresh_tracking)).performClick()
        // The toast text is read from Robolectric's ShadowToast, which records the latest toast
        // shown.
        assertEquals(rig.text(R.string.no_tracking_to_refresh), ShadowToast.getTextOfLatestToast())

        compose.onNodeWithText(rig.text(R.string.tracking_number)).performTextInput("MSCU123")
        rig.click(rig.text(R.string.btn_save))
        // Waits until the single vessel row holds the number, then for the text shown before any
        // events have been pulled.
        rig.waitUntil { rig.rows("vessels").single().optString("tracking_number") == "MSCU123" }
        rig.waitForText(rig.text(R.string.admin_no_tracking_pull_refresh))

        compose.onNodeWithContentDescription(rig.text(R.string.refresh_tracking)).performClick()
        rig.waitForText("Discharged")
        rig.waitForText("Loaded")
        // The refresh has to write the events to the bridge as well, so get_tracking_events for
        // MSCU123 must return both.
        rig.waitUntil { rig.post("get_tracking_events", JSONObject().put("tracking_number", "MSCU123")).getJSONArray("events").length() == 2 }
        // The route map: both ports and where the ship is now, the line running through the ports alone.
        rig.waitUntil { TrackingCache.getMapPoints("MSCU123")?.count { it.isCurrent } == 1 }
        // Sorting makes the check independent of the drawing order, and only the two port
        // longitudes may appear, so the current position is not part of the line.
        rig.waitUntil { routeLine()?.map { it.longitude }?.sorted() == listOf(-95.4, 15.3) }

        // Refreshing all carriers shows what the API learned since.
        apiKnows(event(2, "2025-03-22", "Kinshasa, CD", "Gate out"), event(1, "2025-03-20", "Kinshasa, CD", "Discharged"), event(0, "2025-03-01", "Houston, US", "Loaded"))
        // The API now holds three events, so "Gate out" appearing shows the sync all button pulled
        // the new one.
        rig.click(rig.text(R.string.sync_all_tracking))
        rig.waitForText("Gate out")
    }
}

/** The rules the route map rests on. */
@RunWith(RobolectricTestRunner::class)
class RouteGeometryTest {
    @Test
    fun routeGeometryAndDates() {
        // GregorianCalendar counts months from zero, so index 2 matches the month in the text
        // after the prefix, read in the default time zone.
        assertEquals(java.util.GregorianCalendar(2025, 2, 20, 14, 30).timeInMillis, parseTrackingDate("EST: 20-03-2025 14:30"))
        // Text that does not fit the pattern gives null rather than throwing.
        assertNull(parseTrackingDate("next week"))
        // Tokyo to Los Angeles goes east across the date line, not back over Asia and Europe.
        val path = GeoPoint(35.7, 139.7).getSmartPathSegments(GeoPoint(34.0, -118.2))
        // No point lies between the two longitudes, so the path crosses longitude 180 instead of
        // spanning -118 to 139 westward.
        assertTrue(path.none { it.longitude in -118.0..139.0 })
        // Halfway along a path from longitude 0 to 10 on the equator lands at 5, within 0.01.
        val middle = listOf(GeoPoint(0.0, 0.0), GeoPoint(0.0, 10.0)).interpolateAlongPath(0.5)
        assertEquals(5.0, middle.longitude, 0.01)
        // The country code CD is expanded to a country name before geocoding.
        assertEquals("Kinshasa, Congo - Kinshasa", "Kinshasa, CD".expandLocationForGeocoding())
    }
}
