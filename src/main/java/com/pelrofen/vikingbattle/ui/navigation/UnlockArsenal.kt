/*
 * Suspends while forwarding the arsenal unlock request to ProgressRepository.
 */
package com.pelrofen.vikingbattle.ui.navigation

import com.pelrofen.vikingbattle.data.ProgressRepository

suspend fun unlockArsenal(repository: ProgressRepository) {
    repository.unlockArsenal()
}
