/*
 * Stores a fixed employee into the shared details-selection state when invoked, so observers of
 * that state recompose with the chosen employee.
 */
package com.melnovo.rs.operations.payroll

import androidx.compose.runtime.MutableState
import com.melnovo.rs.UserAccount

internal class SelectEmployeeForDetails(
    private val employee: UserAccount,
    private val selectedEmployeeForDetails: MutableState<UserAccount?>,
) : () -> Unit {
    override fun invoke() { selectedEmployeeForDetails.value = employee }
}
