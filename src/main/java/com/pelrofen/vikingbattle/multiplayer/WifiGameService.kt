package com.pelrofen.vikingbattle.multiplayer

/**
 * Найденный в локальной сети сервер (хост с открытой комнатой).
 */
data class WifiGameService(
    val name: String,
    val host: String,
    val port: Int,
)
