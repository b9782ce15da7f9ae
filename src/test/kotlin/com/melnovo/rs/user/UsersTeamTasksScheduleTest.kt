package com.melnovo.rs.user

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.firestore.FirebaseFirestore
import com.melnovo.rs.AccessLevel
import com.melnovo.rs.AppHost
import com.melnovo.rs.AppPermission
import com.melnovo.rs.MainActivity
import com.melnovo.rs.R
import com.melnovo.rs.UserRole
import com.melnovo.rs.control.AccessControl
import com.melnovo.rs.passTime
import com.melnovo.rs.waitForText
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.bridge.loadConfig

@RunWith(RobolectricTestRunner::class)
// Tall enough for the lists to show every row; 320 dp wide, as wider windows (w411dp, w480dp) make
// Robolectric measure the dialogs' text fields over and over ("Compose did not get idle").
@Config(qualifiers = "w320dp-h1200dp")
class UsersTeamTasksScheduleTest {
    private val host = AppHost()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The host is the outer rule, so it starts before the activity launches and stops only after
     * the activity has finished.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)
    private val conf = loadConfig()
    /**
     * Presence documents of signed-in users; the tests write them to fake online users and read
     * them back to see suspension flags and admin actions.
     */
    private val sessions = FirebaseFirestore.getInstance().collection("active_sessions")

    /**
     * UserSessionControl and AccessControl are process-wide objects, so their monitoring and
     * listening are stopped after each test.
     */
    @After fun stop() {
        UserSessionControl.stopMonitoring()
        AccessControl.stopListening()
    }

    private fun str(id: Int, vararg args: Any): String = compose.activity.getString(id, *args)
    /**
     * Matches substrings, so a label inside a longer text, such as a name within a row, counts as
     * shown.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Takes the n-th clickable node whose text contains the label; with n at 0 this is the first
     * match, and several tests rely on that to hit the first row.
     */
    private fun tap(text: String, n: Int = 0) = compose.onAllNodes(hasText(text, substring = true) and hasClickAction())[n].performClick()
    private fun tapIcon(description: String) = compose.onNode(hasContentDescription(description) and hasClickAction()).performClick()
    private fun type(label: String, value: String) = compose.onNodeWithText(label).performTextReplacement(value)
    private fun toastIs(text: String) = ShadowToast.getTextOfLatestToast() == text

    /** Lets the app run as on a device until [check] holds. */
    private fun eventually(check: () -> Boolean) {
        // The deadline is wall-clock time, while each round also advances the compose clock by 100
        // ms, so timed work in the app moves forward on every round.
        val end = System.currentTimeMillis() + 20_000
        while (!check()) {
            // On a timeout, the failure message lists every text on screen, since an empty
            // substring matches every node that has text.
            check(System.currentTimeMillis() < end) {
                "condition not met within 20 s; showing: " + compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
                    .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
            }
            compose.passTime(100)
            // Idling the main looper runs queued posts, such as toasts and main-thread coroutine
            // work, before the next check.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** From the start: [email] signs in through the login screen and opens the drawer. */
    private fun signInAndOpenTheDrawer(email: String = conf.getProperty("admin.email"), password: String = conf.getProperty("admin.password")) {
        // The app opens on the auth hub; the login button is tapped once to open the form and
        // again to submit it.
        compose.waitForText(str(R.string.nav_title_auth_hub))
        tap(str(R.string.nav_title_login))
        compose.waitForText(str(R.string.label_password))
        type(str(R.string.label_email), email)
        type(str(R.string.label_password), password)
        tap(str(R.string.nav_title_login))
        // Reaching the home screen means sign-in succeeded, and the drawer is then opened by its
        // menu icon.
        compose.waitForText(str(R.string.nav_title_home))
        tapIcon(str(R.string.open_menu_desc))
    }

    /** From the start: the admin signs in and opens [titleRes] from the drawer. */
    private fun signInAndOpen(titleRes: Int) {
        signInAndOpenTheDrawer()
        compose.waitForText(str(titleRes))
        // A drawer entry may lie below the visible part, so the clickable one is scrolled into
        // view first; a second of compose time then lets the page open.
        compose.onNode(hasText(str(titleRes)) and hasClickAction()).performScrollTo().performClick()
        compose.passTime(1_000)
    }

    private fun post(action: String, body: JSONObject): JSONObject = host.post(action, body)

    /**
     * Keyed by email, so a test reads one user's status, role or suspension directly; if an email
     * appeared twice, associateBy would keep the last row.
     */
    private fun users() = post("get_all_users", JSONObject().put("role_filter", "ALL")).getJSONArray("users")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) }.associateBy { it.getString("email") } }
    /**
     * Registers through the bridge rather than the screen, with the last name Test, so Ann appears
     * as Ann Test.
     */
    private fun register(first: String, email: String) =
        post("register", JSONObject().put("first_name", first).put("last_name", "Test").put("email", email).put("password", "pw"))
    /**
     * Creates Ali Agent with the AGENT role directly on the bridge and returns the new user's id,
     * which the schedule test saves shifts against.
     */
    private fun agent(): String = post("admin_create_user", JSONObject().put("email", "ali@x.com").put("password", "pw")
        .put("first_name", "Ali").put("last_name", "Agent").put("role", "AGENT")).getJSONObject("user").getString("id")

    @Test
    fun adminApprovesRejectsSuspendsAndForcesOutUsersSeenOnline() {
        register("Ann", "ann@x.com")
        register("Bob", "bob@x.com")
        // Carl is signed in on another device (a presence document under the older email key).
        sessions.document("carl_x_com").set(mapOf("email" to "carl@x.com", "name" to "Carl", "isOnline" to true, "lastActive" to System.currentTimeMillis()))
        // The online count should be two: Carl's presence document plus the admin's own session
        // from signing in.
        signInAndOpen(R.string.nav_title_central_users)
        eventually { shows("Ann Test") && shows("Bob Test") && shows(str(R.string.users_online_now, 2)) }

        // Tapping a name opens that user's actions; each action is checked both by its toast and
        // by the status the bridge now holds.
        tap("Ann Test")
        tap(str(R.string.users_approve))
        eventually { toastIs(str(R.string.toast_account_approved)) && users().getValue("ann@x.com").getString("status") == "APPROVED" }
        tap("Bob Test")
        tap(str(R.string.users_reject))
        eventually { toastIs(str(R.string.toast_registration_rejected)) && users().getValue("bob@x.com").getString("status") == "REJECTED" }

        tap("Ann Test")
        tap(str(R.string.users_suspend))
        eventually { shows(str(R.string.users_suspended)) && users().getValue("ann@x.com").getInt("is_suspended") == 1 }
        // Suspension is also written to the presence document keyed ann_x_com, the same key form
        // that Carl's document uses.
        assertEquals(true, sessions.document("ann_x_com").get().result.getBoolean("isSuspended"))

        // Carl's row: the button level with his name (the admin, online too, may be listed first).
        val carl = compose.onNode(hasText("Carl")).fetchSemanticsNode().boundsInRoot.center.y
        val buttons = compose.onAllNodes(hasText(str(R.string.users_force_logout)) and hasClickAction())
        val rows = buttons.fetchSemanticsNodes().map { abs(it.boundsInRoot.center.y - carl) }
        buttons[rows.indexOf(rows.min())].performClick()
        // The forced logout is seen as adminAction LOGOUT on Carl's presence document.
        eventually { sessions.document("carl_x_com").get().result.getString("adminAction") == "LOGOUT" }
    }

    @Test
    fun adminCreatesAndDeletesAccountsAndAnEmailInUseIsRefused() {
        register("Ann", "ann@x.com")
        signInAndOpen(R.string.nav_title_central_users)
        eventually { shows("Ann Test") }
        tapIcon(str(R.string.users_create))
        type(str(R.string.label_first_name), "Dan")
        type(str(R.string.label_last_name), "Lee")
        type(str(R.string.label_email), "ANN@x.com")
        type(str(R.string.label_password), "pw1")
        tap(str(R.string.users_create))
        eventually { toastIs("An account with this email already exists") }
        assertTrue(shows(str(R.string.label_first_name))) // the dialog stays open to fix the email

        type(str(R.string.label_email), "dan@x.com")
        tap(str(R.string.users_create))
        // Success both lists the new user and closes the dialog, whose first-name field is then
        // gone.
        eventually { shows("Dan Lee") && !shows(str(R.string.label_first_name)) }
        // No role was picked in the dialog, and the account is still stored as AGENT.
        assertEquals("AGENT", users().getValue("dan@x.com").getString("role"))

        tap("Dan Lee")
        tap(str(R.string.users_delete))
        compose.onNode(hasText(str(R.string.action_delete)) and hasClickAction()).performClick() // the dialog's button, not "Delete user" under it
        eventually { toastIs(str(R.string.toast_user_account_deleted)) && !shows("Dan Lee") }
        // Only Ann and the admin remain, so the deletion removed Dan's account from the bridge and
        // not just his row.
        assertEquals(setOf("ann@x.com", conf.getProperty("admin.email")), users().keys)
    }

    @Test
    fun adminSetsRoleLevelsAndPerUserOverrides() {
        // Because tap takes the first match, the agent and granted controls tapped below belong to
        // this permission.
        val permission = AppPermission.MANAGE_TEAM_ADD // the first row
        signInAndOpen(R.string.nav_title_admin_access)
        eventually { shows(permission.label) }
        tap(str(R.string.role_agent))
        tap(str(R.string.access_level_granted))
        val roles = FirebaseFirestore.getInstance().collection("settings").document("access_control")
        // Role levels are stored in the Firestore document settings/access_control, as a map per
        // role from permission name to level name.
        eventually { (roles.get().result.data?.get("AGENT") as? Map<*, *>)?.get(permission.name) == "GRANTED" }
        // The process-wide AccessControl reports the same level that was stored.
        assertEquals(AccessLevel.GRANTED, AccessControl.getRoleAccess(UserRole.AGENT, permission))

        // The email is typed with spaces and capitals; the override still belongs to ann@x.com.
        type(str(R.string.access_user_email), "  Ann@X.com ")
        tap(str(R.string.access_level_hidden))
        eventually { AccessControl.getAccess(UserRole.AGENT, permission, "ann@x.com") == AccessLevel.HIDDEN }
        assertEquals(AccessLevel.GRANTED, AccessControl.getAccess(UserRole.AGENT, permission, "bob@x.com"))
        // Choosing default removes Ann's override, so she falls back to the agent role's GRANTED.
        tap(str(R.string.access_level_default))
        eventually { AccessControl.getAccess(UserRole.AGENT, permission, "ann@x.com") == AccessLevel.GRANTED }
    }

    @Test
    fun theDrawerAndTheBottomBarOfferOnlyWhatTheUsersAccessDoesNotHide() {
        // The bottom bar's tabs shown (drawer entries are tabs to semantics too, so they are told by their labels).
        fun tabs() = listOf(R.string.nav_title_home, R.string.nav_title_customers, R.string.nav_title_transfer, R.string.nav_title_delivery, R.string.nav_title_operations)
            .count { compose.onAllNodes(hasText(str(it)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).fetchSemanticsNodes().isNotEmpty() }
        // Ali exists only as a bridge account; signing in as Ali makes the drawer and bottom bar
        // reflect the agent role.
        agent()
        signInAndOpenTheDrawer("ali@x.com", "pw")
        // The agent role hides the admin entries and every tab; the team page has no permission of its own and stays.
        compose.waitForText(str(R.string.nav_title_team))
        listOf(R.string.nav_title_admin_access, R.string.nav_title_central_users, R.string.admin_transfers_title).forEach { assertFalse(shows(str(it))) }
        assertEquals(0, tabs())
        // Ali's own overrides bring an entry and a tab back.
        AccessControl.updateUserOverride("ali@x.com", AppPermission.MENU_USER_MANAGEMENT, AccessLevel.GRANTED)
        AccessControl.updateUserOverride("ali@x.com", AppPermission.NAV_CUSTOMERS, AccessLevel.GRANTED)
        // Granting NAV_CUSTOMERS brings back exactly one of the five tabs that tabs counts.
        eventually { shows(str(R.string.nav_title_central_users)) && tabs() == 1 }
        // She may open the users' page, but creating a user stays behind MANAGE_USERS, like its other admin actions.
        tap(str(R.string.nav_title_central_users))
        eventually { shows(str(R.string.access_restricted_title)) }
        // The create-user icon is absent entirely, not merely disabled.
        assertTrue(compose.onAllNodes(hasContentDescription(str(R.string.users_create))).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun teamMembersAreAddedEditedAndDeleted() {
        // Members as the bridge lists them, used both to count them and to check their names and
        // titles.
        fun team() = post("get_team_members", JSONObject()).getJSONArray("team").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        signInAndOpen(R.string.nav_title_team)
        eventually { compose.onAllNodes(hasContentDescription(str(R.string.team_add_member))).fetchSemanticsNodes().isNotEmpty() }
        tapIcon(str(R.string.team_add_member))
        type(str(R.string.team_title), "CEO")
        compose.onNode(hasText(str(R.string.btn_save)) and hasClickAction()).assertIsNotEnabled() // no name yet
        type(str(R.string.team_name), "Jean Mbala")
        tap(str(R.string.btn_save))
        eventually { team().size == 1 }
        tapIcon(str(R.string.team_add_member))
        type(str(R.string.team_name), "Marie Kabila")
        // Marie's title is picked from a clickable SECRETARY choice instead of being typed.
        tap("SECRETARY")
        tap(str(R.string.btn_save))
        eventually { team().size == 2 && shows("Marie Kabila") }

        // The first edit icon is Jean's, as the check below confirms; his title changes from CEO
        // to Founder.
        compose.onAllNodes(hasContentDescription(str(R.string.action_edit)))[0].performClick()
        type(str(R.string.team_title), "Founder")
        tap(str(R.string.btn_save))
        eventually { team().any { it.getString("name") == "Jean Mbala" && it.getString("title") == "Founder" } }
        // The second delete icon is Marie's, and afterwards only Jean remains, both on the bridge
        // and on screen.
        compose.onAllNodes(hasContentDescription(str(R.string.action_delete)))[1].performClick()
        eventually { team().map { it.getString("name") } == listOf("Jean Mbala") && !shows("Marie Kabila") }
    }

    @Test
    fun tasksAreAssignedDoneWithAnAttachmentAndApproved() {
        // Tasks as Ali sees them, not as a manager would, keyed by title.
        fun tasks() = post("get_tasks", JSONObject().put("user_id", "ali@x.com").put("is_manager", false)).getJSONArray("tasks")
            .let { a -> (0 until a.length()).map { a.getJSONObject(it) }.associateBy { it.getString("title") } }
        agent()
        signInAndOpen(R.string.nav_title_task_dashboard)
        eventually { shows(str(R.string.tasks_none)) }
        // Both tasks are created the same way, and each needs a title and an assignee before it
        // can be saved.
        for (title in listOf("Count stock", "Clean warehouse")) {
            tapIcon(str(R.string.nav_title_create_task))
            eventually { shows("Ali Agent") }
            type(str(R.string.tasks_title), title)
            compose.onNode(hasText(str(R.string.btn_save)) and hasClickAction()).assertIsNotEnabled() // nobody assigned yet
            tap("Ali Agent")
            tap(str(R.string.btn_save))
            // Only the dialog's assignee choice has exactly the text Ali Agent, because cards show
            // the name inside a longer line; so when no such node is left, the dialog has closed.
            eventually { toastIs(str(R.string.task_assigned_successfully)) && shows(title) && compose.onAllNodes(hasText("Ali Agent")).fetchSemanticsNodes().isEmpty() }
            // Clearing the last toast keeps the next round from passing on this round's message.
            ShadowToast.reset()
        }
        // Each card names its assignee.
        eventually { compose.onAllNodes(hasText(str(R.string.tasks_assigned_by, "X", "Ali Agent").substringAfter("X"), substring = true)).fetchSemanticsNodes().size == 2 }
        assertEquals(setOf("Count stock", "Clean warehouse"), tasks().keys)

        val report = File(compose.activity.cacheDir, "count.txt").apply { writeText("42 boxes") }
        // tap takes the first Mark done button, which belongs to the Count stock card, as the
        // checks below confirm.
        tap(str(R.string.tasks_mark_done))
        type(str(R.string.tasks_notes), "All counted")
        tap(str(R.string.tasks_attach_files))
        // Several activities may have been started, so they are drained until the GET_CONTENT
        // picker is reached, and that picker is answered with the report file.
        compose.runOnIdle {
            val activity = shadowOf(compose.activity)
            val picker = generateSequence { activity.nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
            activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(report)))
        }
        eventually { shows("count.txt") }
        tap(str(R.string.btn_save))
        // Completion makes an Approve button appear for the admin, while the other task stays
        // PENDING.
        eventually { tasks().getValue("Count stock").optString("status") == "COMPLETED" && shows(str(R.string.users_approve)) }
        val done = tasks().getValue("Count stock")
        assertEquals("All counted", done.getString("completion_notes"))
        // Only the extension of the stored attachment name is checked.
        assertTrue(done.getString("attachments").endsWith(".txt"))
        assertEquals("PENDING", tasks().getValue("Clean warehouse").getString("status"))

        // Approving asks for a reviewer comment before the task is marked APPROVED.
        tap(str(R.string.users_approve))
        type(str(R.string.tasks_reviewer_comment), "Thanks")
        tap(str(R.string.btn_save))
        eventually { tasks().getValue("Count stock").optString("status") == "APPROVED" }
    }

    @Test
    fun weeklyScheduleIsSavedAndPastWeeksShowWhatWasKept() {
        // One working day from 07:00 to 15:00, unlike the default of 08:00 to 17:00 shown later.
        fun shift(day: String) = JSONObject().put("day_of_week", day).put("start_time", "07:00").put("end_time", "15:00").put("is_off_day", 0)
        val ali = agent()
        // Last week only Monday and Tuesday were kept: the other days show as off.
        post("save_schedule", JSONObject().put("user_id", ali).put("week_start_date", getMondayOfWeek(-1)).put("shifts", JSONArray().put(shift("Monday")).put(shift("Tuesday"))))
        signInAndOpen(R.string.nav_title_schedule_planner)
        eventually { shows("Ali Agent") }
        tap("Ali Agent")
        eventually { shows("Sunday") }
        // Nothing is saved for this week, so it opens with the default hours, and the first 08:00
        // field is Monday's start.
        compose.onAllNodes(hasText("08:00") and hasSetTextAction())[0].performTextReplacement("09:00") // Monday's start
        // The toggles run from Monday to Sunday, so index 4 is Friday.
        compose.onAllNodes(isToggleable())[4].performClick() // Friday off
        tap(str(R.string.btn_save))
        eventually { toastIs(str(R.string.schedule_saved)) }
        val saved = post("get_schedule", JSONObject().put("user_id", ali).put("week_start_date", getMondayOfWeek(0))).getJSONObject("schedule").getJSONArray("shifts")
        assertEquals(7, saved.length())
        assertEquals("09:00", saved.getJSONObject(0).getString("start_time"))
        // Indexes 4 to 6 are Friday, Saturday and Sunday: the weekend is off by default, and
        // Friday was switched off.
        assertEquals(listOf(4, 5, 6), (0 until 7).filter { saved.getJSONObject(it).getInt("is_off_day") == 1 })

        tap(str(R.string.schedule_past_weeks))
        val off = str(R.string.schedule_off)
        // Past weeks opens on last week: Monday keeps its saved hours, and Wednesday, which was
        // not saved, shows as off.
        eventually { shows("Monday: 07:00 - 15:00") && shows("Wednesday: $off") }
        tap(str(R.string.schedule_previous_week)) // nothing kept two weeks ago: the default week
        eventually { shows("Monday: 08:00 - 17:00") && shows("Saturday: $off") }
    }

    @Test
    fun weeksStartOnTheMondayOfTheWeek() {
        val format = SimpleDateFormat("dd-MM-yyyy", Locale.US)
        // getMondayOfWeek(0) is parsed back in the same dd-MM-yyyy form, giving that Monday's
        // midnight.
        val monday = format.parse(getMondayOfWeek(0))!!
        assertEquals(Calendar.MONDAY, Calendar.getInstance().apply { time = monday }.get(Calendar.DAY_OF_WEEK))
        // Whole days since that midnight: 0 on a Monday, up to 6 on a Sunday.
        assertTrue((System.currentTimeMillis() - monday.time) / 86_400_000L in 0..6)
        // Rounding absorbs a clock change between the two Mondays, when the gap is 167 or 169
        // hours, which is about 6.96 or 7.04 days.
        assertEquals(7L, Math.round((monday.time - format.parse(getMondayOfWeek(-1))!!.time) / 86_400_000.0))
    }
}
