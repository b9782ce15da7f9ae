/*
 * Formats doubles with US grouping and two decimals, dropping an exact ".00". For example, 1234.5
 * gives "1,234.50" and 1234.0 gives "1,234". `money` adds a dollar sign, and `percentFromFraction`
 * multiplies by 100, so 0.125 gives "12.50%".
 */
package com.melnovo.rs.moneytransfer

import java.util.Locale

/** Shared number display helpers for money and percentage values. */
object MoneyTransferNumberFormatter {

    fun money(value: Double): String = "$" + number(value)

    fun number(value: Double): String =
        String.format(Locale.US, "%,.2f", value).let { formatted ->
            if (formatted.endsWith(".00")) formatted.dropLast(3) else formatted
        }

    fun percentFromFraction(value: Double): String =
        String.format(Locale.US, "%.2f", value * 100.0).let { formatted ->
            if (formatted.endsWith(".00")) formatted.dropLast(3) + "%" else "$formatted%"
        }
}
