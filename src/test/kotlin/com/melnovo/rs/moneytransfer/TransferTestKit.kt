package com.melnovo.rs.moneytransfer

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.melnovo.rs.AppHost
import com.melnovo.rs.MainActivity
import com.melnovo.rs.R
import com.melnovo.rs.passTime
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import stubs.bridge.loadConfig

// What the transfer and report tests do as a user of the app, and as the admin on another device.

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

fun AppRule.str(id: Int): String = activity.getString(id)
/** Clicks the button (or other clickable) showing [label], scrolling it into view first when it sits in a scrolling list. */
fun AppRule.tap(label: String) {
    // Scrolling is asked for only when a match sits inside a scrollable container. A target
    // outside one is clicked as it stands.
    val button = hasText(label) and hasClickAction()
    if (onAllNodes(button and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()) onNode(button).performScrollTo()
    onNode(button).performClick()
}
fun AppRule.type(label: String, value: String) = onNodeWithText(label).performTextReplacement(value)

/** Lets the app run, main-thread posts included, until [check] holds. */
fun AppRule.eventually(timeoutMs: Long = 20_000, check: () -> Boolean) {
    // The deadline uses wall time, while passTime and idle() move the app forward. kotlin.check is
    // written out in full because the parameter named check hides it. On timeout it throws
    // IllegalStateException with the message.
    val end = System.currentTimeMillis() + timeoutMs
    while (!check()) {
        kotlin.check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
        passTime(50)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** The name of the file the app offered through the share chooser, once it has. */
fun AppRule.sharedFileName(): String {
    var chooser: Intent? = null
    eventually {
        // This pulls started activities off the shadow's queue in order until a chooser turns up.
        // Intents started before the chooser are used up and cannot be read again later.
        chooser = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
        chooser != null
    }
    // The file name is the last path segment of the stream Uri inside the chooser's wrapped
    // intent. Any missing extra throws at its !!.
    return chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment!!
}

/**
 * The match is a substring by default. Callers pass false when the whole text must match, as with
 * screen titles.
 */
fun AppRule.shows(text: String, substring: Boolean = true) = onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

fun AppRule.signInAsAdmin() {
    val conf = loadConfig()
    // The login nav label is tapped twice: first to open the form, then, after the 1 s pause lets
    // it appear, as the submit button. Sign-in counts as done only once the home title shows.
    eventually { shows(str(R.string.nav_title_auth_hub), false) }
    tap(str(R.string.nav_title_login))
    passTime(1_000)
    type(str(R.string.label_email), conf.getProperty("admin.email"))
    type(str(R.string.label_password), conf.getProperty("admin.password"))
    tap(str(R.string.nav_title_login))
    eventually { shows(str(R.string.nav_title_home), false) }
}

fun AppRule.openDrawerEntry(id: Int) {
    onNodeWithContentDescription(str(R.string.open_menu_desc)).performClick()
    eventually { shows(str(id), false) }
    tap(str(id))
    // The second lets the drawer close and the chosen screen settle before the caller looks at it.
    passTime(1_000)
}

/**
 * Keyed by host, the cache is never cleared, so a host keeps its first token for the life of the
 * process.
 */
private val tokens = HashMap<AppHost, String>()

/** The bridge stand-in's answer to [action], sent as the admin signed in on another device. */
fun AppHost.call(action: String, body: JSONObject = JSONObject()): JSONObject {
    fun post(a: String, b: JSONObject): JSONObject {
        // The action and a fixed key go in the query string, and the JSON goes in the body. An
        // error status makes inputStream throw instead of returning JSON.
        val conn = URL("${bridge.url}?action=$a&key=test").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write(b.toString().toByteArray()) }
        return JSONObject(conn.inputStream.bufferedReader().readText())
    }
    val token = tokens.getOrPut(this) {
        val conf = loadConfig()
        post("login", JSONObject().put("email", conf.getProperty("admin.email")).put("password", conf.getProperty("admin.password")))
            .getJSONObject("user").getString("session_token")
    }
    // The token is put into the caller's own body object, so that object carries session_token
    // afterwards.
    return post(action, body.put("session_token", token))
}

/**
 * This formats in the device's default zone, unlike the UTC dates in the rules test.
 */
fun today(pattern: String = "yyyy-MM-dd HH:mm:ss"): String = SimpleDateFormat(pattern, Locale.US).format(Date())

/** A transfer as another office's device sends it. */
fun AppHost.seedTransfer(id: String, code: String, sender: String, receiver: String, amount: Double, senderLocationId: String = "") =
    call("create_transfer", JSONObject().put("transaction_id", id).put("pickup_code", code).put("sender_name", sender).put("sender_phone", "+33 1 23 45 67")
        .put("sender_location_id", senderLocationId).put("sender_country", "France").put("sender_city", "Paris").put("receiver_name", receiver)
        .put("receiver_phone", "+243 81 000 0000").put("receiver_country", "DRC").put("receiver_city", "Kinshasa").put("amount", amount)
        .put("initiation_date", today("yyyy-MM-dd")).put("initiation_datetime", today()).put("fee_percentage", 0.05)
        .put("fee_amount", amount * 0.05).put("total_paid", amount * 1.05).put("status", "PENDING"))

/**
 * This returns null when the bridge's reply has no "transfer" object, for example for an unknown
 * id.
 */
fun AppHost.transfer(id: String): JSONObject? = call("get_transfer", JSONObject().put("transaction_id", id)).optJSONObject("transfer")
