/*
 * Status choices for filtering transfer lists: ALL plus five specific statuses.
 */
package com.melnovo.rs.moneytransfer

enum class TransferStatusFilter {
    ALL,
    PENDING,
    COMPLETED,
    CANCELED,
    REJECTED,
    DELETED
}
