/*
 * Renders the signed-in user's notifications from the repository flow and sends each user action
 * back to the repository: delete per item, mark-read on tap, and clear-all from the app bar.
 * Loading is driven by the profile email. Pull-to-refresh hands a shared refreshing flag to
 * pullToRefreshAll together with the agency repository and the context. The list is never edited
 * here; it changes only when the flow emits.
 */
package com.melnovo.rs.notifications

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ClearAll
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.melnovo.rs.LocalAgencyRepository
import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.R
import com.melnovo.rs.Screen
import com.melnovo.rs.pullToRefreshAll
import kotlinx.coroutines.launch

/** The signed-in user's inbox: newest first; a tap marks one read; delete one or clear all; pull to refresh. */
@Composable
fun NotificationHubScreen(navController: NavController) {
    // Both repositories come from composition locals; the agency one is used only by the refresh
    // call.
    val repository = LocalShippingRepository.current
    val agencyRepository = LocalAgencyRepository.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val notifications by repository.notifications.collectAsStateWithLifecycle()
    val profile by repository.userProfile.collectAsStateWithLifecycle()
    // Drives the pull indicator; pullToRefreshAll receives the holder itself.
    val isRefreshing = remember { mutableStateOf(false) }

    // Reruns whenever the email changes and skips a blank one, so nothing is fetched before a
    // profile with an email is loaded.
    LaunchedEffect(profile.email) { if (profile.email.isNotBlank()) repository.fetchNotifications(profile.email) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(Screen.NotificationHub.titleResId)) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.content_desc_back))
                    }
                },
                actions = {
                    if (notifications.isNotEmpty()) IconButton(onClick = { repository.clearAllNotifications() }) {
                        Icon(Icons.Default.ClearAll, contentDescription = stringResource(R.string.clear))
                    }
                }
            )
        }
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = isRefreshing.value,
            onRefresh = { scope.launch { pullToRefreshAll(repository, agencyRepository, context, isRefreshing) } },
            modifier = Modifier.fillMaxSize().padding(padding)
        ) {
            LazyColumn(Modifier.fillMaxSize()) {
                // The empty message is an item of the LazyColumn, so it sits inside the
                // pull-to-refresh area.
                if (notifications.isEmpty()) item { Text(stringResource(R.string.no_notifications), Modifier.padding(16.dp)) }
                // Sorted newest first by timestamp on every recomposition; id is the item key and
                // must be unique, or Compose throws. Tapping an already read item makes no
                // repository call.
                items(notifications.sortedByDescending { it.timestamp }, key = { it.id }) { n ->
                    ListItem(
                        headlineContent = { Text(n.title, fontWeight = if (n.isRead) FontWeight.Normal else FontWeight.Bold) },
                        supportingContent = { Text(n.message) },
                        trailingContent = {
                            IconButton(onClick = { repository.deleteNotification(n.id) }) {
                                Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.action_delete))
                            }
                        },
                        modifier = Modifier.clickable { if (!n.isRead) repository.markNotificationRead(n.id) }
                    )
                }
            }
        }
    }
}
