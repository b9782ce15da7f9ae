/*
 * Checks that formatFromString turns a year-first date, with or without a time, into day-first
 * form, and leaves a day-first date unchanged.
 */
package com.melnovo.rs

import org.junit.Assert.assertEquals
import org.junit.Test

class AppDateUtilsTest {
    @Test
    fun aDateStoredYearFirstIsShownAsTheSameDay() {
        assertEquals("05-03-2024", AppDateUtils.formatFromString("2024-03-05"))
        assertEquals("05-03-2024 10:30:00", AppDateUtils.formatFromString("2024-03-05 10:30:00"))
        assertEquals("05-03-2024", AppDateUtils.formatFromString("05-03-2024"))
    }
}
