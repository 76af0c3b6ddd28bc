/*
 * Holds a player's lifetime battle, shooting and skill counters as one immutable value. Every
 * field defaults to zero or false, so a fresh instance stands for a new player. Accuracy is
 * computed from shots and hits rather than stored.
 */
package com.pelrofen.vikingbattle.domain.model

/**
 * As a data class, updates are made with copy, and equality compares every counter.
 */
data class PlayerStats(
    val battles: Int = 0,
    val wins: Int = 0,
    val losses: Int = 0,
    /** Campaign battles won. */
    val campaignWins: Int = 0,
    val pvpBattles: Int = 0,
    val pvpWins: Int = 0,
    val pvpWinsVsThree: Int = 0,
    val shots: Int = 0,
    val hits: Int = 0,
    val misses: Int = 0,
    val sunkShips: Int = 0,
    /** Enemy ships sunk by the dragon. */
    val sunkByDragon: Int = 0,
    /** Enemy ships sunk by the trident. */
    val sunkByTrident: Int = 0,
    val bestHitStreak: Int = 0,
    val currentHitStreak: Int = 0,
    val bestWinStreak: Int = 0,
    val currentWinStreak: Int = 0,
    val perfectWins: Int = 0,
    val winsEasy: Int = 0,
    val winsMedium: Int = 0,
    val winsHard: Int = 0,
    /** Largest board on which a battle has been won. */
    val maxBoardWin: Int = 0,
    val wonSmallBoard: Boolean = false,
    /** Most opponents faced in a single won battle. */
    val maxOpponentsWin: Int = 0,
    val maxRound: Int = 0,
    /** Cumulative activations of each skill. */
    val dragonUses: Int = 0,
    val batUses: Int = 0,
    val maneuverUses: Int = 0,
    val tridentUses: Int = 0,
    /** Cumulative hits absorbed by the shield. */
    val shieldAbsorbed: Int = 0,
    /** Cumulative amount saved by the horn. */
    val hornSaved: Int = 0
) {
    /**
     * Integer division truncates, so 7 hits from 9 shots gives 77; zero or negative shots give 0
     * instead of dividing by zero.
     */
    val accuracyPercent: Int
        get() = if (shots <= 0) 0 else hits * 100 / shots
}
