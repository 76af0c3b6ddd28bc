/*
 * Forwards a rating and its feedback text together to ProgressRepository, suspending until that
 * call returns.
 */
package com.pelrofen.vikingbattle.ui.navigation

import com.pelrofen.vikingbattle.data.ProgressRepository

suspend fun saveReviewRating(repository: ProgressRepository, rating: Int, feedback: String) {
    repository.saveReviewRating(rating, feedback)
}
