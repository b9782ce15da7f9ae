/*
 * Builds the signed-in frame around one NavHost. The repository's profile, auth and
 * pending-registration flows are reduced to a single auth route, which picks the graph's start
 * destination; two effects later use it to redirect the user and to release queued push requests.
 * The graph is built once per controller, so its screens reach live values through the captured
 * State objects and remembered drawer state, not through fresh locals. Drawer entries and
 * bottom-bar tabs share one filter: the route must exist in the graph and its permission must not
 * be hidden. Every navigation helper receives the same lastNavigationAt holder.
 */
package com.melnovo.rs

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.createGraph
import com.melnovo.rs.control.AccessControl
import com.melnovo.rs.control.AdminAccessScreen
import com.melnovo.rs.ems.CreateTaskScreen
import com.melnovo.rs.ems.TaskDashboardScreen
import com.melnovo.rs.customers.CreateCustomerScreen
import com.melnovo.rs.customers.CustomerDetailScreen
import com.melnovo.rs.customers.CustomersScreen
import com.melnovo.rs.delivery.DeliveryConfirmationScreen
import com.melnovo.rs.delivery.DeliveryScreen
import com.melnovo.rs.operations.OperationHubScreen
import com.melnovo.rs.operations.asset.AssetAssignScreen
import com.melnovo.rs.operations.asset.AssetDashboardScreen
import com.melnovo.rs.operations.asset.AssetNewScreen
import com.melnovo.rs.operations.payroll.PayrollDashboardScreen
import com.melnovo.rs.operations.pos.PosDashboardScreen
import com.melnovo.rs.notifications.PushNavigationRequest
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melnovo.rs.flyer.FlyerSystemScreen
import com.melnovo.rs.flyer.FlyerViewModel
import com.melnovo.rs.letter.GeneratorHubScreen
import com.melnovo.rs.letter.LetterGeneratorScreen
import com.melnovo.rs.letter.TemplateBuilderScreen
import com.melnovo.rs.notifications.NotificationHubScreen
import com.melnovo.rs.agency.CreateLocationScreen
import com.melnovo.rs.agency.LocationsMapScreen
import com.melnovo.rs.shipments.CreateShipmentScreen
import com.melnovo.rs.shipments.ShipmentDetailScreen
import com.melnovo.rs.ui.screens.ScanDetailScreen
import com.melnovo.rs.ui.screens.ScannerScreen
import com.melnovo.rs.vessel.CreateVesselScreen
import com.melnovo.rs.vessel.TrackingDetailScreen
import unnamed.ItemsListScreen
import com.melnovo.rs.ui.screens.HomeScreen
import com.melnovo.rs.user.AuthHubScreen
import com.melnovo.rs.user.CentralUserManagementScreen
import com.melnovo.rs.user.LoginScreen
import com.melnovo.rs.user.PendingApprovalScreen
import com.melnovo.rs.user.ProfileScreen
import com.melnovo.rs.user.RegisterScreen
import com.melnovo.rs.user.SchedulePlannerScreen
import com.melnovo.rs.control.SettingsScreen
import com.melnovo.rs.shipments.InvoiceScreen
import androidx.navigation.NavType
import androidx.navigation.navArgument
import com.melnovo.rs.moneytransfer.AdminAllTransfersScreen
import com.melnovo.rs.moneytransfer.ReceiveTransferScreen
import com.melnovo.rs.moneytransfer.SendTransferScreen
import com.melnovo.rs.moneytransfer.TransferConfirmationScreen
import com.melnovo.rs.moneytransfer.TransferDetailScreen
import com.melnovo.rs.moneytransfer.TransferNavScreen
import com.melnovo.rs.moneytransfer.TransferPickupScreen
import com.melnovo.rs.reports.LocationReportScreen
import com.melnovo.rs.reports.MoneyTransferReportScreen
import kotlinx.coroutines.launch

/** A drawer entry: its title, icon and route pattern, the permission that shows it (none: always shown), and the helper that closes the drawer and opens it. */
private class DrawerEntry(@StringRes val titleResId: Int, val icon: ImageVector?, val route: String, val permission: AppPermission?, val open: suspend () -> Unit)

/** The bottom bar's tabs and the permissions that show them. */
private val bottomNavPermissions = mapOf(
    Screen.Home to AppPermission.NAV_HOME,
    Screen.Customers to AppPermission.NAV_CUSTOMERS,
    Screen.TransferNav to AppPermission.NAV_TRANSFERS,
    Screen.Delivery to AppPermission.NAV_DELIVERY,
    Screen.OperationHub to AppPermission.NAV_OPERATION_HUB
)

