/*
 * Maps a lazy-list index to its item's key, and an index out of range throws.
 */
package com.pelrofen.vikingbattle.ui.screens

private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
