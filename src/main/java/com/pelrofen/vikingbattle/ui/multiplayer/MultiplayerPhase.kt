/*
 * Five session phases, SETUP through FINISHED, plus ERROR.
 */
package com.pelrofen.vikingbattle.ui.multiplayer

enum class MultiplayerPhase {
    SETUP,
    CONNECTING,
    BATTLE,
    FINISHED,
    ERROR,
}
