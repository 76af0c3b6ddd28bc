/*
 * Holds one campaign's settings: board size, opponent count, difficulty, reward text and special
 * mechanic.
 */
package com.pelrofen.vikingbattle.domain.model

data class Campaign(
    val id: Int,
    val title: String,
    val description: String,
    val boardSize: Int,
    val opponents: Int,
    val difficulty: Difficulty,
    val reward: String,
    val mechanic: CampaignMechanic,
)
