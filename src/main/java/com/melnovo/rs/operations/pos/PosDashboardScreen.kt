/*
 * Builds the point-of-sale area. PosDashboardScreen holds the selected PosTab and a scan-request
 * flag, and shows the screen for that tab. It passes both down to CurvedBottomNavigation, which
 * draws four NavigationItem entries split around a raised centre scan button. Tab taps flow back
 * up through onTabSelected, and a scan-button tap on the SALE tab sets the flag that PosSaleScreen
 * receives until it reports completion. PosAllTimeHistoryScreen is a separate ledger screen with a
 * back arrow, a summary card and a generated list of per-shipment cards.
 */
package com.melnovo.rs.operations.pos

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.melnovo.rs.R

/**
 * Owns all dashboard state and feeds it down to the bar and the tab screens, so the children only
 * report events through lambdas and never change the tab or the flag themselves.
 */
@Composable
fun PosDashboardScreen(navController: NavController) {
    // The selected tab starts at SALE, and onTabSelected below is its only writer.
    var currentTab by remember { mutableStateOf(PosTab.SALE) }
    // One-shot request to open the scanner, set true by the centre button and cleared by
    // PosSaleScreen's onScanComplete. Clearing matters because state only notifies readers when
    // its value changes, so a second tap while the flag is still true would not reach the sale
    // screen.
    var triggerScanner by remember { mutableStateOf(false) }

    // Colors
    val appBackground = Color.Black
    val MidnightBlue = Color(0xFF0E0E66)
    val DeepBlue = Color(0xFF031127)
    // Top-to-bottom gradient from MidnightBlue to DeepBlue, used only as the bottom bar
    // background.
    val HeaderGradient = Brush.verticalGradient(listOf(MidnightBlue, DeepBlue))
    val slingGold = Color(0xFFB29758)

    Scaffold(
        bottomBar = {
            CurvedBottomNavigation(
                currentTab = currentTab,
                onTabSelected = { currentTab = it },
                navBrush = HeaderGradient,
                accentGold = slingGold,
                onFabClick = {
                    if (currentTab == PosTab.SALE) {
                        // Taps on the DAILY, REPORT or LOST tabs do nothing, because the button
                        // only requests a scan while the sale screen is the one shown.
                        triggerScanner = true
                    }
                }
            )
        },
        containerColor = appBackground
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = paddingValues.calculateBottomPadding()),
            contentAlignment = Alignment.TopStart
        ) {
            // Only the selected tab's screen is in composition, so switching tabs drops the others
            // along with anything they keep with remember. The enclosing Box pads only the bottom,
            // by the bar height reported by Scaffold, so content ends above the bar.
            when (currentTab) {
                // The sale screen gets the scan flag, the callback that resets it, and a fixed
                // shipment id.
                PosTab.SALE -> PosSaleScreen(
                    navController = navController,
                    shipmentId = "SHIP-1234",
                    openScanner = triggerScanner,
                    onScanComplete = { triggerScanner = false }
                )
                PosTab.DAILY -> PosDailyReportScreen(navController = navController)
                PosTab.REPORT -> PosHistoryScreen(navController = navController)
                PosTab.LOST -> PosLostItemsScreen(navController = navController)
            }
        }
    }
}

/**
 * Stacks the gradient bar and the scan button in one bottom-centred Box so the button overlaps the
 * bar. Both get navigation-bar inset padding, so they sit above the system navigation bar.
 */
@Composable
fun CurvedBottomNavigation(
    currentTab: PosTab,
    onTabSelected: (PosTab) -> Unit,
    navBrush: Brush,
    accentGold: Color,
    onFabClick: () -> Unit
) {
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.BottomCenter) {
        // Gradient bar background
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(navBrush)
                .windowInsetsPadding(WindowInsets.navigationBars)
                .height(70.dp),
            contentAlignment = Alignment.TopCenter
        ) {
            // The background is drawn before the inset padding, so the gradient also fills the
            // system navigation area. height(70.dp) after the padding sizes only the content, so
            // the total height is 70dp plus the inset. The row splits its width into two
            // weight(1f) halves around an 80dp gap kept free for the button. For example, a 400dp
            // bar with 8dp side padding gives each half (384 − 80) / 2 = 152dp for its two items.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(70.dp)
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Left Side Items
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // Each item learns whether it is selected by comparing against currentTab. A
                    // click only reports the tab upward, and the highlight moves once the caller
                    // updates currentTab.
                    NavigationItem(PosTab.SALE, currentTab == PosTab.SALE, accentGold) { onTabSelected(PosTab.SALE) }
                    NavigationItem(PosTab.DAILY, currentTab == PosTab.DAILY, accentGold) { onTabSelected(PosTab.DAILY) }
                }

                // Space for FAB
                Spacer(Modifier.width(80.dp))

                // Right Side Items
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    NavigationItem(PosTab.REPORT, currentTab == PosTab.REPORT, accentGold) { onTabSelected(PosTab.REPORT) }
                    NavigationItem(PosTab.LOST, currentTab == PosTab.LOST, accentGold) { onTabSelected(PosTab.LOST) }
                }
            }
        }

        // The button is bottom-aligned in the outer Box, lifted by the inset, then shifted 24dp
        // up. With the default 56dp button, its top sits 80dp above the bar content's base, 10dp
        // above the 70dp bar. Offset moves only the drawing, so that raised part overlaps the
        // screen content rather than adding to the bar's measured height.
        FloatingActionButton(
            onClick = onFabClick,
            modifier = Modifier
                .windowInsetsPadding(WindowInsets.navigationBars)
                .offset(y = (-24).dp),
            shape = CircleShape,
            containerColor = accentGold,
            contentColor = Color.Black,
            elevation = FloatingActionButtonDefaults.elevation(defaultElevation = 4.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center) {
                // The string resource gives this icon-only button its accessibility label.
                Icon(Icons.Default.QrCodeScanner, contentDescription = stringResource(R.string.pos_scan_pay), modifier = Modifier.size(28.dp))
            }
        }
    }
}

