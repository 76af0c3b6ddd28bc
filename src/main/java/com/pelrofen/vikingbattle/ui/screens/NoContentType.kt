/*
 * One shared instance, and its null result puts every item in a single content-type group.
 */
package com.pelrofen.vikingbattle.ui.screens

// Default content type for list items: every item has none.
private object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
