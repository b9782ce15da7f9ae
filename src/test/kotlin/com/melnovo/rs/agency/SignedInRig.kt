package com.melnovo.rs.agency

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.melnovo.rs.LocalAgencyRepository
import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.MainScreen
import com.melnovo.rs.R
import com.melnovo.rs.localdb.AppDatabase
import com.melnovo.rs.shipments.ShippingRepository
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import stubs.bridge.BridgeServer
import stubs.bridge.loadConfig
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * The app's frame (MainScreen) with the repositories MainActivity builds (Room through AppDatabase, as
 * SyncWorker reads it), signed in as the bridge stand-in's admin; the host's key store and WorkManager as AppHost sets them. [post] talks to the bridge as the admin
 * on another device.
 */
class SignedInRig(val compose: AndroidComposeTestRule<*, out ComponentActivity>) {
    /**
     * Started when the rig is constructed, so whoever builds a rig must call stop, as
     * AgencyOfficesTest does after each test.
     */
    val bridge = BridgeServer().start()
    val context: Context = ApplicationProvider.getApplicationContext()
    val conf = loadConfig()
    val email: String = conf.getProperty("admin.email")
    lateinit var repository: ShippingRepository
    lateinit var agency: AgencyRepository
    lateinit var nav: NavHostController

    /**
     * Order matters here. The key store, bridge URL and WorkManager are set before the repository
     * is built. Sign-in comes before AgencyRepository is created, so that repository starts with a
     * session in place.
     */
    fun start(signIn: Boolean = true): SignedInRig {
        AndroidKeyStoreStandIn.install()
        System.setProperty("rs.bridge.url", bridge.url)
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        repository = ShippingRepository(context, AppDatabase.getDatabase(context).pgcDao())
        if (signIn) signIn()
        agency = AgencyRepository(context)
        compose.setContent {
            nav = rememberNavController()
            // MainScreen gets the repositories through these composition locals. nav is kept so
            // tests can read the back stack.
            CompositionLocalProvider(LocalShippingRepository provides repository, LocalAgencyRepository provides agency) { MainScreen(nav, null) {} }
        }
        return this
    }

    /**
     * Blocks the test thread until the login call returns.
     */
    fun signIn() = runBlocking { repository.login(email, conf.getProperty("admin.password")) }

    fun str(id: Int, vararg args: Any): String = context.getString(id, *args)
    /**
     * Substring matching lets a word find a longer line, such as an office name inside a list row.
     */
    fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /** Scrolls [text]'s clickable node into view where it sits in a scrolling column, and taps it. */
    fun tap(text: String) = compose.onNode(hasText(text, substring = true) and hasClickAction()).also { runCatching { it.performScrollTo() } }.performClick()
    fun tapIcon(description: String) = compose.onNode(hasContentDescription(description) and hasClickAction()).performClick()
    /**
     * Replaces the field's text rather than appending, so typing into the edit form drops the old
     * name.
     */
    fun type(label: String, value: String) = compose.onNodeWithText(label).performTextReplacement(value)

    /** Lets the app (frames, main looper, IO threads) run until [check] holds. */
    fun eventually(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!check()) {
            // On timeout the failure message lists every text node on screen, which shows where
            // the flow stopped.
            check(System.currentTimeMillis() < end) {
                "condition not met within 20 s; showing: " + compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
                    .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
            }
            // Each round advances the compose clock 100 ms, runs queued main-looper work and
            // sleeps 20 ms of real time, so IO threads can finish.
            compose.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    fun openDrawerEntry(titleRes: Int) {
        eventually { shows(str(R.string.nav_title_home)) }
        compose.onNodeWithContentDescription(str(R.string.open_menu_desc)).performClick()
        // Ten steps of 100 ms give the drawer one second of compose time to open before its entry
        // is tapped.
        repeat(10) { compose.mainClock.advanceTimeBy(100) } // the drawer slides open
        tap(str(titleRes))
    }

    /** One bridge call as the admin signed in elsewhere. */
    fun post(action: String, body: JSONObject): JSONObject {
        // post logs in before every action, so each call uses the token from its own login.
        fun call(a: String, b: JSONObject) = (URL("${bridge.url}?action=$a&key=k").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true
            outputStream.use { it.write(b.toString().toByteArray()) }
            JSONObject(inputStream.bufferedReader().readText())
        }
        val token = call("login", JSONObject().put("email", email).put("password", conf.getProperty("admin.password")))
            .getJSONObject("user").getString("session_token")
        return call(action, body.put("session_token", token))
    }
}
