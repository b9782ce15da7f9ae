/*
 * Defines the app's navigation destinations as a closed set of singleton objects, each pairing a
 * route string with a title string resource and an optional Material icon. Plain routes are used
 * as they stand. Routes that contain {name} placeholders are templates, and their objects add a
 * createRoute that builds the concrete path by percent-encoding each argument with Uri.encode.
 * Path forms such as schedule_planner/{employeeId} always take the argument, while query forms
 * such as create_location?locationId={locationId} accept null and drop the whole query. Because
 * the class is sealed, every destination is declared in this file, so a when over Screen can be
 * exhaustive; all route strings here are distinct.
 */
package com.melnovo.rs

import android.net.Uri
import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddLocationAlt
import androidx.compose.material.icons.filled.AddTask
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.BusinessCenter
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.DeliveryDining
import androidx.compose.material.icons.filled.FilePresent
import androidx.compose.material.icons.filled.FolderCopy
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.SupervisorAccount
import androidx.compose.material.icons.filled.TransitEnterexit
import androidx.compose.material.icons.filled.Tune
import androidx.compose.ui.graphics.vector.ImageVector

// ==========================================
// --- Navigation Sealed Class (Routes) ---
// ==========================================
sealed class Screen(val route: String, @StringRes val titleResId: Int, val icon: ImageVector? = null) {
    // --- Authentication Routes ---
    object AuthHub : Screen("auth_hub", R.string.nav_title_auth_hub)
    /**
     * The authentication routes pass no icon, so icon keeps its null default; code that reads icon
     * must handle null for these and for the other icon-less objects such as AssetNew, PosSale and
     * DeliveryConfirmation.
     */
    object Login : Screen("login", R.string.nav_title_login)
    object Register : Screen("register", R.string.nav_title_register)
    object PendingApproval : Screen("pending_approval", R.string.nav_title_pending_approval)

    // --- Main App Routes ---
    object Home : Screen("home", R.string.nav_title_home, Icons.Default.Home)
    object Profile : Screen("profile", R.string.nav_title_my_profile, Icons.Default.Person)
    object Settings : Screen("settings", R.string.nav_title_settings, Icons.Default.Tune)

    // --- Admin Access Routes ---
    object AdminAccess : Screen("admin_access", R.string.nav_title_admin_access, Icons.Default.Security)
    object PayrollDashboard : Screen("payroll_dashboard", R.string.nav_title_payroll, Icons.Default.Payments)
    object TaskDashboard : Screen("task_dashboard", R.string.nav_title_task_dashboard, Icons.Default.Assignment)
    object CreateTask : Screen("create_task", R.string.nav_title_create_task, Icons.Default.AddTask)
    object NotificationHub : Screen("notification_hub", R.string.nav_title_notification_hub, Icons.Default.Notifications)
    object CentralUserManagement : Screen("central_user_management", R.string.nav_title_central_users, Icons.Default.SupervisorAccount)
    /**
     * The braces mark where the argument goes, so this template is not a concrete path; build real
     * destinations with createRoute below.
     */
    object SchedulePlanner : Screen("schedule_planner/{employeeId}", R.string.nav_title_schedule_planner, Icons.Default.DateRange) {
        /**
         * Uri.encode escapes characters outside the unreserved set, so an id like "a/b c" becomes
         * "schedule_planner/a%2Fb%20c" and stays a single path segment instead of splitting the
         * route.
         */
        fun createRoute(employeeId: String): String = "schedule_planner/${Uri.encode(employeeId)}"
    }
    object AssetDashboard : Screen("asset_dashboard", R.string.nav_title_assets, Icons.Default.BusinessCenter)
    object AssetNew : Screen("asset_new", R.string.nav_title_asset_new)
    object AssetAssign : Screen("asset_assign", R.string.nav_title_asset_assign)
    object Customers : Screen("customers", R.string.nav_title_customers, Icons.Default.People)

    // --- Customer Management Routes ---
    object CreateCustomer : Screen("create_customer", R.string.nav_title_create_customer)
    /**
     * The template slot is named customerId, and createRoute fills only that slot, in the same way
     * as the employee route above.
     */
    object CustomerDetail : Screen("customer_detail/{customerId}", R.string.nav_title_customer_detail) {
        fun createRoute(customerId: String) = "customer_detail/${Uri.encode(customerId)}"
    }

