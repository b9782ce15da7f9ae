// Stand-in for the app's HTTP bridge (its PHP backend is not available here), for tests and local runs.
// It answers `POST <url>?action=A&key=K` with the JSON body the app's senders post, keeps what it is sent in
// memory (upsert by id, so writes that arrive twice do no harm) and answers reads from that. Uploaded base64
// files are served back under /files/, and the carrier tracking API the app calls is answered under
// /tracking/<containerId>. It starts with one approved ADMIN account (admin.properties or the command line).
package stubs.bridge

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** Reads stubs/bridge/admin.properties (or the file named by -Dbridge.config) relative to the working directory. */
fun loadConfig(): Properties = Properties().apply {
    val f = File(System.getProperty("bridge.config") ?: "stubs/bridge/admin.properties")
    if (f.isFile) f.reader().use { load(it) }
}

fun main(args: Array<String>) {
    val conf = loadConfig()
    var port = 8080
    args.toList().chunked(2).forEach { (k, v) ->
        when (k) { "--port" -> port = v.toInt(); "--admin" -> conf["admin.email"] = v; "--password" -> conf["admin.password"] = v }
    }
    val server = BridgeServer(conf).start(port)
    println("Bridge stand-in at ${server.url} (admin ${conf.getProperty("admin.email")})")
    Thread.currentThread().join()
}

class BridgeServer(private val conf: Properties = loadConfig()) {
    private lateinit var server: HttpServer
    private lateinit var root: String
    /** Base URL to put into the app's bridge setting. */
    lateinit var url: String
        private set

    private val tables = HashMap<String, LinkedHashMap<String, JSONObject>>()
    private val files = HashMap<String, ByteArray>()
    private val sessions = HashMap<String, String>() // session token -> user id
    private val tracking = HashMap<String, JSONArray>() // tracking number -> events
    private val apiTracking = HashMap<String, JSONArray>() // what the outside tracking API knows: container -> events
    private val settings = JSONObject()

    init {
        val email = conf.getProperty("admin.email") ?: error("admin.email is not set (stubs/bridge/admin.properties or --admin)")
        val id = UUID.randomUUID().toString()
        table("users")[id] = JSONObject().put("id", id).put("email", email)
            .put("password", conf.getProperty("admin.password") ?: error("admin.password is not set"))
            .put("first_name", "Admin").put("last_name", "").put("role", "ADMIN").put("status", "APPROVED")
            .put("is_suspended", 0).put("badge_number", "").put("employed_since", today()).put("preferred_language", "en")
    }

