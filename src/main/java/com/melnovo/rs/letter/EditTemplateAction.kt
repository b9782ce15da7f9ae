/*
 * Stores the template as the view model's editing template first, then calls onNavigateToBuilder.
 */
package com.melnovo.rs.letter

internal class EditTemplateAction(
    private val viewModel: LetterViewModel,
    private val template: BusinessTemplate,
    private val onNavigateToBuilder: () -> Unit
) : () -> Unit {
    override fun invoke() {
        viewModel.setEditingTemplate(template)
        onNavigateToBuilder()
    }
}
