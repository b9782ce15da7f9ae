/*
 * Builds a Compose screen for writing letters on business templates. It has a dashboard that lists
 * generated letters and, for admins, saved templates; a dialog form that edits the view model's
 * draft; and a preview mode that draws the draft onto the chosen template and exports it as a PDF.
 * Control passes through two MutableState objects, the screen mode and the dialog's visibility,
 * which are handed down to the dialog, the cards and exportLetterPdf so each can write them
 * directly. The usual path is: the FAB opens the form, the fields write through updateLetterDraft,
 * "print preview" closes the form and switches to PREVIEW, and export draws the hosted ComposeView
 * into a bitmap, turns it into a PDF, uploads it, shares it and returns HOME. A lifecycle observer
 * reloads server data on every resume.
 */
package com.melnovo.rs.letter

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AppBarDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.rememberScaffoldState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.view.drawToBitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewModelScope
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.melnovo.rs.R
import com.melnovo.rs.shipments.ShippingRepository
import kotlinx.coroutines.launch

// --- DESIGNER APP PALETTE ---
private val BgBlack = Color(0xFF000000) 
private val CardDarkBlue = Color(0xFF1A2F4C)
private val FieldBlueGrey = Color(0xFF3B4F68)
/**
 * internal rather than private, so other files in the same module can use these colours; the
 * private ones are visible only in this file.
 */
internal val TextWhite = Color(0xFFFFFFFF)
internal val AccentGreen = Color(0xFF8CB369)
private val HeaderBlue = Color(0xFF0E0E66)
/**
 * PreviewNavy and PreviewDarkGray colour the text of the rendered letter, which sits on a white
 * page, so they are darker than the app's dark-theme colours.
 */
private val PreviewNavy = Color(0xFF1B2A47)
private val PreviewDarkRed = Color(0xFFA32121)
private val PreviewDarkGray = Color(0xFF4A4A4A)
internal val CarvanBlue = Color(0xFF4FC3F7)
private val MutedText = Color(0xFF9E9E9E)

/**
 * Entry composable for the letters screen. isAdmin shows the template list and the create-template
 * action, and onNavigateToBuilder is called only after the view model has been prepared, either by
 * the CreateNewTemplate event or by loadTemplateToEdit.
 */
