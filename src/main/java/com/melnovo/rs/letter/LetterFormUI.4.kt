package com.melnovo.rs.letter

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.AppBarDefaults
import androidx.compose.material.Button
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.rememberScaffoldState
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melnovo.rs.R
import com.melnovo.rs.shipments.ShippingRepository
import com.google.accompanist.systemuicontroller.rememberSystemUiController

private val BgDarkBlue = Color.Black
private val FieldBlueGrey = Color(0xFF3B4F68)
internal val AccentGreen = Color(0xFF8CB369)

@Composable
fun LetterGeneratorScreen(
    viewModel: LetterViewModel,
    repository: ShippingRepository,
    isAdmin: Boolean,
    onNavigateToBuilder: () -> Unit
) {
    val context = LocalContext.current
    val scaffoldState = rememberScaffoldState()
    val systemUiController = rememberSystemUiController()
    // Plain remember, so the mode resets to HOME when this screen leaves composition or the
    // activity is recreated.
    var currentMode by remember { mutableStateOf(LetterScreenMode.HOME) }

    val activeTemplate = viewModel.activeTemplate.value
    val generatedLetters by viewModel.generatedLetters.observeAsState(initial = emptyList())
    val templates by viewModel.templates.observeAsState(initial = emptyList())

    // Collection pauses while the lifecycle is below STARTED and resumes with the latest value.
    val draft by viewModel.previewDraft.collectAsStateWithLifecycle()
    // Holds the view hosting the preview so it can be captured later
    val composableView = remember { mutableStateOf<ComposeView?>(null) }
    var showFormDialog by remember { mutableStateOf(false) }

    // SideEffect runs after every successful recomposition, so the status bar colour is reapplied
    // if something else changes it.
    SideEffect {
        systemUiController.setStatusBarColor(BgDarkBlue, darkIcons = false)
    }

    Scaffold(
        scaffoldState = scaffoldState,
        backgroundColor = BgDarkBlue,
        topBar = {
            TopAppBar(
                backgroundColor = BgDarkBlue,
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
                        BackButton()
                    }
                },
                actions = {
                    if (currentMode == LetterScreenMode.PREVIEW) {
                        IconButton(
                            onClick = { viewModel.generateFinalDraft() },
                            enabled = draft.isNotBlank()
                        ) {
                            Icon(
                                Icons.Default.Article,
                                contentDescription = stringResource(id = R.string.generate_letter_content),
                                tint = AccentGreen
                            )
                        }
                    } else if (isAdmin) {
                        // Only admins see this action, and only outside PREVIEW. It sends the same
                        // event as the floating button but leaves the mode unchanged.
                        IconButton(onClick = { viewModel.onEvent(LetterUiEvent.CreateNewTemplate) }) {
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
                // The mode switches to PREVIEW before the event is sent. The FAB is only shown in
                // HOME, so it disappears once pressed.
                FloatingActionButton(
                    onClick = {
                        currentMode = LetterScreenMode.PREVIEW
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
                .background(BgDarkBlue),
            contentAlignment = Alignment.TopStart
        ) {
            when (currentMode) {
                LetterScreenMode.HOME -> {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = stringResource(id = R.string.header_generated_letters),
                            color = AccentGreen,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(vertical = 8.dp)
                        )
                        // Both lists use weight(1f). For admins they split the leftover height
                        // equally. Otherwise the letters list takes all of it.
                        LazyColumn(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Keys must be unique within the list. A repeated letterId makes
                            // LazyColumn throw.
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
                                    onClick = { showFormDialog = true }
                                )
                            }
                        }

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
                                // Template ids must be unique here for the same reason.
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
                                        onDelete = { viewModel.deleteTemplate(it, true) { } }
                                    )
                                }
                            }
                        }
                    }
                }

                LetterScreenMode.PREVIEW -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        AndroidView(
                            factory = { context ->
                                ComposeView(context).apply {
                                    // The factory runs once for each AndroidView instance. It
                                    // publishes the hosting ComposeView so it can be read outside
                                    // this composition. The lambda's own context parameter shadows
                                    // the outer one.
                                    composableView.value = this
                                }
                            },
                            update = {
                                it.setContent {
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
        // The dialog is opened from any generated-letter card. Its fields come from
        // activeTemplate, not from the tapped letter.
        if (showFormDialog) {
            // Turning off the platform width lets the Surface's fillMaxSize span the full screen
            // instead of the default dialog width.
            Dialog(
                onDismissRequest = { showFormDialog = false },
                properties = DialogProperties(
                    usePlatformDefaultWidth = false
                )
            ) {
                val formValues by viewModel.formValues
                Surface(
                    modifier = Modifier
                        .fillMaxSize(),
                    color = Color.Black,
                    border = BorderStroke(
                        2.dp,
                        Color.Gray
                    )
                ) {
                    Column(
                        modifier = Modifier.fillMaxSize()
                    ) {
                        TopAppBar(
                            backgroundColor = Color.LightGray,
                            contentColor = Color.Black,
                            title = { Text(stringResource(R.string.chose_template)) }
                        )
                        LazyColumn(
                            Modifier
                                .padding(horizontal = 5.dp)
                                .fillMaxSize()
                        ) {
                            // A null template yields no fields, not an error.
                            items(activeTemplate?.editableSegments.orEmpty()) { segment ->
                                val formValue = formValues[segment.id] ?: ""
                                TextFormField(
                                    templateId = segment.id,
                                    value = formValue,
                                    labelId = R.string.template_id,
                                    label = segment.label,
                                    onValueChange = { id, value ->
                                        viewModel.onFormValueChange(id, value)
                                    },
                                    maxCharCount = segment.maxCharCount
                                )
                            }

                            // Save is enabled when at least one editable segment passes
                            // validation, not all of them. With no active template or no segments,
                            // it stays false and the button is disabled.
                            var isValid = false

                            // This check is recomputed whenever formValues changes, because the
                            // state is read while building the list.
                            activeTemplate?.editableSegments.orEmpty().forEach { editableSegment ->
                                isValid = isValid ||
                                        getTextFormFieldValidation(
                                            value = formValues[editableSegment.id] ?: "",
                                            maxCharCount = editableSegment.maxCharCount
                                        ).isValid
                            }
                            // rememberCoroutineScope here is tied to this lazy item. Work launched
                            // in it is cancelled when the item leaves composition or the dialog
                            // closes.
                            item {
                                ButtonToSaveLetterToRoom(
                                    enabled = isValid,
                                    coroutineScope = rememberCoroutineScope(),
                                    viewModel = viewModel,
                                    context = LocalContext.current
                                ) {
                                    // After a save completes, close the dialog and return to the
                                    // list. Both are needed, or the dialog would reopen over the
                                    // preview.
                                    showFormDialog = false
                                    currentMode = LetterScreenMode.HOME
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun FinalComposeTemplateToDraftButton(
    viewModel: LetterViewModel,
    composeView: ComposeView?,
    function: () -> Unit
) {
    // The draft is compiled only when a view has been captured. The callback runs either way,
    // including when composeView is null.
    Button(
        modifier = Modifier
            .padding(vertical = 30.dp)
            .fillMaxWidth(),
        onClick = {
            composeView?.let { viewModel.compileFinalDraftFromView(it) }
            function.invoke()
        }) {
        Text(stringResource(R.string.generate_letter_content))
    }
}
