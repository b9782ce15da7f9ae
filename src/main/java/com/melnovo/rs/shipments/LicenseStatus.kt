/*
 * Three states a license can be in: valid, expired or missing.
 */
package com.melnovo.rs.shipments

enum class LicenseStatus { VALID, EXPIRED, MISSING }
