/*
 * Hands the employee fetch straight to the given repository and returns nothing.
 */
package com.melnovo.rs.shipments

/** Fetches all employees. */
internal suspend fun fetchEmployees(repository: ShippingRepository) {
    repository.fetchAllEmployees()
}