@Composable
fun LetterGeneratorScreen(
    viewModel: LetterViewModel,
    repository: ShippingRepository,
    isAdmin: Boolean,
    onNavigateToBuilder: () -> Unit
) {
    // Captured once and reused by the PDF export, its toasts and the generated-letter cards that
    // open PDFs.
    val context = LocalContext.current
    val scaffoldState = rememberScaffoldState()
    val systemUiController = rememberSystemUiController()
    // Kept as a MutableState object as well as a delegated var, because the dialog and
    // exportLetterPdf take the object and write the mode themselves. It uses plain remember, so it
    // starts again at HOME whenever this composable re-enters the composition.
    val currentModeState = remember { mutableStateOf(LetterScreenMode.HOME) }
    var currentMode by currentModeState

    // Reload server data every time the screen resumes
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new owner gets a fresh observer and the old one is removed. Adding
    // an observer to an already resumed lifecycle replays events up to ON_RESUME, so the first
    // load also comes from this observer.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Runs on every resume, including a return from the builder, so templates edited
                // there show up in the lists.
                viewModel.loadServerData(repository)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer stops it from holding the view model and triggering loads after
        // the screen has left the composition.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // The dialog takes the draft and the template list as State objects.
    val draftState = viewModel.currentLetter.collectAsState()
    // Feeds both the admin template list and the activeTemplate lookup by draft.businessId. If no
    // template matches, activeTemplate is null, the preview page stays blank and the form's
    // preview button is disabled.
    val templatesState = viewModel.businessTemplates.collectAsState()
    val draft by draftState
    val templates by templatesState
    // Each new list emitted by the view model recomposes the HOME list of letters.
    val generatedLetters by viewModel.generatedLetters.collectAsState()

    // Derive active template
    val activeTemplate = templates.find { it.id == draft.businessId }
    // Holds the view hosting the preview so it can be captured later
    val composableView = remember { mutableStateOf<ComposeView?>(null) }
    // Passed as a MutableState to the cards and the dialog so they can open or close the form
    // without callbacks.
    val showFormDialogState = remember { mutableStateOf(false) }
    var showFormDialog by showFormDialogState

    // SideEffect runs after every successful recomposition, so the black status bar with light
    // icons is reapplied each time, for example after returning from another screen that changed
    // it.
    SideEffect {
        systemUiController.setStatusBarColor(BgBlack, darkIcons = false)
    }

    // The fully qualified name selects the Material 2 Scaffold, which takes a scaffoldState and
    // backgroundColor. The content inside uses Material 3 widgets.
    androidx.compose.material.Scaffold(
        scaffoldState = scaffoldState,
        backgroundColor = BgBlack,
        topBar = {
            androidx.compose.material.TopAppBar(
                backgroundColor = BgBlack,
                elevation = AppBarDefaults.TopAppBarElevation,
                title = {
                    Text(
                        stringResource(R.string.letter_generator_title),
                        fontWeight = FontWeight.Bold,
                        color = AccentGreen
                    )
                },
                navigationIcon = if (currentMode == LetterScreenMode.PREVIEW) {
                    {
                        // In PREVIEW the navigation slot shows a red cancel icon instead of back.
                        // Pressing it returns HOME and clears the view model state, which throws
                        // the draft away.
                        IconButton(
                            onClick = {
                                currentMode = LetterScreenMode.HOME
                                viewModel.clearState()
                            }
                        ) {
                            Icon(
                                Icons.Default.Cancel,
                                contentDescription = stringResource(id = R.string.clear),
                                tint = Color.Red
                            )
                        }
                    }
                } else {
                    {
                        // Outside PREVIEW the navigation slot pops through the activity's back
                        // dispatcher and leaves the screen.
                        BackButton()
                    }
                },
                actions = {
                    if (currentMode == LetterScreenMode.PREVIEW) {
                        // Export is enabled only when the body is not blank. For example, a body
                        // of "   " keeps the button disabled, even though the preview then shows
                        // placeholder body text.
                        IconButton(
                            onClick = { exportLetterPdf(composableView, context, viewModel, repository, currentModeState) },
                            enabled = draft.bodyText.isNotBlank()
                        ) {
                            Icon(
                                Icons.Default.Article,
                                contentDescription = stringResource(id = R.string.generate_letter_content),
                                tint = AccentGreen
                            )
                        }
                    } else if (isAdmin) {
                        // Only admins see this action, and only outside PREVIEW. It sends the same
                        // event as the floating button, then opens the builder on that blank template.
                        IconButton(onClick = { viewModel.onEvent(LetterUiEvent.CreateNewTemplate); onNavigateToBuilder() }) {
                            Icon(
                                Icons.Default.AddCircle,
                                contentDescription = "Create New Template",
                                tint = Color.White
                            )
                        }
                    }
                }
            )
        },
        floatingActionButton = {
            if (currentMode == LetterScreenMode.HOME) {
                // The form opens before the event is sent; its preview button switches to PREVIEW.
                androidx.compose.material.FloatingActionButton(
                    onClick = {
                        showFormDialog = true
                        viewModel.onEvent(LetterUiEvent.CreateNewTemplate)
                    },
                    backgroundColor = AccentGreen,
                    contentColor = Color.White
                ) {
                    Icon(
                        Icons.Default.Add,
                        contentDescription = stringResource(id = R.string.create_letter)
                    )
                }
            }
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .background(BgBlack),
            contentAlignment = Alignment.TopStart
        ) {
            // Exhaustive over the two modes. The dialog is drawn outside this when, so it can
            // appear over either mode.
            when (currentMode) {
                LetterScreenMode.HOME -> {
                    // Both LazyColumns below use weight(1f). When isAdmin is true the letters and
                    // templates lists split the height left after the headers equally; otherwise
                    // the letters list takes all of it.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Header text sits outside the LazyColumn so it stays fixed while the list
                        // scrolls.
                        Text(
                            text = stringResource(id = R.string.header_generated_letters),
                            color = AccentGreen,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(vertical = 8.dp)
                        )
                        // weight gives the LazyColumn a bounded height inside the full-size
                        // Column, so it scrolls within its share instead of pushing the template
                        // section off screen.
                        LazyColumn(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // key = id keeps each card's item state with its letter when letters
                            // are added or deleted. Compose rejects duplicate keys in one list, so
                            // ids must be unique.
                            items(
                                items = generatedLetters,
                                key = { it.id }
                            ) { letter ->
                                GeneratedLetterCard(
                                    letterRecord = letter,
                                    displayTitle = " a ",
                                    viewModel = viewModel,
                                    repository = repository,
                                    context = context,
                                    showFormDialog = showFormDialogState
                                )
                            }
                        }

                        // Non-admins never see the divider, header or template list.
                        if (isAdmin) {
                            Divider(
                                modifier = Modifier.padding(vertical = 12.dp),
                                color = FieldBlueGrey
                            )
                            Text(
                                text = stringResource(id = R.string.header_saved_templates),
                                color = AccentGreen,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(bottom = 8.dp)
                            )
                            LazyColumn(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Same unique-key rule as the letter list. onEdit loads the
                                // template by id before navigating, so the builder opens on it.
                                // onDelete builds a DeleteTemplateAction for the tapped template
                                // and invokes the result immediately.
                                items(
                                    items = templates,
                                    key = { it.id }
                                ) { template ->
                                    TemplateManagementCard(
                                        template = template,
                                        onEdit = {
                                            viewModel.loadTemplateToEdit(template.id)
                                            onNavigateToBuilder()
                                        },
                                        onDelete = { DeleteTemplateAction(viewModel, repository, it, context)() }
                                    )
                                }
                            }
                        }
                    }
                }

                // The preview is hosted in a classic Android View, so exportLetterPdf has a real
                // View it can draw into a bitmap.
                LetterScreenMode.PREVIEW -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        // factory runs once when the AndroidView is created. update runs again
                        // whenever activeTemplate or draft change, because they are read inside
                        // it, and each run replaces the ComposeView's content.
                        AndroidView(
                            factory = { context ->
                                ComposeView(context).apply {
                                    // Stored so exportLetterPdf can capture this exact view. If it
                                    // is still null, export does nothing.
                                    composableView.value = this
                                }
                            },
                            update = {
                                it.setContent {
                                    // The same composable the export captures, so what is on
                                    // screen is what ends up in the PDF.
                                    LetterTemplatePreview(
                                        template = activeTemplate,
                                        draft = draft
                                    )
                                }
                            },
                            modifier = Modifier
                                .padding(16.dp)
                                .border(
                                    width = 1.dp,
                                    color = Color.Gray
                                )
                        )
                    }
                }
            }
        }
        // The dialog is opened by the FAB or from a generated-letter card, which first copies
        // that letter's fields into the draft.
        if (showFormDialog) {
            // Turning off the platform width lets the form's Surface take its fraction of the full
            // screen instead of the default dialog width.
            Dialog(
                onDismissRequest = { showFormDialog = false },
                properties = DialogProperties(
                    usePlatformDefaultWidth = false
                )
            ) {
                // State objects and MutableStates are passed instead of plain values, so the
                // dialog always shows the latest draft and can close itself and switch the mode in
                // one click.
                LetterGeneratorDialog(viewModel, activeTemplate, templatesState, draftState, showFormDialogState, currentModeState)
            }
        }
    }
}

