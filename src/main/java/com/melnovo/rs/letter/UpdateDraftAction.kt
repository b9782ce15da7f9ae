package com.melnovo.rs.letter

// Prefills the draft with the fields of an existing letter
internal class UpdateDraftAction(
    private val letter: GeneratedLetter
) : (LetterDraft) -> LetterDraft {
    /**
     * Only these five fields are replaced; every other draft field keeps its current value
     */
    override fun invoke(d: LetterDraft): LetterDraft = d.copy(
        businessId = letter.templateId,
        recipientName = letter.recipientName,
        recipientAddress = letter.recipientAddress,
        subject = letter.subject,
        bodyText = letter.bodyText
    )
}
