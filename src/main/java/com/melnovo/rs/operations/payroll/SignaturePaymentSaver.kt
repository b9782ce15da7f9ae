/*
 * Records a payroll payment with the employee's drawn signature. save raises the processing flag
 * and renders the signature. A non-null bitmap goes through a cache PNG and ImageCompressor, and
 * any compressed result is decoded back into a bitmap. The payment and chosen bitmap then go to
 * the repository and SyncWorker is enqueued, before the UI state is reset.
 */
package com.melnovo.rs.operations.payroll

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.melnovo.rs.UserAccount
import com.melnovo.rs.UserProfile
import com.melnovo.rs.localdb.SyncWorker
import com.melnovo.rs.shipments.ShippingRepository

import java.io.File
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SignaturePaymentSaver(
    private val signatureState: SignatureState,
    private val context: Context,
    private val emp: UserAccount,
    private val inputAmount: Double,
    private val isAdvance: Boolean,
    private val currentMonthYear: String,
    private val repository: ShippingRepository,
    private val msgPaymentSaved: String,
    private val isProcessingState: MutableState<Boolean>,
    private val currentUserState: State<UserProfile>,
    private val selectedEmployeeState: MutableState<UserAccount?>
) {
    suspend fun save() {
        isProcessingState.value = true

        // A null bitmap skips the file round trip, and the payment is recorded with a null
        // signature bitmap.
        val sigBitmap = signatureState.getBitmap(600, 300)
        var finalSigBitmap: Bitmap? = sigBitmap
        if (sigBitmap != null) {
            // Write the raw signature, then prefer the optimized version when one is produced
            val tempFile = File(context.cacheDir, "raw_sig_${System.currentTimeMillis()}.png")
            withContext(Dispatchers.IO) { SignatureFileWriter(tempFile, sigBitmap).write() }
            // When the compressor returns null, the raw 600 by 300 bitmap remains the one saved.
            val optimizedFile = withContext(Dispatchers.IO) { ImageCompressor(context, tempFile).compress() }
            if (optimizedFile != null) {
                finalSigBitmap = withContext(Dispatchers.IO) {
                    OptimizedImageDecoder(optimizedFile).decode()
                }
            }
        }

        // Each payment gets a fresh random UUID string as id; signatureUrl starts null while the
        // bitmap travels separately to the repository.
        val payment = PayrollPayment(
            id = UUID.randomUUID().toString(),
            employeeId = emp.id,
            amount = inputAmount,
            note = "",
            isAdvance = isAdvance,
            recordedBy = "${currentUserState.value.firstName} ${currentUserState.value.lastName}",
            signatureUrl = null,
            monthYear = currentMonthYear
        )

        repository.recordPayrollPayment(payment, finalSigBitmap)
        SyncWorker.enqueue(context)

        // These updates and the Toast run on the dispatcher save was called from, because only the
        // file steps switch to IO.
        isProcessingState.value = false
        Toast.makeText(context, msgPaymentSaved, Toast.LENGTH_LONG).show()
        selectedEmployeeState.value = null
    }
}
