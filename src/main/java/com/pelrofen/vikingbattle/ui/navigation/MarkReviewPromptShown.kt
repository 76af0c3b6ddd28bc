/*
 * Hands the given time value to ProgressRepository's review-prompt marker, suspending.
 */
package com.pelrofen.vikingbattle.ui.navigation

import com.pelrofen.vikingbattle.data.ProgressRepository

suspend fun markReviewPromptShown(repository: ProgressRepository, at: Long) {
    repository.markReviewPromptShown(at)
}
