/*
 * Declares file-private constants: three log tags, plus the name and keys of a preferences store
 * for login and license state.
 */
package com.melnovo.rs.shipments

private const val TAG_DEBUG = "PGC_DEBUG"

private const val TAG_TRACKING = "PGC_TRACKING"

private const val TAG_UPDATE = "PGC_UPDATE"

private const val PREFS_NAME = "rs_app_prefs"

private const val KEY_IS_LOGGED_IN = "is_logged_in"

private const val KEY_APP_LICENSE_KEY = "app_license_key"

private const val KEY_APP_LICENSE_EXPIRY = "app_license_expiry"
