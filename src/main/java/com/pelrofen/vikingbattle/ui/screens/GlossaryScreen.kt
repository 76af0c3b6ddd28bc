/*
 * Builds a scrollable glossary screen that shows each game element as a small read-only 3×3 board
 * preview next to its title and descriptions. Four fixed entry lists (fleet, terrain, shot marks
 * and campaign hazards) go through glossarySection, which adds a gold heading item and then one
 * GlossaryCard per entry to the LazyColumn. Each card passes the entry's ships, terrain, attacks,
 * sunk cells and hazards straight to BattleBoard, with board size 3. Helper functions build the
 * preview maps from an all-water 3×3 grid. They either replace one cell with a terrain type or put
 * one hazard on every cell.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelrofen.vikingbattle.domain.model.AttackKind
import com.pelrofen.vikingbattle.domain.model.CampaignHazard
import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.domain.model.Terrain
import com.pelrofen.vikingbattle.ui.components.BattleBoard
import com.pelrofen.vikingbattle.ui.components.OceanBackdrop
import com.pelrofen.vikingbattle.ui.components.ParchmentPanel
import com.pelrofen.vikingbattle.ui.components.ScreenHeader
import com.pelrofen.vikingbattle.ui.theme.foam
import com.pelrofen.vikingbattle.ui.theme.gold
import com.pelrofen.vikingbattle.ui.theme.parchment

/**
 * Cells are row then column on the 3×3 preview, so the straight ship fills the middle row. The
 * broken ship adds the top-left cell to make an L. Omitted fields fall back to GlossaryEntry's
 * defaults. The sunk entry repeats its three ship cells in sunkCells, so every section is drawn as
 * sunk.
 */
private val fleetEntries = listOf(
    GlossaryEntry(
        title = "Прямой корабль",
        shortDescription = "2–5 клеток",
        description = "Каждая занятая клетка — отдельная секция. Попадание отмечается огнём.",
        ships = setOf(Cell(1, 0), Cell(1, 1), Cell(1, 2))
    ),
    GlossaryEntry(
        title = "Ломаный корабль",
        shortDescription = "Г-образный или зигзаг",
        description = "Секции могут поворачивать. Корабль всё равно занимает одну клетку на секцию.",
        ships = setOf(Cell(0, 0), Cell(1, 0), Cell(1, 1), Cell(1, 2))
    ),
    GlossaryEntry(
        title = "Морской конь",
        shortDescription = "2 клетки",
        description = "Двухпалубный корабль. На поле выглядит как две соединённые секции.",
        ships = setOf(Cell(1, 0), Cell(1, 1))
    ),
    GlossaryEntry(
        title = "Боевая шлюпка",
        shortDescription = "1 клетка",
        description = "Самая маленькая цель. Чтобы потопить её, достаточно одного точного выстрела.",
        ships = setOf(Cell(1, 1))
    ),
    GlossaryEntry(
        title = "Потопленный корабль",
        shortDescription = "Все секции поражены",
        description = "Корабль остаётся на карте с крестом и занимает свои клетки до конца боя.",
        ships = setOf(Cell(1, 0), Cell(1, 1), Cell(1, 2)),
        sunkCells = setOf(Cell(1, 0), Cell(1, 1), Cell(1, 2))
    )
)

/**
 * Each entry puts its terrain only on the centre cell (1, 1), so the other eight cells stay water
 * and the obstacle is shown surrounded by sea.
 */
private val terrainEntries = listOf(
    GlossaryEntry(
        title = "Остров",
        shortDescription = "Непроходимая суша",
        description = "Блокирует выстрелы и мешает ставить корабли. Вокруг острова остаются проходы.",
        terrain = terrainAt(Cell(1, 1), Terrain.ISLAND)
    ),
    GlossaryEntry(
        title = "Айсберг",
        shortDescription = "Ледяная преграда",
        description = "Блокирует клетку и иногда дрейфует на соседнюю свободную клетку моря.",
        terrain = terrainAt(Cell(1, 1), Terrain.ICEBERG)
    ),
    GlossaryEntry(
        title = "Водоворот",
        shortDescription = "Морская ловушка",
        description = "Затягивает соседний корабль и смещает его на одну клетку. Анимация вращается.",
        terrain = terrainAt(Cell(1, 1), Terrain.WHIRLPOOL)
    )
)

/**
 * The miss entry has no ship under its mark. The hit and dragon entries put a one-cell ship on the
 * same centre cell as the attack, so the marker is drawn over a ship section.
 */
private val markEntries = listOf(
    GlossaryEntry(
        title = "Промах",
        shortDescription = "Пустая вода",
        description = "Выстрел ушёл в море. Эта клетка уже не может быть целью повторно.",
        attacks = mapOf(Cell(1, 1) to AttackKind.MISS)
    ),
    GlossaryEntry(
        title = "Попадание",
        shortDescription = "Секция корабля поражена",
        description = "Огненный маркер показывает повреждённую секцию. Если поражены все секции, корабль тонет.",
        ships = setOf(Cell(1, 1)),
        attacks = mapOf(Cell(1, 1) to AttackKind.HIT)
    ),
    GlossaryEntry(
        title = "Атака драконов",
        shortDescription = "Каменный удар сверху",
        description = "Ромбовидный огненный маркер отличает драконью бомбардировку от обычного выстрела.",
        ships = setOf(Cell(1, 1)),
        attacks = mapOf(Cell(1, 1) to AttackKind.DRAGON)
    )
)