/**
 * Compiles the view model's final draft from the given view when there is one, then always calls
 * onClick. A null view skips only the compile step.
 */
@Composable
fun FinalComposeTemplateToDraftButton(
    viewModel: LetterViewModel,
    composeView: ComposeView?,
    onClick: () -> Unit
) {
    Button(
        modifier = Modifier
            .padding(vertical = 30.dp)
            .fillMaxWidth(),
        onClick = {
            composeView?.let { viewModel.compileFinalDraftFromView(it) }
            onClick.invoke()
        }) {
        Text(stringResource(R.string.generate_letter_content))
    }
}


/**
 * Material 3 top bar whose title follows the mode held in the passed MutableState.
 */
@Composable
private fun LetterTopBar(
    currentMode: androidx.compose.runtime.MutableState<LetterScreenMode>,
    onBack: () -> Unit
) {
    TopAppBar(
        title = {
            Text(
                when (currentMode.value) {
                    LetterScreenMode.HOME -> "Letters Dashboard"
                    LetterScreenMode.PREVIEW -> "Review Generated Letter"
                },
                color = TextWhite
            )
        },
        navigationIcon = {
            // Back from the preview returns to the dashboard; from the dashboard it leaves the screen
            IconButton(onClick = {
                if (currentMode.value == LetterScreenMode.PREVIEW) {
                    // Going back from PREVIEW only switches the mode. Unlike the screen's cancel
                    // icon, it does not call clearState, so the draft survives.
                    currentMode.value = LetterScreenMode.HOME
                } else {
                    onBack()
                }
            }) {
                Icon(Icons.Default.ArrowBack, contentDescription = null, tint = TextWhite)
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = HeaderBlue
        )
    )
}

/**
 * Switches between the dashboard actions (HOME) and the preview's "New letter" and "OK" buttons
 * (PREVIEW). The bottom padding keeps them clear of the screen's lower edge.
 */
@Composable
private fun LetterGeneratorBody(
    currentMode: androidx.compose.runtime.MutableState<LetterScreenMode>,
    viewModel: LetterViewModel,
    onNavigateToBuilder: () -> Unit,
    showFormDialog: androidx.compose.runtime.MutableState<Boolean>,
    context: Context,
    repository: ShippingRepository,
    composableView: androidx.compose.runtime.MutableState<ComposeView?>
) {
    if (currentMode.value == LetterScreenMode.HOME) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, top = 16.dp, end = 14.dp, bottom = 60.dp),
            color = Color.Transparent
        ) {
            LetterActionButtons(viewModel, onNavigateToBuilder, showFormDialog)
        }
    } else {
        if (currentMode.value == LetterScreenMode.PREVIEW) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 64.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // Returns to HOME through navigateHome. The draft in the view model is left as it
                // is.
                Button(
                    onClick = { navigateHome(currentMode) },
                    colors = ButtonDefaults.buttonColors(FieldBlueGrey)
                ) {
                    Text("New letter")
                }
                // Runs the same export as the screen's top-bar action, and returns HOME on
                // success.
                Button(
                    onClick = { exportLetterPdf(composableView, context, viewModel, repository, currentMode) },
                    colors = ButtonDefaults.buttonColors(AccentGreen)
                ) {
                    Text("OK")
                }
            }
        }
    }
}


/**
 * A wide button that starts a new template in the builder, next to a small FAB that only opens the
 * form dialog.
 */
