/*
 * Returns a callback that pops the back stack only when invoked, not when built.
 */
package com.pelrofen.vikingbattle.ui.navigation

import androidx.navigation.NavHostController

fun backFrom12(
    navController: NavHostController
): () -> Unit = {
    navController.popBackStack()
}
