/*
 * Opens a letter's PDF URL with an ACTION_VIEW intent, or shows the toast_pdf_processing message
 * when there is no URL yet.
 */
package com.melnovo.rs.letter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import com.melnovo.rs.R

internal class OpenPdfAction(
    private val letter: GeneratedLetter,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // Blank or whitespace-only URLs, such as "" or " ", go to the toast branch and are never
        // parsed.
        if (letter.pdfUrl.isNotBlank()) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(letter.pdfUrl))
            context.startActivity(intent)
        } else {
            Toast.makeText(context, context.getString(R.string.toast_pdf_processing), Toast.LENGTH_SHORT).show()
        }
    }
}
