package com.melnovo.rs.letter

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.view.drawToBitmap
import com.melnovo.rs.R
import com.melnovo.rs.shipments.ShippingRepository

private val FieldBlueGrey = Color(0xFF3B4F68)
val AccentGreen = Color(0xFF8CB369)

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
        // Order matters here: clear the template, then give it a new id, then navigate, so the
        // builder opens on the fresh template.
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

private fun setShowFormDialog(showFormDialog: MutableState<Boolean>, value: Boolean) {
    showFormDialog.value = value
}

private fun setScreenMode(currentMode: MutableState<LetterScreenMode>, mode: LetterScreenMode) {
    currentMode.value = mode
}

private fun navigateHome(currentMode: MutableState<LetterScreenMode>) {
    setScreenMode(currentMode, LetterScreenMode.HOME)
}

private fun exportLetterPdf(
    composableView: MutableState<androidx.compose.ui.platform.ComposeView?>,
    context: Context,
    viewModel: LetterViewModel,
    repository: ShippingRepository,
    currentMode: MutableState<LetterScreenMode>
) {
    // When no view has been captured, the export does nothing: no file, no toast, and the screen
    // mode stays as it is.
    composableView.value?.let { view ->
        val bitmap = view.drawToBitmap()
        // The millisecond timestamp gives each export its own name, so earlier letters are not
        // overwritten unless two exports land in the same millisecond.
        val fileName = "Letter_${System.currentTimeMillis()}"

        val pdfFile = PdfExportUtils.generatePdfFromBitmap(context, bitmap, fileName)

        // A null file means the PDF could not be written; nothing is uploaded or shared in that
        // case.
        if (pdfFile != null) {
            viewModel.uploadAndSaveGeneratedLetter(context, repository, pdfFile)

            Toast.makeText(context, context.getString(R.string.toast_pdf_generated_saved), Toast.LENGTH_SHORT).show()
            PdfExportUtils.sharePdf(context, pdfFile)
            // The screen returns home only after a successful export, so after a failure the user
            // stays on the letter and can try again.
            setScreenMode(currentMode, LetterScreenMode.HOME)
        } else {
            Toast.makeText(context, context.getString(R.string.toast_failed_create_pdf), Toast.LENGTH_SHORT).show()

        }
    }
}
