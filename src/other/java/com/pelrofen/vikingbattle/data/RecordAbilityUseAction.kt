/*
 * Applies one ability-usage increment to a DataStore MutablePreferences, mutating it in place
 * through key objects owned by ProgressRepository.
 */
package com.pelrofen.vikingbattle.data

import androidx.datastore.preferences.core.MutablePreferences

/** Increments the stored usage counter that belongs to the given ability kind; unknown kinds are ignored. */
internal class RecordAbilityUseAction(
    private val kind: String,
    private val repository: ProgressRepository,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        // A missing key reads as zero, so the first "bats" use stores 1 and the next turns it into
        // 2; matching is exact and case-sensitive, so "Trident" changes nothing.
        when (kind) {
            "trident" -> preferences[repository.tridentUsesKey] = (preferences[repository.tridentUsesKey] ?: 0) + 1
            "shield" -> preferences[repository.shieldAbsorbedKey] = (preferences[repository.shieldAbsorbedKey] ?: 0) + 1
            "bats" -> preferences[repository.batUsesKey] = (preferences[repository.batUsesKey] ?: 0) + 1
            "horn" -> preferences[repository.hornSavedKey] = (preferences[repository.hornSavedKey] ?: 0) + 1
            "maneuver" -> preferences[repository.maneuverUsesKey] = (preferences[repository.maneuverUsesKey] ?: 0) + 1
            "dragons" -> preferences[repository.dragonUsesKey] = (preferences[repository.dragonUsesKey] ?: 0) + 1
        }
    }
}
