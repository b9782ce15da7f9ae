/*
 * Writes the receiver name and address held in two Compose states to the repository for one
 * shipment, then calls the dismiss callback.
 */
package com.melnovo.rs.shipments

import androidx.compose.runtime.MutableState
import com.melnovo.rs.Shipment

/**
 * Saves the receiver name and address entered in ReceiverUpdateModal, then dismisses it.
 */
internal class ConfirmReceiverUpdate(
    private val repository: ShippingRepository,
    private val shipment: Shipment,
    private val onDismiss: () -> Unit,
    private val receiverName: MutableState<String>,
    private val receiverAddress: MutableState<String>,
) {
    suspend fun run() {
        repository.updateShipmentReceiver(
            shipment.id,
            receiverName.value,
            receiverAddress.value,
        )
        // Reached only after the update call returns, so an exception thrown there leaves the
        // modal open.
        onDismiss()
    }
}