    // --- Financial/Admin Reports & POS ---
    object TransferNav : Screen("transfer_nav", R.string.nav_title_transfer, Icons.Default.TransitEnterexit)
    object ExpenseDashboard : Screen("expense_dashboard", R.string.nav_title_expenses, Icons.Default.ReceiptLong)

    // --- Cargo/Location Routes ---
    object LocationsMap : Screen("locations_map", R.string.nav_title_locations_map, Icons.Default.Public)
    /**
     * One template covers both forms that createRoute can produce: the bare path and the path with
     * a locationId query.
     */
    object CreateLocation : Screen("create_location?locationId={locationId}", R.string.nav_title_create_location, Icons.Default.AddLocationAlt) {
        /**
         * Null yields the bare "create_location" with no query. "L 7" yields
         * "create_location?locationId=L%207". An empty string is not null, so it yields
         * "create_location?locationId=" with an empty value.
         */
        fun createRoute(locationId: String? = null) = if (locationId != null) "create_location?locationId=${Uri.encode(locationId)}" else "create_location"
    }
    object CreateVessel : Screen("create_carrier", R.string.nav_title_create_carrier)
    /**
     * CargoReports, LocationReports and MoneyTransferReports share the nav_title_location_reports
     * title resource, so editing that string changes the title of all three.
     */
    object CargoReports : Screen("cargo_reports?locId={locId}", R.string.nav_title_location_reports, Icons.Default.LocalShipping) {
        /**
         * Same null rule as CreateLocation: locId "7" gives "cargo_reports?locId=7", and null
         * gives "cargo_reports".
         */
        fun createRoute(locId: String? = null) = if (locId != null) "cargo_reports?locId=${Uri.encode(locId)}" else "cargo_reports"
    }
    /**
     * This plain route is separate from PosSale further down, which needs a shipmentId in its
     * path.
     */
    object PosSaleScreen : Screen("pos_shipment_selection", R.string.nav_title_pos_shipment)

    // --- Generic Reports Routes ---
    object LocationReports : Screen("location_reports?locId={locId}", R.string.nav_title_location_reports, Icons.Default.FilePresent) {
        /**
         * The block body behaves the same as the expression-bodied builders: null drops the query,
         * and any other value is encoded into locId.
         */
        fun createRoute(locId: String? = null): String {
            return if (locId != null) "location_reports?locId=${Uri.encode(locId)}" else "location_reports"
        }
    }
    /**
     * Shares the AttachMoney icon with ReceiveTransfer. Its query builder follows the same null
     * rule as the other report routes.
     */
    object MoneyTransferReports : Screen("money_transfer_reports?locId={locId}", R.string.nav_title_location_reports, Icons.Default.AttachMoney) {
        fun createRoute(locId: String? = null) = if (locId != null) "money_transfer_reports?locId=${Uri.encode(locId)}" else "money_transfer_reports"
    }

    // --- Generator Hub Routes & Destinations ---
    object GeneratorHub : Screen("generator_hub_route", R.string.nav_title_generator_hub, Icons.Default.FolderCopy)
    object LetterTemplateBuilder : Screen("letter_template_builder_route", R.string.nav_title_letter_template_builder, Icons.Default.Build)
    object LetterSystem : Screen("letter_generator_route", R.string.nav_title_letter_system, Icons.Default.Article)
    object FlyerSystem : Screen("flyer_system", R.string.nav_title_flyer_system, Icons.Default.Image)

    // --- Employee Dashboard Routes ---
    object OperationHub : Screen("operation_hub", R.string.nav_title_operations, Icons.Default.Dashboard)

    // --- Scanner Routes ---

    object Scanner : Screen("scanner", R.string.nav_title_scan, Icons.Default.QrCodeScanner)

    /**
     * The shipmentId path segment is required here. Contrast this with PosSaleScreen, which takes
     * no argument.
     */
    object PosSale : Screen("pos_sale/{shipmentId}", R.string.nav_title_pos_sale) {
        fun createRoute(shipmentId: String): String = "pos_sale/${Uri.encode(shipmentId)}"
    }

