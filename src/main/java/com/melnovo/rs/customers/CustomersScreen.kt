/*
 * Shows the signed-in user's customers as a searchable list with pages of ten. Customers and the
 * user profile come from the shared repository. Two access levels from AccessControl decide
 * whether the list and the create button appear and whether they respond. The search text narrows
 * the list, and the current page then slices the filtered result. Both values are saved state, and
 * every change to the search resets the page to zero. CustomerListItem draws each row, and
 * AutoResizedText shrinks long names until they fit on one line.
 */
package com.melnovo.rs.customers

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.melnovo.rs.AccessLevel
import com.melnovo.rs.AppPermission
import com.melnovo.rs.Customer
import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.R
import com.melnovo.rs.Screen
import com.melnovo.rs.control.AccessControl

/**
 * Screen entry point; it recomposes whenever the customer list, the profile, the search query or
 * the current page changes, and navigation goes through the passed controller while the menu tap
 * is delegated to onMenuClick.
 */
@Composable
fun CustomersScreen(
    navController: NavController,
    onMenuClick: () -> Unit
) {
    // The repository comes from a composition local, so it must be provided above this screen in
    // the tree.
    val repository = LocalShippingRepository.current
    // Collection pauses while the lifecycle is below STARTED, so the list and profile only update
    // while the screen is visible.
    val customers by repository.customers.collectAsStateWithLifecycle()
    val userProfile by repository.userProfile.collectAsStateWithLifecycle()
    val userRole = userProfile.role
    val context = LocalContext.current

    // Each observeAccess call yields an AccessLevel used below: HIDDEN, VISIBLE_DISABLED or
    // GRANTED, checked against the user's role and email.
    val viewAccess = AccessControl.observeAccess(userRole, AppPermission.VIEW_CUSTOMERS, userProfile.email)
    val createAccess = AccessControl.observeAccess(userRole, AppPermission.CREATE_CUSTOMER, userProfile.email)

    val brandNavy = Color(0xFF16202F)
    val searchAccent = Color(0xFF1F314B)

    val screenBackground = Color.Black

    // Card & Content Colors
    val cardBackground = Color(0xFF1D2B41)
    val detailGrey = Color.Gray

    // rememberSaveable keeps the query across configuration changes, and currentPage below is
    // saved the same way, so a rotation keeps both the filter and the page.
    var searchQuery by rememberSaveable { mutableStateOf("") }

    // Recomputed only when the customer list or query changes; a blank query, including one of
    // only spaces, returns the full list, otherwise a customer stays if the query is a
    // case-insensitive substring of name, email or phone, e.g. "55" keeps anyone whose phone
    // contains 55.
    val filteredCustomers = remember(customers, searchQuery) {
        if (searchQuery.isBlank()) {
            customers
        } else {
            customers.filter { customer ->
                customer.name.contains(searchQuery, ignoreCase = true) ||
                        customer.email.contains(searchQuery, ignoreCase = true) ||
                        customer.phone.contains(searchQuery, ignoreCase = true)
            }
        }
    }

    // --- Pagination State ---
    var currentPage by rememberSaveable { mutableStateOf(0) }
    // Page size used both for counting pages and for slicing the current page.
    val itemsPerPage = 10

    // Calculate Total Pages
    val totalPages = remember(filteredCustomers) {
        // Ceiling division: 23 matches give (23 + 9) / 10 = 3 pages, 20 give 29 / 10 = 2; an empty
        // list still counts as one page so the last valid index, totalPages - 1, is never
        // negative.
        if (filteredCustomers.isEmpty()) 1
        else (filteredCustomers.size + itemsPerPage - 1) / itemsPerPage
    }
    // A list that shrinks, after a delete for one, takes the page back to its new last page.
    LaunchedEffect(totalPages) { if (currentPage > totalPages - 1) currentPage = totalPages - 1 }

    // Get current page items
    val paginatedCustomers = remember(filteredCustomers, currentPage) {
        // Page 2 of 23 matches drops 20 and takes the remaining 3; a page index past the end
        // yields an empty list, which shows the no-results message until the LaunchedEffect above
        // pulls the page back.
        filteredCustomers.drop(currentPage * itemsPerPage).take(itemsPerPage)
    }

    // The system-bar padding on the Scaffold keeps the top bar and floating button clear of the
    // status and navigation bars.
    Scaffold(
        modifier = Modifier.systemBarsPadding(),
        containerColor = screenBackground,
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(
                            text = stringResource(R.string.customers_screen_title),
                            style = MaterialTheme.typography.titleMedium,
                            color = Color.White
                        )
                    }
                },
                navigationIcon = {
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .clickable(
                                onClick = onMenuClick,
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // The menu box is 48dp and clickable without a ripple, so the tap area
                        // stays larger than the icon itself.
                        Icon(Icons.Default.Menu, contentDescription = stringResource(R.string.open_menu_desc))
                    }
                },
                actions = {
                    Card(
                        modifier = Modifier
                            .padding(end = 16.dp)
                            .wrapContentSize(),
                        shape = RoundedCornerShape(8.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = Color.White
                        ),
                        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
                    ) {
                        Box(
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // The badge counts every customer in the repository, not just the
                            // filtered matches, so it does not change while searching.
                            Text(
                                text = customers.size.toString(),
                                color = brandNavy,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF0E0E66),
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White,
                    actionIconContentColor = Color.White
                )
            )
        },
        floatingActionButton = {
            if (createAccess != AccessLevel.HIDDEN) {
                // With VISIBLE_DISABLED the button still shows but its icon is light grey, and a
                // tap only shows a read-only toast instead of navigating.
                val isGranted = createAccess == AccessLevel.GRANTED
                val containerColor = Color(0xFF0090FF)
                val contentColor = if (isGranted) Color.White else Color.LightGray

                FloatingActionButton(
                    onClick = {
                        if (isGranted) {
                            // Only GRANTED reaches the create-customer route.
                            navController.navigate(Screen.CreateCustomer.route)
                        } else {
                            // The toast uses the LocalContext captured during composition, since
                            // the click lambda runs outside composition.
                            Toast.makeText(context, context.getString(R.string.access_denied_read_only), Toast.LENGTH_SHORT).show()
                        }
                    },
                    modifier = Modifier
                        .navigationBarsPadding()
                        .padding(bottom = 80.dp)
                        .size(55.dp), // Square dimensions
                    containerColor = containerColor,
                    contentColor = contentColor
                ) {
                    // The icon takes the button's contentColor, so it turns grey when creation is
                    // not granted.
                    Icon(
                        Icons.Default.Add,
                        contentDescription = stringResource(R.string.create_customer_author)
                    )
                }
            }
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            // zIndex 1 draws the search bar above the list content below it in the column.
            Surface(
                modifier = Modifier
                    .zIndex(1f),
                color = Color(0xFF0E0E66)
            ) {
                // Setting currentPage to 0 on each keystroke starts every new filter on its first
                // page, so a narrowed result is never sliced at a stale offset.
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = {
                        searchQuery = it
                        currentPage = 0
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    placeholder = { Text(stringResource(R.string.search_customers_placeholder), color = detailGrey) },
                    leadingIcon = {
                        Icon(Icons.Default.Search, contentDescription = stringResource(R.string.search_desc), tint = brandNavy)
                    },
                    trailingIcon = {
                        if (searchQuery.isNotEmpty()) {
                            // The clear button appears only while there is text, and clearing it
                            // also resets the page.
                            IconButton(onClick = {
                                searchQuery = ""
                                currentPage = 0
                            }) {
                                Icon(Icons.Default.Close, contentDescription = stringResource(R.string.clear_search_desc), tint = detailGrey)
                            }
                        }
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = brandNavy,
                        unfocusedTextColor = brandNavy,
                        focusedContainerColor = Color.White,
                        unfocusedContainerColor = Color.White,
                        cursorColor = searchAccent,
                        focusedBorderColor = searchAccent,
                        unfocusedBorderColor = Color.LightGray.copy(alpha = 0.5f))
                )
            }

            // HIDDEN replaces the list with a lock message, while both other levels show the list
            // and differ only in whether rows respond to taps.
            when (viewAccess) {
                AccessLevel.HIDDEN -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(Icons.Default.Lock, contentDescription = stringResource(R.string.locked_desc), modifier = Modifier.size(64.dp), tint = Color.White.copy(alpha = 0.5f))
                            Spacer(modifier = Modifier.height(16.dp))
                            Text(stringResource(R.string.access_restricted_title), color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                            Text(stringResource(R.string.no_permission_view_customers), color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
                // The search bar stays above this branch for every access level.
                AccessLevel.VISIBLE_DISABLED, AccessLevel.GRANTED -> {
                    // Two empty cases are told apart: no customers at all, versus customers whose
                    // filter leaves nothing on this page, which also shows the query in the
                    // message.
                    if (customers.isEmpty()) {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(stringResource(R.string.no_customers_found), color = Color.Gray)
                        }
                    } else if (paginatedCustomers.isEmpty()) {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(stringResource(R.string.no_results_found, searchQuery), color = Color.Gray)
                        }
                    } else {
                        // The 180dp bottom padding lets the final rows and the pager scroll up
                        // past the floating button, which sits 80dp above the bottom edge.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(start = 10.dp, top = 16.dp, end = 12.dp, bottom = 180.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // Items are keyed by customer id, which keeps row state bound to the
                            // customer when pages change; LazyColumn throws if two items on a page
                            // share an id.
                            items(
                                paginatedCustomers,
                                key = { customer -> customer.id }
                            ) { customer ->
                                val itemColors = remember {
                                    // Remembered without keys, so each row builds its color set
                                    // once and keeps it while that row stays composed.
                                    CustomerItemColors(
                                        cardBg = cardBackground,
                                        iconBg = Color(0xFF1AB7A6).copy(alpha = 0.2f),
                                        iconTint = Color(0xFF1AB7A6),
                                        textPrimary = Color.White,
                                        textSecondary = Color.LightGray,
                                        accent = Color(0xFF00D2FF),
                                        gold = Color(0xFFFFD700)
                                    )
                                }

                                // Rows are only tappable with GRANTED; VISIBLE_DISABLED shows the
                                // same cards without a click handler.
                                CustomerListItem(
                                    customer = customer,
                                    isClickable = viewAccess == AccessLevel.GRANTED,
                                    onClick = {
                                        if (viewAccess == AccessLevel.GRANTED) {
                                            // The onClick repeats the GRANTED check, so the detail
                                            // route is reached only with full view access even if
                                            // the handler were attached.
                                            navController.navigate(Screen.CustomerDetail.createRoute(customer.id))
                                        }
                                    },
                                    colors = itemColors
                                )
                            }

                            // The pager is the last lazy item and appears only with more than one
                            // page, so it scrolls with the list rather than staying fixed.
                            if (totalPages > 1) {
                                item {
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(top = 16.dp, bottom = 16.dp),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // Disabled on the first page; the guard inside onClick
                                        // keeps the index from going below zero either way.
                                        IconButton(
                                            onClick = { if (currentPage > 0) currentPage-- },
                                            modifier = Modifier.size(72.dp),
                                            enabled = currentPage > 0
                                        ) {
                                            Icon(
                                                imageVector = Icons.Default.KeyboardArrowLeft,
                                                contentDescription = stringResource(R.string.content_desc_prev_page),
                                                modifier = Modifier.size(56.dp),
                                                tint = if (currentPage > 0) Color.White else Color.White.copy(alpha = 0.3f)
                                            )
                                        }
                                        // The page number is shown 1-based: currentPage 0 of 3
                                        // pages reads "1 / 3".
                                        Text(
                                            text = "${currentPage + 1} / $totalPages",
                                            color = Color.White.copy(alpha = 0.7f),
                                            fontSize = 16.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                        // Disabled on the last page, totalPages - 1, and guarded
                                        // the same way, so the index never passes the end.
                                        IconButton(
                                            onClick = { if (currentPage < totalPages - 1) currentPage++ },
                                            modifier = Modifier.size(72.dp),
                                            enabled = currentPage < totalPages - 1
                                        ) {
                                            Icon(
                                                imageVector = Icons.Default.KeyboardArrowRight,
                                                contentDescription = stringResource(R.string.content_desc_next_page),
                                                modifier = Modifier.size(56.dp),
                                                tint = if (currentPage < totalPages - 1) Color.White else Color.White.copy(alpha = 0.3f)
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Fixed-height 68dp card showing an icon, the upper-cased name, the phone, whether any shipment is
 * still open, and the total shipment count; the tap applies only when isClickable is true.
 */
@Composable
fun CustomerListItem(customer: Customer, isClickable: Boolean = true, onClick: () -> Unit, colors: CustomerItemColors) {
    // A customer with no shipments has no active shipment; one undelivered shipment among any
    // number of delivered ones is enough.
    val hasActiveShipment = customer.shipments.any { !it.isDelivered }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .height(68.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = colors.cardBg)
    ) {
        val modifier = Modifier.fillMaxSize()
        // The click modifier, without a ripple, is added only for clickable rows; otherwise the
        // plain fill modifier is used and taps do nothing.
        val clickableModifier = if (isClickable) {
            modifier.clickable(
                onClick = onClick,
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            )
        } else {
            modifier
        }

        Row(
            modifier = clickableModifier
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // fillMaxHeight with aspectRatio 1 makes the icon tile a square as tall as the row:
            // 68dp minus 16dp of vertical padding gives a 52dp square.
            Surface(
                modifier = Modifier
                    .fillMaxHeight()
                    .aspectRatio(1f),
                shape = RoundedCornerShape(12.dp),
                color = colors.iconBg
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        imageVector = Icons.Default.Person,
                        contentDescription = stringResource(R.string.customer_icon_desc),
                        modifier = Modifier.size(28.dp),
                        tint = colors.iconTint
                    )
                }
            }

            Spacer(modifier = Modifier.width(12.dp))

            // Weight 1 gives the text column whatever width the icon, divider and count leave, so
            // the name and phone shrink or ellipsize instead of pushing the count off the card.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
                // The name goes through AutoResizedText, so a long name scales down to fit one
                // line instead of wrapping or being cut.
                AutoResizedText(
                    text = customer.name.uppercase(),
                    style = MaterialTheme.typography.titleMedium.copy(color = colors.textPrimary, fontWeight = FontWeight.ExtraBold)
                )
                Spacer(modifier = Modifier.height(2.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Phone, null, modifier = Modifier.size(12.dp), tint = colors.textSecondary.copy(alpha = 0.7f))
                    Spacer(modifier = Modifier.width(4.dp))
                    // A blank phone, including one of only spaces, shows the not-available string
                    // instead of an empty gap.
                    Text(
                        if (customer.phone.isNotBlank()) customer.phone else stringResource(R.string.value_na),
                        color = colors.textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                    Text(" | ", color = colors.textSecondary.copy(alpha = 0.4f), fontSize = 12.sp)
                    if (hasActiveShipment) {
                        Text(stringResource(R.string.active_shipment), color = colors.accent, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    } else {
                        Text(stringResource(R.string.no_active_shipment), color = Color(0xFFD7D7D7), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }

            Spacer(modifier = Modifier.width(8.dp))

            // Thin vertical divider at 60% of the row height, centered by the row's vertical
            // alignment.
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .fillMaxHeight(0.6f)
                    .background(Color.White.copy(alpha = 0.2f))
            )

            Spacer(modifier = Modifier.width(16.dp))

            // alignByBaseline lines up the 28sp count and the 14sp label on the same text baseline
            // despite the different sizes; the count includes delivered shipments.
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
                Text(
                    text = customer.shipments.size.toString(),
                    modifier = Modifier.alignByBaseline(),
                    color = colors.gold, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold
                )
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = stringResource(R.string.label_shp_abbr),
                    modifier = Modifier.alignByBaseline(),
                    color = colors.gold, fontSize = 14.sp, fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Single-line text that shrinks its font until it no longer overflows, and stays invisible until
 * it fits, so oversized attempts are never drawn.
 */
@Composable
fun AutoResizedText(
    text: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
    color: Color = style.color
) {
    // Both values are keyed on text, so new text restarts at full size and hidden.
    var scaleFactor by remember(text) { mutableFloatStateOf(1f) }
    var isReadyToDraw by remember(text) { mutableStateOf(false) }

    // The font size is the style size times the current scale, e.g. 16sp at scale 0.95 becomes
    // 15.2sp.
    val currentFontSize = style.fontSize * scaleFactor

    Text(
        text = text,
        style = style.copy(fontSize = currentFontSize),
        color = color,
        maxLines = 1,
        softWrap = false,
        onTextLayout = { result ->
            if (result.hasVisualOverflow) {
                // Each overflowing layout cuts the scale by 5%, which changes currentFontSize,
                // recomposes and lays out again; after n steps the scale is 0.95^n, e.g. about
                // 0.857 after three.
                scaleFactor *= 0.95f
            } else {
                // The first layout that fits marks the text ready to draw and stops the shrinking.
                isReadyToDraw = true
            }
        },
        modifier = modifier.drawWithContent {
            // Until ready, the text still takes its layout space but nothing is drawn, hiding the
            // intermediate oversized sizes.
            if (isReadyToDraw) {
                drawContent()
            }
        }
    )
}
