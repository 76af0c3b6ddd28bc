/*
 * Defines the fixed set of achievements as a list of records, each with an id, a title, a
 * description, a rune glyph, a category and a predicate over an AchievementContext. Every
 * predicate only reads the context it is given, mostly comparing a cumulative counter with `>=`,
 * and keeps no state of its own, so it gives the same answer for the same context however often it
 * runs. Lookup by id goes through `all`, and the init block checks on first access that no two
 * entries share an id.
 */
package com.pelrofen.vikingbattle.domain.model

/**
 * Каталог достижений. Критерии — предикаты над накопленным
 * [AchievementContext]; новые достижения добавляются записью в [all].
 */
object Achievements {

    /**
     * These constants are not used when `all` is built, because every entry there repeats its id
     * as a literal, so a constant only finds its entry through byId while its value matches that
     * literal exactly.
     */
    const val DRAGON_FLAME = "dragon_flame"      // Драконье пламя
    const val SHERLOCK = "sherlock"              // Шерлок Холмс
    const val MASTER_MANEUVER = "master_maneuver" // Мастер манёвра
    const val FIRST_BLOOD = "first_blood"        // Первая кровь
    const val KING_OF_THE_HILL = "king_of_the_hill" // Царь горы

    /**
     * Entries are kept in the order they are written, and byId returns the first match. Thresholds
     * use `>=`, so the lower tiers stay met once a higher one is reached: with sunkShips = 30,
     * first_blood, sunk_10 and sunk_25 are all true and sunk_50 is not. Rune glyphs repeat across
     * entries (for example "ᛟ" appears several times), so only the id identifies an entry. The
     * king_of_the_hill lambda reads Campaigns.all.size each time it runs, not when this list is
     * built, so its target follows that list's current size. The accuracy entries also need a
     * minimum shot count: 20 shots at 60% fails accuracy_50, because 20 < 40, even though the
     * percentage passes. board_8 reads a boolean flag, while board_32 compares maxBoardWin against
     * 32.
     */
    val all: List<Achievement> = listOf(
        achievement("first_blood", "Первая кровь", "Потопить первый вражеский корабль.", "ᚱ", AchievementCategory.COMBAT) { it.stats.sunkShips >= 1 },
        achievement("dragon_flame", "Драконье пламя", "Уничтожить корабль ударом драконов.", "ᛟ", AchievementCategory.ABILITY) { it.stats.sunkByDragon >= 1 },
        achievement("sherlock", "Шерлок Холмс", "Обнаружить вражеский корабль летучими мышами.", "ᛒ", AchievementCategory.ABILITY) { it.stats.batUses >= 1 },
        achievement("master_maneuver", "Мастер манёвра", "Успешно переместить свой корабль.", "ᛏ", AchievementCategory.ABILITY) { it.stats.maneuverUses >= 1 },
        achievement("king_of_the_hill", "Царь горы", "Пройти все 10 историй архипелага.", "ᚲ", AchievementCategory.CAMPAIGN) { it.completedCampaigns >= Campaigns.all.size },

        achievement("sunk_10", "Десятник", "Потопить 10 вражеских кораблей.", "ᚠ", AchievementCategory.COMBAT) { it.stats.sunkShips >= 10 },
        achievement("sunk_25", "Морской охотник", "Потопить 25 вражеских кораблей.", "ᚢ", AchievementCategory.COMBAT) { it.stats.sunkShips >= 25 },
        achievement("sunk_50", "Гроза Архипелага", "Потопить 50 вражеских кораблей.", "ᚦ", AchievementCategory.COMBAT) { it.stats.sunkShips >= 50 },
        achievement("sunk_100", "Легенда морей", "Потопить 100 вражеских кораблей.", "ᚨ", AchievementCategory.COMBAT) { it.stats.sunkShips >= 100 },
        achievement("sunk_250", "Пожиратель флотов", "Потопить 250 вражеских кораблей.", "ᚷ", AchievementCategory.COMBAT) { it.stats.sunkShips >= 250 },

        achievement("hit_1", "Первое попадание", "Попасть по вражескому кораблю.", "ᚹ", AchievementCategory.ACCURACY) { it.stats.hits >= 1 },
        achievement("hit_10", "Твёрдая рука", "Попасть по врагу 10 раз.", "ᚺ", AchievementCategory.ACCURACY) { it.stats.hits >= 10 },
        achievement("hit_50", "Наводчик", "Попасть по врагу 50 раз.", "ᚾ", AchievementCategory.ACCURACY) { it.stats.hits >= 50 },
        achievement("hit_100", "Морской снайпер", "Попасть по врагу 100 раз.", "ᛁ", AchievementCategory.ACCURACY) { it.stats.hits >= 100 },
        achievement("accuracy_50", "Без промаха", "Достичь меткости 50% при 40+ выстрелах.", "ᛃ", AchievementCategory.ACCURACY) { it.stats.shots >= 40 && it.stats.accuracyPercent >= 50 },
        achievement("accuracy_70", "Соколиный глаз", "Достичь меткости 70% при 50+ выстрелах.", "ᛇ", AchievementCategory.ACCURACY) { it.stats.shots >= 50 && it.stats.accuracyPercent >= 70 },
        achievement("miss_50", "Море прощает", "Промахнуться 50 раз и не сдаться.", "ᛈ", AchievementCategory.ACCURACY) { it.stats.misses >= 50 },
        achievement("streak_5", "Серия из пяти", "Попасть 5 раз подряд за один бой.", "ᛉ", AchievementCategory.ACCURACY) { it.stats.bestHitStreak >= 5 },
        achievement("streak_10", "Неотвратимый", "Попасть 10 раз подряд за один бой.", "ᛊ", AchievementCategory.ACCURACY) { it.stats.bestHitStreak >= 10 },
        achievement("streak_15", "Кара небес", "Попасть 15 раз подряд за один бой.", "ᛖ", AchievementCategory.ACCURACY) { it.stats.bestHitStreak >= 15 },

        achievement("battles_10", "Обстрелянный", "Провести 10 боёв.", "ᛗ", AchievementCategory.JOURNEY) { it.stats.battles >= 10 },
        achievement("battles_25", "Ветеран", "Провести 25 боёв.", "ᛚ", AchievementCategory.JOURNEY) { it.stats.battles >= 25 },
        achievement("battles_50", "Соль и сталь", "Провести 50 боёв.", "ᛜ", AchievementCategory.JOURNEY) { it.stats.battles >= 50 },

        achievement("wins_1", "Первая победа", "Выиграть первый бой.", "ᛞ", AchievementCategory.VICTORY) { it.stats.wins >= 1 },
        achievement("wins_5", "Удачливый капитан", "Выиграть 5 боёв.", "ᛟ", AchievementCategory.VICTORY) { it.stats.wins >= 5 },
        achievement("wins_10", "Адмирал", "Выиграть 10 боёв.", "ᚠ", AchievementCategory.VICTORY) { it.stats.wins >= 10 },
        achievement("wins_25", "Гроза флотов", "Выиграть 25 боёв.", "ᚢ", AchievementCategory.VICTORY) { it.stats.wins >= 25 },
        achievement("wins_50", "Владыка морей", "Выиграть 50 боёв.", "ᚦ", AchievementCategory.VICTORY) { it.stats.wins >= 50 },
        achievement("perfect_1", "Безупречно", "Выиграть бой, не потеряв ни одного корабля.", "ᚨ", AchievementCategory.VICTORY) { it.stats.perfectWins >= 1 },
        achievement("perfect_5", "Неприкосновенный флот", "Выиграть 5 боёв без потерь.", "ᚱ", AchievementCategory.VICTORY) { it.stats.perfectWins >= 5 },
        achievement("win_streak_3", "На волне", "Выиграть 3 боя подряд.", "ᚲ", AchievementCategory.VICTORY) { it.stats.bestWinStreak >= 3 },
        achievement("win_streak_5", "Неудержимый", "Выиграть 5 боёв подряд.", "ᚷ", AchievementCategory.VICTORY) { it.stats.bestWinStreak >= 5 },
        achievement("board_8", "Мал, да удал", "Выиграть бой на поле 8×8.", "ᚹ", AchievementCategory.VICTORY) { it.stats.wonSmallBoard },
        achievement("board_32", "Большая охота", "Выиграть бой на поле 32×32.", "ᚺ", AchievementCategory.VICTORY) { it.stats.maxBoardWin >= GameConfig.MAX_BOARD_SIZE },
        achievement("opponents_2", "Против двоих", "Выиграть бой против двух противников.", "ᚾ", AchievementCategory.VICTORY) { it.stats.maxOpponentsWin >= 2 },
        achievement("opponents_3", "Против троих", "Выиграть бой против трёх противников.", "ᛁ", AchievementCategory.VICTORY) { it.stats.maxOpponentsWin >= 3 },
        achievement("win_easy", "Разминка", "Выиграть бой на лёгкой сложности.", "ᛃ", AchievementCategory.VICTORY) { it.stats.winsEasy >= 1 },
        achievement("win_medium", "Достойный соперник", "Выиграть бой на средней сложности.", "ᛇ", AchievementCategory.VICTORY) { it.stats.winsMedium >= 1 },
        achievement("win_hard", "Железная воля", "Выиграть бой на сложной сложности.", "ᛈ", AchievementCategory.VICTORY) { it.stats.winsHard >= 1 },
        achievement("win_hard_5", "Покоритель сложных", "Выиграть 5 боёв на сложной сложности.", "ᛉ", AchievementCategory.VICTORY) { it.stats.winsHard >= 5 },

        // ---------- Кампании ----------
        achievement("campaign_1", "Первая история", "Пройти первую кампанию.", "ᛊ", AchievementCategory.CAMPAIGN) { it.completedCampaigns >= 1 },
        achievement("campaign_3", "Три легенды", "Пройти 3 кампании.", "ᛖ", AchievementCategory.CAMPAIGN) { it.completedCampaigns >= 3 },
        achievement("campaign_5", "Полпути", "Пройти 5 кампаний.", "ᛗ", AchievementCategory.CAMPAIGN) { it.completedCampaigns >= 5 },
        achievement("campaign_7", "Семь ветров", "Пройти 7 кампаний.", "ᛚ", AchievementCategory.CAMPAIGN) { it.completedCampaigns >= 7 },

        // ---------- Способности ----------
        achievement("dragons_10", "Повелитель драконов", "Использовать драконов 10 раз.", "ᛜ", AchievementCategory.ABILITY) { it.stats.dragonUses >= 10 },
        achievement("dragons_30", "Драконья буря", "Использовать драконов 30 раз.", "ᛞ", AchievementCategory.ABILITY) { it.stats.dragonUses >= 30 },
        achievement("bats_10", "Эхолот", "Использовать эхолокацию 10 раз.", "ᛟ", AchievementCategory.ABILITY) { it.stats.batUses >= 10 },
        achievement("maneuvers_10", "Мастер тактики", "Сделать 10 манёвров.", "ᚢ", AchievementCategory.ABILITY) { it.stats.maneuverUses >= 10 },

        achievement("trident_10", "Владыка трезубца", "Использовать трезубец 10 раз.", "ᚦ", AchievementCategory.ABILITY) { it.stats.tridentUses >= 10 },
        achievement("shield_5", "Несокрушимый", "Поглотить щитом 5 ударов противника.", "ᚱ", AchievementCategory.ABILITY) { it.stats.shieldAbsorbed >= 5 },
        achievement("horn_5", "Голос Одина", "Сохранить ход рогом 5 раз.", "ᚲ", AchievementCategory.ABILITY) { it.stats.hornSaved >= 5 },

        achievement("trident_sunk_5", "Прошитый флот", "Потопить трезубцем 5 кораблей.", "ᚷ", AchievementCategory.ABILITY) { it.stats.sunkByTrident >= 5 },
        achievement("dragon_sunk_10", "Пепел на воде", "Потопить драконами 10 кораблей.", "ᚹ", AchievementCategory.ABILITY) { it.stats.sunkByDragon >= 10 },

        // ---------- PvP ----------
        achievement("pvp_1", "Встреча с другом", "Провести бой в режиме «Игра с друзьями».", "ᚺ", AchievementCategory.PVP) { it.stats.pvpBattles >= 1 },
        achievement("pvp_win_1", "Первый трофей", "Выиграть PvP-бой.", "ᚾ", AchievementCategory.PVP) { it.stats.pvpWins >= 1 },
        achievement("pvp_win_5", "Дуэлянт", "Выиграть 5 PvP-боёв.", "ᛁ", AchievementCategory.PVP) { it.stats.pvpWins >= 5 },
        achievement("pvp_win_3", "Не по зубам", "Выиграть PvP против трёх живых игроков.", "ᛃ", AchievementCategory.PVP) { it.stats.pvpWinsVsThree >= 1 },

        achievement("round_15", "Долгая осада", "Дожить до 15-го раунда боя.", "ᛇ", AchievementCategory.JOURNEY) { it.stats.maxRound >= 15 },
        achievement("arsenal_open", "Полный арсенал", "Открыть полный пак оружия.", "ᛈ", AchievementCategory.JOURNEY) { it.arsenalUnlocked },
        achievement("campaigns_open", "Щедрый капитан", "Открыть все сюжетные кампании.", "ᛉ", AchievementCategory.JOURNEY) { it.campaignsUnlocked }
    )

    /**
     * Passes its arguments unchanged and in the same order as positional arguments to the
     * Achievement constructor. Reordering either parameter list silently swaps title, description
     * or rune, because all three are Strings and still type-check.
     */
    private fun achievement(
        id: String,
        title: String,
        description: String,
        rune: String,
        category: AchievementCategory,
        test: (AchievementContext) -> Boolean,
    ) = Achievement(id, title, description, rune, category, test)

    /**
     * Scans `all` in a straight line and returns null for an unknown id. Because the init block
     * rejects duplicates, at most one entry can match.
     */
    fun byId(id: String): Achievement? = all.find { it.id == id }

    /**
     * Kotlin runs object property initializers and init blocks in the order they appear in the
     * source. This check must therefore stay below the declaration of `all`, or it would read the
     * property before it is set.
     */
    init {
        // Collecting the ids into a set drops repeats, so the sizes differ exactly when an id
        // occurs twice: ids [a, b, a] give a set of size 2 against a list of size 3. The check
        // then fails, and require throws IllegalArgumentException during object initialization. On
        // the JVM this reaches the first code that touches Achievements wrapped in an
        // ExceptionInInitializerError.
        require(all.map { it.id }.toSet().size == all.size) { "Achievement ids must be unique" }
    }
}