    fun start(port: Int = 0): BridgeServer {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "bridge-stub").apply { isDaemon = true } }
        server.createContext("/") { ex ->
            try { handle(ex) } catch (e: Exception) { send(ex, 500, "text/plain", e.toString().toByteArray()) }
        }
        server.start()
        root = "http://127.0.0.1:${server.address.port}"
        url = "$root/bridge"
        return this
    }

    fun stop() { server.stop(0); (server.executor as ExecutorService).shutdownNow() }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val bytes = ex.requestBody.readBytes()
        if (path.startsWith("/files/")) {
            val data = synchronized(this) { files[path.removePrefix("/files/")] }
            return if (data == null) send(ex, 404, "text/plain", "not found".toByteArray()) else send(ex, 200, mime(path), data)
        }
        val answer = synchronized(this) {
            try {
                if (path.startsWith("/tracking/")) trackingApi(URLDecoder.decode(path.removePrefix("/tracking/"), "UTF-8"), bytes)
                else {
                    val query = ex.requestURI.rawQuery.orEmpty().split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }
                    val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
                    val body = when {
                        type.startsWith("multipart/") -> multipart(bytes, type.substringAfter("boundary=").trim('"'))
                        bytes.isEmpty() -> JSONObject()
                        else -> JSONObject(String(bytes, Charsets.UTF_8))
                    }
                    act(query["action"].orEmpty(), body)
                }
            } catch (e: Exception) { err("Server error: $e") }.toString()
        }
        send(ex, 200, "application/json; charset=UTF-8", answer.toByteArray())
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    // ---------------------------------------------------------------- actions

    private val public = setOf("init", "login", "register", "check_registration_status", "check_app_update", "logout")

    private val upserts = mapOf(
        "save_customer" to "customers", "create_vessel" to "vessels", "update_vessel" to "vessels", "save_vessel" to "vessels",
        "save_shipment" to "shipments", "add_shipment_to_vessel" to "shipments", "update_shipment_quote" to "shipments",
        "update_shipment_receiver" to "shipments", "update_shipment_pos_status" to "shipments", "complete_delivery" to "shipments",
        "update_shipment_doc" to "shipments", "save_item" to "items", "save_payment" to "payments",
        "create_transfer" to "transfers", "update_transfer_status" to "transfers", "save_flyer" to "flyers",
        "save_manual_item" to "manual_items", "save_team_member" to "team", "save_pos_sale" to "pos_sales",
        "save_payroll_payment" to "payroll", "save_business_template" to "templates", "save_generated_letter" to "letters",
        "save_notification" to "notifications", "mark_notification_read" to "notifications", "save_task" to "tasks",
        "update_task_status" to "tasks", "save_agency_location" to "locations", "save_agent_access" to "access",
        "log_agency_activity" to "logs", "register_fcm_token" to "fcm_tokens",
        "save_transfer_fee" to "transfer_fees" // not sent by the app: the fees fetch_all hands out are set by the office's admin
    )
    private val deletes = mapOf(
        "delete_customer" to "customers", "delete_vessel" to "vessels", "delete_shipment" to "shipments", "delete_item" to "items",
        "delete_payment" to "payments", "delete_transfer_permanently" to "transfers", "delete_flyer" to "flyers",
        "delete_team_member" to "team", "delete_business_template" to "templates", "delete_generated_letter" to "letters",
        "delete_notification" to "notifications", "delete_agency_location" to "locations", "unregister_fcm_token" to "fcm_tokens"
    )
    private val keys = mapOf("payments" to "transaction_id", "transfers" to "transaction_id", "access" to "userEmail", "fcm_tokens" to "fcm_token")
    // save_settings keys -> the company_* keys fetch_all and the profile carry
    private val settingKeys = mapOf(
        "company_name" to "company_name", "street_address" to "company_street", "city" to "company_city", "state" to "company_state",
        "zip_code" to "company_zip", "country" to "company_country", "phone_number" to "company_phone", "user_email" to "company_email",
        "registration_number" to "registration_number", "tax_number" to "tax_number"
    )
    private val userAdmin = setOf("update_user_role", "update_user_status", "admin_create_user", "admin_update_user", "admin_delete_user", "admin_set_suspended")

    private fun act(a: String, b: JSONObject): Any {
        val token = b.optString("session_token")
        b.remove("session_token")
        val me = sessionUser(token)
        if (me == null && a !in public) return err("Invalid or expired session, please log in again")
        if (a in userAdmin && me!!.optString("role") != "ADMIN") return err("Only an administrator can manage users")
        when (a) {
            "init" -> return ok()
            "check_app_update" -> return ok().apply {
                listOf("latest_version", "download_url", "release_notes").forEach { k -> conf.getProperty("app.$k")?.let { put(k, it) } }
                put("force_update", conf.getProperty("app.force_update") == "true")
            }
            "login" -> {
                val u = findUser(b.optString("email"))
                if (u == null || u.optString("password") != b.optString("password")) return err("Invalid email or password")
                if (u.optInt("is_suspended") == 1) return err("This account is suspended")
                if (u.optString("status") != "APPROVED") return ok().put("user", profile(u).put("registration_token", u.optString("registration_token")))
                return ok().put("user", profile(u).put("session_token", newSession(u)))
            }
            "register" -> {
                val email = b.optString("email").trim()
                if (email.isBlank() || b.optString("password").isBlank()) return err("Email and password are required")
                if (findUser(email) != null) return err("An account with this email already exists")
                val u = JSONObject(b.toString()).put("id", UUID.randomUUID().toString()).put("email", email).put("role", "USER")
                    .put("status", "PENDING").put("is_suspended", 0).put("salary", 0).put("employed_since", today())
                    .put("registration_token", UUID.randomUUID().toString())
                storeFiles("users", u)
                table("users")[u.getString("id")] = u
                return ok().put("user", profile(u).put("registration_token", u.getString("registration_token")))
            }
            "check_registration_status" -> {
                val tok = b.optString("registration_token")
                val u = table("users").values.firstOrNull { tok.isNotBlank() && it.optString("registration_token") == tok }
                    ?: return err("No registration found for this token")
                val p = profile(u)
                if (u.optString("status") == "APPROVED" && u.optInt("is_suspended") != 1) p.put("session_token", newSession(u))
                return ok().put("registration_status", u.optString("status")).put("user", p)
            }
            "check_session" -> return ok().put("user", profile(me!!))
            "logout" -> sessions.remove(token)
            "get_all_users" -> {
                val f = b.optString("role_filter", "ALL")
                return ok().put("users", JSONArray(table("users").values.filter { f == "ALL" || it.optString("role") == f }.map { u ->
                    profile(u).put("is_online", if (sessions.containsValue(u.optString("id"))) 1 else 0)
                }))
            }
            "update_user_role" -> { val u = findUser(b.optString("user_id")) ?: return err("User not found"); u.put("role", b.optString("new_role")) }
            "update_user_status", "admin_set_suspended" -> {
                val u = findUser(b.optString("user_id").ifBlank { b.optString("email") }) ?: return err("User not found")
                u.put("is_suspended", b.optInt("is_suspended"))
                if (b.optInt("is_suspended") == 1) endSessions(u)
            }
            "admin_create_user" -> {
                val email = b.optString("email").trim()
                if (email.isBlank() || b.optString("password").isBlank()) return err("Email and password are required")
                if (findUser(email) != null) return err("An account with this email already exists")
                val u = JSONObject(b.toString()).put("id", UUID.randomUUID().toString()).put("email", email)
                    .put("status", b.optString("status").ifBlank { "APPROVED" }).put("is_suspended", 0).put("employed_since", today())
                    .put("registration_token", UUID.randomUUID().toString())
                table("users")[u.getString("id")] = u
                return ok().put("user", profile(u))
            }
            "admin_update_user" -> {
                val u = findUser(b.optString("target_email").ifBlank { b.optString("user_id") }) ?: return err("User not found")
                for (k in listOf("first_name", "middle_name", "last_name", "role", "salary", "totp_secret")) if (b.has(k)) u.put(k, b.get(k))
                if (b.optString("registration_status").isNotBlank()) u.put("status", b.optString("registration_status"))
                if (u.optString("status") != "APPROVED") endSessions(u)
            }
            "admin_delete_user" -> {
                val u = findUser(b.optString("user_id").ifBlank { b.optString("email") }) ?: return err("User not found")
                endSessions(u); table("users").remove(u.optString("id"))
            }
            "update_user_language" -> me!!.put("preferred_language", b.optString("preferred_language"))
            "update_profile_picture" -> {
                val u = storeFiles("users", b) ?: return err("No image received")
                me!!.put("profile_picture_url", u)
                return ok().put("url", u)
            }
            "fetch_all" -> return ok().put("data", JSONObject().apply {
                listOf("customers", "vessels", "shipments", "items", "payments", "transfers", "flyers", "manual_items", "transfer_fees", "prices")
                    .forEach { put(it, list(it)) }
                if (settings.length() > 0) put("company_settings", settings)
            })
            "save_settings" -> settingKeys.forEach { (from, to) -> if (b.has(from)) settings.put(to, b.get(from)) }
            "save_preset_prices" -> {
                val prices = b.optJSONArray("prices") ?: JSONArray()
                table("prices").clear()
                var next = (0 until prices.length()).maxOfOrNull { prices.getJSONObject(it).optInt("id") } ?: 0
                for (i in 0 until prices.length()) prices.getJSONObject(i).let { p ->
                    if (p.optInt("id") == 0) p.put("id", ++next)
                    table("prices")[p.optInt("id").toString()] = p
                }
            }
            "sync_scanned_items" -> table("shipments")[b.optString("shipment_id")]?.put("scanned_items", b.optString("scanned_items"))
                ?: return err("Shipment not found")
            "upload_invoice" -> {
                val s = table("shipments")[b.optString("shipment_id")] ?: return err("Shipment not found")
                val u = save(Base64.getMimeDecoder().decode(b.optString("file_data")), b.optString("file_name", "invoice.pdf"))
                s.put("invoice_pdf_url", u)
                return ok().put("url", u)
            }
            "report_item_lost", "report_item_found" -> {
                val row = table("items")[b.optString("id")] ?: table("manual_items")[b.optString("id")] ?: return err("Item not found")
                if (a == "report_item_lost") row.put("is_lost_stolen", 1).put("reported_lost_by", b.optString("reported_by")).put("reported_lost_date", now())
                else row.put("is_lost_stolen", 0).put("reported_lost_by", "").put("reported_lost_date", "")
            }
            "get_transfer" -> {
                val code = b.optString("pickup_code"); val id = b.optString("transaction_id")
                val t = table("transfers").values.firstOrNull { (code.isNotBlank() && it.optString("pickup_code") == code) || (id.isNotBlank() && it.optString("transaction_id") == id) }
                return if (t == null) err("Transfer not found") else ok().put("transfer", t)
            }
            "get_pos_sales" -> return ok().put("transactions", list("pos_sales") { it.optString("employee_id") == b.optString("employee_id") })
            "get_payroll_data" -> return ok().put("payments", list("payroll") { it.optString("month_year") == b.optString("month_year") })
            "get_tasks" -> {
                val ids = findUser(b.optString("user_id"))?.let { setOf(it.optString("id"), it.optString("email")) } ?: setOf(b.optString("user_id"))
                return ok().put("tasks", list("tasks") { b.optBoolean("is_manager") || it.optString("assigned_to_id") in ids })
            }
            "get_schedule" -> return ok().apply { table("schedules")[b.optString("user_id") + "|" + b.optString("week_start_date")]?.let { put("schedule", it) } }
            "save_schedule" -> table("schedules")[b.optString("user_id") + "|" + b.optString("week_start_date")] = b
            "get_notifications" -> return ok().put("notifications", list("notifications") { it.optString("targetUserId").equals(b.optString("targetUserId"), true) })
            "clear_notifications" -> table("notifications").values.removeIf { it.optString("targetUserId").equals(me!!.optString("email"), true) }
            "get_team_members" -> return ok().put("team", list("team"))
            "fetch_letters_and_templates" -> return ok().put("data", JSONObject().put("templates", list("templates")).put("letters", list("letters")))
            "fetch_agency_data" -> return ok().put("data", JSONObject().put("locations", list("locations")).put("access", list("access"))
                .put("logs", list("logs") { !b.has("locationId") || it.optString("locationId") == b.optString("locationId") }))
            "get_tracking_callback" -> return tracking[b.optString("tracking_number").trim()] ?: JSONArray()
            "get_tracking_events" -> return ok().put("events", tracking[b.optString("tracking_number").trim()] ?: JSONArray())
            "update_tracking_events" -> {
                val tn = b.optString("tracking_number").trim()
                if (tn.isBlank()) return err("tracking_number is required")
                tracking[tn] = b.optJSONArray("events") ?: JSONArray()
            }
            in upserts -> return upsert(a, upserts.getValue(a), b, me!!)
            in deletes -> {
                val t = deletes.getValue(a)
                val row = table(t).remove(b.optString(keys[t] ?: "id"))
                if (t == "payments") paidInFull(row?.optString("shipment_id") ?: b.optString("shipment_id"))
            }
            else -> return err("Unknown action: $a")
        }
        return ok()
    }

    private fun upsert(a: String, t: String, b: JSONObject, me: JSONObject): JSONObject {
        val id = b.optString(keys[t] ?: "id")
        if (id.isBlank()) return err("Missing ${keys[t] ?: "id"}")
        val creates = listOf("save_", "create_", "add_", "log_", "register_").any { a.startsWith(it) }
        val row = table(t)[id] ?: if (creates) JSONObject().put("created_at", now()).also { table(t)[id] = it } else return err("No record with id $id")
        val fileUrl = storeFiles(t, b)
        val who = "${me.optString("first_name")} ${me.optString("last_name")}".trim().ifBlank { me.optString("email") }
        when (a) {
            "mark_notification_read" -> b.put("isRead", 1)
            "register_fcm_token" -> b.put("email", me.optString("email"))
            "save_payroll_payment" -> if (!b.has("payment_date") && !row.has("payment_date")) b.put("payment_date", today())
            "create_transfer" -> if (!row.has("initiated_by_email")) b.put("initiated_by_name", who).put("initiated_by_email", me.optString("email")).put("initiated_by_badge", me.optString("badge_number"))
            "update_transfer_status" -> if (b.optString("status") == "COMPLETED") b.put("pickup_agent_name", who).put("pickup_agent_email", me.optString("email")).put("pickup_agent_badge", me.optString("badge_number"))
            "save_pos_sale" -> {
                if (b.has("date")) b.put("sale_date", SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).format(Date(b.optLong("date"))))
                val items = b.optJSONArray("items") ?: JSONArray()
                for (i in 0 until items.length()) table("items")[items.getJSONObject(i).optString("original_item_id")]?.put("is_sold", 1)
            }
            "update_task_status" -> b.optJSONArray("new_attachments")?.let { arr ->
                val urls = row.optString("attachments").split(",").filter { it.isNotBlank() }.toMutableList()
                for (i in 0 until arr.length()) arr.getJSONObject(i).let { f ->
                    save(Base64.getMimeDecoder().decode(f.optString("data")), f.optString("name")).let { if (it !in urls) urls += it }
                }
                b.remove("new_attachments"); b.put("attachments", urls.joinToString(","))
            }
        }
        for (k in b.keys().asSequence().toList()) row.put(k, b.get(k))
        if (t == "payments") paidInFull(row.optString("shipment_id"))
        return ok().apply {
            if (fileUrl != null) put("url", fileUrl)
            if (t == "templates") put("template_id", id)
            if (t == "letters") put("id", id).put("pdf_url", row.optString("pdf_url"))
        }
    }

    // The server sets paid_in_full_date once the payments of a shipment cover its quote.
    private fun paidInFull(shipmentId: String) {
        val s = table("shipments")[shipmentId] ?: return
        val paid = table("payments").values.filter { it.optString("shipment_id") == shipmentId }.sumOf { it.optDouble("amount", 0.0) }
        if (paid > 0 && paid >= s.optDouble("quote_price", 0.0)) { if (!s.has("paid_in_full_date")) s.put("paid_in_full_date", today()) }
        else s.remove("paid_in_full_date")
    }

    /** The carrier tracking API: GET answers the events held for the container; POST with {"events":[...]} first stores them. */
    private fun trackingApi(id: String, body: ByteArray): JSONObject {
        if (body.isNotEmpty()) JSONObject(String(body, Charsets.UTF_8)).optJSONArray("events")?.let { apiTracking[id] = it }
        val events = apiTracking[id] ?: JSONArray()
        val found = events.length() > 0
        return JSONObject().put("success", found).put("payload", JSONObject().put("tracking_number", id).put("events", events))
            .put("statusTxt", if (found) "OK" else "No tracking events for $id").put("message", if (found) "OK" else "No tracking events for $id")
    }

    // ---------------------------------------------------------------- helpers

    private fun table(t: String) = tables.getOrPut(t) { LinkedHashMap() }
    private fun list(t: String, keep: (JSONObject) -> Boolean = { true }) = JSONArray(table(t).values.filter(keep))
    private fun ok() = JSONObject().put("status", "success")
    private fun err(message: String) = JSONObject().put("status", "error").put("message", message)
    private fun now() = SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).format(Date())
    private fun today() = SimpleDateFormat("dd-MM-yyyy", Locale.US).format(Date())

    private fun findUser(idOrEmail: String) = table("users").values.firstOrNull {
        idOrEmail.isNotBlank() && (it.optString("id") == idOrEmail || it.optString("email").equals(idOrEmail.trim(), true))
    }

    private fun sessionUser(token: String): JSONObject? = sessions[token]?.let { table("users")[it] }
        ?.takeIf { it.optString("status") == "APPROVED" && it.optInt("is_suspended") != 1 }

    private fun newSession(u: JSONObject) = UUID.randomUUID().toString().also { sessions[it] = u.optString("id") }
    private fun endSessions(u: JSONObject) = sessions.values.removeIf { it == u.optString("id") }

    /** The user as the app reads it ("P"): stored fields without the password, plus the company settings. */
    private fun profile(u: JSONObject) = JSONObject(u.toString()).apply {
        remove("password"); remove("registration_token")
        for (k in settings.keys().asSequence().toList()) put(k, settings.get(k))
    }

    /** Replaces every `X_base64` field (also inside arrays of objects) by the URL of the stored file; returns the last URL. */
    private fun storeFiles(t: String, o: JSONObject): String? {
        var last: String? = null
        for (k in o.keys().asSequence().toList()) {
            val v = o.get(k)
            if (v is JSONArray) for (i in 0 until v.length()) (v.opt(i) as? JSONObject)?.let { storeFiles(t, it)?.let { u -> last = u } }
            if (!k.endsWith("_base64")) continue
            o.remove(k)
            val data = (v as? String)?.takeIf { it.isNotBlank() } ?: continue
            last = save(Base64.getMimeDecoder().decode(data)).also { o.put(urlKey(t, k.removeSuffix("_base64")), it) }
        }
        return last
    }

    private fun urlKey(t: String, n: String) = when {
        t == "locations" -> n + "Url"
        n == "image" -> mapOf("users" to "profile_picture_url", "team" to "image_url")[t] ?: "image_uri"
        n == "id" -> "id_verification_url"
        n == "pdf" && t == "shipments" -> "invoice_pdf_url"
        n == "header" || n == "footer" -> n + "_img_url"
        else -> n + "_url"
    }

    /** Stores the bytes under a name made from their hash (the same upload twice gives the same URL). */
    private fun save(data: ByteArray, name: String = ""): String {
        val ext = name.substringAfterLast('.', "").ifBlank {
            when {
                data.take(4) == "%PDF".toByteArray().toList() -> "pdf"
                data.size > 3 && data[1] == 'P'.code.toByte() && data[2] == 'N'.code.toByte() -> "png"
                else -> "jpg"
            }
        }
        val key = MessageDigest.getInstance("SHA-256").digest(data).take(12).joinToString("") { "%02x".format(it) } + "." + ext
        files[key] = data
        return "$root/files/$key"
    }

    private fun mime(path: String) = when (path.substringAfterLast('.').lowercase()) {
        "pdf" -> "application/pdf"; "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; else -> "application/octet-stream"
    }

    /** multipart/form-data: text parts become fields (a part holding a JSON object is merged), a file part named P becomes P_base64. */
    private fun multipart(bytes: ByteArray, boundary: String): JSONObject {
        val o = JSONObject()
        for (part in String(bytes, Charsets.ISO_8859_1).split("--$boundary").drop(1)) {
            if (part.startsWith("--")) break
            val head = part.substringBefore("\r\n\r\n")
            val value = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val text = String(value, Charsets.UTF_8)
            when {
                "filename=" in head -> o.put(name + "_base64", Base64.getEncoder().encodeToString(value))
                text.trimStart().startsWith("{") -> JSONObject(text).let { j -> j.keys().forEach { o.put(it, j.get(it)) } }
                else -> o.put(name, text)
            }
        }
        return o
    }
}
