package com.pelrofen.vikingbattle.ui.screens

// Default content type for reserve items: none for any item.
object FleetReserveNullKey : (Any?) -> Any? {
    /**
     * Ignores the item, so every item gets the same null type.
     */
    override fun invoke(item: Any?): Any? = null

}
