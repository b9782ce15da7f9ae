/*
 * A no-argument click handler that passes a business template's id and the repository to the view
 * model's deleteTemplate, then briefly shows the toast_template_deleted message.
 */
package com.melnovo.rs.letter

import android.content.Context
import android.widget.Toast

import com.melnovo.rs.R
import com.melnovo.rs.shipments.ShippingRepository

internal class DeleteTemplateAction(
    private val viewModel: LetterViewModel,
    private val repository: ShippingRepository,
    private val template: BusinessTemplate,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteTemplate(repository, template.id)
        Toast.makeText(context, context.getString(R.string.toast_template_deleted), Toast.LENGTH_SHORT).show()
    }
}
