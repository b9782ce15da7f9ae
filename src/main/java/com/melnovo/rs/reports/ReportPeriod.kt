/*
 * Enumerates the five periods a report can cover.
 */
package com.melnovo.rs.reports

enum class ReportPeriod { DAILY, WEEKLY, MONTHLY, YEARLY, ALL_TIME }
