package com.melnovo.rs.letter

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.melnovo.rs.shipments.ShippingRepository

private val FieldBlueGrey = Color(0xFF3B4F68)
private val HeaderBlue = Color(0xFF0E0E66)
private val TextWhite = Color.White
private val AccentGreen = Color(0xFF8CB369)

/**
 * Top bar whose title and back behaviour follow the shared mode state, so it switches together
 * with the body when the mode changes.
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
 * Screen body for the current mode: the dashboard in HOME, or an action row in PREVIEW. The mode
 * state is shared with LetterTopBar.
 */
@Composable
private fun LetterGeneratorBody(
    currentMode: androidx.compose.runtime.MutableState<LetterScreenMode>,
    viewModel: LetterViewModel,
    onNavigateToBuilder: () -> Unit,
    showFormDialog: androidx.compose.runtime.MutableState<Boolean>,
    context: Context,
    repository: ShippingRepository,
    composableView: androidx.compose.runtime.MutableState<Any?>
) {
    if (currentMode.value == LetterScreenMode.HOME) {
        // The transparent colour lets whatever lies behind the body show through around the
        // dashboard.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, top = 16.dp, end = 14.dp, bottom = 60.dp),
            color = Color.Transparent
        ) {
            LetterHomeContent(viewModel, onNavigateToBuilder, showFormDialog)
        }
    } else {
        // Only PREVIEW draws the action row; any other mode reaching this branch draws nothing.
        if (currentMode.value == LetterScreenMode.PREVIEW) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 64.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                Button(
                    onClick = { onNewLetterClick(currentMode) },
                    colors = ButtonDefaults.buttonColors(FieldBlueGrey)
                ) {
                    Text("New letter")
                }
                // The OK button receives the view state, context, view model, repository and mode
                // state together.
                Button(
                    onClick = { onPreviewActionClick(composableView, context, viewModel, repository, currentMode) },
                    colors = ButtonDefaults.buttonColors(AccentGreen)
                ) {
                    Text("OK")
                }
            }
        }
    }
}
