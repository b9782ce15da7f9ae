/*
 * Initializes AccessControl from the context, logging and swallowing any exception so the caller
 * keeps running.
 */
package com.melnovo.rs.vessel

import android.content.Context
import android.util.Log

import com.melnovo.rs.control.AccessControl

internal fun initAccessControl(context: Context) {
    try {
        AccessControl.init(context)
    } catch (e: Exception) {
        Log.e("TrackingScreen", "AccessControl init failed", e)
    }
}
