/*
 * Suspending pass-through that asks the repository to clear its stored pending payment.
 */
package com.pelrofen.vikingbattle.ui.navigation

import com.pelrofen.vikingbattle.data.ProgressRepository

suspend fun clearPendingPayment(repository: ProgressRepository) {
    repository.clearPendingPayment()
}
