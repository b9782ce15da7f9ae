/*
 * Performs money arithmetic on Double amounts by turning each operand into a BigDecimal rounded
 * half-up to two decimals, computing exactly, then converting back to Double.
 */
package com.melnovo.rs

import java.math.BigDecimal
import java.math.RoundingMode

/** Central money helpers. */
object MoneyMath {
    private const val SCALE = 2

    /**
     * valueOf goes through the Double's shortest decimal string, so 2.675 becomes 2.68 rather than
     * 2.67.
     */
    private fun decimal(value: Double): BigDecimal =
        BigDecimal.valueOf(value).setScale(SCALE, RoundingMode.HALF_UP)

    fun round(value: Double): Double = decimal(value).toDouble()

    fun add(a: Double, b: Double): Double =
        decimal(a).add(decimal(b)).setScale(SCALE, RoundingMode.HALF_UP).toDouble()

    fun subtract(a: Double, b: Double): Double =
        decimal(a).subtract(decimal(b)).setScale(SCALE, RoundingMode.HALF_UP).toDouble()

    /**
     * Only amount is rounded first; factor keeps full precision, so 100.0 times 0.035 gives 3.50.
     */
    fun multiply(amount: Double, factor: Double): Double =
        decimal(amount).multiply(BigDecimal.valueOf(factor)).setScale(SCALE, RoundingMode.HALF_UP).toDouble()

    /** fraction is expressed as 0–1, e.g. 0.03 for 3%. */
    fun percentage(amount: Double, fraction: Double): Double = multiply(amount, fraction)

    fun sum(values: Iterable<Double>): Double {
        var total = BigDecimal.ZERO
        // Each value is rounded before adding, so summing 0.004 and 0.004 gives 0.00, not 0.01.
        for (v in values) total = total.add(decimal(v))
        return total.setScale(SCALE, RoundingMode.HALF_UP).toDouble()
    }

    /** True when paid is at least the total, without floating-point drift. */
    fun isPaidInFull(total: Double, paid: Double): Boolean =
        decimal(paid) >= decimal(total)
}
