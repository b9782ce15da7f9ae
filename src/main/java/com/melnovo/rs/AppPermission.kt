/*
 * Defines the fixed set of permission keys the app works with, and gives each one an English label
 * and a one-line description for display. labelRes and descriptionRes map twelve of the constants
 * to Android string resources and map every other constant to 0. Localized text therefore exists
 * only for that subset, and the constructor strings are the only text for the rest. Both functions
 * are pure lookups on the enum value, share no state and can be called in any order.
 */
package com.melnovo.rs

/**
 * The constants themselves are the keys, because labels are not unique. MONEY_SEND and
 * SEND_MONEY_TRANSFER both read "Send Money", SHARE_MANIFEST and SHARE_MANIFEST_PDF both read
 * "Share Manifest", and MONEY_CANCEL and CANCEL_MONEY_TRANSFER both read "Cancel Transfer". A
 * lookup by label cannot tell these apart, but name can. Declaration order fixes ordinal and
 * entries order, so inserting a constant in the middle shifts the ordinal of every constant after
 * it.
 */
enum class AppPermission(val label: String, val description: String) {
    /**
     * The MANAGE_TEAM_ trio splits team management into add, edit and delete, and all three have
     * string resources in both functions below.
     */
    MANAGE_TEAM_ADD("Add Team Member", "Permission to create and save new team members"),
    MANAGE_TEAM_EDIT("Edit Team Member", "Permission to modify details of existing team members"),
    MANAGE_TEAM_DELETE("Delete Team Member", "Permission to permanently remove team members from the list"),
    FREIGHT_BOOKING("Book Freight", "Schedule a new USA to DRC container shipment"),
    SHIPMENT_TRACKING("Track Shipment", "Monitor the live status of cargo in transit"),
    CUSTOMS_DOCS("Customs Documents", "Manage clearance paperwork for Kinshasa arrivals"),
    WAREHOUSE_RECEIPT("Warehouse Receipt", "Log items received at the origin facility"),
    INVOICE_GENERATION("Generate Invoice", "Create billing statements for shipping services"),
    CLIENT_SUPPORT("Client Support", "Open a ticket or contact customer service"),
    ACCESS_DELIVERY_MANAGEMENT("Delivery Management","Access delivery dashboard"),
    COMPLETE_DELIVERY("Complete Delivery","Mark shipments as delivered/sign"),
    /**
     * The POS_ constants split the point-of-sale flow into manual entry, loss reporting and
     * checkout, while NAV_POS is a separate constant for the tab itself.
     */
    POS_ADD_MANUAL_ITEM("POS: Add Manual Item", "Can manually add an item to the POS cart"),
    POS_REPORT_LOST("POS: Report Item Lost", "Can report items as lost or stolen"),
    POS_CHECKOUT("POS: Checkout", "Can process payments and complete POS sales"),
    VIEW_OPERATION_HUB("View Operation Hub", "Access the main operations dashboard"),
    VIEW_PAYROLL("Manage Payroll", "Access and process employee payroll"),
    VIEW_EXPENSES("Manage Expenses", "Access and approve company expenses"),
    VIEW_ASSETS("Manage Assets", "Assign and manage company assets"),
    /**
     * By their descriptions, the MENU_ constants control whether side-menu entries are visible,
     * not access to an action. They are separate constants from functional ones such as
     * MANAGE_USERS or VIEW_TASKS, so an entry's visibility and its action are listed apart.
     */
    MENU_TASK_DASHBOARD("Menu: Task Dashboard", "Show Task Dashboard in side menu"),
    MENU_SCHEDULE_PLANNER("Menu: Schedule Planner", "Show Schedule Planner in side menu"),
    MENU_GENERATOR_HUB("Menu: Generator Hub", "Show Generator Hub in side menu"),
    MENU_LOCATIONS_MAP("Menu: Locations Map", "Show Locations Map in side menu"),
    MENU_CREATE_LOCATION("Menu: Create Location", "Show Create Location in side menu"),
    MENU_LOCATION_REPORTS("Menu: Location Reports", "Show Location Reports in side menu"),
    MENU_USER_MANAGEMENT("Menu: User Management", "Show Central User Management in side menu"),
    MENU_ADMIN_ACCESS("Menu: Admin Access", "Show Admin Access in side menu"),
    MENU_PROFILE("Menu: Profile", "Show Profile in side menu"),
    MENU_SETTINGS("Menu: Settings", "Show Settings in side menu"),
    /**
     * Per their descriptions, the NAV_ constants toggle bottom-navigation tabs. NAV_OPERATION_HUB
     * and VIEW_OPERATION_HUB, like NAV_PAYROLL and VIEW_PAYROLL, are distinct constants, so a set
     * holding the tab constant does not thereby hold the screen constant.
     */
    NAV_HOME("Nav: Home", "Show Home tab in bottom navigation"),
    NAV_CUSTOMERS("Nav: Customers", "Show Customers tab in bottom navigation"),
    NAV_SCANNER("Nav: Scanner", "Show Scanner tab in bottom navigation"),
    NAV_TRANSFERS("Nav: Transfers", "Show Transfers tab in bottom navigation"),
    NAV_DELIVERY("Nav: Delivery", "Show Delivery tab in bottom navigation"),
    NAV_OPERATION_HUB("Nav: Operation Hub", "Show Operation Hub tab in bottom navigation"),
    NAV_PAYROLL("Nav: Payroll", "Show Payroll tab in bottom navigation"),
    NAV_POS("Nav: POS", "Show POS tab in bottom navigation"),
    /**
     * The HOME_ constants each cover one piece of the Home screen: a section, an action button, a
     * stat box or a card type.
     */
    HOME_SECTION_FLEET("Home: Fleet Section", "Show the Live Fleet tracking slider"),
    HOME_VESSEL_CARD("Home: Vessel Card", "Allow interaction with individual vessel cards"),
    HOME_ACTION_BOOKING("Home Action: Booking", "Show New Shipment action button"),
    HOME_ACTION_GENERATORS("Home Action: Generators", "Show Generators action button"),
    HOME_ACTION_SCHEDULE("Home Action: Schedule", "Show Schedule action button"),
    HOME_ACTION_REPORTS("Home Action: Reports", "Show Reports action button"),
    HOME_STAT_DELIVERIES("Home Stat: Deliveries", "Show monthly deliveries stat box"),
    HOME_STAT_EMPLOYEES("Home Stat: Employees", "Show active employees stat box"),
    HOME_STAT_NOTIFICATIONS("Home Stat: Notifications", "Show notifications stat box"),
    HOME_STAT_FINANCE("Home Stat: Finance", "Show money sent/received stat box"),
    HOME_SECTION_SCHEDULE("Home: Weekly Schedule", "Show the weekly schedule board"),
    HOME_SECTION_TASKS("Home: Tasks Review", "Show the task review board"),
    HOME_TASK_CARD("Home: Task Card", "Allow interaction with individual task cards on Home"),
    USE_GENERATOR_HUB("Generator Hub", "Access the Letter and Flyer generators"),
    MANAGE_LOCATIONS("Manage Locations", "Create and view agency locations and maps"),
    HOME_QUOTE_GENERATOR("Home: Quote Generator", "Smart quote tool at top of home screen"),
    HOME_ACTIVE_SHIPMENTS("Home: Active Shipments", "List of current active shipments"),
    HOME_BOOK_AND_SHIP("Home: Book & Ship", "Sea and Air cargo booking options"),
    HOME_TRANSFER_STATUS("Home: Transfer Status", "Money transfer status summary card"),
    HOME_QUICK_TOOLS("Home: Quick Tools", "Grid of quick action buttons"),
    HOME_MAP("Home: Live Map", "Map showing live shipment locations"),
    /**
     * This label starts with "App:" rather than "Home:". Grouping by label prefix would therefore
     * place it outside the Home group, while grouping by the HOME_ name prefix places it inside.
     */
    HOME_ACTIVITY_FEED("App: Activity History","Latest notifications and activity"),
    VIEW_TASKS("View Tasks", "Access task dashboard"),
    MANAGE_TASKS("Manage Tasks", "Assign and review tasks for others"),
    MANAGE_SCHEDULES("Manage Schedules", "Set weekly work hours for employees"),
    VIEW_EMPLOYEES("View Employees", "See list of all company staff"),
    VIEW_CUSTOMERS("View Customers", "Access to customer list and details"),
    CREATE_CUSTOMER("Create Customer", "Ability to add new customers"),
    EDIT_CUSTOMERS("Edit Customers", "Ability to edit customer details"),
    DELETE_CUSTOMERS("Delete Customers", "Ability to delete customers"),
    /**
     * The VESSEL constants display as "Carrier" in their labels, so user-facing text says carrier
     * while the constant names say vessel.
     */
    VIEW_VESSELS("View Carrier", "See active sea and air routes"),
    CREATE_VESSEL("Create Carrier", "Create new shipping routes/Carriers"),
    EDIT_VESSEL("Edit Carrier", "Edit carrier details (dates, status)"),
    DELETE_VESSEL("Delete Carrier", "Remove carriers from the system"),
    VIEW_SHIPMENTS("View Shipments", "See list of shipments"),
    CREATE_SHIPMENT("Create Shipment", "Book new shipments for customers"),
    EDIT_SHIPMENT("Edit Quote Amount", "Modify shipment details"),
    DELETE_SHIPMENT("Delete Shipment", "Remove shipments"),
    VIEW_SHIPMENT_ITEMS("View Items", "See items within a shipment"),
    ADD_SHIPMENT_ITEMS("Add Items", "Add boxes/items to a shipment"),
    DELETE_SHIPMENT_ITEMS("Delete Items", "Remove items from a shipment"),
    VIEW_INVOICES("View Invoices", "View generated invoices/Manifests"),
    GENERATE_INVOICE("Generate and Share Manifest", "Create/Print PDF invoices & Manifests"),
    EDIT_SHIPMENT_ITEMS("Edit Items", "Modify existing items in a shipment"),
    PRINT_LABEL("Print Label", "Print barcode labels for items"),
    SHARE_MANIFEST("Share Manifest", "Share shipment manifest PDFs"),
    VIEW_MONEY_TRANSFERS("View Transfers", "View all money transfer transactions"),
    CANCEL_MONEY_TRANSFER("Cancel Transfer", "Cancel an existing money transfer"),
    PICKUP_MONEY_TRANSFER("Pickup Transfer", "Process the pickup of a money transfer"),
    PRINT_TRANSFER_RECEIPT("Print Receipt", "Print receipt for a money transfer"),
    CAPTURE_RECEIVER_ID("Capture Receiver ID", "Capture and store receiver identification for verification"),
    VIEW_MANIFEST_PDF("View Manifest", "View shipment manifest as a PDF"),
    SHARE_MANIFEST_PDF("Share Manifest", "Share shipment manifest PDF with others"),
    EDIT_SHIPMENT_ITEM("Edit Shipment Item", "Modify details of items in a shipment"),
    PRINT_ITEM_LABEL("Print Item Label", "Print barcode labels for shipment items"),
    VIEW_ITEM_IMAGE("View Item Image", "View images attached to shipment items"),
    UPLOAD_ITEM_IMAGE("Upload Item Image", "Upload images for shipment items"),
    DOWNLOAD_ITEM_IMAGE("Download Item Image", "Download images of shipment items"),
    SEND_MONEY_TRANSFER("Send Money", "Initiate and send a money transfer"),
    RECEIVE_MONEY_TRANSFER("Receive Money", "Receive and process incoming money transfers"),
    VIEW_SENDER_RECEIVER("View Sender/Receiver", "See personal contact info"),
    EDIT_SENDER_RECEIVER("Edit Sender/Receiver", "Modify personal contact info"),
    VIEW_VESSEL_TRACKING("View Vessel Tracking", "View tracking information for vessels"),
    VIEW_VESSEL_MAP("View Vessel Map", "View vessel locations on the map"),
    VIEW_LIVE_TRACKING("View Live Tracking", "View real-time tracking of vessels"),
    VIEW_VESSEL_STATS("View Vessel Stats", "View statistics and performance data of vessels"),
    VIEW_VESSEL_SHIPMENTS("View Vessel Shipments", "View shipments assigned to vessels"),
    VIEW_SHIPMENT_PREVIEW("View Shipment Preview", "Preview shipment details and contents"),
    CONFIG_LIVE_TRACKING("Configure Live Tracking", "Configure live tracking settings for vessels"),
    VIEW_TEAM_SECTION("View Section", "Access team screen"),
    ADMIN_ALL_TRANSFER("View all transfers","Full acess to all transfers"),
    /**
     * MONEY_SEND, MONEY_PICKUP and MONEY_CANCEL parallel SEND_MONEY_TRANSFER,
     * PICKUP_MONEY_TRANSFER and CANCEL_MONEY_TRANSFER declared above. Each pair is two distinct
     * constants, so a set containing one member of a pair does not contain the other.
     */
    MONEY_SEND("Send Money", "Initiate money transfers"),
    MONEY_PICKUP("Pickup Money", "Process money payouts"),
    MONEY_CANCEL("Cancel Transfer", "Cancel pending transfers"),
    GENERATE_FLYER("Access Flyer Generator", "Allows user to create custom promotional cargo flyers"),
    GENERATE_LETTER("Access Letter Generator", "Allows user to build professional business letters to clients"),
    /**
     * The SETTINGS_ constants each cover one settings area, and of these only SETTINGS_LABEL_SIZE
     * has string resources in the functions below.
     */
    SETTINGS_COMPANY_INFO("Manage Company Info", "Access to view and edit the business company information"),
    SETTINGS_QUOTE_PRICES("Manage Quote Prices", "Access to view and edit preset prices for item quotes"),
    SETTINGS_LABEL_SIZE("Manage Label Size","Access to change the default label printing size"),
    SETTINGS_PRINTER_SETUP("Manage Printers", "Access to scan, test, and clear Bluetooth thermal printers"),
    SETTINGS_APP_LANGUAGE("Manage App Language", "Access to change the global application language"),
    /**
     * The name speaks of activity, but the label and description refer to showing or hiding the
     * center menu.
     */
    VIEW_APP_ACTIVITY("Center menu option", "hide or show center menu"),
    VIEW_USER_ACTIVITY("View User Activity", "See specific user actions"),
    MANAGE_ACCESS("Manage Access", "Configure role permissions"),
    /**
     * The semicolon ends the constant list, and the functions declared after it are members of
     * every constant.
     */
    MANAGE_USERS("Manage Users", "Block, suspend, or edit users");

