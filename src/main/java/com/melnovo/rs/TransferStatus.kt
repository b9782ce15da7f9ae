/*
 * The five status values that a transfer record can hold.
 */
package com.melnovo.rs

enum class TransferStatus {
    PENDING, COMPLETED, CANCELED, REJECTED, DELETED 
}
