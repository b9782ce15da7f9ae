package com.melnovo.rs.agency

import com.melnovo.rs.MoneyTransfer
import com.melnovo.rs.Shipment

/**
 * Helper for multi-location filtering logic
 */
object LocationFilterHelper {

    /**
     * Filter shipments based on agent's location access
     */
    fun filterShipmentsForAgent(
        allShipments: List<Shipment>,
        agentAccess: AgentLocationAccess?,
        vesselOriginCity: String,
        vesselDestCity: String
    ): List<Shipment> {
        // No access entry means nothing is visible, not everything.
        if (agentAccess == null) return emptyList()

        // Global access sees all
        if (agentAccess.hasGlobalAccess) {
            return allShipments
        }

        // Local agent: filter by city
        val agentCity = agentAccess.assignedCity ?: return emptyList()

        // All or nothing: the vessel's route decides, so every shipment is returned or none. City
        // matching ignores case.
        return if (vesselOriginCity.equals(agentCity, ignoreCase = true) ||
            vesselDestCity.equals(agentCity, ignoreCase = true)) {
            allShipments
        } else {
            emptyList()
        }
    }

    /**
     * Filter money transfers based on agent's location
     */
    fun filterTransfersForAgent(
        allTransfers: List<MoneyTransfer>,
        agentAccess: AgentLocationAccess?
    ): List<MoneyTransfer> {
        if (agentAccess == null) return emptyList()

        // Global access sees all
        if (agentAccess.hasGlobalAccess) {
            return allTransfers
        }

        // Local agent: filter by city
        val agentCity = agentAccess.assignedCity ?: return emptyList()

        // Keeps a transfer if either the sender or the receiver city matches, ignoring case.
        return allTransfers.filter {
            it.senderCity.equals(agentCity, ignoreCase = true) ||
                    it.receiverCity.equals(agentCity, ignoreCase = true)
        }
    }

    /**
     * Find the access entry whose email matches the given one
     */
    fun getCurrentUserAccess(
        email: String,
        accesses: List<AgentLocationAccess>
    ): AgentLocationAccess? {
        // Returns the first match only. A null userEmail never matches, because the given email is
        // non-null.
        return accesses.find { it.userEmail.equals(email, ignoreCase = true) }
    }


}