/**
 * clickable comes before padding, so the touch target includes the 4dp horizontal and 12dp
 * vertical padding around the icon and label.
 */
@Composable
fun NavigationItem(tab: PosTab, isSelected: Boolean, accentGold: Color, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The icon and label share tab.titleResId and the same tint rule, accentGold when selected
        // and gray otherwise. Only the label also turns bold.
        Icon(
            imageVector = tab.icon,
            contentDescription = stringResource(tab.titleResId),
            modifier = Modifier.size(24.dp),
            tint = if (isSelected) accentGold else Color.Gray
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = stringResource(tab.titleResId),
            color = if (isSelected) accentGold else Color.Gray,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

// ----------------------------------------------------------------------
// ALL TIME SALES HISTORY SCREEN
// ----------------------------------------------------------------------
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PosAllTimeHistoryScreen(navController: NavController) {
    val MidnightBlue = Color(0xFF0E0E66)
    val AppBackground = Color(0xFF000000)
    val CardSurface = Color(0xFF161925)
    val SlingGold = Color(0xFFB29758)
    val SuccessGreen = Color(0xFF98FB98)

    // contentWindowInsets is zero, so paddingValues accounts only for the top bar and no
    // system-bar insets are added around the content.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.pos_sales_ledger_title), color = Color.White, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        // Back pops this destination off the navController back stack.
                        Icon(Icons.Default.ArrowBack, contentDescription = stringResource(R.string.pos_back), tint = Color.White)
                    }
                },
                actions = {
                    IconButton(onClick = { }) {
                        Icon(Icons.Default.DateRange, contentDescription = stringResource(R.string.pos_filter_dates), tint = SlingGold)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MidnightBlue)
            )
        },
        containerColor = AppBackground,
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .padding(paddingValues)
                .padding(16.dp)
                .fillMaxSize()
        ) {
            // Top Levels Summary
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = CardSurface)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(stringResource(R.string.pos_period_placeholder), color = Color.Gray, fontSize = 14.sp)
                    Spacer(Modifier.height(12.dp))
                    // SpaceBetween pushes the sales column to the left edge and the profit column
                    // to the right, and the profit column is end-aligned so its figures line up on
                    // that edge.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Column {
                            Text(stringResource(R.string.pos_total_sales), color = Color.White, fontSize = 14.sp)
                            Text("$4,250.00", color = SuccessGreen, fontWeight = FontWeight.Bold, fontSize = 22.sp)
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            Text(stringResource(R.string.pos_total_profit), color = Color.White, fontSize = 14.sp)
                            Text("$1,840.00", color = SlingGold, fontWeight = FontWeight.Bold, fontSize = 22.sp)
                        }
                    }
                }
            }

            Text(
                stringResource(R.string.pos_sales_per_shipment),
                modifier = Modifier.padding(bottom = 12.dp),
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )

            // Breakdown card per shipment
            LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Rows are generated from the index alone. Index 0..3 gives SHIP-2401..SHIP-2404
                // with sales of 1500, 1250, 1000 and 750, and profit at 40% of sales: 600, 500,
                // 400 and 300.
                items(4) { index ->
                    val shipId = "SHIP-240${index + 1}"
                    val dailySales = 1500.00 - (index * 250)
                    val dailyProfit = dailySales * 0.40

                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = CardSurface)
                    ) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Text(stringResource(R.string.pos_shipment_ref, shipId), color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                                // "%.2f" formats with the device's default locale, so the decimal
                                // separator follows it. For example, 600.0 becomes "600.00" in an
                                // English locale before it is inserted into the resource's format
                                // string.
                                Text(stringResource(R.string.pos_profit_formatted, "%.2f".format(dailyProfit)), color = SlingGold, fontWeight = FontWeight.Bold)
                            }
                            Spacer(Modifier.height(8.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                // Sales use the same two-decimal, locale-dependent formatting as
                                // profit. The label on the right shares the row through
                                // SpaceBetween.
                                Text(stringResource(R.string.pos_total_sales_formatted, "%.2f".format(dailySales)), color = SuccessGreen)
                                Text(stringResource(R.string.pos_methods_placeholder), color = Color.Gray, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
