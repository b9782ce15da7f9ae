/*
 * Pins MoneyMath to cents: 0.1 + 0.2 is exactly 0.3, 2.675 rounds up to 2.68, sums are rounded,
 * and against 100.0 isPaidInFull takes 100.004 but not 99.99.
 */
package com.melnovo.rs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MoneyMathTest {
    @Test
    fun centsDoNotDriftAndHalvesRoundUp() {
        assertEquals(0.3, MoneyMath.add(0.1, 0.2), 0.0)
        assertEquals(2.68, MoneyMath.round(2.675), 0.0)
        assertEquals(30.01, MoneyMath.sum(listOf(10.005, 10.0, 10.0)), 0.0)
        assertTrue(MoneyMath.isPaidInFull(100.0, 100.004))
        assertFalse(MoneyMath.isPaidInFull(100.0, 99.99))
    }
}
