/*
 * Moves the current page index down to the last page, totalPages - 1, whenever it lies beyond it.
 */
package com.melnovo.rs.user

import androidx.compose.runtime.MutableState

class ClampPageAction(
    private val totalPages: Int,
    private val currentPage: MutableState<Int>,
) {
    fun run() {
        // With 3 pages, index 5 becomes 2; with 0 pages, any index above -1 becomes -1.
        if (getCurrentPage(currentPage) > totalPages - 1) {
            setCurrentPage(currentPage, totalPages - 1)
        }
    }
}
