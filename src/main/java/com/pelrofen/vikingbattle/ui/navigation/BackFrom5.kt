/*
 * Wraps popBackStack in a Unit lambda, so callers cannot see whether anything popped.
 */
package com.pelrofen.vikingbattle.ui.navigation

import androidx.navigation.NavHostController

fun backFrom5(
    navController: NavHostController
): () -> Unit = {
    navController.popBackStack()
}
