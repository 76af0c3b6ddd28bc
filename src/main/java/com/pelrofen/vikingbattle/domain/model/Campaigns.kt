/*
 * Holds the fixed catalogue of ten campaigns, listed in id order, and finds one by its id. Each
 * entry bundles display text, a board size, an opponent count, a difficulty, a reward label and a
 * CampaignMechanic, and each id from 1 to 10 is used once. Board sizes never shrink as ids rise,
 * going from 9 to 26, and opponent counts stay at 1 or 2. So every entry falls inside the ranges
 * GameConfig enforces (8..32 boards, 1..3 opponents). The list is built once, on first access to
 * the object, and is exposed as a read-only List.
 */
package com.pelrofen.vikingbattle.domain.model

object Campaigns {

    /**
     * Only campaign 1 is EASY, 2 to 4 are MEDIUM and 5 to 10 are HARD. Campaigns 4, 6, 8, 9 and 10
     * face two opponents, and no two entries share a mechanic.
     */
    val all = listOf(
        Campaign(
            id = 1,
            title = "Завоевание Индийского океана",
            description = "Флот ярла ищет новый торговый путь среди коралловых рифов.",
            boardSize = 9,
            opponents = 1,
            difficulty = Difficulty.EASY,
            reward = "Драконьи камни",
            mechanic = CampaignMechanic.MONSOON
        ),
        Campaign(
            id = 2,
            title = "Восстание пиратов-кальмаров",
            description = "Кальмары захватили гавани и требуют дань чернилами.",
            boardSize = 10,
            opponents = 1,
            difficulty = Difficulty.MEDIUM,
            reward = "Чернильный флаг",
            mechanic = CampaignMechanic.INK_CLOUDS
        ),
        Campaign(
            id = 3,
            title = "Круиз мечты с акулами",
            description = "Пока богачи пьют ром, акулы уже окружили караван.",
            boardSize = 12,
            opponents = 1,
            difficulty = Difficulty.MEDIUM,
            reward = "Акулий клык",
            mechanic = CampaignMechanic.SHARKS
        ),
        Campaign(
            id = 4,
            title = "Ледяной поход ярла Ивара",
            description = "Драккары вмерзают в лёд, но Ивар не отступает.",
            boardSize = 12,
            opponents = 2,
            difficulty = Difficulty.MEDIUM,
            reward = "Ледяная корона",
            mechanic = CampaignMechanic.ICE_BLOCKADE
        ),
        Campaign(
            id = 5,
            title = "Эльфийские туманы",
            description = "Туман скрывает белоснежные корабли и древнюю магию.",
            boardSize = 14,
            opponents = 1,
            difficulty = Difficulty.HARD,
            reward = "Лунный компас",
            mechanic = CampaignMechanic.LIVING_FOG
        ),
        Campaign(
            id = 6,
            title = "Орки у Кровавого рифа",
            description = "Два орочьих вождя делят риф, а вам достаются обломки.",
            boardSize = 15,
            opponents = 2,
            difficulty = Difficulty.HARD,
            reward = "Кровавый парус",
            mechanic = CampaignMechanic.ORC_RAGE
        ),
        Campaign(
            id = 7,
            title = "Призрак Семи Ветров",
            description = "Корабль-призрак стреляет прежде, чем его успевают увидеть.",
            boardSize = 18,
            opponents = 1,
            difficulty = Difficulty.HARD,
            reward = "Проклятый штурвал",
            mechanic = CampaignMechanic.GHOST_SHIP
        ),
        Campaign(
            id = 8,
            title = "Сердце Морской Королевы",
            description = "Народ глубин поднял водовороты против вашего флота.",
            boardSize = 20,
            opponents = 2,
            difficulty = Difficulty.HARD,
            reward = "Жемчужина приливов",
            mechanic = CampaignMechanic.TIDE_HEART
        ),
        Campaign(
            id = 9,
            title = "Последний дракон Архипелага",
            description = "Последний дракон пробудился под чёрным айсбергом.",
            boardSize = 24,
            opponents = 2,
            difficulty = Difficulty.HARD,
            reward = "Драконья чешуя",
            mechanic = CampaignMechanic.DRAGON_FIRE
        ),
        Campaign(
            id = 10,
            title = "Трон Легенд",
            description = "Все легенды архипелага сходятся в одной финальной битве.",
            boardSize = 26,
            opponents = 2,
            difficulty = Difficulty.HARD,
            reward = "Трон Архипелага",
            mechanic = CampaignMechanic.LEGACY
        )
    )

    /**
     * Scans the list in order and returns the first entry with a matching id, so an id outside
     * 1..10, such as 0 or 11, yields null.
     */
    fun byId(id: Int): Campaign? = all.firstOrNull { it.id == id }
}
