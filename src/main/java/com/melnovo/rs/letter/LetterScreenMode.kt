/*
 * The two modes of the letter screen: a home view and a preview.
 */
package com.melnovo.rs.letter

enum class LetterScreenMode {
    HOME,
    PREVIEW
}
