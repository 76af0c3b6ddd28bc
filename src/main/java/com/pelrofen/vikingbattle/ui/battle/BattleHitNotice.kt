/*
 * Immutable record of a battle hit: numeric id, title and action text.
 */
package com.pelrofen.vikingbattle.ui.battle

data class BattleHitNotice(
    val id: Long,
    val title: String,
    val action: String,
)
