/*
 * Lists the two point-of-sale payment methods, each with a display label.
 */
package com.melnovo.rs.operations.pos

enum class PosPaymentMethod(val label: String) {
    CASH("Cash"),
    MOBILE_MONEY("Mobile")
}