    object PosDashboard : Screen("pos_dashboard", R.string.nav_title_pos_dashboard)

    object Delivery : Screen("delivery", R.string.nav_title_delivery, Icons.Default.DeliveryDining)

    /**
     * The argument is named vesselId, and the encoded id becomes the segment after
     * tracking_detail/.
     */
    object TrackingDetail : Screen("tracking_detail/{vesselId}", R.string.nav_title_tracking_detail) {
        fun createRoute(vesselId: String): String = "tracking_detail/${Uri.encode(vesselId)}"
    }

    // Detail view for a scanned code
    object ScanDetail : Screen("scan_detail/{code}", R.string.nav_title_scan_detail) {
        /**
         * Scanned text can hold any characters, and encoding keeps it one segment: "A/1?x" becomes
         * "scan_detail/A%2F1%3Fx". Without encoding, the "?" would start a query and the "/" would
         * add a segment.
         */
        fun createRoute(code: String): String = "scan_detail/${Uri.encode(code)}"
    }

    // --- Transfer Item List Screens ---
    object SendTransfer : Screen("send_transfer", R.string.nav_title_send_transfer, Icons.Default.Send)
    object ReceiveTransfer : Screen("receive_transfer", R.string.nav_title_receive_transfer, Icons.Default.AttachMoney)

    // --- Shipment List Detail Screens ---
    object ShipmentDetail : Screen("shipment_detail/{shipmentId}", R.string.nav_title_shipment_detail) {
        fun createRoute(shipmentId: String): String = "shipment_detail/${Uri.encode(shipmentId)}"
    }
    object ItemsList : Screen("shipment_items/{shipmentId}", R.string.nav_title_shipment_items) {
        fun createRoute(shipmentId: String): String = "shipment_items/${Uri.encode(shipmentId)}"
    }

    // --- Delivery Confirmation Route ---
    object DeliveryConfirmation : Screen("delivery_confirm/{shipmentId}", R.string.nav_title_delivery_confirm) {
        /**
         * Like ShipmentDetail and ItemsList, this route takes the same shipmentId, so one id can
         * build any of the three paths by calling the matching object's createRoute.
         */
        fun createRoute(shipmentId: String): String = "delivery_confirm/${Uri.encode(shipmentId)}"
    }

    /**
     * TransferPickup and TransferDetail share the nav_title_transfer_detail title and differ only
     * in route prefix, so the same transactionId builds either path.
     */
    object TransferPickup : Screen("transfer_pickup/{transactionId}", R.string.nav_title_transfer_detail) {
        fun createRoute(transactionId: String): String = "transfer_pickup/${Uri.encode(transactionId)}"
    }

    // --- Transfer Detail & Confirmation Routes ---
    object TransferConfirmation : Screen("transfer_confirmation/{transactionId}", R.string.nav_title_transfer_confirmation) {
        /**
         * One transactionId feeds all three transfer routes. The prefix alone decides which of
         * them the built path reaches.
         */
        fun createRoute(transactionId: String): String = "transfer_confirmation/${Uri.encode(transactionId)}"
    }

    object TransferDetail : Screen("transfer_detail/{transactionId}", R.string.nav_title_transfer_detail) {
        fun createRoute(transactionId: String): String = "transfer_detail/${Uri.encode(transactionId)}"
    }

    // --- Shipment Details Entry Route ---
    object ShipmentDetailsEntry : Screen(
        "shipment_details_entry/{customerId}/{initialVesselId}",
        R.string.nav_title_shipment_details_entry
    ) {
        // Builds the full path with encoded arguments
        fun createRoute(customerId: String, initialVesselId: String): String {
            // Each id is encoded separately, so a slash inside customerId cannot shift into the
            // vessel slot: ("c/1", "v9") gives "shipment_details_entry/c%2F1/v9". An empty id
            // leaves an empty segment between the slashes.
            return "shipment_details_entry/${Uri.encode(customerId)}/${Uri.encode(initialVesselId)}"
        }
    }
}
