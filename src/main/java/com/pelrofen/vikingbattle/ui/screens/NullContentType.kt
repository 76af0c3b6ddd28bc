/*
 * A content-type function that returns null for every item given.
 */
package com.pelrofen.vikingbattle.ui.screens

object NullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
