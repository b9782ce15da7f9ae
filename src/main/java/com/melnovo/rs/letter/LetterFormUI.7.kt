package com.melnovo.rs.letter

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

val TextWhite = Color.White

private fun MutableState<Boolean>.isExpanded(): Boolean = value

private fun MutableState<Boolean>.setExpanded(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.toggleExpanded() {
    setExpanded(!isExpanded())
}

@ExperimentalMaterial3Api
@Composable
private fun ExposedDropdownMenuBoxScope.TemplateField(
    activeTemplate: BusinessTemplate?,
    expanded: MutableState<Boolean>,
    templates: State<List<BusinessTemplate>>,
    viewModel: LetterViewModel,
) {
    // With no template chosen yet, a placeholder prompt is shown instead of a business name.
    val activeTemplateText = activeTemplate?.businessName ?: "Select a Template"

    // The field only displays the current choice, so edits are ignored and the value changes only
    // through the menu. menuAnchor lines the dropdown up under this field.
    OutlinedTextField(
        value = activeTemplateText,
        onValueChange = {},
        readOnly = true,
        label = { Text("Template", color = MutedText) },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.isExpanded()) },
        modifier = Modifier
            .menuAnchor()
            .fillMaxWidth(),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = TextWhite,
            unfocusedTextColor = TextWhite,
        ),
    )

    // Dismissing by tapping outside or going back only closes the menu and keeps the current
    // selection.
    ExposedDropdownMenu(expanded = expanded.isExpanded(), onDismissRequest = { expanded.setExpanded(false) }) {
        TemplateMenuItems(templates = templates, viewModel = viewModel, expanded = expanded)
    }
}

@ExperimentalMaterial3Api
@Composable
private fun ColumnScope.TemplateMenuItems(
    templates: State<List<BusinessTemplate>>,
    viewModel: LetterViewModel,
    expanded: MutableState<Boolean>,
) {
    templates.value.forEach { template ->
        val onClick = remember(viewModel, template) {
            {
                viewModel.selectBusiness(template.id)
                // The menu closes only after the selection is sent to the view model.
                expanded.setExpanded(false)
            }
        }
        DropdownMenuItem(
            text = { Text(template.businessName) },
            onClick = onClick,
        )
    }
}

private fun LetterViewModel.updateRecipient(value: String) {
    // Each updater copies the draft and replaces one field, leaving the others as they were.
    updateLetterDraft { it.copy(recipientName = value) }
}

private fun LetterViewModel.updateSubject(value: String) {
    updateLetterDraft { it.copy(subject = value) }
}

private fun LetterViewModel.updateGreeting(value: String) {
    updateLetterDraft { it.copy(greeting = value) }
}

private fun LetterViewModel.updateBody(value: String) {
    updateLetterDraft { it.copy(bodyText = value) }
}

private fun LetterViewModel.updateClosing(value: String) {
    updateLetterDraft { it.copy(closing = value) }
}

private fun LetterViewModel.updateSignature(value: String) {
    updateLetterDraft { it.copy(senderName = value) }
}

/**
 * Clears this flag and switches the screen to preview in one call.
 */
private fun MutableState<Boolean>.closeFormAndPreview(currentMode: MutableState<LetterScreenMode>) {
    value = false
    currentMode.value = LetterScreenMode.PREVIEW
}
