/*
 * Holds the fixed, ordered list of arsenal abilities described to the player. Each entry is an
 * ArsenalItem. The first three leave additional at its false default, and the last three set it to
 * true, marking them as the additional weapons.
 */
package com.pelrofen.vikingbattle.domain.model

/**
 * As a Kotlin object, the list is built once on first access and shared by every caller.
 */
object ArsenalCatalog {
    /**
     * Read-only list kept in written order. ArsenalItem has no id, so entries are told apart only
     * by position and their text fields.
     */
    val items = listOf(
        ArsenalItem(
            rune = "ᛟ",
            title = "Драконы",
            subtitle = "Три удара по случайным клеткам",
            description = "Бомбардировка наносит урон по трём случайным клеткам выбранного противника."
        ),
        ArsenalItem(
            rune = "ᛒ",
            title = "Летучие мыши",
            subtitle = "Эхолокация на 3 секунды",
            description = "На короткое время раскрывает один живой корабль выбранного противника."
        ),
        ArsenalItem(
            rune = "ᛏ",
            title = "Манёвр",
            subtitle = "Перестановка своего корабля",
            description = "Перемещает ваш корабль на свободную необстрелянную позицию."
        ),
        ArsenalItem(
            rune = "ᛉ",
            title = "Щит Валгаллы",
            subtitle = "Поглощает следующее попадание",
            description = "Следующий удар противника по вашему флоту не уничтожает секцию, а расходует щит.",
            additional = true
        ),
        ArsenalItem(
            rune = "ᛁ",
            title = "Трезубец глубин",
            subtitle = "Удар по линии из трёх клеток",
            description = "Выберите горизонтальную или вертикальную линию на поле противника и обстреляйте три клетки.",
            additional = true
        ),
        ArsenalItem(
            rune = "ᚨ",
            title = "Рог Одина",
            subtitle = "Сохраняет ход после промаха",
            description = "Если следующий выстрел не попадёт, ход останется у вас; при попадании работает обычное правило.",
            additional = true
        )
    )
}

/*
 * Extension functions that answer access questions for a PlayerProgress: whether the whole arsenal
 * is open, and which CampaignAccess state a campaign has.
 */
/**
 * True when either flag is set.
 */
fun PlayerProgress.hasFullArsenalAccess(): Boolean =
    arsenalUnlocked || additionalWeaponsUnlocked

// Campaigns must be completed in ascending id order once campaigns are unlocked.
fun PlayerProgress.campaignAccess(campaignId: Int): CampaignAccess {
    val ordered = Campaigns.all.sortedBy { it.id }
    // This is -1 for an id missing from Campaigns.all, which returns PAYMENT_REQUIRED even before
    // the unlock flags are checked.
    val targetIndex = ordered.indexOfFirst { it.id == campaignId }
    if (targetIndex < 0) return CampaignAccess.PAYMENT_REQUIRED
    if (!campaignsUnlocked && !GameDebugFlags.unlockCampaigns) return CampaignAccess.PAYMENT_REQUIRED
    // Checked before the sequence rule, so a completed campaign stays COMPLETED even if earlier
    // ones are not.
    if (campaignId in completedCampaigns) return CampaignAccess.COMPLETED
    val previousIds = ordered.take(targetIndex).map { it.id }
    // With ids 1, 2, 3 and only 1 completed, campaign 3 sees [1, 2], misses 2 and is
    // LOCKED_BY_SEQUENCE. The first campaign has an empty list, so all() makes it AVAILABLE.
    return if (previousIds.all { it in completedCampaigns }) CampaignAccess.AVAILABLE else CampaignAccess.LOCKED_BY_SEQUENCE
}
