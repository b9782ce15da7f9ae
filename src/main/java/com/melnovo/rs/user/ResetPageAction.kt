/*
 * Sets the current page index back to 0, the first page.
 */
package com.melnovo.rs.user

import androidx.compose.runtime.MutableState

class ResetPageAction(
    private val currentPage: MutableState<Int>,
) {
    fun run() {
        setCurrentPage(currentPage, 0)
    }
}
