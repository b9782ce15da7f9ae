/*
 * Draws one business template as a card row: an icon, the template name with a status line, then
 * edit and share buttons. The composable holds no state of its own. Both buttons hand the work to
 * the LetterViewModel: edit records the template before leaving for the builder, and share passes
 * the repository, template and Android context to the view model's file-sharing call.
 */
package com.melnovo.rs.letter

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
internal fun ColumnScope.LetterGeneratorCardContent(
    viewModel: LetterViewModel,
    template: BusinessTemplate,
    onNavigateToBuilder: () -> Unit,
    repository: ShippingRepository,
    context: Context
) {
        // The row fills the card width inside 16dp padding. Vertical centring lines up the 28dp
        // icon, the two-line text block and the buttons.
        Row(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.Description,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = AccentGreen
            )
            Spacer(Modifier.width(16.dp))
            // weight(1f) gives this column whatever width is left after the icon, spacer and both
            // buttons are measured. That keeps the buttons pinned to the end of the row, even with
            // long names.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = template.businessName.ifBlank { 
                                                            // A name that is empty or only whitespace shows the
                                                            // unnamed-template string instead. stringResource
                                                            // can be called here because ifBlank is inline, so
                                                            // its lambda runs inside this composable.
                                                            stringResource(R.string.unnamed_template) 
                                                        },
                    color = TextWhite,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = stringResource(R.string.status_ready_to_use),
                    color = Color.Gray,
                    fontSize = 12.sp
                )
            }

            // Order matters: setEditingTemplate runs before onNavigateToBuilder, so the view model
            // already holds this template when navigation is triggered.
            IconButton(
                onClick =
                    {
                        viewModel.setEditingTemplate(template)
                        onNavigateToBuilder()
                    },
                content = {
                    Icon(imageVector = Icons.Default.Edit, contentDescription = null)
                }
            )

            // Context is passed on each click rather than stored. Neither button icon has a
            // content description.
            IconButton(
                onClick = { viewModel.shareAsFile(repository, template, context) },
                content = {
                    Icon(imageVector = Icons.Default.Share, contentDescription = null)
                }
            )
        }
}