@Composable
fun LetterActionButtons(
    viewModel: LetterViewModel,
    onNavigateToBuilder: () -> Unit,
    showFormDialog: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The id is set after clearing, so it lands on the cleared template and not on the one
        // being replaced. A random UUID string makes the new template's id distinct from existing
        // ones.
        Button(
            onClick = {
                viewModel.clearEditingTemplate()

                // A new template starts from a fresh id
                viewModel.updateEditingTemplate { it.copy(id = java.util.UUID.randomUUID().toString()) }

                onNavigateToBuilder()
            },
            modifier = Modifier
                .weight(1f)
                .height(56.dp),
            colors = ButtonDefaults.buttonColors(containerColor = FieldBlueGrey),

            content = {
                Text(
                    text = "+ Build New Template",
                    style = MaterialTheme.typography.labelLarge.copy(
                        color = Color.White,
                        fontWeight = FontWeight.Bold
                    )
                )
            }
        )

        // This FAB only shows the dialog and sends no view model event, unlike the screen's own
        // FAB, which also sends CreateNewTemplate.
        FloatingActionButton(
            onClick = { showFormDialog.value = true },
            modifier = Modifier.size(56.dp),
            containerColor = AccentGreen,
            elevation = FloatingActionButtonDefaults.elevation(
                defaultElevation = 0.dp
            ),
            content = {
                Icon(
                    Icons.Filled.Add,
                    contentDescription = "Fill Form",
                    tint = Color.White
                )
            }
        )
    }
}

/**
 * Plain write to the dialog-visibility state. It recomposes any readers, such as the screen's if
 * (showFormDialog) block.
 */
private fun setShowFormDialog(showFormDialog: MutableState<Boolean>, value: Boolean) {
    showFormDialog.value = value
}

/**
 * Plain write of the mode. Writers and the screen share one MutableState, so the screen switches
 * on the next recomposition.
 */
private fun setScreenMode(currentMode: MutableState<LetterScreenMode>, mode: LetterScreenMode) {
    currentMode.value = mode
}

/**
 * Returns to HOME by writing the mode.
 */
private fun navigateHome(currentMode: MutableState<LetterScreenMode>) {
    setScreenMode(currentMode, LetterScreenMode.HOME)
}

/**
 * Export pipeline: capture the hosted preview, build a PDF file, hand it to the view model for
 * upload and saving, show a toast, open the share sheet, then return HOME. It runs synchronously
 * in the click handler.
 */
private fun exportLetterPdf(
    composableView: MutableState<androidx.compose.ui.platform.ComposeView?>,
    context: Context,
    viewModel: LetterViewModel,
    repository: ShippingRepository,
    currentMode: MutableState<LetterScreenMode>
) {
    // With no captured view (preview never created) nothing happens and no toast is shown.
    composableView.value?.let { view ->
        val bitmap = view.drawToBitmap()
        // The current time in milliseconds gives exports made at different milliseconds different
        // names, e.g. "Letter_" followed by the millis value.
        val fileName = "Letter_${System.currentTimeMillis()}"

        // The helper returns null on failure, which is checked below.
        val pdfFile = PdfExportUtils.generatePdfFromBitmap(context, bitmap, fileName)

        if (pdfFile != null) {
            // Called before the share sheet opens, so the save is requested even if the user
            // dismisses sharing.
            viewModel.uploadAndSaveGeneratedLetter(context, repository, pdfFile)

            Toast.makeText(context, context.getString(R.string.toast_pdf_generated_saved), Toast.LENGTH_SHORT).show()
            PdfExportUtils.sharePdf(context, pdfFile)
            // The mode returns to HOME only after success; on failure the screen stays in PREVIEW
            // so the user can try again.
            setScreenMode(currentMode, LetterScreenMode.HOME)
        } else {
            // Failure leaves the view model and mode unchanged; only a toast reports it.
            Toast.makeText(context, context.getString(R.string.toast_failed_create_pdf), Toast.LENGTH_SHORT).show()

        }
    }
}


/**
 * Adds generated-letter cards to a LazyColumn, or a single empty-state row when the list is empty.
 */
private fun LazyListScope.lettersListContent(
    generatedLetters: androidx.compose.runtime.State<List<GeneratedLetter>>,
    context: Context,
    viewModel: LetterViewModel,
    repository: ShippingRepository,
    showFormDialog: MutableState<Boolean>
) {
    // An empty list gives exactly one item, the empty-state card, instead of no items at all.
    if (generatedLetters.value.isEmpty()) {
        item {
            EmptyStateCard(Icons.Outlined.Description, "No letters generated yet")
        }
    } else {
        // No key is given, so items are tracked by position. Tapping opens the PDF; delete calls
        // the repository inside viewModelScope, so the call outlives this composable.
        items(generatedLetters.value) { letter ->
            GeneratedLetterCard(
                letter = letter,
                onClick = {
                    LetterPdfViewer.viewPdf(context, letter)
                },
                onDelete = {
                    viewModel.viewModelScope.launch {
                        // The card disappears only when the letters flow emits a list without this
                        // id; nothing here removes it locally.
                        repository.deleteGeneratedLetter(letter.id)
                        // Debug log of the sender name after the delete call returns.
                        Log.d("deletionnetwork loading","${letter.senderName}")
                    }
                }
            )
        }
    }
}


/**
 * Sizes the form inside the dialog window. Because the Dialog turns off the platform default
 * width, 0.9f and 0.85f are fractions of the screen, e.g. 360dp wide on a 400dp screen.
 */
