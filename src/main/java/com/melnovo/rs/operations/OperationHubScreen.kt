/*
 * Shows the operations hub: a top bar, a logo, a subtitle and a two-column grid of cards, one per
 * operation. OperationHubScreen builds a fixed list of OperationAction values, and the grid hands
 * each one to OperationItem. OperationItem draws it through OperationCard and, on a tap, decides
 * whether to navigate or to show a short toast. The Context read once at the top of the screen is
 * passed down to every item, so each toast uses that same context.
 */
package com.melnovo.rs.operations

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.ShoppingCart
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.melnovo.rs.R
import com.melnovo.rs.Screen

/**
 * Entry composable of the hub. The NavController is only passed through to the cards, and
 * onMenuClick is wired to the top bar's navigation icon, so the caller decides what the menu
 * button opens.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OperationHubScreen(
    navController: NavController,
    onMenuClick: () -> Unit
) {
    // Read here during composition and passed down, because each card's click lambda runs outside
    // composition, and the toast it shows needs a Context.
    val context = LocalContext.current

    // -------------------------
    // LOCAL ARGB COLORS
    // -------------------------
    val headerBlue       = Color(0xFF0E0E66)   // #0E0E66
    // Used as the content color on the two filled cards (POS and payroll), not as a background.
    val bgVeryDarkBlue   = Color(0xFF16202F)   // #16202F
    // Shared by the payroll card and the subtitle text below the logo.
    val accentGold       = Color(0xFFB29758)   // #B29758
    // Used only by the expenses card, at 0.6 alpha, so the disabled card reads paler than the
    // others.
    val accentRed        = Color(0xFFE57373)   // #E57373
    val accentPaleGreen  = Color(0xFF98FB98)   // #98FB98
    val cardGray         = Color(0xFFC3C0C0)
    val cardMutedBlue = Color(0xFF5C5F7C)

    // -------------------------
    // LIST OF OPERATION ACTIONS
    // -------------------------
    val operations =
        listOf(
            // ACTIVE – Filled background
            OperationAction(
                titleRes = R.string.op_pos_system,
                icon = Icons.Default.ShoppingCart,
                cardColor = accentPaleGreen,
                contentColor = bgVeryDarkBlue,
                route = Screen.PosDashboard.route
            ),

            OperationAction(
                titleRes = R.string.op_payroll,
                icon = Icons.Default.Payments,
                cardColor = accentGold,
                contentColor = bgVeryDarkBlue,
                route = Screen.PayrollDashboard.route
            ),

            // DISABLED – no route, 0.6 opacity background
            OperationAction(
                titleRes = R.string.op_expenses,
                icon = Icons.Default.ReceiptLong,
                cardColor = accentRed.copy(alpha = 0.6f),
                contentColor = Color.White,
                route = null,
                isEnabled = false
            ),
            OperationAction(
                titleRes = R.string.op_scanner,
                icon = Icons.Default.QrCodeScanner,
                cardColor = cardMutedBlue,
                contentColor = Color.White,
                route = Screen.Scanner.route
            )
        )

    // systemBarsPadding keeps the bars and content clear of the status and navigation bars. The
    // innerPadding given to the body holds the top bar's height, so the Column below starts under
    // the bar.
    Scaffold(
        modifier = Modifier.systemBarsPadding(),
        topBar = {
            TopAppBar(
                title = {
                    appBarTitle()
                },
                navigationIcon = {
                    IconButton(onClick = onMenuClick) { menuIcon() }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = headerBlue
                )
            )
        },
        containerColor = Color.Black
    ) { innerPadding ->

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The fixed 24.dp gaps above the grid and the 6.dp gap under the logo set the vertical
            // rhythm of the header block.
            Spacer(Modifier.height(24.dp))

            // Only the height is fixed at 64.dp; the width follows the drawable's own proportions.
            Image(
                painter = painterResource(id = R.drawable.pgclogo),
                contentDescription = stringResource(R.string.pgc_logo_desc),
                modifier = Modifier
                    .height(64.dp)

            )

            Spacer(modifier = Modifier.height(6.dp))

            // The horizontal padding of 32.dp keeps long translations off the screen edges, and a
            // text that wraps stays centered.
            Text(
                text = stringResource(R.string.operations_hub_subtitle),
                modifier = Modifier
                    .padding(horizontal = 32.dp),
                color = accentGold,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontStyle = FontStyle.Italic,
                textAlign = TextAlign.Center,
                letterSpacing = 0.5.sp
            )

            Spacer(modifier = Modifier.height(24.dp))


            // -------------------
            // OPERATIONS GRID
            // -------------------
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.8f),
                contentAlignment = Alignment.Center
            ) {
                // With two fixed columns, the four actions form two rows. The Box limits the grid
                // to 80% of the screen width, so each square card is a little under 40% of the
                // width, minus the 8.dp content padding and the 16.dp gap.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier
                        .wrapContentHeight(),
                    contentPadding = PaddingValues(8.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // The list order is the grid order, left to right and then down: POS and
                    // payroll on the first row, expenses and scanner on the second.
                    items(operations) { action ->
                        OperationItem(
                            action = action,
                            navController = navController,
                            context = context
                        )
                    }
                }
            }
        }
    }
}


/**
 * A square card whose look depends on isEnabled: a disabled card is flat and has faded content.
 * The card stays clickable even when disabled, so OperationItem can still answer a tap with the
 * unavailable message.
 */
