/*
 * Stores a fixed employee into the shared payment-selection state when invoked; it holds no other
 * state and never clears the selection.
 */
package com.melnovo.rs.operations.payroll

import androidx.compose.runtime.MutableState
import com.melnovo.rs.UserAccount

internal class SelectEmployeeForPayment(
    private val employee: UserAccount,
    private val selectedEmployeeForPayment: MutableState<UserAccount?>,
) : () -> Unit {
    override fun invoke() { selectedEmployeeForPayment.value = employee }
}