@Composable
private fun LetterGeneratorDialog(
    viewModel: LetterViewModel,
    activeTemplate: BusinessTemplate?,
    templates: androidx.compose.runtime.State<List<BusinessTemplate>>,
    draft: androidx.compose.runtime.State<LetterDraft>,
    showFormDialog: MutableState<Boolean>,
    currentMode: MutableState<LetterScreenMode>
) {
    // Rounded black surface with a thin blue-grey border that frames the form.
    Surface(
        modifier = Modifier
            .fillMaxWidth(0.9f)
            .fillMaxHeight(0.85f),
        shape = RoundedCornerShape(16.dp),
        color = BgBlack,
        border = BorderStroke(1.dp, FieldBlueGrey)
    ) {
        LetterGeneratorScreenContent(
            viewModel = viewModel,
            activeTemplate = activeTemplate,
            templatesState = templates,
            draftState = draft,
            showFormDialogState = showFormDialog,
            currentModeState = currentMode
        )
    }
}

/**
 * Adds template cards or one empty-state row to a LazyColumn. Unlike the screen's own list, edit
 * sets the template object directly and calls startCompose(null) before navigating, and delete
 * calls the repository directly.
 */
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
            TemplateManagementCard(
                template = template,
                onEdit = {
                    // Open Compose Editor for this template
                    viewModel.setEditingTemplate(template)
                    viewModel.startCompose(null)
                    onNavigateToBuilder()
                },
                onDelete = {
                    viewModel.viewModelScope.launch {
                        // Runs in viewModelScope, so the delete continues after the card leaves
                        // the composition; the list updates only through the templates flow.
                        repository.deleteBusinessTemplate(template.id)
                        Log.d("deletionnetwork","${template.businessName}")
                    }
                }
            )
        }
    }
}

/**
 * Self-contained preview that keeps its own ComposeView reference, separate from the screen's
 * composableView state.
 */
@Composable
private fun LetterPreviewDraftRender(
    draft: androidx.compose.runtime.State<LetterDraft>,
    activeTemplate: BusinessTemplate?
) {
    var composeView by remember { mutableStateOf<ComposeView?>(null) }

    // Keyed on Unit, so it is set up once; on disposal the reference is cleared so the detached
    // view is not kept.
    DisposableEffect(Unit) {
        onDispose {
            composeView = null
        }
    }

    // factory records the new view; update replaces its content whenever draft.value or
    // activeTemplate change.
    AndroidView(
        modifier = Modifier.fillMaxWidth(),
        factory = { ctx ->
            val view = ComposeView(ctx)
            composeView = view
            view
        },
        update = { view ->
            view.setContent {
                // aspectRatio is width over height, so a 300dp-wide page is about 424dp tall (300
                // / 0.7072136).
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(0.7072136f)
                        .background(Color.White),
                    contentAlignment = Alignment.TopStart
                ) {
                    // With no template the page stays blank white; the draft is not drawn.
                    activeTemplate?.let {
                        RenderLetter(draft.value, it)
                    }
                }
            }
        }
    )
}


/**
 * The form inside the dialog. Each field shows draftState.value and sends edits through the view
 * model, so a field changes only when the view model emits an updated draft.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LetterGeneratorScreenContent(
    viewModel: LetterViewModel,
    activeTemplate: BusinessTemplate?,
    templatesState: State<List<BusinessTemplate>>,
    draftState: State<LetterDraft>,
    showFormDialogState: MutableState<Boolean>,
    currentModeState: MutableState<LetterScreenMode>
) {
    // Scrolls vertically because the fields together exceed the dialog's 85% height; the padding
    // is inside the scroll so it scrolls with the content.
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
        // Expansion is remembered locally, so it resets to closed each time the dialog opens.
        // onExpandedChange receives the box's requested state when the anchor field is tapped.
        ExposedDropdownMenuBox(
            expanded = expandedState.isExpanded(),
            onExpandedChange = { expandedState.setExpanded(it) },
        ) {
            // TemplateField is an extension on the ExposedDropdownMenuBoxScope this lambda receives.
            TemplateField(activeTemplate, expandedState, templatesState, viewModel)
        }
        Spacer(Modifier.height(16.dp))

        // Controlled field: every keystroke becomes updateLetterDraft with a copied draft; if the
        // view model ignored the update, the text would not change.
        OutlinedTextField(
            value = draftState.value.recipientName,
            onValueChange = { viewModel.updateRecipient(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.hint_recipient_name_manual)) },
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextWhite,
                unfocusedTextColor = TextWhite,
            )
        )
        Spacer(Modifier.height(16.dp))

        // minLines = 3 gives the address room for several lines before the field grows.
        OutlinedTextField(
            value = draftState.value.recipientAddress,
            onValueChange = { viewModel.updateRecipientAddress(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.hint_recipient_address_manual)) },
            minLines = 3,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextWhite,
                unfocusedTextColor = TextWhite,
            )
        )
        Spacer(Modifier.height(16.dp))

        // The subject is shown in the preview only when it is non-blank.
        OutlinedTextField(
            value = draftState.value.subject,
            onValueChange = { viewModel.updateSubject(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.hint_subject)) },
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextWhite,
                unfocusedTextColor = TextWhite,
            )
        )
        Spacer(Modifier.height(16.dp))

        // Fixed 200dp height; longer bodies scroll inside the field rather than growing the form.
        OutlinedTextField(
            value = draftState.value.bodyText,
            onValueChange = { viewModel.updateBody(it) },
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

        // The sender name is stored through updateSignature, which writes senderName.
        OutlinedTextField(
            value = draftState.value.senderName,
            onValueChange = { viewModel.updateSignature(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.hint_sender_name)) },
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextWhite,
                unfocusedTextColor = TextWhite,
            )
        )
        Spacer(Modifier.height(16.dp))

        // The sender title is shown under the sender name in the preview, with a placeholder when
        // blank.
        OutlinedTextField(
            value = draftState.value.senderTitle,
            onValueChange = { viewModel.updateSenderTitle(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.hint_sender_title)) },
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextWhite,
                unfocusedTextColor = TextWhite,
            )
        )
        Spacer(Modifier.height(32.dp))

        // Enabled only once a template is selected, since a null template would give a blank
        // preview. The click hides the dialog first, then switches to PREVIEW.
        Button(
            onClick = { showFormDialogState.closeFormAndPreview(currentModeState) },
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


/**
 * Reads the Boolean state as dropdown expansion, so the dropdown code reads as intent rather than
 * raw value access.
 */
