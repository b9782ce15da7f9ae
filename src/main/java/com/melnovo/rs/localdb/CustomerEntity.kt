/*
 * Room row for one customer in the customers table, keyed by its string id.
 */
package com.melnovo.rs.localdb

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "customers")
data class CustomerEntity(
    @PrimaryKey val id: String,
    val name: String,
    val email: String,
    val phone: String,
    val address: String
)