@Composable
fun OperationCard(
    action: OperationAction,
    onClick: () -> Unit
) {
    // Resolved once and used both as the visible label and as the icon's content description, so
    // screen readers read the same words that are shown.
    val title = stringResource(action.titleRes)

    Card(
        modifier = Modifier
            .aspectRatio(1f)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = action.cardColor),
        elevation = CardDefaults.cardElevation(
            defaultElevation = if (action.isEnabled) 6.dp else 0.dp
        )
    ) {
        // The 8.dp padding keeps long titles off the rounded edges, and centering in both
        // directions keeps the icon and label in the middle of the square.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(8.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // INLINE ICON BUBBLE
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .clip(CircleShape)
                    .background(
                        Color.White.copy(alpha = if (action.isEnabled) 0.25f else 0.1f)
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Color.copy sets the alpha rather than multiplying it. A disabled tint is
                // therefore always 0.5 alpha, whatever alpha the contentColor had.
                Icon(
                    imageVector = action.icon,
                    contentDescription = title,
                    modifier = Modifier.size(26.dp),
                    tint = if (action.isEnabled)
                        action.contentColor
                    else
                        action.contentColor.copy(alpha = 0.5f)
                )
            }

            // The 10.dp gap separates the 46.dp icon bubble from the label.
            Spacer(modifier = Modifier.height(10.dp))

            // Fades the same way as the icon tint, so the label and the icon of a disabled card
            // always match.
            Text(
                text = title,
                color = if (action.isEnabled)
                    action.contentColor
                else
                    action.contentColor.copy(alpha = 0.5f),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
    }
}

/** One card of the hub: a disabled action, or one without a route, leads nowhere. */
data class OperationAction(
    @StringRes val titleRes: Int,
    val icon: ImageVector,
    val cardColor: Color,
    val contentColor: Color,
    val route: String?,
    val isEnabled: Boolean = true
)

/** The card of an action: opens its route when it is enabled and its screen exists, else says it is not available. */
@Composable
fun OperationItem(action: OperationAction, navController: NavController, context: Context) {
    /**
     * Resolved during composition, because stringResource is composable and cannot be called
     * inside the click lambda below.
     */
    val msgUnavailable = stringResource(R.string.op_not_available)
    OperationCard(action) {
        val route = action.route
        // All three checks must pass before the app navigates. The expenses action fails at once
        // (disabled, with a null route). The scanner action navigates only if its route is
        // registered in the current graph. An unknown route would make navigate throw, so findNode
        // turns that case into the toast instead.
        if (action.isEnabled && route != null && navController.graph.findNode(route) != null) navController.navigate(route)
        else Toast.makeText(context, msgUnavailable, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Kept as its own composable so the TopAppBar title slot stays a single call. The text is white
 * and bold, to stand out on the dark blue bar.
 */
@Composable
fun appBarTitle() {
    Text(stringResource(R.string.nav_title_operations), color = Color.White, fontWeight = FontWeight.Bold)
}

/**
 * The content description comes from a string resource, so TalkBack announces the button in the
 * current language.
 */
@Composable
fun menuIcon() {
    Icon(Icons.Default.Menu, contentDescription = stringResource(R.string.open_menu_desc), tint = Color.White)
}
