package com.melnovo.rs.letter

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.melnovo.rs.R

private val PreviewNavy = Color(0xFF1B2A47)
private val PreviewDarkGray = Color(0xFF4A4A4A)

/**
 * Renders the visual composition of the letter matching the business template, draft text, subject, and salutation.
 */
@Composable
fun RenderLetter(
    draft: LetterDraft,
    template: BusinessTemplate
) {
    // The context is read once during composition and shared by both image requests.
    val context = LocalContext.current
    
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 1. Header Slot Composition
        val headerContent = template.headerElements.firstOrNull()?.content
        // Only the first header element is used and any others are ignored. Both a null and an
        // empty content string fall through to the grey placeholder box.
        if (!headerContent.isNullOrEmpty()) {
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
                // The 0.65 and 0.35 weights split the row's width, so the recipient block fills
                // the right 35% of it. On a 300 dp row that is 195 dp of space and a 105 dp block.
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
                                append(draft.recipientName.ifBlank { "Recipient Name" })
                            }
                            append("\n")
                            withStyle(
                                style = SpanStyle(
                                    color = PreviewDarkGray,
                                    fontSize = 5.sp
                                )
                            ) {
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
            // This works only because the enclosing Column is weighted inside a fillMaxSize
            // parent, which gives it a bounded height. The leftover height goes here, so the
            // closing block always sits just above the footer.
            Spacer(modifier = Modifier.weight(1f)) // Pushes the closing block downwards

            // Sincerely & Signature
            Text(
                text = stringResource(R.string.label_sincerely),
                color = PreviewDarkGray,
                fontSize = 6.sp
            )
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
            // The business name has no placeholder, so an empty name leaves an empty line under
            // the sender title.
            Text(
                text = template.businessName,
                color = PreviewNavy,
                fontSize = 5.5.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        // 2. Footer Slot Composition
        val footerContent = template.footerElements.firstOrNull()?.content
        // The footer follows the same rules as the header. Only the first element is used, and
        // null or empty content shows the 50 dp placeholder instead.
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
