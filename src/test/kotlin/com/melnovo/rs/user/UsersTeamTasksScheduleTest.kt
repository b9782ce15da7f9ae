package com.melnovo.rs.user

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.firestore.FirebaseFirestore
import com.melnovo.rs.AccessLevel
import com.melnovo.rs.AppPermission
import com.melnovo.rs.R
import com.melnovo.rs.UserRole
import com.melnovo.rs.agency.SignedInRig
import com.melnovo.rs.control.AccessControl
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UsersTeamTasksScheduleTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val rig = SignedInRig(compose)
    private val sessions = FirebaseFirestore.getInstance().collection("active_sessions")

    @After fun stop() {
        UserSessionControl.stopMonitoring()
        AccessControl.stopListening()
        rig.bridge.stop()
    }

    private fun users() = rig.post("get_all_users", JSONObject().put("role_filter", "ALL")).getJSONArray("users")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) }.associateBy { it.getString("email") } }
    private fun register(first: String, email: String) =
        rig.post("register", JSONObject().put("first_name", first).put("last_name", "Test").put("email", email).put("password", "pw"))
    private fun agent(): String = rig.post("admin_create_user", JSONObject().put("email", "ali@x.com").put("password", "pw")
        .put("first_name", "Ali").put("last_name", "Agent").put("role", "AGENT")).getJSONObject("user").getString("id")
    private fun tapNth(text: String, n: Int = 0) = compose.onAllNodes(hasText(text, substring = true) and hasClickAction())[n].performClick()
    private fun toastIs(text: String) = ShadowToast.getTextOfLatestToast() == text

    @Test
    fun adminApprovesRejectsSuspendsAndForcesOutUsersSeenOnline() {
        register("Ann", "ann@x.com")
        register("Bob", "bob@x.com")
        // Carl is signed in on another device (a presence document under the older email key).
        sessions.document("carl_x_com").set(mapOf("email" to "carl@x.com", "name" to "Carl", "isOnline" to true, "lastActive" to System.currentTimeMillis()))
        rig.start()
        rig.openDrawerEntry(R.string.nav_title_central_users)
        rig.eventually { rig.shows("Ann Test") && rig.shows("Bob Test") && rig.shows(rig.str(R.string.users_online_now, 1)) }

        rig.tap("Ann Test")
        rig.tap(rig.str(R.string.users_approve))
        rig.eventually { toastIs(rig.str(R.string.toast_account_approved)) && users().getValue("ann@x.com").getString("status") == "APPROVED" }
        rig.tap("Bob Test")
        rig.tap(rig.str(R.string.users_reject))
        rig.eventually { toastIs(rig.str(R.string.toast_registration_rejected)) && users().getValue("bob@x.com").getString("status") == "REJECTED" }

        rig.tap("Ann Test")
        rig.tap(rig.str(R.string.users_suspend))
        rig.eventually { rig.shows(rig.str(R.string.users_suspended)) && users().getValue("ann@x.com").getInt("is_suspended") == 1 }
        assertEquals(true, sessions.document("ann_x_com").get().result.getBoolean("isSuspended"))

        rig.tap(rig.str(R.string.users_force_logout))
        rig.eventually { sessions.document("carl_x_com").get().result.getString("adminAction") == "LOGOUT" }
    }

    @Test
    fun adminCreatesAndDeletesAccountsAndAnEmailInUseIsRefused() {
        register("Ann", "ann@x.com")
        rig.start()
        rig.openDrawerEntry(R.string.nav_title_central_users)
        rig.eventually { rig.shows("Ann Test") }
        rig.tapIcon(rig.str(R.string.users_create))
        rig.type(rig.str(R.string.label_first_name), "Dan")
        rig.type(rig.str(R.string.label_last_name), "Lee")
        rig.type(rig.str(R.string.label_email), "ANN@x.com")
        rig.type(rig.str(R.string.label_password), "pw1")
        rig.tap(rig.str(R.string.users_create))
        rig.eventually { toastIs("An account with this email already exists") }
        assertTrue(rig.shows(rig.str(R.string.label_first_name))) // the dialog stays open to fix the email

        rig.type(rig.str(R.string.label_email), "dan@x.com")
        rig.tap(rig.str(R.string.users_create))
        rig.eventually { rig.shows("Dan Lee") && !rig.shows(rig.str(R.string.label_first_name)) }
        assertEquals("AGENT", users().getValue("dan@x.com").getString("role"))

        rig.tap("Dan Lee")
        rig.tap(rig.str(R.string.users_delete))
        rig.tap(rig.str(R.string.action_delete))
        rig.eventually { toastIs(rig.str(R.string.toast_user_account_deleted)) && !rig.shows("Dan Lee") }
        assertEquals(setOf("ann@x.com", rig.email), users().keys)
    }

    @Test
    fun adminSetsRoleLevelsAndPerUserOverrides() {
        val permission = AppPermission.MANAGE_TEAM_ADD // the first row
        rig.start()
        rig.openDrawerEntry(R.string.nav_title_admin_access)
        rig.eventually { rig.shows(permission.label) }
        rig.tap(rig.str(R.string.role_agent))
        tapNth(rig.str(R.string.access_level_granted))
        val roles = FirebaseFirestore.getInstance().collection("settings").document("access_control")
        rig.eventually { (roles.get().result.data?.get("AGENT") as? Map<*, *>)?.get(permission.name) == "GRANTED" }
        assertEquals(AccessLevel.GRANTED, AccessControl.getRoleAccess(UserRole.AGENT, permission))

        // The email is typed with spaces and capitals; the override still belongs to ann@x.com.
        rig.type(rig.str(R.string.access_user_email), "  Ann@X.com ")
        tapNth(rig.str(R.string.access_level_hidden))
        rig.eventually { AccessControl.getAccess(UserRole.AGENT, permission, "ann@x.com") == AccessLevel.HIDDEN }
        assertEquals(AccessLevel.GRANTED, AccessControl.getAccess(UserRole.AGENT, permission, "bob@x.com"))
        tapNth(rig.str(R.string.access_level_default))
        rig.eventually { AccessControl.getAccess(UserRole.AGENT, permission, "ann@x.com") == AccessLevel.GRANTED }
    }

    @Test
    fun teamMembersAreAddedEditedAndDeleted() {
        fun team() = rig.post("get_team_members", JSONObject()).getJSONArray("team").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        rig.start()
        rig.openDrawerEntry(R.string.nav_title_team)
        rig.eventually { compose.onAllNodes(hasContentDescription(rig.str(R.string.team_add_member))).fetchSemanticsNodes().isNotEmpty() }
        rig.tapIcon(rig.str(R.string.team_add_member))
        rig.type(rig.str(R.string.team_title), "CEO")
        compose.onNode(hasText(rig.str(R.string.btn_save)) and hasClickAction()).assertIsNotEnabled() // no name yet
        rig.type(rig.str(R.string.team_name), "Jean Mbala")
        rig.tap(rig.str(R.string.btn_save))
        rig.eventually { team().size == 1 }
        rig.tapIcon(rig.str(R.string.team_add_member))
        rig.type(rig.str(R.string.team_name), "Marie Kabila")
        rig.tap("SECRETARY")
        rig.tap(rig.str(R.string.btn_save))
        rig.eventually { team().size == 2 && rig.shows("Marie Kabila") }

        compose.onAllNodes(hasContentDescription(rig.str(R.string.action_edit)))[0].performClick()
        rig.type(rig.str(R.string.team_title), "Founder")
        rig.tap(rig.str(R.string.btn_save))
        rig.eventually { team().any { it.getString("name") == "Jean Mbala" && it.getString("title") == "Founder" } }
        compose.onAllNodes(hasContentDescription(rig.str(R.string.action_delete)))[1].performClick()
        rig.eventually { team().map { it.getString("name") } == listOf("Jean Mbala") && !rig.shows("Marie Kabila") }
    }

    @Test
    fun tasksAreAssignedDoneWithAnAttachmentAndApproved() {
        fun tasks() = rig.post("get_tasks", JSONObject().put("user_id", "ali@x.com").put("is_manager", false)).getJSONArray("tasks")
            .let { a -> (0 until a.length()).map { a.getJSONObject(it) }.associateBy { it.getString("title") } }
        agent()
        rig.start()
        rig.openDrawerEntry(R.string.nav_title_task_dashboard)
        rig.eventually { rig.shows(rig.str(R.string.tasks_none)) }
        for (title in listOf("Count stock", "Clean warehouse")) {
            rig.tapIcon(rig.str(R.string.nav_title_create_task))
            rig.eventually { rig.shows("Ali Agent") }
            rig.type(rig.str(R.string.tasks_title), title)
            compose.onNode(hasText(rig.str(R.string.btn_save)) and hasClickAction()).assertIsNotEnabled() // nobody assigned yet
            rig.tap("Ali Agent")
            rig.tap(rig.str(R.string.btn_save))
            rig.eventually { toastIs(rig.str(R.string.task_assigned_successfully)) && rig.shows(title) && !rig.shows("Ali Agent") }
            ShadowToast.reset()
        }
        assertEquals(setOf("Count stock", "Clean warehouse"), tasks().keys)

        val report = File(compose.activity.cacheDir, "count.txt").apply { writeText("42 boxes") }
        tapNth(rig.str(R.string.tasks_mark_done))
        rig.type(rig.str(R.string.tasks_notes), "All counted")
        rig.tap(rig.str(R.string.tasks_attach_files))
        compose.runOnIdle {
            val activity = shadowOf(compose.activity)
            val picker = generateSequence { activity.nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
            activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(report)))
        }
        rig.eventually { rig.shows("count.txt") }
        rig.tap(rig.str(R.string.btn_save))
        rig.eventually { tasks().getValue("Count stock").optString("status") == "COMPLETED" && rig.shows(rig.str(R.string.users_approve)) }
        val done = tasks().getValue("Count stock")
        assertEquals("All counted", done.getString("completion_notes"))
        assertTrue(done.getString("attachments").endsWith(".txt"))
        assertEquals("PENDING", tasks().getValue("Clean warehouse").getString("status"))

        rig.tap(rig.str(R.string.users_approve))
        rig.type(rig.str(R.string.tasks_reviewer_comment), "Thanks")
        rig.tap(rig.str(R.string.btn_save))
        rig.eventually { tasks().getValue("Count stock").optString("status") == "APPROVED" }
    }

    @Test
    fun weeklyScheduleIsSavedAndPastWeeksShowWhatWasKept() {
        fun shift(day: String) = JSONObject().put("day_of_week", day).put("start_time", "07:00").put("end_time", "15:00").put("is_off_day", 0)
        val ali = agent()
        // Last week only Monday and Tuesday were kept: the other days show as off.
        rig.post("save_schedule", JSONObject().put("user_id", ali).put("week_start_date", getMondayOfWeek(-1)).put("shifts", JSONArray().put(shift("Monday")).put(shift("Tuesday"))))
        rig.start()
        rig.openDrawerEntry(R.string.nav_title_schedule_planner)
        rig.eventually { rig.shows("Ali Agent") }
        rig.tap("Ali Agent")
        rig.eventually { rig.shows("Sunday") }
        compose.onAllNodes(hasText("08:00") and hasSetTextAction())[0].performTextReplacement("09:00") // Monday's start
        compose.onAllNodes(isToggleable())[4].performClick() // Friday off
        rig.tap(rig.str(R.string.btn_save))
        rig.eventually { toastIs(rig.str(R.string.schedule_saved)) }
        val saved = rig.post("get_schedule", JSONObject().put("user_id", ali).put("week_start_date", getMondayOfWeek(0))).getJSONObject("schedule").getJSONArray("shifts")
        assertEquals(7, saved.length())
        assertEquals("09:00", saved.getJSONObject(0).getString("start_time"))
        assertEquals(listOf(4, 5, 6), (0 until 7).filter { saved.getJSONObject(it).getInt("is_off_day") == 1 })

        rig.tap(rig.str(R.string.schedule_past_weeks))
        val off = rig.str(R.string.schedule_off)
        rig.eventually { rig.shows("Monday: 07:00 - 15:00") && rig.shows("Wednesday: $off") }
        rig.tap(rig.str(R.string.schedule_previous_week)) // nothing kept two weeks ago: the default week
        rig.eventually { rig.shows("Monday: 08:00 - 17:00") && rig.shows("Saturday: $off") }
    }

    @Test
    fun weeksStartOnTheMondayOfTheWeek() {
        val format = SimpleDateFormat("dd-MM-yyyy", Locale.US)
        val monday = format.parse(getMondayOfWeek(0))!!
        assertEquals(Calendar.MONDAY, Calendar.getInstance().apply { time = monday }.get(Calendar.DAY_OF_WEEK))
        assertTrue((System.currentTimeMillis() - monday.time) / 86_400_000L in 0..6)
        assertEquals(7L, Math.round((monday.time - format.parse(getMondayOfWeek(-1))!!.time) / 86_400_000.0))
    }
}
