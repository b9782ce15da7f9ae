/*
 * Holds what is known about an available app update, including whether it is mandatory.
 */
package com.melnovo.rs.shipments

data class AppUpdateInfo(
    val latestVersion: String,
    val downloadUrl: String,
    val isForceUpdate: Boolean,
    val releaseNotes: String
)
