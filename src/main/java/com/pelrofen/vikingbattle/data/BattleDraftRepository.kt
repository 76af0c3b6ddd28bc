package com.pelrofen.vikingbattle.data

import com.pelrofen.vikingbattle.domain.model.BattleDraft
import com.pelrofen.vikingbattle.domain.model.GameConfig

/**
 * Single-slot holder for an already generated draft battle.
 */
class BattleDraftRepository {
    private var draft: BattleDraft? = null

    fun save(draft: BattleDraft) {
        // Replaces any earlier draft, so forConfig can only ever return the most recent one.
        this.draft = draft
    }

    /** Returns the draft only if it matches the requested configuration. */
    fun forConfig(config: GameConfig): BattleDraft? = draft?.takeIf { it.config == config }
}
