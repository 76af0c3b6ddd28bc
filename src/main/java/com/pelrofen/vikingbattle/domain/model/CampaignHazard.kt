/*
 * Enumerates four hazard kinds: ink, fog, shark and fire.
 */
package com.pelrofen.vikingbattle.domain.model

enum class CampaignHazard { INK, FOG, SHARK, FIRE }
