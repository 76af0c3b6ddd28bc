/*
 * Three difficulty levels, each carrying a Russian display title and a short description of how
 * that opponent shoots.
 */
package com.pelrofen.vikingbattle.domain.model

enum class Difficulty(
    val title: String,
    val description: String
) {
    EASY(
        title = "Легко",
        description = "Случайные выстрелы"
    ),

    MEDIUM(
        title = "Средне",
        description = "Добивает подбитые корабли"
    ),

    HARD(
        title = "Сложно",
        description = "Считает вероятности и применяет драконов"
    )
}
