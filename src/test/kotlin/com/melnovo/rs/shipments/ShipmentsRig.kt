package com.melnovo.rs.shipments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.melnovo.rs.AppHost
import com.melnovo.rs.CargoVessel
import com.melnovo.rs.Customer
import com.melnovo.rs.LocalAgencyRepository
import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.MainScreen
import com.melnovo.rs.QuoteItem
import com.melnovo.rs.Shipment
import com.melnovo.rs.VesselType
import com.melnovo.rs.agency.AgencyRepository
import com.melnovo.rs.delivery.ManagerApprovalPopup
import com.melnovo.rs.localdb.AppDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import stubs.bridge.BridgeServer
import stubs.bridge.loadConfig

/**
 * The app's frame (MainScreen) on a test activity, on the host that the start sets up (AppHost), with the repositories MainActivity provides,
 * signed in as the bridge stand-in's admin; the bridge's tables are read back as the admin.
 */
class ShipmentsRig(private val compose: AndroidComposeTestRule<*, out ComponentActivity>) {
    private val host = AppHost()
    val bridge: BridgeServer get() = host.bridge
    val context: Context = ApplicationProvider.getApplicationContext()
    private val conf = loadConfig()
    lateinit var repository: ShippingRepository
    lateinit var nav: NavHostController

    fun start(): ShipmentsRig {
        host.before()
        repository = ShippingRepository(context, Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build().pgcDao())
        runBlocking { repository.login(conf.getProperty("admin.email"), conf.getProperty("admin.password")) }
        val agency = AgencyRepository(context)
        compose.setContent {
            nav = rememberNavController()
            CompositionLocalProvider(LocalShippingRepository provides repository, LocalAgencyRepository provides agency) {
                MainScreen(nav, null) {}
                ManagerApprovalPopup() // over MainScreen, as MainActivity shows it to a signed-in, approved user
            }
        }
        return this
    }

    /** Customer "Ann Lee", carrier "BK1" (and "BK2" when [twoCarriers]) and her shipment "S1" holding [items] items with barcodes 100000000001…; all stored before it returns. */
    fun seed(items: Int = 0, twoCarriers: Boolean = false): Shipment = runBlocking {
        repository.createCustomer(Customer("C1", "Ann Lee", "ann@x.com", "555-1", "1 Road"))
        listOf("V1" to "BK1", "V2" to "BK2").take(if (twoCarriers) 2 else 1).forEach { (id, booking) ->
            repository.createVessel(CargoVessel(id, VesselType.CONTAINER, booking, "", "Houston", "US", "Kinshasa", "CD", "01-03-2025", null))
        }
        withTimeout(10_000) { repository.vessels.first { it.size == (if (twoCarriers) 2 else 1) } }
        val shipment = Shipment("S1", "V1", "C1", "Bob Ray", "2 Street", "555-2")
        repository.addShipmentToCustomerAndVessel("C1", shipment).join()
        repeat(items) { repository.addItemToShipment("S1", "C1", QuoteItem(id = "I$it", name = "Box $it", presetPrice = 10.0, barcode = "10000000000${it + 1}")) }
        withTimeout(10_000) { repository.customers.first { c -> c.flatMap { it.shipments }.any { it.id == "S1" && it.items.size == items } } }
        waitUntil { rows("items").size == items }
        shipment
    }

    fun text(id: Int, vararg args: Any): String = context.getString(id, *args)
    fun click(text: String) = compose.onAllNodesWithText(text)[0].performClick()
    fun waitForText(text: String) = waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Waits up to 20 s, running the main looper's queued work (the app's Dispatchers.Main coroutines) meanwhile; on a timeout the texts on screen are printed, to tell what was there instead. */
    fun waitUntil(condition: () -> Boolean) = try {
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    } catch (e: ComposeTimeoutException) {
        val roots = compose.onAllNodes(isRoot())
        repeat(roots.fetchSemanticsNodes().size) { println(roots[it].printToString()) }
        throw e
    }

    /** Answers the image picker (that stands for the camera) with [file]. */
    fun pickImage(file: java.io.File) {
        compose.waitForIdle()
        val activity = shadowOf(compose.activity as Activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        compose.waitForIdle()
    }

    /** The rows of a bridge table, as fetch_all gives them to the admin. */
    fun rows(table: String): List<JSONObject> {
        val data = post("fetch_all", JSONObject()).getJSONObject("data").getJSONArray(table)
        return (0 until data.length()).map { data.getJSONObject(it) }
    }

    /** Posts [action] to the bridge as the admin. */
    fun post(action: String, body: JSONObject): JSONObject = host.post(action, body)

    fun stop() = host.after()
}
