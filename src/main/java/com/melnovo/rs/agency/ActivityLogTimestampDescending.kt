/*
 * Orders activity logs newest first by comparing b's timestamp against a's.
 */
package com.melnovo.rs.agency

import java.util.Comparator

class ActivityLogTimestampDescending : Comparator<AgencyActivityLog> {
    override fun compare(a: AgencyActivityLog, b: AgencyActivityLog): Int {
        return compareValues(b.timestamp,a.timestamp )
    }
}
