/*
 * Narrows a flow of customer lists to the customer with a given id.
 */
package com.melnovo.rs.shipments

import com.melnovo.rs.Customer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<List<Customer>>.mapToCustomerById(customerId: String): Flow<Customer?> =
    map { list -> list.find { it.id == customerId } }