/** Whether [permission] (none: always) is not hidden for the signed-in user, read as the screens' own checks read it. */
@Composable
private fun isShown(profile: UserProfile, permission: AppPermission?): Boolean =
    permission == null || AccessControl.observeAccess(profile.role, permission, profile.email) != AccessLevel.HIDDEN

/**
 * The app's frame after the splash: the drawer, the bottom bar and the NavHost. Where a user
 * belongs follows the repository's auth state (signed out, waiting for approval, signed in); a
 * pending push request is opened once the user is signed in, then handed back via [onConsumed].
 */
@Composable
fun MainScreen(
    navController: NavHostController,
    pendingPushRequest: PushNavigationRequest?,
    onConsumed: () -> Unit
) {
    // The repository comes from a composition local, so it is the same object captured by the
    // graph lambdas and by the drawer's logout call.
    val repository = LocalShippingRepository.current
    // Kept as a State instead of a delegated value: lambdas inside the graph, which is built only
    // once, read userProfile.value when they run and so see the current profile, not the one from
    // the first composition.
    val userProfile = repository.userProfile.collectAsStateWithLifecycle()
    val isLoggedIn by repository.authState.collectAsStateWithLifecycle()
    // True while a registration awaits approval; it sends the user to PendingApproval even when
    // isLoggedIn is false.
    val isPending by repository.pendingRegistrationState.collectAsStateWithLifecycle()
    // Remembered once, so the openMenu copy captured by the graph and the drawer sheet below act
    // on this same state.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // A Long starting at 0, remembered across recompositions and handed as the same holder to
    // navigateSafely and to every drawer helper.
    val lastNavigationAt = remember { mutableStateOf(0L) }
    val scope = rememberCoroutineScope()
    // A new lambda is built on each composition, but the graph keeps the first copy; that copy
    // still works because both scope and drawerState are remembered and never replaced.
    val openMenu: () -> Unit = { scope.launch { openDrawer(drawerState) } }

    // A pending registration wins first, then any signed-in profile whose status is not APPROVED
    // in any letter case. For example, status "approved" with isLoggedIn true and nothing pending
    // leads to Home, while status "" leads to PendingApproval; signed out with nothing pending
    // leads to AuthHub.
    val authRoute = when {
        isPending || (isLoggedIn && !userProfile.value.status.equals("APPROVED", ignoreCase = true)) -> Screen.PendingApproval.route
        isLoggedIn -> Screen.Home.route
        else -> Screen.AuthHub.route
    }
    // Remembered per controller, so startDestination is authRoute as it was at the first
    // composition; later changes of authRoute never rebuild the graph and are handled by the
    // effect below. Missing string arguments are read as "" through orEmpty, unless a screen takes
    // a nullable id.
    val graph = remember(navController) {
        navController.createGraph(startDestination = authRoute) {
            composable(Screen.AuthHub.route) { AuthHubScreen(navController) }
            composable(Screen.Login.route) { LoginScreen() }
            composable(Screen.Register.route) { RegisterScreen() }
            composable(Screen.PendingApproval.route) { PendingApprovalScreen() }
            composable(Screen.Home.route) { HomeScreen(navController, openMenu) }
            composable(Screen.Profile.route) { ProfileScreen(navController) }
            composable(Screen.CentralUserManagement.route) { CentralUserManagementScreen(navController) }
            composable(Screen.AdminAccess.route) { AdminAccessScreen(navController) }
            // Registered under a plain string; the drawer's team entry uses the same literal, so
            // both must change together.
            composable("team_screen") { TeamScreen(navController) }
            composable(Screen.TaskDashboard.route) { TaskDashboardScreen(navController) }
            composable(Screen.CreateTask.route) { CreateTaskScreen(navController) }
            composable(Screen.SchedulePlanner.route) { entry -> SchedulePlannerScreen(navController, entry.arguments?.getString("employeeId").orEmpty()) }
            composable(Screen.Customers.route) { CustomersScreen(navController, openMenu) }
            composable(Screen.CreateCustomer.route) { CreateCustomerScreen(navController) }
            composable(Screen.CustomerDetail.route) { CustomerDetailScreen(navController, it.arguments?.getString("customerId").orEmpty()) }
            // Both ids are passed on as nullable, so the shipment screen can open without a
            // customer or a preselected vessel.
            composable(Screen.ShipmentDetailsEntry.route) { CreateShipmentScreen(navController, it.arguments?.getString("customerId"), it.arguments?.getString("initialVesselId")) }
            composable(Screen.ShipmentDetail.route) { ShipmentDetailScreen(navController, it.arguments?.getString("shipmentId").orEmpty()) }
            composable(Screen.ItemsList.route) { ItemsListScreen(navController, it.arguments?.getString("shipmentId").orEmpty()) }
            composable(Screen.CreateVessel.route) { CreateVesselScreen(navController) }
            composable(Screen.TrackingDetail.route) { TrackingDetailScreen(navController, it.arguments?.getString("vesselId").orEmpty()) }
            composable(Screen.Delivery.route) { DeliveryScreen(navController) }
            composable(Screen.DeliveryConfirmation.route) { DeliveryConfirmationScreen(navController, it.arguments?.getString("shipmentId").orEmpty()) }
            composable(Screen.Scanner.route) { ScannerScreen(navController) }
            composable(Screen.ScanDetail.route) { ScanDetailScreen(navController, it.arguments?.getString("code").orEmpty()) }
            composable(Screen.Settings.route) { SettingsScreen(navController) }
            // A literal route: callers must build invoice_create/customer/shipment paths in this
            // shape for the node to match.
            composable("invoice_create/{customerId}/{shipmentId}?mode={mode}") { InvoiceScreen(navController, it.arguments?.getString("customerId").orEmpty(), it.arguments?.getString("shipmentId").orEmpty()) }
            composable(Screen.TransferNav.route) { TransferNavScreen(navController) }
            composable(Screen.SendTransfer.route) { SendTransferScreen(navController) }
            composable(Screen.ReceiveTransfer.route) { ReceiveTransferScreen(navController) }
            composable(Screen.TransferPickup.route) { TransferPickupScreen(navController, it.arguments?.getString("transactionId").orEmpty()) }
            composable(Screen.TransferConfirmation.route) { TransferConfirmationScreen(it.arguments?.getString("transactionId").orEmpty()) }
            composable(Screen.TransferDetail.route) { TransferDetailScreen(navController, it.arguments?.getString("transactionId").orEmpty()) }
            // Another literal, matched by the drawer entry for all transfers and by that entry's
            // graph.findNode presence check.
            composable("admin_all_transfers") { AdminAllTransfersScreen(navController) }
            // locId is declared a nullable string, so a report opened without it gets null, which
            // the screen receives unchanged; the money-transfer report below follows the same
            // rule.
            composable(Screen.LocationReports.route, listOf(navArgument("locId") { type = NavType.StringType; nullable = true })) { LocationReportScreen(navController, it.arguments?.getString("locId")) }
            composable(Screen.MoneyTransferReports.route, listOf(navArgument("locId") { type = NavType.StringType; nullable = true })) { MoneyTransferReportScreen(navController, it.arguments?.getString("locId")) }
            composable(Screen.OperationHub.route) { OperationHubScreen(navController, openMenu) }
            composable(Screen.PosDashboard.route) { PosDashboardScreen(navController) }
            composable(Screen.PayrollDashboard.route) { PayrollDashboardScreen(navController) }
            composable(Screen.AssetDashboard.route) { AssetDashboardScreen(navController) }
            composable(Screen.AssetNew.route) { AssetNewScreen(navController) }
            composable(Screen.AssetAssign.route) { AssetAssignScreen(navController) }
            composable(Screen.LocationsMap.route) { LocationsMapScreen(navController) }
            // A null locationId makes CreateLocationScreen start from an empty location instead of
            // an existing one.
            composable(Screen.CreateLocation.route, listOf(navArgument("locationId") { type = NavType.StringType; nullable = true })) { CreateLocationScreen(navController, it.arguments?.getString("locationId")) }
            composable(Screen.NotificationHub.route) { NotificationHubScreen(navController) }
            composable(Screen.GeneratorHub.route) { GeneratorHubScreen(navController) }
            // The letter view model is scoped to this back stack entry, and admin rights are read
            // from the profile at the time this destination composes. The builder is opened
            // through navigateSafely with the shared timestamp.
            composable(Screen.LetterSystem.route) { LetterGeneratorScreen(viewModel(), repository, userProfile.value.role == UserRole.ADMIN) { navigateSafely(navController, lastNavigationAt, Screen.LetterTemplateBuilder.route) } }
            // The builder edits the template held by the letter screen's view model
            composable(Screen.LetterTemplateBuilder.route) { TemplateBuilderScreen(viewModel(remember(it) { navController.getBackStackEntry(Screen.LetterSystem.route) })) { navController.popBackStack() } }
            // The factory lambda builds FlyerViewModel with the captured repository; the view
            // model lives as long as this back stack entry.
            composable(Screen.FlyerSystem.route) { FlyerSystemScreen(viewModel { FlyerViewModel(repository) }) }
        }
    }

    // Signing in or out (also by the session check or a remote logout) and approval move the user
    // to where they now belong, with nothing left to go back to.
    LaunchedEffect(authRoute) {
        // Before the NavHost has set the graph there is no destination yet; it starts at authRoute.
        if (navController.currentDestination.let { it != null && it.route != authRoute }) {
            // popUpTo the graph's own id with inclusive removes every entry, start destination
            // included, before authRoute is pushed.
            navController.navigate(authRoute) { popUpTo(navController.graph.id) { inclusive = true } }
        }
    }

    // Keyed on both values, so a request that arrives while signed out or pending is kept, not
    // consumed, and runs again once authRoute becomes Home.
    LaunchedEffect(pendingPushRequest, authRoute) {
        val request = pendingPushRequest ?: return@LaunchedEffect
        if (authRoute != Screen.Home.route) return@LaunchedEffect
        // A route whose screen is not in the graph is dropped rather than opened.
        if (graph.findNode(request.route) != null) {
            navController.navigate(request.route)
            // The notification is marked read only after a successful lookup and only when its id
            // is not blank.
            if (request.notificationId.isNotBlank()) repository.markNotificationRead(request.notificationId)
        }
        // Reached for found and unknown routes alike, so a dropped request is cleared too and
        // never retried; the early returns above skip it.
        onConsumed()
    }

    // Rebuilt on every composition. Each open lambda either passes drawerState, navController and
    // the shared timestamp to a helper, or closes the drawer itself and then calls navigateSafely;
    // only the schedule planner's helper also gets the profile State. The two entries with a null
    // permission, team and notifications, pass the permission check for every signed-in user.
    val drawerEntries = listOf(
        DrawerEntry(Screen.Profile.titleResId, Screen.Profile.icon, Screen.Profile.route, AppPermission.MENU_PROFILE) { navigateToProfile(drawerState, navController, lastNavigationAt) },
        DrawerEntry(Screen.Settings.titleResId, Screen.Settings.icon, Screen.Settings.route, AppPermission.MENU_SETTINGS) { navigateToSettings(drawerState, navController, lastNavigationAt) },
        DrawerEntry(Screen.TaskDashboard.titleResId, Screen.TaskDashboard.icon, Screen.TaskDashboard.route, AppPermission.MENU_TASK_DASHBOARD) { navigateToTaskDashboard(drawerState, navController, lastNavigationAt) },
        DrawerEntry(Screen.SchedulePlanner.titleResId, Screen.SchedulePlanner.icon, Screen.SchedulePlanner.route, AppPermission.MENU_SCHEDULE_PLANNER) { navigateToSchedulePlanner(drawerState, userProfile, navController, lastNavigationAt) },
        DrawerEntry(R.string.nav_title_team, Icons.Default.Groups, "team_screen", null) { navigateToTeamScreen(drawerState, navController, lastNavigationAt) },
        DrawerEntry(R.string.admin_transfers_title, Icons.Default.AttachMoney, "admin_all_transfers", AppPermission.ADMIN_ALL_TRANSFER) { navigateToAdminAllTransfers(drawerState, navController, lastNavigationAt) },
        DrawerEntry(Screen.AdminAccess.titleResId, Screen.AdminAccess.icon, Screen.AdminAccess.route, AppPermission.MENU_ADMIN_ACCESS) { closeDrawerAndNavigateToAdminAccess(drawerState, navController, lastNavigationAt) },
        DrawerEntry(Screen.CentralUserManagement.titleResId, Screen.CentralUserManagement.icon, Screen.CentralUserManagement.route, AppPermission.MENU_USER_MANAGEMENT) { closeDrawerAndNavigateToCentralUserManagement(drawerState, navController, lastNavigationAt) },
        DrawerEntry(Screen.NotificationHub.titleResId, Screen.NotificationHub.icon, Screen.NotificationHub.route, null) { drawerState.close(); navigateSafely(navController, lastNavigationAt, Screen.NotificationHub.route) },
        DrawerEntry(Screen.LocationsMap.titleResId, Screen.LocationsMap.icon, Screen.LocationsMap.route, AppPermission.MENU_LOCATIONS_MAP) { closeDrawerAndNavigateToLocationsMap(drawerState, navController, lastNavigationAt) },
        DrawerEntry(Screen.CreateLocation.titleResId, Screen.CreateLocation.icon, Screen.CreateLocation.route, AppPermission.MENU_CREATE_LOCATION) { closeDrawerAndNavigateToCreateLocation(drawerState, navController, lastNavigationAt) },
        DrawerEntry(Screen.LocationReports.titleResId, Screen.LocationReports.icon, Screen.LocationReports.route, AppPermission.MENU_LOCATION_REPORTS) { closeDrawerAndNavigateToLocationReports(drawerState, navController, lastNavigationAt) },
        DrawerEntry(Screen.GeneratorHub.titleResId, Screen.GeneratorHub.icon, Screen.GeneratorHub.route, AppPermission.MENU_GENERATOR_HUB) { closeDrawerAndNavigateToGeneratorHub(drawerState, navController, lastNavigationAt) },
        DrawerEntry(Screen.AssetDashboard.titleResId, Screen.AssetDashboard.icon, Screen.AssetDashboard.route, AppPermission.VIEW_ASSETS) { drawerState.close(); navigateSafely(navController, lastNavigationAt, Screen.AssetDashboard.route) }
    )
    // Only an approved, signed-in user gets drawer gestures and the bottom bar; pending and
    // signed-out users see neither.
    val signedIn = authRoute == Screen.Home.route
    // A destination's route is its pattern, placeholders included, so selection compares patterns
    // rather than filled-in paths, and an entry with arguments is highlighted on any of its
    // instances.
    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route

    // Turning gestures off blocks swiping only; openMenu, given to the home, customers and
    // operation hub screens, calls openDrawer on this same state.
    ModalNavigationDrawer(
        drawerState = drawerState,
        gesturesEnabled = signedIn,
        drawerContent = {
            ModalDrawerSheet {
                // Scrolls so that every permitted entry, plus the logout item, stays reachable on
                // short screens.
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // The header shows the profile's full name as it is at each recomposition.
                    Text(userProfile.value.fullName, Modifier.padding(16.dp), style = MaterialTheme.typography.titleMedium)
                    // Only entries whose screen is in the graph and whose permission is not hidden are shown.
                    drawerEntries.filter { graph.findNode(it.route) != null && isShown(userProfile.value, it.permission) }.forEach { entry ->
                        NavigationDrawerItem(
                            label = { Text(stringResource(entry.titleResId)) },
                            selected = currentRoute == entry.route,
                            onClick = { scope.launch { entry.open() } },
                            icon = { entry.icon?.let { Icon(it, contentDescription = null) } }
                        )
                    }
                    // Logout sits outside the filtered list, so it always shows. Once the
                    // repository's authState turns false, and no registration is pending,
                    // authRoute becomes AuthHub and the first effect clears the stack.
                    NavigationDrawerItem(
                        label = { Text(stringResource(R.string.action_logout)) },
                        selected = false,
                        onClick = { scope.launch { closeDrawerAndLogout(drawerState) { repository.logout() } } },
                        icon = { Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null) }
                    )
                }
            }
        }
    ) {
        // The bottom bar and the NavHost share one Scaffold, whose padding and consumed insets
        // keep screens clear of the bar.
        Scaffold(
            bottomBar = {
                if (signedIn) NavigationBar {
                    // A tab missing from bottomNavPermissions maps to null and is shown to
                    // everyone, while a tab whose screen is not in the graph is left out. Tabs
                    // navigate through navigateSafely without touching the drawer.
                    bottomNavScreens.filter { graph.findNode(it.route) != null && isShown(userProfile.value, bottomNavPermissions[it]) }.forEach { screen ->
                        NavigationBarItem(
                            selected = currentRoute == screen.route,
                            onClick = { navigateSafely(navController, lastNavigationAt, screen.route) },
                            icon = { screen.icon?.let { Icon(it, contentDescription = null) } },
                            label = { Text(stringResource(screen.titleResId)) }
                        )
                    }
                }
            }
        ) { padding ->
            NavHost(navController, graph, Modifier.padding(padding).consumeWindowInsets(padding))
        }
    }
}
