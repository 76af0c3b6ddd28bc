package com.pelrofen.vikingbattle.ui.screens

// Maps a lazy list index to the content type of the item at that index.
class FleetReserveContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Same rule as the key lookup: index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])

}
