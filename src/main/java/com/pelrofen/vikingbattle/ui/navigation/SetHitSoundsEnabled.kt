/*
 * Passes the hit-sound on/off flag unchanged to ProgressRepository while suspending.
 */
package com.pelrofen.vikingbattle.ui.navigation

import com.pelrofen.vikingbattle.data.ProgressRepository

suspend fun setHitSoundsEnabled(repository: ProgressRepository, enabled: Boolean) {
    repository.setHitSoundsEnabled(enabled)
}
