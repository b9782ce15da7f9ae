/*
 * A content-type function that returns null for any argument, for use as a default.
 */
package com.melnovo.rs.operations.asset

internal object AssetDashboardDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
