/*
 * Six time-range choices for filtering transfers, ending with CUSTOM.
 */
package com.melnovo.rs.moneytransfer

enum class TransferTimeFilter {
    ALL_TIME,
    TODAY,
    WEEK,
    MONTH,
    YEAR,
    CUSTOM
}
