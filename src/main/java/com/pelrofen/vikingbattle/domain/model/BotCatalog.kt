/*
 * Builds the opponent list for one battle. The leader keyed to the campaign id, if any, goes
 * first, and shuffled vikings fill the rest up to the opponent count. Each becomes a BotProfile
 * with its position as id and the config's difficulty.
 */
package com.pelrofen.vikingbattle.domain.model

import kotlin.random.Random

object BotCatalog {
    private val vikings = listOf(
        Triple("Рагнар", "Волк не спрашивает, где брод.", Race.VIKING),
        Triple("Бьорн", "Мой щит помнит сотню бурь.", Race.VIKING),
        Triple("Флоки", "Ворон уже видел твой флот.", Race.VIKING),
        Triple("Ивар", "Лёд треснет первым.", Race.VIKING),
        Triple("Харальд", "Драккар идёт без карты.", Race.VIKING),
        Triple("Сигурд", "Дракон спит недолго.", Race.VIKING),
    )
    /**
     * Keyed by campaign id; an id without an entry gets vikings only.
     */
    private val campaignLeaders = mapOf(
        5 to Triple("Нимфаэль", "Туман не отдаёт своих теней.", Race.ELF),
        6 to Triple("Гракх", "Риф будет красным!", Race.ORC),
        8 to Triple("Моргана", "Прилив смоет ваши паруса.", Race.MERFOLK),
        10 to Triple("Королева Нейра", "Архипелаг помнит лишь одного владыку.", Race.MERFOLK),
    )

    fun forBattle(config: GameConfig, random: Random): List<BotProfile> {
        // The take trims a leader back off when opponentCount is zero.
        val selected = buildList {
            campaignLeaders[config.campaignId]?.let(::add)
            val remaining = vikings.shuffled(random).toMutableList()
            // Taking from the front of the shuffled copy means no viking repeats. The six vikings
            // plus any leader must cover opponentCount, or removeAt throws.
            while (size < config.opponentCount) add(remaining.removeAt(0))
        }.take(config.opponentCount)
        return selected.mapIndexed { index, (name, quote, race) ->
            BotProfile(index, name, race, config.difficulty, quote)
        }
    }
}
