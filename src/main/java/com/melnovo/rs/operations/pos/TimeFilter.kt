/*
 * Enumerates selectable time ranges, each holding only a string resource id for its label;
 * CUSTOM_DATE stores no date itself.
 */
package com.melnovo.rs.operations.pos

import com.melnovo.rs.R

enum class TimeFilter(val labelResId: Int) {
    TODAY(R.string.filter_today),
    THIS_WEEK(R.string.filter_this_week),
    THIS_MONTH(R.string.filter_this_month),
    THIS_YEAR(R.string.filter_this_year),
    ALL_TIME(R.string.filter_all_time),
    CUSTOM_DATE(R.string.filter_custom_date)
}
