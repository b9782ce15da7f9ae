/*
 * Pairs an item name with a stored price; id defaults to zero.
 */
package com.melnovo.rs

data class PresetPrice(val id: Int = 0, val item: String, val price: Double)
