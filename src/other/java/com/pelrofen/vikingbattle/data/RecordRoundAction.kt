/*
 * Keeps the best-round value in DataStore preferences, using a key supplied by ProgressRepository.
 */
package com.pelrofen.vikingbattle.data

import androidx.datastore.preferences.core.MutablePreferences

/** Stores the round as the new best only when it exceeds the saved maximum. */
internal class RecordRoundAction(
    private val round: Int,
    private val repository: ProgressRepository,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        // An absent key counts as 0, so the first positive round is stored; equal, lower, zero or
        // negative rounds leave the value unchanged.
        if (round > (preferences[repository.maxRoundKey] ?: 0)) {
            preferences[repository.maxRoundKey] = round
        }
    }
}
