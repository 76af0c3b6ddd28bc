/*
 * Holds the app's navigation route strings: fixed destinations, plus placement and battle
 * templates whose four path arguments are filled from a GameConfig.
 */
package com.pelrofen.vikingbattle.ui.navigation

import com.pelrofen.vikingbattle.domain.model.GameConfig

object Routes {
    const val HOME = "home"
    const val CAMPAIGNS = "campaigns"
    const val SETUP = "setup"
    /**
     * The placeholder order must match the order in which placement() writes the segments, or
     * values land in the wrong arguments.
     */
    const val PLACEMENT = "placement/{boardSize}/{opponents}/{difficulty}/{campaignId}"
    const val BATTLE = "battle/{boardSize}/{opponents}/{difficulty}/{campaignId}"

    const val MULTIPLAYER = "multiplayer"

    const val ACHIEVEMENTS = "achievements"
    const val GLOSSARY = "glossary"
    const val ARSENAL = "arsenal"

    // A missing campaign id is encoded as -1 in the route.
    fun placement(config: GameConfig): String =
        "placement/${config.boardSize}/${config.opponentCount}/${config.difficulty.name}/${config.campaignId?.toInt() ?: -1}"

    /**
     * This uses the same segment order as BATTLE, and the difficulty is written by its enum name.
     */
    fun battle(config: GameConfig): String =
        "battle/${config.boardSize}/${config.opponentCount}/${config.difficulty.name}/${config.campaignId?.toInt() ?: -1}"
}
