package com.melnovo.rs.reports

import com.melnovo.rs.Shipment

/** What the office activity report prints: counts and revenue of the period, its deliveries and the staff seen. */
data class ReportData(
    val locationName: String,
    val periodLabel: String,
    val shipmentsCreatedCount: Int,
    val shipmentsCreatedRevenue: Double,
    val shipmentsDelivered: List<Shipment>,
    val staffNames: List<String>
)
