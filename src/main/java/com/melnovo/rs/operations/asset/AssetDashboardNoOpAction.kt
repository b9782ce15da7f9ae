/*
 * A zero-argument action that does nothing, for callers that need a callback with no behaviour.
 */
package com.melnovo.rs.operations.asset

internal object AssetDashboardNoOpAction : () -> Unit {
    override fun invoke() {}
}
