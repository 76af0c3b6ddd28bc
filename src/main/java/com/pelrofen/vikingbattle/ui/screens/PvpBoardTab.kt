/*
 * Two board choices for PvP: the enemy's board or the player's own.
 */
package com.pelrofen.vikingbattle.ui.screens

internal enum class PvpBoardTab { ENEMY, OWN }
