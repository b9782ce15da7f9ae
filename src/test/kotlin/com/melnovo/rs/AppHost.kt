package com.melnovo.rs

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import java.net.HttpURLConnection
import java.net.URL
import java.util.Properties
import org.json.JSONObject
import org.junit.rules.ExternalResource
import stubs.bridge.BridgeServer
import stubs.bridge.loadConfig
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * The host's part of a run under Robolectric: the bridge stand-in (stubs/bridge) started in-process with [conf]
 * and the app's bridge and tracking API settings (rs.bridge.url, rs.tracking.url) pointed at it; what a device has and Robolectric lacks: a key
 * store (stubs/keystore) and WorkManager. Chain it outside the compose rule, so it is ready before MainActivity starts;
 * a rig that sets up MainScreen itself calls [before] and [after].
 */
class AppHost(private val conf: Properties = loadConfig()) : ExternalResource() {
    lateinit var bridge: BridgeServer

    public override fun before() {
        AndroidKeyStoreStandIn.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        bridge = BridgeServer(conf).start()
        System.setProperty("rs.bridge.url", bridge.url)
        System.setProperty("rs.tracking.url", bridge.url.replace("/bridge", "/tracking"))
    }

    /** A bridge call as the stand-in's admin, signed in on another device. */
    fun post(action: String, body: JSONObject): JSONObject {
        fun call(a: String, b: JSONObject) = (URL("${bridge.url}?action=$a&key=k").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true
            outputStream.use { it.write(b.toString().toByteArray()) }
            JSONObject(inputStream.bufferedReader().readText())
        }
        val token = call("login", JSONObject().put("email", conf.getProperty("admin.email")).put("password", conf.getProperty("admin.password")))
            .getJSONObject("user").getString("session_token")
        return call(action, body.put("session_token", token))
    }

    public override fun after() {
        System.clearProperty("rs.bridge.url")
        System.clearProperty("rs.tracking.url")
        bridge.stop()
    }
}

/** Lets [ms] of the app's time pass as on a device: its clock moves in 20 ms steps, each also waited out. */
fun AndroidComposeTestRule<*, *>.passTime(ms: Long) = repeat((ms / 20).toInt()) { Thread.sleep(20); mainClock.advanceTimeBy(20) }

/** Lets the app run as on a device until [text] shows. */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, timeoutMs: Long = 15_000) =
    waitFor("\"$text\" did not show", timeoutMs) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Lets the app run as on a device until [done] holds; [what] tells what did not happen in time. */
fun AndroidComposeTestRule<*, *>.waitFor(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "$what within $timeoutMs ms" }
        passTime(20)
    }
}
