/*
 * Every input, including null, yields null, so no item gets a distinguishing value.
 */
package com.pelrofen.vikingbattle.ui.screens

// Default content type for a reserve item: none.
object ReserveItemKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