    // Returns 0 when no string resource exists for this permission
    fun labelRes(): Int = when (this) {
        // Only twelve constants match a branch: the team trio, the six freight and support entries
        // declared right after it, PRINT_LABEL, PRINT_ITEM_LABEL and SETTINGS_LABEL_SIZE. For
        // example, MANAGE_TEAM_ADD yields R.string.perm_manage_team_add, while NAV_HOME falls to
        // else and yields 0. Zero is never a valid Android resource id, and passing it to
        // getString throws Resources.NotFoundException. A caller must therefore test for 0 and use
        // label instead.
        AppPermission.MANAGE_TEAM_ADD -> R.string.perm_manage_team_add
        AppPermission.MANAGE_TEAM_EDIT -> R.string.perm_manage_team_edit
        AppPermission.MANAGE_TEAM_DELETE -> R.string.perm_manage_team_delete
        AppPermission.FREIGHT_BOOKING -> R.string.perm_freight_booking
        AppPermission.SHIPMENT_TRACKING -> R.string.perm_shipment_tracking
        AppPermission.CUSTOMS_DOCS -> R.string.perm_customs_docs
        AppPermission.WAREHOUSE_RECEIPT -> R.string.perm_warehouse_receipt
        AppPermission.INVOICE_GENERATION -> R.string.perm_invoice_generation
        AppPermission.CLIENT_SUPPORT -> R.string.perm_client_support
        AppPermission.PRINT_LABEL -> R.string.perm_print_label
        AppPermission.PRINT_ITEM_LABEL -> R.string.perm_print_item_label
        AppPermission.SETTINGS_LABEL_SIZE -> R.string.perm_settings_label_size
        else -> 0
    }

