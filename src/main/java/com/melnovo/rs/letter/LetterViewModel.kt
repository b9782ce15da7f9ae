/*
 * Holds the state behind letter composing and business-template editing as read-only StateFlows,
 * each backed by a private mutable flow that only this class writes. Server work goes through the
 * passed ShippingRepository inside viewModelScope: loadServerData fills the template and letter
 * lists, and uploading a letter prepends the server's copy and resets the draft. Deletes and
 * template saves change the local lists first and call the server afterwards. Template building
 * edits a separate editingTemplate through immutable copies, and saveTemplate resets it to blank
 * when the save finishes.
 */
package com.melnovo.rs.letter

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.drawToBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melnovo.rs.shipments.ShippingRepository
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class LetterViewModel : ViewModel() {

    private val _businessTemplates = MutableStateFlow<List<BusinessTemplate>>(emptyList())
    val businessTemplates: StateFlow<List<BusinessTemplate>> = _businessTemplates.asStateFlow()

    private val _editingTemplate = MutableStateFlow(BusinessTemplate())
    val editingTemplate: StateFlow<BusinessTemplate> = _editingTemplate.asStateFlow()

    private val _currentLetter = MutableStateFlow(LetterDraft(date = getCurrentDate()))
    val currentLetter: StateFlow<LetterDraft> = _currentLetter.asStateFlow()

    private val _generatedLetters = MutableStateFlow<List<GeneratedLetter>>(emptyList())
    val generatedLetters: StateFlow<List<GeneratedLetter>> = _generatedLetters.asStateFlow()
    fun loadServerData(repository: ShippingRepository) {
        viewModelScope.launch {
            // The pair comes back templates first, letters second; both lists are replaced
            // wholesale.
            val (fetchedTemplates, fetchedLetters) = repository.fetchLettersAndTemplates()
            _businessTemplates.value = fetchedTemplates
            _generatedLetters.value = fetchedLetters
        }
    }

    fun uploadAndSaveGeneratedLetter(context: Context, repository: ShippingRepository, pdfFile: File) {
        // Captured before launching, so edits made during the upload are not sent with this
        // letter. It carries the chosen template, whose id and images the upload sends.
        val draftToSave = _currentLetter.value.let { d -> d.copy(template = _businessTemplates.value.find { it.id == d.businessId } ?: d.template) }

        viewModelScope.launch {
            val newlyCreatedLetter = repository.uploadGeneratedLetter(draftToSave, pdfFile)

            if (newlyCreatedLetter != null) {
                // Prepending keeps the newest letter at the top of the list.
                _generatedLetters.update { currentList ->
                    listOf(newlyCreatedLetter) + currentList
                }

                // Only a successful upload resets the draft; on a null result the draft stays as
                // it was.
                _currentLetter.value = LetterDraft(date = getCurrentDate())
            }
        }
    }

    fun deleteGeneratedLetter(repository: ShippingRepository, letterId: String) {
        // The letter leaves the local list at once, before the server request is made.
        _generatedLetters.update { currentList ->
            currentList.filter { it.id != letterId }
        }

        viewModelScope.launch {
            repository.deleteGeneratedLetter(letterId)
        }
    }


    fun updateLetterDraft(updater: (LetterDraft) -> LetterDraft) {
        _currentLetter.update(updater)
    }

    /** Drops the draft for a blank one stamped with today's date. */
    fun clearState() {
        _currentLetter.value = LetterDraft(date = getCurrentDate())
    }

    /** A blank draft, or one filled from an earlier letter. */
    fun startCompose(letter: GeneratedLetter?) {
        clearState()
        // Clearing first means the updater starts from a blank draft dated today.
        letter?.let { updateLetterDraft(UpdateDraftAction(it)) }
    }

    fun onEvent(event: LetterUiEvent) {
        when (event) {
            // A blank template with a fresh id, ready for the builder
            LetterUiEvent.CreateNewTemplate -> clearEditingTemplate()
        }
    }

    /** The PDF made from the last compiled preview; null until one is. */
    var finalDraftPdf: File? = null
        /**
         * Only compileFinalDraftFromView assigns it.
         */
        private set

    fun compileFinalDraftFromView(view: ComposeView) {
        // drawToBitmap needs a view that has been laid out. The millisecond timestamp gives each
        // compile its own file name.
        finalDraftPdf = PdfExportUtils.generatePdfFromBitmap(view.context, view.drawToBitmap(), "Letter_${System.currentTimeMillis()}")
    }

    /** Shares the template's name, address and image addresses as text. */
    fun shareAsFile(repository: ShippingRepository, template: BusinessTemplate, context: Context) {
        // Blank fields are dropped, so a template with no footer image gives three lines, not four
        // with an empty one.
        val text = listOf(template.businessName, template.fromAddress, template.headerUri, template.footerUri).filter { it.isNotBlank() }.joinToString("\n")
        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), template.businessName))
    }

    fun selectBusiness(businessId: String) {
        _currentLetter.update { it.copy(businessId = businessId) }
    }

    fun setEditingTemplate(template: BusinessTemplate) {
        _editingTemplate.value = template
    }

    fun loadTemplateToEdit(templateId: String) {
        // An id that matches no loaded template leaves the editing template unchanged.
        _businessTemplates.value.find { it.id == templateId }?.let { setEditingTemplate(it) }
    }

    fun clearEditingTemplate() {
        _editingTemplate.value = BusinessTemplate()
    }


    fun updateEditingTemplate(updater: (BusinessTemplate) -> BusinessTemplate) {
        _editingTemplate.update(updater)
    }

    /**
     * The flag picks the header or footer list; the element is appended at the end.
     */
    fun addCanvasElement(isHeader: Boolean, element: CanvasElement) {
        updateEditingTemplate { template ->
            if (isHeader) template.copy(headerElements = template.headerElements + element)
            else template.copy(footerElements = template.footerElements + element)
        }
    }

    fun updateCanvasElement(isHeader: Boolean, updatedElement: CanvasElement) {
        updateEditingTemplate { template ->
            if (isHeader) {
                // Every element with the same id is replaced; if none matches, the list is
                // unchanged.
                template.copy(headerElements = template.headerElements.map { if (it.id == updatedElement.id) updatedElement else it })
            } else {
                template.copy(footerElements = template.footerElements.map { if (it.id == updatedElement.id) updatedElement else it })
            }
        }
    }

    fun saveTemplate(repository: ShippingRepository, onComplete: () -> Unit = {}) {
        val template = _editingTemplate.value
        Log.d("PGC_TEMPLATE_DEBUG", "4. ViewModel saveTemplate triggered. ID: ${template.id}")

        // Upsert by id: an existing template is replaced in place, and a new one is appended.
        _businessTemplates.update { currentList ->
            if (currentList.any { it.id == template.id }) {
                currentList.map { if (it.id == template.id) template else it }
            } else {
                currentList + template
            }
        }

        viewModelScope.launch {
            Log.d("PGC_TEMPLATE_DEBUG", "5. Coroutine launched. Calling repository...")

            // CAPTURE THE SERVER RESPONSE
            val savedTemplate = repository.saveBusinessTemplate(template)

            if (savedTemplate == null) {
                Log.e("PGC_TEMPLATE_DEBUG", "9. Repository returned NULL (Save Failed)")
            } else {
                Log.d("PGC_TEMPLATE_DEBUG", "9. Repository returned successful template ID: ${savedTemplate.id}")

                // The server's copy, with any id it assigned, becomes the editing template until
                // the reset below.
                updateEditingTemplate { savedTemplate }

                // The fetched list replaces the local one, which holds the upsert from above; the
                // letters half of the pair is ignored.
                val (freshTemplates, _) = repository.fetchLettersAndTemplates()
                _businessTemplates.value = freshTemplates
            }

            Log.d("PGC_TEMPLATE_DEBUG", "10. Clearing editing template from ViewModel memory.")
            // This runs whether the save succeeded or failed.
            clearEditingTemplate()

            // onComplete runs on the main thread after the reset, for both outcomes.
            withContext(Dispatchers.Main) {
                onComplete()
            }
        }
    }
    fun deleteTemplate(repository: ShippingRepository, templateId: String) {
        // As with letters, the template leaves the local list before the server is asked to delete
        // it.
        _businessTemplates.update { currentList ->
            currentList.filter { it.id != templateId }
        }

        viewModelScope.launch {
            repository.deleteBusinessTemplate(templateId)
        }
    }

    private fun getCurrentDate(): String {
        // Day, month and four-digit year joined by dashes, in the device's default locale.
        val sdf = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
        return sdf.format(Date())
    }
}

/**
 * Being sealed, the when in onEvent must cover every event, so a new event needs a branch there.
 */
sealed interface LetterUiEvent {
    object CreateNewTemplate : LetterUiEvent
}
