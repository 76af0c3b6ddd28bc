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
