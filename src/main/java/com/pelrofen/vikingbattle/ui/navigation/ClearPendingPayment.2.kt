package com.pelrofen.vikingbattle.ui.navigation

import com.pelrofen.vikingbattle.data.ProgressRepository

/**
 * Suspends, so it must be called from a coroutine; the repository does the work.
 */
private suspend fun clearPendingPayment(repository: ProgressRepository) {
    repository.clearPendingPayment()
}
