/*
 * Returns a deferred callback; the Boolean result of popBackStack is discarded.
 */
package com.pelrofen.vikingbattle.ui.navigation

import androidx.navigation.NavHostController

fun backFrom3_3(
    navController: NavHostController
): () -> Unit = {
    navController.popBackStack()
}
