/*
 * Bridges the pickup screen's signature state to saveReceiverSignature. It passes a toList copy of
 * the strokes and the pad's current size, keyed by the transaction id. It returns the saved
 * signature string, or null.
 */
package com.melnovo.rs.moneytransfer

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

import com.melnovo.rs.MoneyTransfer

internal suspend fun transferPickupSignatureUri(
    context: Context,
    signatureStrokes: SnapshotStateList<List<Offset>>,
    transfer: MoneyTransfer,
    signaturePadSize: MutableState<IntSize>
): String? = saveReceiverSignature(
    context = context,
    strokes = signatureStrokes.toList(),
    viewportSize = signaturePadSize.value,
    transactionId = transfer.transactionId
)
