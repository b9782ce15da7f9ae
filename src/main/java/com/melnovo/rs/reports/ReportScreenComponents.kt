package com.melnovo.rs.reports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// The report screens' dark palette.
val reportBackground = Color(0xFF111A27)
val darkCard = Color(0xFF1C2636)
val outlineColor = Color(0xFF2E3B50)
val textPrimary = Color(0xFFE8EEF7)
val textSecondary = Color(0xFF9AA8BC)

/**
 * The days a report covers: the period [offset] steps before (negative) or after the one holding
 * [now], as start and end (exclusive) millis and its first and last day as dd-MM-yyyy. Days are UTC,
 * as stored dates are read; weeks start on Monday. ALL_TIME covers everything with blank day labels.
 */
internal fun reportRange(period: ReportPeriod, offset: Int, now: Date = Date()): ReportRange {
    if (period == ReportPeriod.ALL_TIME) return ReportRange(Long.MIN_VALUE, Long.MAX_VALUE, "", "")
    val utc = TimeZone.getTimeZone("UTC")
    val cal = Calendar.getInstance(utc, Locale.US).apply {
        time = now; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    val step = when (period) {
        ReportPeriod.DAILY -> Calendar.DAY_OF_MONTH
        ReportPeriod.WEEKLY -> Calendar.WEEK_OF_YEAR.also { cal.add(Calendar.DAY_OF_MONTH, -((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7)) }
        ReportPeriod.MONTHLY -> Calendar.MONTH.also { cal.set(Calendar.DAY_OF_MONTH, 1) }
        else -> Calendar.YEAR.also { cal.set(Calendar.DAY_OF_YEAR, 1) }
    }
    cal.add(step, offset)
    val start = cal.timeInMillis
    cal.add(step, 1)
    val day = SimpleDateFormat("dd-MM-yyyy", Locale.US).apply { timeZone = utc }
    return ReportRange(start, cal.timeInMillis, day.format(Date(start)), day.format(Date(cal.timeInMillis - 1)))
}

/** "All time", one day, or "first - last" day of a range. */
internal fun ReportRange.label(): String = when {
    firstDay.isBlank() -> "All time"
    firstDay == lastDay -> firstDay
    else -> "$firstDay - $lastDay"
}

@Composable
internal fun ReportTopBar(title: String, onBack: () -> Unit) {
    TopAppBar(
        title = { Text(title, color = textPrimary) },
        navigationIcon = { IconButton(onClick = onBack, content = ReportScreenComponentsLambdas.backIcon) },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = reportBackground)
    )
}

/** The period label between its previous and next buttons; each screen gives its own chevrons. */
@Composable
internal fun ReportPeriodBar(label: String, onPrevious: () -> Unit, onNext: () -> Unit, previousIcon: @Composable () -> Unit, nextIcon: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onPrevious, content = previousIcon)
        Text(label, Modifier.weight(1f), color = textPrimary, textAlign = TextAlign.Center, fontWeight = FontWeight.Bold)
        IconButton(onClick = onNext, content = nextIcon)
    }
}

/** A figure with its caption on a dark card. */
@Composable
internal fun ReportKpiCard(caption: String, value: String, modifier: Modifier = Modifier) {
    Surface(shape = RoundedCornerShape(14.dp), color = darkCard, border = BorderStroke(1.dp, outlineColor), modifier = modifier) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(caption, color = textSecondary, fontSize = 12.sp)
            Text(value, color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }
}
