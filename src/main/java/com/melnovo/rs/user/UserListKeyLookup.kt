/*
 * Turns an index into the key of the item at that index.
 */
package com.melnovo.rs.user

class UserListKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