private fun MutableState<Boolean>.isExpanded(): Boolean = value

/**
 * Writes the expansion flag; used by the box's onExpandedChange, the menu's dismissal and each
 * item click.
 */
private fun MutableState<Boolean>.setExpanded(value: Boolean) {
    this.value = value
}

/**
 * Flips the current expansion value using the two helpers above.
 */
private fun MutableState<Boolean>.toggleExpanded() {
    setExpanded(!isExpanded())
}

/**
 * Read-only anchor field showing the selected template's name, or "Select a Template" when none
 * matches the draft.
 */
@ExperimentalMaterial3Api
@Composable
private fun ExposedDropdownMenuBoxScope.TemplateField(
    activeTemplate: BusinessTemplate?,
    expanded: MutableState<Boolean>,
    templates: State<List<BusinessTemplate>>,
    viewModel: LetterViewModel,
) {
    // The fallback covers both no selection and a businessId with no matching template.
    val activeTemplateText = activeTemplate?.businessName ?: "Select a Template"

    // menuAnchor ties the field to the menu's position and tap handling; readOnly and an empty
    // onValueChange stop typing, so selection happens only through the menu.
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

    // Dismissing the menu (tap outside or back) only closes it; the selection is unchanged.
    ExposedDropdownMenu(expanded = expanded.isExpanded(), onDismissRequest = { expanded.setExpanded(false) }) {
        TemplateMenuItems(templates = templates, viewModel = viewModel, expanded = expanded)
    }
}

/**
 * One menu item per template, in list order; with an empty list the menu opens with no items.
 */
@ExperimentalMaterial3Api
@Composable
private fun ColumnScope.TemplateMenuItems(
    templates: State<List<BusinessTemplate>>,
    viewModel: LetterViewModel,
    expanded: MutableState<Boolean>,
) {
    // Reads templates.value here, so a new list from the view model rebuilds the items while the
    // menu is open.
    templates.value.forEach { template ->
        val onClick = remember(viewModel, template) {
            {
                // Selection goes through selectBusiness with the id; the screen then finds
                // activeTemplate by draft.businessId, which updates the anchor text and the
                // preview.
                viewModel.selectBusiness(template.id)
                // The menu closes after the view model call, so each pick closes it.
                expanded.setExpanded(false)
            }
        }
        DropdownMenuItem(
            text = { Text(template.businessName) },
            onClick = onClick,
        )
    }
}

/**
 * Each of these helpers copies the current draft with one field replaced and passes it to
 * updateLetterDraft; the other fields keep their values.
 */
private fun LetterViewModel.updateRecipient(value: String) {
    updateLetterDraft { it.copy(recipientName = value) }
}

private fun LetterViewModel.updateRecipientAddress(value: String) {
    updateLetterDraft { it.copy(recipientAddress = value) }
}

private fun LetterViewModel.updateSubject(value: String) {
    updateLetterDraft { it.copy(subject = value) }
}

/**
 * Updates only the greeting field of the draft.
 */
private fun LetterViewModel.updateGreeting(value: String) {
    updateLetterDraft { it.copy(greeting = value) }
}

private fun LetterViewModel.updateBody(value: String) {
    updateLetterDraft { it.copy(bodyText = value) }
}

/**
 * Updates only the closing field of the draft.
 */
private fun LetterViewModel.updateClosing(value: String) {
    updateLetterDraft { it.copy(closing = value) }
}

/**
 * Writes senderName, even though the helper is named for the signature.
 */
private fun LetterViewModel.updateSignature(value: String) {
    updateLetterDraft { it.copy(senderName = value) }
}

private fun LetterViewModel.updateSenderTitle(value: String) {
    updateLetterDraft { it.copy(senderTitle = value) }
}

