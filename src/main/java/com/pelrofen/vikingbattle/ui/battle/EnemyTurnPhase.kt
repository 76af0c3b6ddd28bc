/*
 * Four enemy-turn phases, declared from IDLE through RETURN_TO_TARGET; ordinals follow this order.
 */
package com.pelrofen.vikingbattle.ui.battle

enum class EnemyTurnPhase {
    IDLE,
    PREPARING_ATTACK,
    SHOWING_IMPACT,
    RETURN_TO_TARGET,
}
