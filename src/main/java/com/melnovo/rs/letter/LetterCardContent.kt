/*
 * Draws one generated-letter card row: a red PDF icon, the subject and recipient text, then add
 * and delete buttons. Each button's handler is an action object: add prefills the draft and sets
 * the caller's showFormDialog flag, and delete asks the view model to remove the letter.
 */
package com.melnovo.rs.letter

import android.content.Context

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melnovo.rs.R
import com.melnovo.rs.shipments.ShippingRepository

@Composable
fun ColumnScope.LetterCardContent(
    viewModel: LetterViewModel,
    letter: GeneratedLetter,
    repository: ShippingRepository,
    context: Context,
    showFormDialog: MutableState<Boolean>
) {
    Row(modifier = Modifier.padding(16.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.PictureAsPdf, null, tint = Color.Red, modifier = Modifier.size(28.dp))
        Spacer(modifier = Modifier.width(16.dp))
        // weight(1f) gives the text all the width left after the icon, spacer and buttons, which
        // keeps the buttons at the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            // A blank subject, such as "" or "   ", shows the untitled_letter string.
            Text(text = letter.subject.ifBlank { stringResource(R.string.untitled_letter) }, color = TextWhite, fontWeight = FontWeight.Bold, fontSize = 16.sp)
            // A blank recipient name becomes the unknown string before it is formatted into
            // to_recipient.
            Text(text = stringResource(R.string.to_recipient, letter.recipientName.ifBlank { stringResource(R.string.unknown) }), color = Color.Gray, fontSize = 12.sp)
        }
        // remember reuses one handler across recompositions and builds a new one only when
        // viewModel or letter changes.
        val onOpenForm = remember(viewModel, letter) { OpenLetterFormAction(viewModel, letter, showFormDialog) }
        IconButton(onClick = onOpenForm) {
            Icon(Icons.Default.Add, null, tint = CarvanBlue)
        }
        // Keyed on all four inputs, so a changed letter or context yields a fresh handler.
        val onDelete = remember(viewModel, repository, letter, context) { DeleteLetterAction(viewModel, repository, letter, context) }
        IconButton(onClick = onDelete) {
            Icon(Icons.Default.Delete, null, tint = Color.Red)
        }
    }
}
