/*
 * Holds a player's completed campaigns, achievements, unlock flags, sound settings and
 * review-prompt state as one immutable value whose defaults describe a fresh player, with getters
 * deriving summary figures from it.
 */
package com.pelrofen.vikingbattle.domain.model

data class PlayerProgress(
    val completedCampaigns: Set<Int> = emptySet(),
    val achievements: Set<String> = emptySet(),
    val stats: PlayerStats = PlayerStats(),
    val campaignsUnlocked: Boolean = false,
    val arsenalUnlocked: Boolean = false,
    val additionalWeaponsUnlocked: Boolean = false,
    val soundEnabled: Boolean = true,
    val hitSoundsEnabled: Boolean = true,
    val reviewPromptCount: Int = 0,
    val reviewLastShownAt: Long = 0L,
    val reviewNeverAsk: Boolean = false,
    val reviewRating: Int = 0,
    val reviewFeedback: String = "",
    val reviewPending: Boolean = false,
    val reviewStoreOpenedAt: Long = 0L
) {
    /**
     * Float division, so completing 3 of 12 campaigns yields 0.25, and an empty campaign list
     * gives NaN instead of throwing.
     */
    val campaignsProgress: Float get() = completedCampaigns.size.toFloat() / Campaigns.all.size
    val battlesPlayed: Int get() = stats.battles
    val victories: Int get() = stats.wins
}
