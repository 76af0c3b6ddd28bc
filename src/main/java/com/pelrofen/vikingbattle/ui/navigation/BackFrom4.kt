/*
 * Returns a callback that pops the top destination when invoked later.
 */
package com.pelrofen.vikingbattle.ui.navigation

import androidx.navigation.NavHostController

fun backFrom4(
    navController: NavHostController
): () -> Unit = {
    navController.popBackStack()
}
