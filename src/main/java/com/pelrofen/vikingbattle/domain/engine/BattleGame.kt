package com.pelrofen.vikingbattle.domain.engine

import com.pelrofen.vikingbattle.domain.model.CampaignMechanic

/**
 * Private to this file, so only code in BattleGame.kt can read it.
 */
private const val ARSENAL_CHARGES = 3

/**
 * Legacy campaign mechanics.
 */
private val legacyMechanics: List<CampaignMechanic> = listOf(
    CampaignMechanic.MONSOON,
    CampaignMechanic.INK_CLOUDS,
    CampaignMechanic.SHARKS,
    CampaignMechanic.ICE_BLOCKADE,
    CampaignMechanic.LIVING_FOG,
    CampaignMechanic.ORC_RAGE,
    CampaignMechanic.GHOST_SHIP,
    CampaignMechanic.TIDE_HEART,
    CampaignMechanic.DRAGON_FIRE,
)
