package com.pelrofen.vikingbattle.domain.model

/** Фаза боя. */
enum class BattlePhase { PLAYER_TURN, ENEMY_TURN, VICTORY, DEFEAT }
