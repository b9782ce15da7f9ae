/*
 * A no-argument click handler that asks the view model to delete one generated letter by its id
 * through the given repository, then shows a short toast.
 */
package com.melnovo.rs.letter

import android.content.Context
import android.widget.Toast

import com.melnovo.rs.R
import com.melnovo.rs.shipments.ShippingRepository

internal class DeleteLetterAction(
    private val viewModel: LetterViewModel,
    private val repository: ShippingRepository,
    private val letter: GeneratedLetter,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteGeneratedLetter(repository, letter.id)
        Toast.makeText(context, context.getString(R.string.toast_deleted_successfully), Toast.LENGTH_SHORT).show()
    }
}
