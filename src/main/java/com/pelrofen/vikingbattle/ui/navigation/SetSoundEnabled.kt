/*
 * Passes the sound on/off flag unchanged to ProgressRepository, suspending.
 */
package com.pelrofen.vikingbattle.ui.navigation

import com.pelrofen.vikingbattle.data.ProgressRepository

suspend fun setSoundEnabled(repository: ProgressRepository, enabled: Boolean) {
    repository.setSoundEnabled(enabled)
}
