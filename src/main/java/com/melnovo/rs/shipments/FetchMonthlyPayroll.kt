package com.melnovo.rs.shipments

/** Fetches the payroll data for the given month. */
internal suspend fun fetchMonthlyPayroll(
    repository: ShippingRepository,
    currentMonthYear: String?
) {
    // currentMonthYear must be non-null; a null value throws NullPointerException before fetching.
    repository.fetchPayrollData(currentMonthYear!!)
}
