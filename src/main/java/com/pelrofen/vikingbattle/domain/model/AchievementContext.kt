/*
 * Snapshot of player stats and unlock flags that achievement predicates evaluate.
 */
package com.pelrofen.vikingbattle.domain.model

data class AchievementContext(
    val stats: PlayerStats,
    val completedCampaigns: Int,
    val arsenalUnlocked: Boolean,
    val campaignsUnlocked: Boolean
)
