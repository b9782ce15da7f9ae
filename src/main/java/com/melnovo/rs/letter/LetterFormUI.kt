package com.melnovo.rs.letter

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.melnovo.rs.LocalShippingRepository

// --- DESIGNER APP PALETTE ---
private val BgDarkBlue = Color(0xFF000000) 
internal val CardDarkBlue = Color(0xFF1A2F4C)
private val FieldBlueGrey = Color(0xFF3B4F68)
internal val TextWhite = Color(0xFFFFFFFF)
internal val AccentGreen = Color(0xFF8CB369)
private val HeaderBlue = Color(0xFF0E0E66)
private val PreviewNavy = Color(0xFF1B2A47)
private val PreviewDarkRed = Color(0xFFA32121)
private val PreviewDarkGray = Color(0xFF4A4A4A)

/**
 * The top-level entry composable for the letter feature.
 */
@Composable
fun LetterGeneratorScreen(
    viewModel: LetterViewModel,
    onNavigateToBuilder: () -> Unit,
    onBack: () -> Unit,
    isAdmin: Boolean = true
) {
    val context = LocalContext.current
    val repository = LocalShippingRepository.current

    // Reload server data every time the screen resumes
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so a new owner unregisters the observer from the old lifecycle and
    // registers it on the new one. The repository is not a key, so the observer keeps the one
    // captured when it was created.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // An observer added while the lifecycle is already resumed is sent the catch-up
                // events, including ON_RESUME, so this also does the first load.
                viewModel.loadServerData(repository)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            // Removing the observer here stops reloads once the screen leaves composition.
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    val draft by viewModel.currentLetter.collectAsState()
    val templates by viewModel.businessTemplates.collectAsState()
    val generatedLetters by viewModel.generatedLetters.collectAsState()

    // Navigation State
    var currentMode by remember { mutableStateOf(LetterScreenMode.HOME) }

    // Modal States
    var showFormDialog by remember { mutableStateOf(false) }
    var composableView by remember { mutableStateOf<ComposeView?>(null) }

    // Derive active template
    val activeTemplate = templates.find { it.id == draft.businessId }

    // systemBarsPadding insets the Scaffold, so HeaderBlue shows only behind the status and
    // navigation bars.
    Box(modifier = Modifier.fillMaxSize().background(HeaderBlue), contentAlignment = Alignment.TopStart) {
        Scaffold(
            modifier = Modifier.systemBarsPadding(),
            topBar = { },
            bottomBar = { },
            containerColor = BgDarkBlue
        ) { pv ->
            // Content Router
            when (currentMode) {
                LetterScreenMode.HOME -> { }
                else -> { }
            }
        }
    }
}