/**
 * Order within one click: the dialog is hidden, then the mode becomes PREVIEW, so the preview
 * appears without the form on top.
 */
private fun MutableState<Boolean>.closeFormAndPreview(currentMode: MutableState<LetterScreenMode>) {
    value = false
    currentMode.value = LetterScreenMode.PREVIEW
}


/**
 * Renders the visual composition of the letter matching the business template, draft text, subject, and salutation.
 */
@Composable
fun RenderLetter(
    draft: LetterDraft,
    template: BusinessTemplate
) {
    // Used to build Coil image requests for the header and footer images.
    val context = LocalContext.current
    
    // Page layout top to bottom: header image or placeholder, a weighted middle column with the
    // letter, then footer image or placeholder. Inside LetterTemplatePreview this fills a page of
    // fixed proportions.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 1. Header Slot Composition
        val headerContent = template.headerElements.firstOrNull()?.content
        // Only the first header element is used. A null or empty content shows a 70dp grey
        // placeholder box instead.
        if (!headerContent.isNullOrEmpty()) {
            // allowHardware(false) keeps the image in a software bitmap; hardware bitmaps cannot
            // be drawn when the view is captured with drawToBitmap for the PDF.
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(headerContent)
                    .allowHardware(false)
                    .build(),
                contentDescription = stringResource(R.string.content_desc_header),
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.FillWidth
            )
        } else {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(70.dp)
                    .background(Color(0xFFE0E0E0)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(R.string.label_header_area),
                    color = Color.DarkGray,
                    fontSize = 12.sp
                )
            }
        }

        // Letter Drafting Contents
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 20.dp, vertical = 12.dp)
        ) {
            // Recipient Info Block (Right-aligned below Header)
            Row(
                modifier = Modifier.fillMaxWidth()
            ) {
                // The 0.65 to 0.35 weights put the recipient block in the right 35% of the content
                // width; for 300dp of content that is a 195dp spacer and a 105dp block.
                Spacer(modifier = Modifier.weight(0.65f))
                Column(
                    modifier = Modifier.weight(0.35f)
                ) {
                    Text(
                        text = buildAnnotatedString {
                            withStyle(
                                style = SpanStyle(
                                    color = PreviewNavy,
                                    fontSize = 6.sp,
                                    fontWeight = FontWeight.ExtraBold
                                )
                            ) {
                                // Blank names show a "Recipient Name" placeholder here, while the
                                // salutation below is skipped entirely.
                                append(draft.recipientName.ifBlank { "Recipient Name" })
                            }
                            append("\n")
                            withStyle(
                                style = SpanStyle(
                                    color = PreviewDarkGray,
                                    fontSize = 5.sp
                                )
                            ) {
                                // The address follows the name on a new line, in smaller gray
                                // text.
                                append(draft.recipientAddress.ifBlank { "Recipient Address" })
                            }
                        },
                        lineHeight = 6.5.sp
                    )
                }
            }
            Spacer(modifier = Modifier.height(5.dp))

            // Date Label (Right-aligned)
            Text(
                text = buildAnnotatedString {
                    withStyle(
                        style = SpanStyle(
                            color = PreviewNavy,
                            fontWeight = FontWeight.ExtraBold
                        )
                    ) {
                        append("Date : ")
                    }
                    // A blank date shows "DD/MM/YYYY"; the date is not filled in here.
                    append(draft.date.ifBlank { "DD/MM/YYYY" })
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = 50.dp),
                color = PreviewDarkGray,
                fontSize = 5.5.sp,
                textAlign = TextAlign.End
            )
            Spacer(modifier = Modifier.height(6.dp))

            // Subject Line
            if (draft.subject.isNotBlank()) {
                // Shown only when the subject is non-blank; the 12dp spacer after it is always
                // added.
                Text(
                    text = buildAnnotatedString {
                        withStyle(
                            style = SpanStyle(
                                color = PreviewNavy,
                                fontWeight = FontWeight.ExtraBold
                            )
                        ) {
                            append("OBJET : ")
                        }
                        append(draft.subject)
                    },
                    color = PreviewDarkGray,
                    fontSize = 6.sp,
                    lineHeight = 8.sp
                )
            }
            Spacer(modifier = Modifier.height(12.dp))

            // Salutation
            if (draft.recipientName.isNotBlank()) {
                // The salutation needs a non-blank name, since the format string inserts it;
                // otherwise both the line and its spacer are skipped.
                Text(
                    text = stringResource(R.string.salutation_dear_format, draft.recipientName),
                    color = PreviewDarkGray,
                    fontSize = 6.sp
                )
                Spacer(modifier = Modifier.height(6.dp))
            }

            // Body
            Text(
                text = draft.bodyText.ifBlank { stringResource(R.string.placeholder_letter_body) },
                color = PreviewDarkGray,
                fontSize = 5.5.sp,
                textAlign = TextAlign.Justify,
                lineHeight = 8.sp
            )
            // The weighted middle column fills the height between header and footer, so this
            // spacer pushes the closing to the bottom of that area.
            Spacer(modifier = Modifier.weight(1f)) // Pushes the closing block downwards

            // Sincerely & Signature
            Text(
                text = stringResource(R.string.label_sincerely),
                color = PreviewDarkGray,
                fontSize = 6.sp
            )
            // Fixed 32dp gap between the sign-off and the sender name, left for a signature.
            Spacer(modifier = Modifier.height(32.dp))
            Text(
                text = draft.senderName.ifBlank { stringResource(R.string.label_sender_name) },
                color = PreviewNavy,
                fontSize = 6.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = draft.senderTitle.ifBlank { stringResource(R.string.label_sender_title) },
                color = PreviewDarkGray,
                fontSize = 5.5.sp
            )
            // The template's business name always closes the signature block, even when blank.
            Text(
                text = template.businessName,
                color = PreviewNavy,
                fontSize = 5.5.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        // 2. Footer Slot Composition
        val footerContent = template.footerElements.firstOrNull()?.content
        // Same rule as the header: first footer element only, with a 50dp grey placeholder when
        // its content is null or empty.
        if (!footerContent.isNullOrEmpty()) {
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(footerContent)
                    .allowHardware(false)
                    .build(),
                contentDescription = stringResource(R.string.content_desc_footer),
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.FillWidth
            )
        } else {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .background(Color(0xFFE0E0E0)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(R.string.label_footer_area),
                    color = Color.DarkGray,
                    fontSize = 12.sp
                )
            }
        }
    }
}


