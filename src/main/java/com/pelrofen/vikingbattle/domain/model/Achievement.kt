/*
 * Describes one achievement; its isUnlocked predicate decides unlock status from an
 * AchievementContext.
 */
package com.pelrofen.vikingbattle.domain.model

data class Achievement(
    val id: String,
    val title: String,
    val description: String,
    val rune: String,
    val category: AchievementCategory,
    val isUnlocked: (AchievementContext) -> Boolean
)
