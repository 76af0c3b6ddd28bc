/*
 * Holds one glossary entry: a title, short and full descriptions, and a small preview board whose
 * layers are keyed by cell.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.domain.model.AttackKind
import com.pelrofen.vikingbattle.domain.model.CampaignHazard
import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.domain.model.Terrain

/**
 * Only the three texts are required; omitted layers fall back to waterTerrain() and empty sets or
 * maps.
 */
internal data class GlossaryEntry(
    val title: String,
    val shortDescription: String,
    val description: String,
    val terrain: Map<Cell, Terrain> = waterTerrain(),
    val ships: Set<Cell> = emptySet(),
    val attacks: Map<Cell, AttackKind> = emptyMap(),
    val sunkCells: Set<Cell> = emptySet(),
    val hazards: Map<Cell, CampaignHazard> = emptyMap()
)
