/*
 * Sets the shared filter key when invoked; the Custom key also raises the date-picker flag, which
 * no key here ever lowers.
 */
package com.melnovo.rs.operations.payroll

import androidx.compose.runtime.MutableState

internal class SelectFilterAction(
    private val key: String,
    private val selectedFilterKey: MutableState<String>,
    private val showDatePicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        selectedFilterKey.value = key
        if (key == "Custom") showDatePicker.value = true
    }
}
