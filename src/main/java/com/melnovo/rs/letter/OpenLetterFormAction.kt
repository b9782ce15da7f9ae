/*
 * Prefills the view model's letter draft from an existing letter via UpdateDraftAction, then sets
 * the shared dialog flag to true.
 */
package com.melnovo.rs.letter

import androidx.compose.runtime.MutableState

internal class OpenLetterFormAction(
    private val viewModel: LetterViewModel,
    private val letter: GeneratedLetter,
    private val showFormDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        viewModel.updateLetterDraft(UpdateDraftAction(letter))
        showFormDialog.value = true
    }
}
