/*
 * A no-argument callback object that pops the held controller's back stack when invoked.
 */
package com.pelrofen.vikingbattle.ui.navigation

import androidx.navigation.NavHostController

private class PopBackStackAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
