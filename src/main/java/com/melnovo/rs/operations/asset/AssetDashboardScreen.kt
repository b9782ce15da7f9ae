/*
 * Shows the asset dashboard: four summary cards that count the shared mockedAssets list by status,
 * two buttons that open the add and assign screens, and a scrolling roster of every asset. The
 * counts and the roster are all read from mockedAssets during composition. Because that list is
 * snapshot state, an entry added or changed by another screen makes the dashboard recompose with
 * the new figures. AssetSummaryCard draws each count as a titled card. Each roster row is drawn by
 * AssetDashboardCardContent inside a Card.
 */
package com.melnovo.rs.operations.asset

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.AssignmentInd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.melnovo.rs.R
import com.melnovo.rs.Screen

/**
 * The dashboard's own list of assets, kept for the whole run of the app: AssetNew adds to it and
 * AssetAssign changes an asset in it.
 */
internal val mockedAssets = mutableStateListOf(
    CompanyAsset(name = "Zebra Barcode Scanner", category = "Warehouse", location = "Kinshasa Warehouse", status = AssetStatus.AVAILABLE),
    CompanyAsset(name = "Samsung Galaxy S22", category = "Devices", location = "Delivery Team", status = AssetStatus.ASSIGNED, assignedTo = "Patrick"),
    CompanyAsset(name = "HP LaserJet Printer", category = "Office", location = "Kinshasa Office", status = AssetStatus.AVAILABLE),
    CompanyAsset(name = "Digital Scale 500kg", category = "Warehouse", location = "USA Storage", status = AssetStatus.REPAIR)
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AssetDashboardScreen(navController: NavController) {
    // The palette is built on each composition and passed down to the summary cards and to
    // AssetDashboardCardContent, so every part of the screen uses the same colors.
    val bgVeryDarkBlue = Color(0xFF16202F)
    val cardDarkBlue = Color(0xFF233756)
    val accentGold = Color(0xFFB29758)
    val accentPaleGreen = Color(0xFF98FB98)
    val accentOrange = Color(0xFFFFA500)


    // The Scaffold's paddingValues are applied before the inner 16dp padding, so the content
    // starts below the top bar instead of under it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.nav_title_assets), color = Color.White) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        // Popping the back stack returns to whichever destination opened the
                        // dashboard.
                        Icon(Icons.Default.ArrowBack, stringResource(R.string.back), tint = Color.White)
                    }
                },
                actions = {
                    IconButton(onClick = {  }) {
                        // The search action has a literal label, while the back icon uses a string
                        // resource.
                        Icon(Icons.Default.Search, "Search", tint = accentGold)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bgVeryDarkBlue)
            )
        },
        containerColor = bgVeryDarkBlue
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // The four counts sit in two rows of two cards, with a 12dp spacer between the rows.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each weight(1f) card gets an equal share of the row after the 12dp gap. Total is
                // the list size, so it counts every asset whatever its status.
                AssetSummaryCard(title = "Total", value = mockedAssets.size.toString(), bgColor = cardDarkBlue, valueColor = Color.White, modifier = Modifier.weight(1f))
                // Each status card counts matches by equality. With the four starting assets this
                // gives Total 4, Assigned 1, Available 2 and Repair 1. An asset whose status is
                // none of the three shown counts only toward Total.
                AssetSummaryCard(title = "Assigned", value = mockedAssets.count { it.status == AssetStatus.ASSIGNED }.toString(), bgColor = cardDarkBlue, valueColor = accentPaleGreen, modifier = Modifier.weight(1f))
            }
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                AssetSummaryCard(title = "Available", value = mockedAssets.count { it.status == AssetStatus.AVAILABLE }.toString(), bgColor = cardDarkBlue, valueColor = accentGold, modifier = Modifier.weight(1f))
                AssetSummaryCard(title = "Repair", value = mockedAssets.count { it.status == AssetStatus.REPAIR }.toString(), bgColor = cardDarkBlue, valueColor = accentOrange, modifier = Modifier.weight(1f))
            }


            Spacer(Modifier.height(24.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // This opens the add screen by route. Whatever it appends to mockedAssets shows up
                // here when the user comes back, because the counts and roster re-read the same
                // list.
                Button(
                    onClick = { navController.navigate(Screen.AssetNew.route) },
                    modifier = Modifier.weight(1f).height(50.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = accentGold)
                ) {
                    // The content description is null because the text label beside the icon
                    // already names the action.
                    Icon(Icons.Default.Add, null, tint = bgVeryDarkBlue)
                    Spacer(Modifier.width(4.dp))
                    Text(stringResource(R.string.action_add_asset), color = bgVeryDarkBlue, fontWeight = FontWeight.Bold)
                }

                // This opens the assign screen. A status change made there moves the asset between
                // the Assigned and Available counts on return.
                Button(
                    onClick = { navController.navigate(Screen.AssetAssign.route) },
                    modifier = Modifier.weight(1f).height(50.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = accentPaleGreen)
                ) {
                    Icon(Icons.Default.AssignmentInd, null, tint = bgVeryDarkBlue)
                    Spacer(Modifier.width(4.dp))
                    Text(stringResource(R.string.title_assign_asset), color = bgVeryDarkBlue, fontWeight = FontWeight.Bold)
                }
            }

            Spacer(Modifier.height(24.dp))

            Text(
                stringResource(R.string.title_asset_roster),
                color = Color.Gray,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(8.dp))


            // The LazyColumn fills the height left under the header, cards and buttons, so only
            // the roster scrolls while the controls above stay fixed.
            LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                items(mockedAssets) { asset ->
                    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = cardDarkBlue)) {
                        // The result of AssetDashboardCardContent is invoked with this, the Card's
                        // ColumnScope receiver, so its rows are laid out inside the card's column.
                        AssetDashboardCardContent(asset, accentGold, accentPaleGreen, accentOrange)(this)
                    }
                }
            }
        }
    }
}


/**
 * Draws one statistic as a rounded card. The caller's modifier carries the sizing, such as the row
 * weight, so the card sets no width of its own.
 */
@Composable
fun AssetSummaryCard(
    title: String,
    value: String,
    bgColor: Color,
    valueColor: Color,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = bgColor)
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(title, color = Color.Gray, fontSize = 14.sp)
            Spacer(Modifier.height(4.dp))
            // The value arrives already formatted as a string, so the callers convert their counts
            // with toString before passing them in.
            Text(value, color = valueColor, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        }
    }
}
