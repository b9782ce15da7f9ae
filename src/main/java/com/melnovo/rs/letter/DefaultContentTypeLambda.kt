/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.melnovo.rs.letter

object DefaultContentTypeLambda : (Any) -> Nothing? {
    override fun invoke(it: Any): Nothing? {
        return null
    }
}
