/*
 * Suspends while forwarding the additional-weapons unlock request to ProgressRepository.
 */
package com.pelrofen.vikingbattle.ui.navigation

import com.pelrofen.vikingbattle.data.ProgressRepository

suspend fun unlockAdditionalWeapons(repository: ProgressRepository) {
    repository.unlockAdditionalWeapons()
}
