/*
 * Adapts a per-item key function into a lookup by list index.
 */
package com.pelrofen.vikingbattle.ui.screens

class ReserveItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
