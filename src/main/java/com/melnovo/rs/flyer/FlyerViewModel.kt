/*
 * Keeps one editable flyer draft in a state flow and passes saves and deletes to the repository,
 * whose flyer list it exposes as is. Edits replace the draft through pure updater functions, and
 * saving stores the current draft before starting a blank one.
 */
package com.melnovo.rs.flyer

import android.util.Log

import androidx.lifecycle.ViewModel

import com.melnovo.rs.shipments.ShippingRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class FlyerViewModel(private val repository: ShippingRepository) : ViewModel() {

    val flyers: StateFlow<List<FlyerData>> = repository.flyers

    private val _currentDraft = MutableStateFlow(FlyerData())
    val currentDraft: StateFlow<FlyerData> = _currentDraft.asStateFlow()

    /**
     * The update call applies the updater atomically to the latest draft, so concurrent edits are
     * not lost.
     */
    fun updateDraft(updater: (FlyerData) -> FlyerData) {
        _currentDraft.update(updater)
    }

    fun saveDraft() {
        val flyer = _currentDraft.value
        Log.d("PGC_FLYER_DEBUG", "ViewModel: UI triggered save for flyer ID: ${flyer.id}")
        repository.saveFlyer(flyer)
        // The blank draft brings a new random id and creation time for the next flyer.
        _currentDraft.value = FlyerData()
    }

    fun editFlyer(flyer: FlyerData) {
        _currentDraft.value = flyer
    }

    fun deleteFlyer(flyerId: String) {
        repository.deleteFlyer(flyerId)
    }

    fun setDraftTemplate(templateId: Int) {
        _currentDraft.update { it.copy(templateId = templateId) }
    }
}
