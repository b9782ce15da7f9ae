package com.melnovo.rs.letter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melnovo.rs.R

// Theme Colors
val TextWhite = Color.White
/**
 * The same green is used for the title and the button container.
 */
val AccentGreen = Color(0xFF8CB369)

/**
 * ExposedDropdownMenuBox is experimental in Material 3, so this opt-in is required.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LetterGeneratorScreenContent(
    viewModel: LetterViewModel,
    activeTemplate: BusinessTemplate?,
    templatesState: State<List<BusinessTemplate>>,
    draftState: State<LetterDraft>,
    showFormDialogState: MutableState<Boolean>,
    currentModeState: MutableState<LetterMode>
) {
    // Padding comes before verticalScroll, so the 20dp inset stays fixed and only the content
    // inside it scrolls.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(20.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.title_write_new_letter),
            color = AccentGreen,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(24.dp))

        // Whether the template dropdown is open
        val expandedState = remember { mutableStateOf(false) }
        ExposedDropdownMenuBox(
            expanded = isMenuExpanded(expandedState),
            onExpandedChange = { setMenuExpanded(expandedState, it) },
        ) {
            // Here `this` is the ExposedDropdownMenuBoxScope, passed explicitly because the helper
            // is not an extension on it.
            templateMenuContent(activeTemplate, expandedState, templatesState, viewModel, this)
        }
        Spacer(Modifier.height(16.dp))

        // Each field shows the draft's value, so typed text appears only after the view model
        // updates the draft.
        OutlinedTextField(
            value = draftOf(draftState).recipientName,
            onValueChange = { onRecipientNameChange(viewModel, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.hint_recipient_name_manual)) },
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextWhite,
                unfocusedTextColor = TextWhite,
            )
        )
        Spacer(Modifier.height(16.dp))

        // minLines of 3 leaves room for a multi-line address before the user types.
        OutlinedTextField(
            value = draftOf(draftState).recipientAddress,
            onValueChange = { onRecipientAddressChange(viewModel, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.hint_recipient_address_manual)) },
            minLines = 3,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextWhite,
                unfocusedTextColor = TextWhite,
            )
        )
        Spacer(Modifier.height(16.dp))

        OutlinedTextField(
            value = draftOf(draftState).subject,
            onValueChange = { onSubjectChange(viewModel, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.hint_subject)) },
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextWhite,
                unfocusedTextColor = TextWhite,
            )
        )
        Spacer(Modifier.height(16.dp))

        // The fixed height keeps a long body from stretching the page, and extra lines scroll
        // inside the field.
        OutlinedTextField(
            value = draftOf(draftState).bodyText,
            onValueChange = { onBodyChange(viewModel, it) },
            modifier = Modifier
                .fillMaxWidth()
                .height(200.dp),
            label = { Text(stringResource(R.string.hint_body)) },
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextWhite,
                unfocusedTextColor = TextWhite,
            )
        )
        Spacer(Modifier.height(16.dp))

        OutlinedTextField(
            value = draftOf(draftState).senderName,
            onValueChange = { onSenderNameChange(viewModel, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.hint_sender_name)) },
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextWhite,
                unfocusedTextColor = TextWhite,
            )
        )
        Spacer(Modifier.height(16.dp))

        OutlinedTextField(
            value = draftOf(draftState).senderTitle,
            onValueChange = { onSenderTitleChange(viewModel, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.hint_sender_title)) },
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextWhite,
                unfocusedTextColor = TextWhite,
            )
        )
        Spacer(Modifier.height(32.dp))

        // Enabled only once a template is chosen. The click only flips the dialog and mode state;
        // it builds nothing here.
        Button(
            onClick = { onGenerateClick(showFormDialogState, currentModeState) },
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            enabled = activeTemplate != null,
            colors = ButtonDefaults.buttonColors(containerColor = AccentGreen),
        ) {
            Text(
                text = stringResource(R.string.btn_print_preview),
                fontWeight = FontWeight.Bold,
                fontSize = 18.sp,
            )
        }
        Spacer(Modifier.height(16.dp))
    }
}
