/*
 * Switches among a flyer list, an edit form and a preview, using only the local screen state, not
 * navigation routes. The list and the current draft come from the view model's flows. Every form
 * edit goes through updateDraft with a copy of the draft, and the preview renders that same draft,
 * so it always shows what the form last set. Saving from the preview stores the draft and returns
 * to the list. The system back button is intercepted only away from the list.
 */
package com.melnovo.rs.flyer

import android.app.DatePickerDialog
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melnovo.rs.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * These colors are internal so the shared slot lambdas in FlyerComposables can use them as well.
 */
internal val HeaderBlue = Color(0xFF0E0E66)
internal val TextWhite = Color.White
internal val TextMuted = Color(0xFF9E9E9E)

/**
 * Flyers: the saved list, the form for a new or edited flyer, and its preview, from which it is
 * saved. Back goes from the preview to the form and from the form to the list.
 */
@Composable
fun FlyerSystemScreen(viewModel: FlyerViewModel) {
    // Held with remember, so the view starts at LIST again whenever this composable re-enters
    // composition.
    var screen by remember { mutableStateOf(FlyerScreen.LIST) }
    val flyers by viewModel.flyers.collectAsState()
    // The form and the preview share this one draft.
    val draft by viewModel.currentDraft.collectAsState()
    val context = LocalContext.current
    // Used by the form and preview bars; the list bar builds the same colors inside its own slot.
    val bar = TopAppBarDefaults.topAppBarColors(containerColor = HeaderBlue, titleContentColor = TextWhite)
    // When disabled on the list, back falls through to the host. Otherwise the preview steps back
    // to the form and the form steps back to the list.
    BackHandler(screen != FlyerScreen.LIST) { screen = if (screen == FlyerScreen.PREVIEW) FlyerScreen.FORM else FlyerScreen.LIST }

    when (screen) {
        // The add button loads an empty FlyerData as the draft before opening the form, so a new
        // flyer never inherits the previous draft.
        FlyerScreen.LIST -> Scaffold(
            topBar = FlyerComposables.Slots.flyerTopAppBar,
            floatingActionButton = {
                FloatingActionButton(onClick = { viewModel.editFlyer(FlyerData()); screen = FlyerScreen.FORM }, content = FlyerComposables.Slots.addFabIcon)
            }
        ) { padding ->
            LazyColumn(Modifier.padding(padding)) {
                // Keying by id keeps each row tied to its flyer when the list changes.
                items(flyers, key = { it.id }) { flyer ->
                    Card(Modifier.fillMaxWidth().padding(8.dp), colors = CardDefaults.cardColors(containerColor = HeaderBlue, contentColor = TextWhite)) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The double dollar prints a literal "$" before the interpolated rate,
                            // so a rate of "2.50" shows as "$2.50".
                            Text("${getFlagEmoji(flyer.originCountryCode)} → ${getFlagEmoji(flyer.destinationCountryCode)}  ${flyer.date}  $${flyer.cargoRate}", Modifier.weight(1f))
                            // Preview and edit both load the flyer into the draft first; preview
                            // skips the form. Delete acts at once by id, with no confirmation
                            // step.
                            TextButton(onClick = { viewModel.editFlyer(flyer); screen = FlyerScreen.PREVIEW }, content = FlyerComposables.Slots.previewButtonText)
                            IconButton(onClick = { viewModel.editFlyer(flyer); screen = FlyerScreen.FORM }, content = FlyerComposables.Slots.editIcon)
                            IconButton(onClick = { viewModel.deleteFlyer(flyer.id) }, content = FlyerComposables.Slots.deleteIcon)
                        }
                    }
                }
            }
        }

        FlyerScreen.FORM -> Scaffold(topBar = {
            TopAppBar(title = FlyerComposables.Slots.formTitle, colors = bar, navigationIcon = {
                IconButton(onClick = { screen = FlyerScreen.LIST }, content = FlyerComposables.Slots.backIcon)
            })
        }) { padding ->
            Column(Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Pairs each template id with its drawable; the tapped image sets templateId,
                    // and the border marks the one matching the draft.
                    listOf(1 to R.drawable.template1, 2 to R.drawable.template2).forEach { (id, image) ->
                        Image(painterResource(image), stringResource(if (id == 1) R.string.flyer_background_content_desc else R.string.flyer_background_2_content_desc),
                            Modifier.height(120.dp).border(3.dp, if (draft.templateId == id) HeaderBlue else Color.Transparent).clickable { viewModel.setDraftTemplate(id) })
                    }
                }
                // Country codes are free text and are stored exactly as typed.
                OutlinedTextField(draft.originCountryCode, { v -> viewModel.updateDraft { it.copy(originCountryCode = v) } }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.flyer_form_origin)) })
                OutlinedTextField(draft.destinationCountryCode, { v -> viewModel.updateDraft { it.copy(destinationCountryCode = v) } }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.flyer_form_destination)) })
                // The templates read the date as "month day year"
                OutlinedTextField(draft.date, { v -> viewModel.updateDraft { it.copy(date = v) } }, Modifier.fillMaxWidth(), label = FlyerComposables.Slots.departureDateLabel, trailingIcon = {
                    IconButton(onClick = {
                        val now = Calendar.getInstance()
                        DatePickerDialog(context, { _, y, m, d ->
                            val picked = Calendar.getInstance().apply { set(y, m, d) }.time
                            // The picker's month is zero-based, as Calendar.set expects, so it
                            // passes straight through. Locale.US keeps English month names on any
                            // device, and the result is uppercased, so day 5 of month index 0
                            // gives "JAN 05" and then the year. The picker always opens on today,
                            // not on the draft's date.
                            viewModel.updateDraft { it.copy(date = SimpleDateFormat("MMM dd yyyy", Locale.US).format(picked).uppercase()) }
                        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show()
                    }, content = FlyerComposables.Slots.pickDateIcon)
                })
                // The rate is kept as a string and is never parsed to a number.
                OutlinedTextField(draft.cargoRate, { v -> viewModel.updateDraft { it.copy(cargoRate = v) } }, Modifier.fillMaxWidth(), label = FlyerComposables.Slots.rateLabel,
                    leadingIcon = FlyerComposables.Slots.dollarSign, trailingIcon = FlyerComposables.Slots.perKgText)
                // Reuses the same RowScope text slot as the list's preview button.
                Button(onClick = { screen = FlyerScreen.PREVIEW }, Modifier.fillMaxWidth(), content = FlyerComposables.Slots.previewButtonText)
            }
        }

        // Shows the current draft rendered; the back arrow returns to the form with its edits
        // intact.
        FlyerScreen.PREVIEW -> Scaffold(topBar = {
            TopAppBar(title = FlyerComposables.Slots.previewTitle, colors = bar, navigationIcon = {
                IconButton(onClick = { screen = FlyerScreen.FORM }, content = FlyerComposables.Slots.previewBackIcon)
            })
        }) { padding ->
            Column(Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // Renders the draft with the template chosen in the form.
                FlyerTemplateRenderer(draft, Modifier.fillMaxWidth())
                // The draft is saved before the view changes, so the list shows the new or edited
                // flyer.
                Button(onClick = { viewModel.saveDraft(); screen = FlyerScreen.LIST }, Modifier.fillMaxWidth(), content = FlyerComposables.Slots.saveButtonContent)
            }
        }
    }
}
