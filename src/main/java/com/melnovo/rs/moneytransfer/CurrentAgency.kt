package com.melnovo.rs.moneytransfer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.melnovo.rs.LocalAgencyRepository
import com.melnovo.rs.agency.AgencyLocation
import com.melnovo.rs.agency.AgentLocationAccess

/** The office access of the user with this email and the office it names; nulls when none is assigned. */
@Composable
internal fun currentAgency(email: String): Pair<AgentLocationAccess?, AgencyLocation?> {
    val agencyRepository = LocalAgencyRepository.current
    val accesses by agencyRepository.agentAccesses.collectAsStateWithLifecycle()
    val locations by agencyRepository.locations.collectAsStateWithLifecycle()
    val access = accesses.find { it.userEmail.equals(email, ignoreCase = true) }
    return access to locations.find { it.id == access?.locationId }
}
