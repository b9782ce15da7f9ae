/*
 * Gates Compose UI and actions on the access level that AccessControl reports for a role, a
 * permission and an email. The two composables call AccessControl.init from a LaunchedEffect and
 * read observeAccess during composition. isActionPermitted reads getAccess once, without
 * composition.
 */
package com.melnovo.rs.control

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import com.melnovo.rs.AccessLevel
import com.melnovo.rs.AppPermission
import com.melnovo.rs.UserRole

/**
 * Shows [content] according to the user's access level for [permission].
 * Disabled content is dimmed and swallows all pointer input; hidden content is replaced by [hiddenContent].
 */
@Composable
fun ProtectedBlock(
    permission: AppPermission,
    userRole: UserRole,
    userEmail: String?,
    modifier: Modifier = Modifier,
    hiddenContent: @Composable () -> Unit = {},
    content: @Composable () -> Unit
) {
    val context = LocalContext.current

    // Make sure access control is initialized
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // Keyed on Unit, so init runs once each time this call enters composition, and only after
        // that frame has already read observeAccess.
        AccessControl.init(context)
    }

    // Observe the current access level
    val determinedAccessLevel = AccessControl.observeAccess(userRole, permission, userEmail)

    // This logs on every recomposition, not only when the level changes.
    android.util.Log.d("PGC_ProtectedBlock", "ProtectedBlock Recomposing -> Perm: [${permission.name}] | Role: ${userRole.name} | Final Level: ${determinedAccessLevel.name}")

    when (determinedAccessLevel) {
        AccessLevel.GRANTED -> {
            Box(modifier = modifier) {
                content()
            }
        }

        AccessLevel.VISIBLE_DISABLED -> {
            Box(
                modifier = modifier
                    .alpha(0.4f)
                    .pointerInput(Unit) {
                        awaitPointerEventScope {
                            while (true) {
                                // Consuming each change in the Initial pass, before any child sees
                                // it, stops taps and scrolls from reaching content while it stays
                                // drawn at 40% opacity.
                                awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
                            }
                        }
                    }
            ) {
                content()
            }
        }

        AccessLevel.HIDDEN -> {
            // The modifier is dropped here, because hiddenContent is placed without the Box.
            hiddenContent()
        }
    }
}

@Composable
fun rememberIsActionPermitted(
    permission: AppPermission,
    userRole: UserRole,
    userEmail: String?
): Boolean {
    val context = LocalContext.current

    // Make sure access control is initialized
    androidx.compose.runtime.LaunchedEffect(Unit) {
        AccessControl.init(context)
    }

    val determinedAccessLevel = AccessControl.observeAccess(userRole, permission, userEmail)
    // VISIBLE_DISABLED and HIDDEN both give false.
    return determinedAccessLevel == AccessLevel.GRANTED
}


/**
 * Checks the access level once, outside of composition.
 */
fun isActionPermitted(permission: AppPermission, userRole: UserRole, userEmail: String?): Boolean {
    // This is a plain function, so it can be called from non-composable code such as click
    // handlers. Unlike the composables above, it never calls AccessControl.init.
    return AccessControl.getAccess(userRole, permission, userEmail) == AccessLevel.GRANTED
}