/** Back arrow that hands the press to the activity's back dispatcher. */
@Composable
fun BackButton() {
    // With no dispatcher owner in the composition, the dispatcher is null and the click does
    // nothing.
    val dispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    IconButton(onClick = { dispatcher?.onBackPressed() }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.content_desc_back), tint = TextWhite)
    }
}

/** A saved letter: tapping the card opens its PDF; the row's buttons reuse it in the form or delete it. */
@Composable
fun GeneratedLetterCard(
    letterRecord: GeneratedLetter,
    displayTitle: String,
    viewModel: LetterViewModel,
    repository: ShippingRepository,
    context: Context,
    showFormDialog: MutableState<Boolean>
) {
    // Card colours come from the shared palette; the row inside is built by LetterCardContent with
    // the same view model, repository, context and dialog state.
    Card(onClick = { LetterPdfViewer.viewPdf(context, letterRecord) }, colors = CardDefaults.cardColors(containerColor = CardDarkBlue)) {
        LetterCardContent(viewModel, letterRecord, repository, context, showFormDialog)
    }
}

/** A saved letter with its subject and a delete button; tapping the card runs onClick. */
@Composable
fun GeneratedLetterCard(letter: GeneratedLetter, onClick: () -> Unit, onDelete: () -> Unit) {
    // Tapping anywhere on the card runs onClick; the delete icon consumes its own tap and runs
    // onDelete instead.
    Card(onClick = onClick, colors = CardDefaults.cardColors(containerColor = CardDarkBlue)) {
        Row(Modifier.padding(16.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.PictureAsPdf, null, tint = Color.Red)
            Spacer(Modifier.width(16.dp))
            // weight(1f) lets the subject take the space left by the icons; a blank subject shows
            // the "untitled" string.
            Text(letter.subject.ifBlank { stringResource(R.string.untitled_letter) }, color = TextWhite, modifier = Modifier.weight(1f))
            IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, stringResource(R.string.action_delete), tint = Color.Red) }
        }
    }
}

/** A saved template with buttons to edit it in the builder and to delete it. */
@Composable
fun TemplateManagementCard(template: BusinessTemplate, onEdit: () -> Unit, onDelete: (BusinessTemplate) -> Unit) {
    // The card itself has no onClick, so only the edit and delete icons respond.
    Card(colors = CardDefaults.cardColors(containerColor = CardDarkBlue)) {
        Row(Modifier.padding(16.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // A blank business name shows the "unnamed template" string; weight pushes the icons
            // to the right edge.
            Text(template.businessName.ifBlank { stringResource(R.string.unnamed_template) }, color = TextWhite, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, stringResource(R.string.title_edit_template), tint = TextWhite) }
            // The template is handed back to onDelete, so callers decide how to delete it.
            IconButton(onClick = { onDelete(template) }) { Icon(Icons.Default.Delete, stringResource(R.string.action_delete), tint = Color.Red) }
        }
    }
}

/** The letter as it is exported: the template's header and footer around the draft, on a white page. */
@Composable
fun LetterTemplatePreview(template: BusinessTemplate?, draft: LetterDraft) {
    // The width-to-height ratio is fixed, so a 340dp-wide preview is about 480.8dp tall; a null
    // template leaves the page blank white.
    Box(modifier = Modifier.fillMaxWidth().aspectRatio(0.7072136f).background(Color.White), contentAlignment = Alignment.TopStart) {
        template?.let { RenderLetter(draft, it) }
    }
}

/**
 * Grey icon-and-text row shown where a list has no entries.
 */
@Composable
fun EmptyStateCard(icon: ImageVector, text: String) {
    Row(Modifier.fillMaxWidth().padding(24.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, tint = Color.Gray)
        Spacer(Modifier.width(12.dp))
        Text(text, color = Color.Gray)
    }
}
