/*
 * Builds a lambda that captures the controller and pops its back stack once called.
 */
package com.pelrofen.vikingbattle.ui.navigation

import androidx.navigation.NavHostController

fun backFrom2(
    navController: NavHostController
): () -> Unit = {
    navController.popBackStack()
}
