/*
 * A callable object that pops the held controller's back stack each time it is invoked.
 */
package com.pelrofen.vikingbattle.ui.navigation

import androidx.navigation.NavHostController

private class PopBackStackAltAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
