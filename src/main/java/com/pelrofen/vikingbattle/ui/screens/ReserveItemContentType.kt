/*
 * Maps an index to the content type of items[index] through contentType.
 */
package com.pelrofen.vikingbattle.ui.screens

class ReserveItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
