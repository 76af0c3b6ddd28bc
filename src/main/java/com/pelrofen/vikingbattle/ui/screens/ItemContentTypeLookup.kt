/*
 * Maps a lazy-list index to its item's content type, so items of the same type can reuse each
 * other's compositions.
 */
package com.pelrofen.vikingbattle.ui.screens

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
