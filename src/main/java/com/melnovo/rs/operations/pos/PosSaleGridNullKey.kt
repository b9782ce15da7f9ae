/*
 * A function that ignores its argument and always returns null.
 */
package com.melnovo.rs.operations.pos

object PosSaleGridNullKey : Function1<Any?, Void?> {
    override fun invoke(it: Any?): Void? = null
}
