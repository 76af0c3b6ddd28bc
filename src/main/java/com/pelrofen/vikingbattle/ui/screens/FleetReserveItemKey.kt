package com.pelrofen.vikingbattle.ui.screens

// Maps a lazy list index to the key of the item at that index.
class FleetReserveItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])

}
