/*
 * Hands the given time value to ProgressRepository's store-opened marker, suspending.
 */
package com.pelrofen.vikingbattle.ui.navigation

import com.pelrofen.vikingbattle.data.ProgressRepository

suspend fun markReviewStoreOpened(repository: ProgressRepository, at: Long) {
    repository.markReviewStoreOpened(at)
}
