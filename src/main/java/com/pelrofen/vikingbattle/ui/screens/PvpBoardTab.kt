package com.pelrofen.vikingbattle.ui.screens

/**
 * ENEMY and OWN select which board the battle screen shows.
 */
private enum class PvpBoardTab { ENEMY, OWN }
