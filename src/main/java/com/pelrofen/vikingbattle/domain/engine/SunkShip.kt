package com.pelrofen.vikingbattle.domain.engine

/** Информация о затопленном корабле. [byDragon] — потоплен ли он драконами. */
data class SunkShip(val name: String, val byDragon: Boolean)