/**
 * Ink, fog and fire cover all nine preview cells through hazardArea, while the shark sits only on
 * the centre cell. No terrain is passed, so the board uses the entry's default terrain.
 */
private val hazardEntries = listOf(
    GlossaryEntry(
        title = "Чернильное облако",
        shortDescription = "Блокирует обстрел",
        description = "Появляется вокруг потопленного корабля в кампании с кальмарами и закрывает клетки.",
        hazards = hazardArea(CampaignHazard.INK)
    ),
    GlossaryEntry(
        title = "Живой туман",
        shortDescription = "Движущаяся зона",
        description = "Смещается каждый раунд. По клеткам тумана нельзя стрелять — его нужно обходить.",
        hazards = hazardArea(CampaignHazard.FOG)
    ),
    GlossaryEntry(
        title = "Акула",
        shortDescription = "Повреждает корабль",
        description = "Плавает по воде и атакует корабль на своей клетке. Выстрел по акуле отпугивает её.",
        hazards = mapOf(Cell(1, 1) to CampaignHazard.SHARK)
    ),
    GlossaryEntry(
        title = "Огненная зона",
        shortDescription = "Взрыв на следующем ходу",
        description = "Дракон заранее отмечает 3×3 клетки. Уводите корабли из пульсирующей зоны.",
        hazards = hazardArea(CampaignHazard.FIRE)
    )
)

/**
 * Holds no state of its own; onBack is only forwarded to the header's back action.
 */
@Composable
fun GlossaryScreen(onBack: () -> Unit) {
    OceanBackdrop(modifier = Modifier.fillMaxSize()) {
        // safeDrawingPadding is applied inside the backdrop, so the backdrop can fill the whole
        // screen while the list keeps clear of system bars and cutouts.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item {
                ScreenHeader(
                    title = "Глоссарий",
                    subtitle = "Как выглядят и работают элементы морского боя.",
                    onBack = onBack
                )
            }
            // The spacedBy gap applies on both sides of this spacer. That gives 10 + 2 + 10 = 22
            // dp between the header and the first section title, against 10 dp between other
            // items.
            item {
                Spacer(modifier = Modifier.height(2.dp))
            }

            // The order of these calls sets the order of sections on screen, because each call
            // appends its items to the end of the list.
            glossarySection("ФЛОТ", fleetEntries)
            glossarySection("ЛАНДШАФТ", terrainEntries)
            glossarySection("МЕТКИ ВЫСТРЕЛОВ", markEntries)
            glossarySection("ОПАСНЫЕ ЗОНЫ КАМПАНИЙ", hazardEntries)
        }
    }
}

/**
 * Declared on LazyListScope rather than as a composable, so it can add lazy items directly into
 * the caller's LazyColumn.
 */
private fun LazyListScope.glossarySection(
    title: String,
    entries: List<GlossaryEntry>
) {
    // The 8 dp top padding adds to the list's 10 dp spacing, which separates each heading from the
    // last card of the previous section.
    item {
        Text(
            text = title,
            color = gold,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.padding(top = 8.dp, bottom = 1.dp)
        )
    }
    // Adds one lazy item per entry, in list order.
    items(entries) { entry ->
        GlossaryCard(entry)
    }
}

/**
 * Lays out a fixed 112 dp preview board and a text column side by side inside a parchment panel.
 */
@Composable
private fun GlossaryCard(entry: GlossaryEntry) {
    ParchmentPanel(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(11.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Read-only preview board: cell taps do nothing
            BattleBoard(
                boardSize = 3,
                terrain = entry.terrain,
                visibleShips = entry.ships,
                attacks = entry.attacks,
                sunkCells = entry.sunkCells,
                highlightedCells = emptySet(),
                impactCells = emptySet(),
                hazards = entry.hazards,
                interactive = false,
                onCellTap = {},
                modifier = Modifier.size(112.dp),
                contentDescription = "Пример: ${entry.title}"
            )

            // weight(1f) gives the text column all the width left after the 112 dp board and the
            // 12 dp gap, so long descriptions wrap instead of pushing the board off screen.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = entry.title,
                    style = MaterialTheme.typography.titleMedium,
                    color = parchment
                )
                Text(
                    text = entry.shortDescription,
                    color = gold,
                    style = MaterialTheme.typography.labelLarge
                )
                Text(
                    text = entry.description,
                    color = foam.copy(alpha = 0.72f),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(top = 3.dp)
                )
            }
        }
    }
}

/**
 * Returns a new nine-entry map on each call, covering rows and columns 0 to 2. This matches the
 * boardSize of 3 used by the preview.
 */
internal fun waterTerrain(): Map<Cell, Terrain> =
    buildMap {
        for (row in 0 until 3) {
            for (col in 0 until 3) {
                put(Cell(row, col), Terrain.WATER)
            }
        }
    }

/**
 * Copies the water grid, then overwrites one key. For example, terrainAt(Cell(1, 1),
 * Terrain.ISLAND) gives eight WATER cells and one ISLAND. A cell outside 0..2 would add a tenth
 * key instead of replacing one.
 */
private fun terrainAt(cell: Cell, terrain: Terrain): Map<Cell, Terrain> =
    waterTerrain().toMutableMap().apply { put(cell, terrain) }

/**
 * Only the grid's keys are used, so the result maps all nine cells to the same hazard and carries
 * no terrain values.
 */
private fun hazardArea(hazard: CampaignHazard): Map<Cell, CampaignHazard> =
    waterTerrain().keys.associateWith { hazard }
