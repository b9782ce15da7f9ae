/*
 * Maps a list index to a key by applying key to items[index].
 */
package com.melnovo.rs.letter

class ItemKeyLambda(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items.get(index))
    }
}
