/*
 * Saves the edited preset prices through the repository, shows a short confirmation toast, then
 * hides the quote settings modal.
 */
package com.melnovo.rs.control

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.melnovo.rs.PresetPrice
import com.melnovo.rs.R
import com.melnovo.rs.shipments.ShippingRepository

fun savePresetPrices(repository: ShippingRepository, updatedPrices: List<PresetPrice>, context: Context, showQuoteSettingsModal: MutableState<Boolean>) {
    repository.updatePresetPrices(updatedPrices)
    Toast.makeText(context, context.getString(R.string.toast_prices_saved), Toast.LENGTH_SHORT).show()
    // This line runs only if updatePresetPrices returns without throwing, so a failed save leaves
    // the modal open.
    showQuoteSettingsModal.value = false
}
