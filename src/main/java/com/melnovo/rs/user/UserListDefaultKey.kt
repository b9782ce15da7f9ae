package com.melnovo.rs.user

// Default per-item lambda for the user list: yields null for every item.
object UserListDefaultKey : (Any?) -> Any? {
    /**
     * Every item gets the same null, so no item is told apart.
     */
    override fun invoke(item: Any?): Any? = null
}
