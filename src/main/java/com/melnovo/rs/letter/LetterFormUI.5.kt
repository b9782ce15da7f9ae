package com.melnovo.rs.letter

import android.content.Context
import android.util.Log
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewModelScope
import com.melnovo.rs.shipments.ShippingRepository
import kotlinx.coroutines.launch

private val BgDarkBlue = Color.Black
private val FieldBlueGrey = Color(0xFF3B4F68)
private fun LazyListScope.lettersListContent(
    generatedLetters: androidx.compose.runtime.State<List<GeneratedLetter>>,
    context: Context,
    viewModel: LetterViewModel,
    repository: ShippingRepository,
    showFormDialog: MutableState<Boolean>
) {
    // An empty list still shows one placeholder item rather than nothing.
    if (generatedLetters.value.isEmpty()) {
        item {
            EmptyStateCard(Icons.Outlined.Description, "No letters generated yet")
        }
    } else {
        items(generatedLetters.value) { letter ->
            GeneratedLetterCard(
                letter = letter,
                onClick = {
                    GenerateLetter.viewPdf(context, letter)
                },
                onDelete = {
                    viewModel.viewModelScope.launch {
                        repository.deleteGeneratedLetter(letter.id)
                        Log.d("deletionnetwork loading","${letter.senderName}")
                    }
                }
            )
        }
    }
}


@Composable
private fun letterGeneratorDialog(
    viewModel: LetterViewModel,
    activeTemplate: BusinessTemplate?,
    templates: androidx.compose.runtime.State<List<BusinessTemplate>>,
    draft: androidx.compose.runtime.State<LetterDraft>,
    showFormDialog: MutableState<Boolean>,
    currentMode: MutableState<GeneratorMode>
) {
    // The dialog takes 90% of the available width and 85% of the available height.
    Surface(
        modifier = Modifier
            .fillMaxWidth(0.9f)
            .fillMaxHeight(0.85f),
        shape = RoundedCornerShape(16.dp),
        color = BgDarkBlue,
        border = BorderStroke(1.dp, FieldBlueGrey)
    ) {
        LetterGeneratorDialogBody(
            viewModel = viewModel,
            activeTemplate = activeTemplate,
            templates = templates,
            draft = draft,
            showFormDialog = showFormDialog,
            currentMode = currentMode
        )
    }
}

// ============================================================
// INTERNAL HELPERS
// ============================================================

private fun LazyListScope.templatesListContent(
    templates: androidx.compose.runtime.State<List<BusinessTemplate>>,
    viewModel: LetterViewModel,
    onNavigateToBuilder: () -> Unit,
    repository: ShippingRepository,
    context: Context
) {
    if (templates.value.isEmpty()) {
        item {
            EmptyStateCard(Icons.Outlined.Person, "No templates yet")
        }
    } else {
        items(templates.value) { template ->
            LetterTemplateListCard(
                template = template,
                onClick = {
                    // Open Compose Editor for this template
                    viewModel.selectTemplate(template)
                    viewModel.startCompose(null)
                    onNavigateToBuilder()
                },
                onDelete = {
                    viewModel.viewModelScope.launch {
                        repository.deleteBusinessTemplate(template.id)
                        Log.d("deletionnetwork","${template.businessName}")
                    }
                }
            )
        }
    }
}

@Composable
private fun LetterPreviewDraftRender(
    draft: androidx.compose.runtime.State<LetterDraft>,
    activeTemplate: BusinessTemplate?
) {
    var composeView by remember { mutableStateOf<ComposeView?>(null) }

    // Clearing the held view on dispose keeps this state from pointing at a view that has left
    // composition.
    DisposableEffect(Unit) {
        onDispose {
            composeView = null
        }
    }

    AndroidView(
        modifier = Modifier.fillMaxWidth(),
        factory = { ctx ->
            val view = ComposeView(ctx)
            composeView = view
            view
        },
        update = { view ->
            view.setContent {
                // The content is set again on each update, so it reflects the template passed to
                // the latest call.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(0.7072136f)
                        .background(Color.White),
                    contentAlignment = Alignment.TopStart
                ) {
                    // With no active template the preview stays a blank white page of the same
                    // size instead of collapsing.
                    activeTemplate?.let {
                        RenderLetter(draft.value, it)
                    }
                }
            }
        }
    )
}
