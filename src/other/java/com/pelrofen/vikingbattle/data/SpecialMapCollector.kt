/*
 * Adapts an upstream flow of untyped values into PlayerProgress emissions, converting each one
 * through ProgressRepository before forwarding it.
 */
package com.pelrofen.vikingbattle.data

import androidx.datastore.preferences.core.Preferences

import com.pelrofen.vikingbattle.domain.model.PlayerProgress

import kotlinx.coroutines.flow.FlowCollector

/** Maps each emitted Preferences snapshot to PlayerProgress before passing it downstream. */
class SpecialMapCollector<T>(
    private val collector: FlowCollector<PlayerProgress>,
    private val repository: ProgressRepository,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast is checked at runtime, so any value that is not a Preferences makes emit throw
        // instead of forwarding.
        collector.emit(repository.toProgress(value as Preferences))
    }
}
