/*
 * Groups achievements into fixed categories, each carrying the Russian heading text shown for it.
 */
package com.pelrofen.vikingbattle.domain.model

enum class AchievementCategory(val title: String) {
    COMBAT("БОЕВЫЕ ПОДВИГИ"),
    ACCURACY("МЕТКОСТЬ"),
    VICTORY("ПОБЕДЫ"),
    CAMPAIGN("КАМПАНИИ"),
    ABILITY("СПОСОБНОСТИ"),
    PVP("ИГРА С ДРУЗЬЯМИ"),
    JOURNEY("ПУТЬ КАПИТАНА")
}
