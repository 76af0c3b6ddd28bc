/*
 * Five races, each paired with a display title written in Russian.
 */
package com.pelrofen.vikingbattle.domain.model

enum class Race(val title: String) {
    VIKING("Северяне"),
    ELF("Лесные эльфы"),
    ORC("Орки"),
    MERFOLK("Народ глубин"),
    PIRATE("Пираты")
}
