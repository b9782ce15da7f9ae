package com.melnovo.rs.shipments

import com.melnovo.rs.CargoVessel

/**
 * Passes the chosen vessel to [onVesselSelected] in VesselSelectionModal.
 */
internal class SelectVesselAction(
    private val onVesselSelected: (CargoVessel?) -> Unit,
    private val vessel: CargoVessel?,
) : () -> Unit {

    /**
     * Lets this object serve directly as a () -> Unit click handler.
     */
    override fun invoke() {
        selectVessel()
    }

    fun selectVessel() {
        // A null vessel is passed on unchanged.
        onVesselSelected(vessel)
    }
}
