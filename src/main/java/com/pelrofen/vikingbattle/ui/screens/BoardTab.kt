/*
 * Two constants telling the enemy board apart from the player's own.
 */
package com.pelrofen.vikingbattle.ui.screens

internal enum class BoardTab { ENEMY, OWN }
