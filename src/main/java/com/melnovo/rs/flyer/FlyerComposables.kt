/*
 * Holds the flyer screens' fixed UI pieces as composable lambdas: top bar and title, FAB icon,
 * card action icons, form labels and the preview save button. Each value is stored once and passed
 * into Material slot parameters such as title, icon or button content, so callers don't build
 * these pieces inline. Text is read from string resources during composition, so it follows the
 * current locale, except the literal dollar sign. The only link between members is flyerTopAppBar,
 * which uses flyerListTitle as its title.
 */
package com.melnovo.rs.flyer

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melnovo.rs.R

object FlyerComposables {

    /**
     * Kotlin creates these lambdas once, on first access of Slots, so every recomposition receives
     * the same instances.
     */
    object Slots {

        // Group 1: Top bars and FABs
        val flyerTopAppBar: @Composable () -> Unit = {
            TopAppBar(
                title = flyerListTitle,
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = HeaderBlue,
                    titleContentColor = TextWhite
                )
            )
        }

        /**
         * flyerTopAppBar reads this value only when its lambda runs during composition, after
         * Slots has finished initializing, so declaring it later in the object is fine.
         */
        val flyerListTitle: @Composable () -> Unit = {
            Text(stringResource(R.string.flyer_list_title), color = TextWhite, fontWeight = FontWeight.Bold)
        }

        /**
         * No tint is set, so the icon takes its colour from the surrounding content colour, which
         * here is the FAB's.
         */
        val addFabIcon: @Composable () -> Unit = {
            Icon(Icons.Default.Add, contentDescription = stringResource(R.string.flyer_create_fab))
        }

        // Group 2: Card actions
        val previewButtonText: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.flyer_preview_button), color = TextWhite, fontSize = 12.sp)
        }

        /**
         * The 18.dp size matches deleteIcon, so the two card actions render at the same scale.
         */
        val editIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Edit,
                contentDescription = stringResource(R.string.flyer_edit_button),
                modifier = Modifier.size(18.dp),
                tint = TextMuted
            )
        }

        /**
         * The tint is a literal color rather than one of the named colours used elsewhere, so
         * theme changes don't reach it.
         */
        val deleteIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = stringResource(R.string.flyer_delete_button),
                modifier = Modifier.size(18.dp),
                tint = Color(0xFFE53935)
            )
        }

        // Group 3: Form
        val formTitle: @Composable () -> Unit = {
            Text(stringResource(R.string.flyer_form_title), color = TextWhite)
        }

        val backIcon: @Composable () -> Unit = {
            Icon(Icons.Default.ArrowBack, contentDescription = stringResource(R.string.flyer_back_button), tint = TextWhite)
        }

        /**
         * No colour is passed, so the label inherits the surrounding content colour; rateLabel
         * does the same.
         */
        val departureDateLabel: @Composable () -> Unit = {
            Text(stringResource(R.string.flyer_form_departure_date), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }

        val pickDateIcon: @Composable () -> Unit = {
            Icon(Icons.Default.DateRange, contentDescription = stringResource(R.string.flyer_form_pick_date_desc))
        }

        val rateLabel: @Composable () -> Unit = {
            Text(stringResource(R.string.flyer_form_rate), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }

        /**
         * The start padding mirrors perKgText's end padding, giving equal insets on opposite
         * sides.
         */
        val dollarSign: @Composable () -> Unit = {
            Text("$", modifier = Modifier.padding(start = 12.dp), color = TextWhite, fontWeight = FontWeight.Bold)
        }

        val perKgText: @Composable () -> Unit = {
            Text(stringResource(R.string.flyer_card_per_kg), modifier = Modifier.padding(end = 12.dp), color = TextMuted)
        }

        // Group 4: Preview
        val previewTitle: @Composable () -> Unit = {
            Text(stringResource(R.string.flyer_preview_title), color = TextWhite)
        }

        val previewBackIcon: @Composable () -> Unit = {
            Icon(Icons.Default.ArrowBack, contentDescription = stringResource(R.string.flyer_back_button), tint = TextWhite)
        }

        /**
         * The RowScope receiver means this can only be passed to a Row-scoped content slot, such
         * as a Button's content. The icon's contentDescription is null because the text beside it
         * already names the action, and the 8.dp spacer separates the two.
         */
        val saveButtonContent: @Composable RowScope.() -> Unit = {
            Icon(Icons.Default.Save, contentDescription = null, modifier = Modifier.size(20.dp), tint = TextWhite)
            Spacer(modifier = Modifier.width(8.dp))
            Text(stringResource(R.string.flyer_preview_save_button), color = TextWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}
