/*
 * Checks under Robolectric that AccessControl works out an access level from role settings and
 * per-user overrides kept in the Firestore "settings" collection. The test writes the role
 * document and override documents, then polls awaitMain until AccessControl's listeners report the
 * new level. Overrides are written both straight to Firestore and through updateUserOverride, and
 * stopListening ends the run.
 */
package com.melnovo.rs.control

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.melnovo.rs.AccessLevel
import com.melnovo.rs.AppPermission
import com.melnovo.rs.UserRole
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccessControlTest {
    private val settings = FirebaseFirestore.getInstance().collection("settings")

    // Runs the main thread's queued work (task callbacks, snapshot listeners) until the condition holds.
    private fun awaitMain(condition: () -> Boolean) {
        // Up to 300 rounds of idling the main looper with a 10 ms sleep between them, about three
        // seconds in all, before the test fails. The condition is checked after each idle, so
        // callbacks already queued have run before it is read.
        repeat(300) { shadowOf(Looper.getMainLooper()).idle(); if (condition()) return; Thread.sleep(10) }
        fail("condition not reached")
    }

    /**
     * Every check in this test is for the AGENT role and the PRINT_LABEL permission; only the
     * email changes.
     */
    private fun access(email: String? = null) = AccessControl.getAccess(UserRole.AGENT, AppPermission.PRINT_LABEL, email)

    @Test
    fun rolesAndPerUserOverridesResolveFromFirestore() {
        AccessControl.init(ApplicationProvider.getApplicationContext())
        settings.document("access_control").set(mapOf("AGENT" to mapOf("PRINT_LABEL" to "GRANTED")))
        // The role document grants AGENT only PRINT_LABEL, so the role and permission pairs
        // checked below, which it does not name, resolve to HIDDEN.
        awaitMain { access() == AccessLevel.GRANTED }
        assertEquals(AccessLevel.HIDDEN, AccessControl.getAccess(UserRole.AGENT, AppPermission.VIEW_CUSTOMERS))
        assertEquals(AccessLevel.HIDDEN, AccessControl.getAccess(UserRole.MANAGER, AppPermission.MANAGE_ACCESS))

        // One override under the legacy key as stored elsewhere, one written by AccessControl under the hashed key.
        settings.document("user_overrides").set(mapOf("bob_x_com" to mapOf("PRINT_LABEL" to "VISIBLE_DISABLED")))
        AccessControl.updateUserOverride("Ann@x.com", AppPermission.PRINT_LABEL, AccessLevel.HIDDEN)
        val overrides = { settings.document("user_overrides").get().result.data.orEmpty() }
        // The override is written for a mixed-case email and found again with the lower-case one,
        // so the stored "u_" key does not depend on letter case.
        awaitMain { overrides().keys.any { it.startsWith("u_") } && access("ann@x.com") == AccessLevel.HIDDEN }
        assertEquals(AccessLevel.VISIBLE_DISABLED, access("bob@x.com"))
        // An email with no override of either kind falls back to the role's level, GRANTED.
        assertEquals(AccessLevel.GRANTED, access("carl@x.com"))

        AccessControl.updateUserOverride("ann@x.com", AppPermission.PRINT_LABEL, null)
        // Passing null clears Ann's entry. The wait accepts "u_" maps that are left empty, and Ann
        // falls back to the role's GRANTED.
        awaitMain { overrides().filterKeys { it.startsWith("u_") }.values.all { (it as Map<*, *>).isEmpty() } && access("ann@x.com") == AccessLevel.GRANTED }
        AccessControl.stopListening()
    }
}