    // Returns 0 when no string resource exists for this permission
    fun descriptionRes(): Int = when (this) {
        // The branches match labelRes one for one, so each constant has both a label resource and
        // a description resource or neither. Adding a constant to one when without the other
        // breaks that pairing. Each id is the label id's name plus _desc; for example,
        // CUSTOMS_DOCS gives R.string.perm_customs_docs_desc.
        AppPermission.MANAGE_TEAM_ADD -> R.string.perm_manage_team_add_desc
        AppPermission.MANAGE_TEAM_EDIT -> R.string.perm_manage_team_edit_desc
        AppPermission.MANAGE_TEAM_DELETE -> R.string.perm_manage_team_delete_desc
        AppPermission.FREIGHT_BOOKING -> R.string.perm_freight_booking_desc
        AppPermission.SHIPMENT_TRACKING -> R.string.perm_shipment_tracking_desc
        AppPermission.CUSTOMS_DOCS -> R.string.perm_customs_docs_desc
        AppPermission.WAREHOUSE_RECEIPT -> R.string.perm_warehouse_receipt_desc
        AppPermission.INVOICE_GENERATION -> R.string.perm_invoice_generation_desc
        AppPermission.CLIENT_SUPPORT -> R.string.perm_client_support_desc
        AppPermission.PRINT_LABEL -> R.string.perm_print_label_desc
        AppPermission.PRINT_ITEM_LABEL -> R.string.perm_print_item_label_desc
        AppPermission.SETTINGS_LABEL_SIZE -> R.string.perm_settings_label_size_desc
        else -> 0
    }
}
