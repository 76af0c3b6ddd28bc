/*
 * Holds one computer opponent's id, name, race, difficulty and quote.
 */
package com.pelrofen.vikingbattle.domain.model

data class BotProfile(
    val id: Int,
    val name: String,
    val race: Race,
    val difficulty: Difficulty,
    val quote: String,
)
