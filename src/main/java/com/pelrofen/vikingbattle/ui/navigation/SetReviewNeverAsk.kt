/*
 * Records the never-ask choice in ProgressRepository, always passing true.
 */
package com.pelrofen.vikingbattle.ui.navigation

import com.pelrofen.vikingbattle.data.ProgressRepository

suspend fun setReviewNeverAsk(repository: ProgressRepository) {
    repository.setReviewNeverAsk(true)
}
