/*
 * Renders a screen for editing the letter template held in `LetterViewModel.editingTemplate`, with
 * a live preview of how a letter would look with it. `template` is collected as Compose state, and
 * every edit goes back through `updateEditingTemplate` as a copy. That new value flows back
 * through the collected state and recomposes both the form and the preview. Tapping save sets a
 * local `isSaving` flag and calls `saveTemplate` with the repository from the composition local.
 * Its callback clears the flag and leaves the screen. The preview shows the first header and first
 * footer element as images (or grey boxes) around a fixed letter body.
 */
package com.melnovo.rs.letter

import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.R

// --- Colors ---
private val BgDarkBlue = Color(0xFF16202F)
/**
 * Used as the container colour of the two image-picker buttons.
 */
private val CardDarkBlue = Color(0xFF1A2639)

// Preview styling
private val PreviewNavy = Color(0xFF1B2A47)
/**
 * These two colours, with `PreviewNavy`, are used only inside the text spans of the preview
 * letter.
 */
private val PreviewDarkRed = Color(0xFFA32121)
private val PreviewDarkGray = Color(0xFF4A4A4A)

/**
 * The caller owns navigation: `onBack` is called both by the back arrow and after a save finishes.
 */
@Composable
fun TemplateBuilderScreen(
    viewModel: LetterViewModel,
    onBack: () -> Unit
) {
    // Delegated with `by`, so each read of `template` below goes through the state and recomposes
    // this screen whenever the view model emits a new template.
    val template by viewModel.editingTemplate.collectAsState()
    // Read from a CompositionLocal, so it resolves to whatever value an enclosing provider
    // supplies for this screen.
    val repository = LocalShippingRepository.current
    // Held with `remember`, not `rememberSaveable`, so the flag resets if this composable leaves
    // composition, for example on a configuration change.
    var isSaving by remember { mutableStateOf(false) }

    // Keyed on `template.id`, so the log runs once per distinct template id, not on every edit of
    // the name.
    LaunchedEffect(template.id) {
        Log.d("PGC_TEMPLATE_DEBUG", "TemplateBuilder Opened | ID: ${template.id} | Name: '${template.businessName}'")
    }

    // `GetContent` hands back null when the picker is cancelled, and then the template is left as
    // it was. A picked image replaces the whole header list with one IMAGE element whose content
    // is the Uri string. Any earlier header elements are dropped.
    val headerPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let {
            viewModel.updateEditingTemplate { t ->
                t.copy(headerElements = listOf(CanvasElement(type = ElementType.IMAGE, content = it.toString())))
            }
        }
    }

    // Same flow as the header picker, but it replaces `footerElements`; the two lists are updated
    // independently.
    val footerPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let {
            viewModel.updateEditingTemplate { t ->
                t.copy(footerElements = listOf(CanvasElement(type = ElementType.IMAGE, content = it.toString())))
            }
        }
    }

    Scaffold(
        containerColor = BgDarkBlue,
        topBar = {
            TopAppBar(
                title = { Text(if (template.businessName.isBlank()) stringResource(R.string.title_build_template) else stringResource(R.string.title_edit_template), color = TextWhite) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.content_desc_back), tint = TextWhite)
                    }
                },
                actions = {
                    if (isSaving) {
                        // While saving, the spinner takes the place of the save button, so a
                        // second save cannot be started until the callback clears `isSaving`.
                        CircularProgressIndicator(modifier = Modifier.padding(end = 16.dp).size(24.dp), color = AccentGreen, strokeWidth = 2.dp)
                    } else {
                        // `isSaving` is set before `saveTemplate` is called, and the button only
                        // comes back when `saveTemplate` invokes its completion lambda, which also
                        // navigates back through `onBack`.
                        TextButton(onClick = {
                            isSaving = true
                            viewModel.saveTemplate(repository) {
                                isSaving = false
                                onBack()
                            }
                        }) {
                            Text(stringResource(R.string.btn_save), color = AccentGreen, fontWeight = FontWeight.Bold)
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BgDarkBlue)
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            // Template Info Section
            Text(stringResource(R.string.header_template_info), color = AccentGreen, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(16.dp))
            
            // The field shows the view model's value, not local text state, so each keystroke
            // makes a full template copy with the new `businessName` and only appears once that
            // copy is emitted back.
            OutlinedTextField(
                value = template.businessName,
                onValueChange = { v -> viewModel.updateEditingTemplate { t -> t.copy(businessName = v) } },
                label = { Text(stringResource(R.string.label_template_name)) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = TextWhite,
                    unfocusedTextColor = TextWhite
                )
            )

            Spacer(Modifier.height(24.dp))

            // Both buttons use `weight(1f)`, so they split the row width evenly after the 16dp
            // gap; on a 360dp row each is 172dp wide.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                Button(
                    onClick = { headerPicker.launch("image/*") },
                    modifier = Modifier.weight(1f).height(56.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = CardDarkBlue)
                ) {
                    Icon(Icons.Default.AddPhotoAlternate, null, tint = TextWhite)
                    Spacer(Modifier.width(8.dp))
                    // The label depends only on whether the list is empty, so after one pick it
                    // reads "change" for as long as the header element stays in the template.
                    Text(if (template.headerElements.isEmpty()) stringResource(R.string.action_upload_header) else stringResource(R.string.action_change_header), color = TextWhite)
                }
                Button(
                    onClick = { footerPicker.launch("image/*") },
                    modifier = Modifier.weight(1f).height(56.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = CardDarkBlue)
                ) {
                    Icon(Icons.Default.AddPhotoAlternate, null, tint = TextWhite)
                    Spacer(Modifier.width(8.dp))
                    // Same rule as the header button, but checked on `footerElements`.
                    Text(if (template.footerElements.isEmpty()) stringResource(R.string.action_upload_footer) else stringResource(R.string.action_change_footer), color = TextWhite)
                }
            }

            Spacer(Modifier.height(32.dp))

            Text(stringResource(R.string.header_live_layout_preview), color = AccentGreen, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(16.dp))

            // --- LIVE PREVIEW CONTAINER ---
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.7072136f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.White),
                contentAlignment = Alignment.TopStart
            ) {
                // The enclosing Box's `aspectRatio` sets its height to width divided by 0.7072136,
                // so a 300dp wide preview is about 424dp tall. This column stacks header, body and
                // footer, and the body's `weight(1f)` takes all height left over so the footer
                // sits at the bottom edge.
                Column(modifier = Modifier.fillMaxSize()) {
                    // Header Section
                    val headerContent = template.headerElements.firstOrNull()?.content
                    // `isNullOrEmpty` covers both an empty list (where `firstOrNull` gives null)
                    // and an element whose content is an empty string; either case shows the grey
                    // placeholder instead.
                    if (!headerContent.isNullOrEmpty()) {
                        // Coil loads the Uri string as the model. `FillWidth` scales the image to
                        // the preview width, and its height follows the image's own proportions,
                        // so a tall header pushes the body down.
                        AsyncImage(
                            model = headerContent,
                            contentDescription = stringResource(R.string.content_desc_header),
                            modifier = Modifier.fillMaxWidth(),
                            contentScale = ContentScale.FillWidth
                        )
                    } else {
                        // Fixed 70dp height, so the body's share of the page does not change when
                        // no header is set.
                        Box(
                            modifier = Modifier.fillMaxWidth().height(70.dp).background(Color(0xFFE0E0E0)),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(stringResource(R.string.label_header_area), color = Color.DarkGray, fontSize = 12.sp)
                        }
                    }

                    // Middle Body Area
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 20.dp, vertical = 12.dp)
                    ) {
                        // Spacer pushing the contact block to the right
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // The 0.65 and 0.35 weights push the contact block into the right part
                            // of the row. With a 300dp preview, the body is 260dp wide after its
                            // 20dp side padding, giving a 169dp spacer and a 91dp contact column.
                            Spacer(Modifier.weight(0.65f))
                            Column(modifier = Modifier.weight(0.35f)) {
                                Text(
                                    text = buildAnnotatedString {
                                        // The name span is 6sp extra-bold and the lines after it
                                        // are 5sp; the single `lineHeight` of 6.5sp below applies
                                        // to both spans.
                                        withStyle(SpanStyle(color = PreviewNavy, fontSize = 6.sp, fontWeight = FontWeight.ExtraBold)) {
                                            append("M. JEAN DUPONT")
                                        }
                                        append("\n")
                                        withStyle(SpanStyle(color = PreviewDarkGray, fontSize = 5.sp)) {
                                            // Explicit newlines set the line breaks, so each part
                                            // of the contact block gets its own line in the narrow
                                            // column.
                                            append("Directeur général\nSalon Exemple Organisation\n+33 (0)1 00 00 00 00\n1, rue de l'Exemple,\n00000 Exempleville, FRANCE")
                                        }
                                    },
                                    lineHeight = 6.5.sp
                                )
                            }
                        }

                        // Small 5dp gap between the contact block and the date line.
                        Spacer(Modifier.height(5.dp))

                        // Date
                        Text(
                            text = buildAnnotatedString {
                                // Only the label is styled here; the value after it takes the
                                // Text's own grey colour and 5.5sp size.
                                withStyle(SpanStyle(color = PreviewNavy, fontWeight = FontWeight.ExtraBold)) { append("Date : ") }
                                append("01/28/2026")
                            },
                            modifier = Modifier.fillMaxWidth().padding(end = 54.dp),
                            color = PreviewDarkGray, fontSize = 5.5.sp,
                            textAlign = TextAlign.End
                        )

                        // A 6dp gap keeps the subject close under the date.
                        Spacer(Modifier.height(6.dp))

                        // Subject line directly under date
                        Text(
                            text = buildAnnotatedString {
                                withStyle(SpanStyle(color = PreviewNavy, fontWeight = FontWeight.ExtraBold)) { append("OBJET : ") }
                                // The explicit newline breaks the subject after its first clause,
                                // regardless of preview width.
                                append("Demande d'accréditation et dérogation\nde tournage pour l'émission en République Démocratique du CONGO.")
                            },
                            color = PreviewDarkGray, fontSize = 6.sp, lineHeight = 8.sp
                        )

                        // A wider 12dp gap sets the subject apart from the salutation below.
                        Spacer(Modifier.height(12.dp))

                        // Salutation format
                        Text(stringResource(R.string.salutation_director_general), color = PreviewDarkGray, fontSize = 6.sp)

                        // The greeting is the only preview text taken from string resources; the
                        // rest of the body is fixed in code.
                        Spacer(Modifier.height(6.dp))

                        // Content paragraph
                        Text(
                            "Je vous contacte au nom de Exemple Média, une chaîne de télévision privée en République Démocratique du CONGO, afin de solliciter une accréditation pour couvrir l'édition 2026 du festival du Livre de Paris.\n\n" +
                            "Le public congolais est très attaché à la langue française et à sa littérature. Notre projet est de produire une série de reportages exclusifs au sein du Grand Palais...",
                            color = PreviewDarkGray,
                            fontSize = 5.5.sp,
                            textAlign = TextAlign.Justify,
                            lineHeight = 8.sp
                        )
                    }

                    // Footer Section
                    val footerContent = template.footerElements.firstOrNull()?.content
                    // Same check as the header: an empty footer list or empty content falls
                    // through to the grey box.
                    if (!footerContent.isNullOrEmpty()) {
                        // Same image handling as the header, so a tall footer image takes height
                        // from the weighted body above it.
                        AsyncImage(
                            model = footerContent,
                            contentDescription = stringResource(R.string.content_desc_footer),
                            modifier = Modifier.fillMaxWidth(),
                            contentScale = ContentScale.FillWidth
                        )
                    } else {
                        // Fixed 50dp height for the empty footer area, shorter than the 70dp
                        // header placeholder.
                        Box(
                            modifier = Modifier.fillMaxWidth().height(50.dp).background(Color(0xFFE0E0E0)),
                            contentAlignment = Alignment.Center
                        ) {
                            // The placeholder label uses 12sp, much larger than the preview text,
                            // so the empty area is easy to spot in the form.
                            Text(stringResource(R.string.label_footer_area), color = Color.DarkGray, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}
