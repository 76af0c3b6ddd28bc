/*
 * Drives the real FleetPlacementScreen, with the FleetPlacementViewModel it builds for a free
 * battle and a real BattleDraftRepository, through taps and drags on its reserve cards, board and
 * buttons. The map is random, so free cells are looked up through the same view model.
 */
package com.pelrofen.vikingbattle.ui.placement

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.pelrofen.vikingbattle.data.BattleDraftRepository
import com.pelrofen.vikingbattle.domain.engine.DeploymentShip
import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.domain.model.Difficulty
import com.pelrofen.vikingbattle.domain.model.GameConfig
import com.pelrofen.vikingbattle.domain.model.Terrain
import com.pelrofen.vikingbattle.ui.screens.FleetPlacementScreen
import com.pelrofen.vikingbattle.ui.theme.VikingBattleTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * JUnit builds a fresh instance for each test, so backs, starts and drafts start empty, and open()
 * composes a new screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1800dp")
class FleetPlacementScreenTest {
    val rule = createAndroidComposeRule<ComponentActivity>()

    /** The manifest has no test host activity, so ComponentActivity is registered before the rule starts it. */
    @get:Rule val chain: RuleChain = RuleChain.outerRule { base, _ ->
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .addActivityIfNotPresent(ComponentName(RuntimeEnvironment.getApplication(), ComponentActivity::class.java))
        base
    }.around(rule)

    /**
     * boardSize must stay 10: freeAnchor scans 100 cells and cellCentre divides the board into 10
     * columns.
     */
    private val config = GameConfig(boardSize = 10, opponentCount = 1, difficulty = Difficulty.values().first())
    /**
     * The same repository goes to the screen and to the factory in open(), so a draft the screen
     * saves can be read back here.
     */
    private val drafts = BattleDraftRepository()
    private var backs = 0
    private var starts = 0
    private lateinit var viewModel: FleetPlacementViewModel

    @Before fun open() {
        rule.setContent {
            VikingBattleTheme {
                FleetPlacementScreen(config, drafts, onBack = { backs++ }, onStartBattle = { starts++ })
            }
        }
        // Composition must finish first so the screen's own model already sits under the key
        // below.
        rule.waitForIdle()
        // The screen's own view model, fetched from the activity's store under the screen's key.
        viewModel = ViewModelProvider(rule.activity, FleetPlacementViewModel.factory(config, drafts))[
            "placement-${config.boardSize}-${config.opponentCount}-${config.difficulty}-${config.campaignId}",
            FleetPlacementViewModel::class.java,
        ]
    }

    /**
     * A getter, so every read takes the current state after the last action.
     */
    private val ships get() = viewModel.state.value.ships
    private fun ship(id: Int) = ships.first { it.id == id }
    private val board get() = rule.onNodeWithContentDescription("Поле расстановки флота")

    private fun card(ship: DeploymentShip): SemanticsNodeInteraction =
        rule.onAllNodesWithText(ship.name)[ships.filter { it.name == ship.name }.indexOf(ship)]

    /**
     * Scans row by row: 23 becomes Cell(2, 3). Returns the first cell validatePlacement accepts
     * (null error), skipping except so a move lands elsewhere; throws if none is free.
     */
    private fun freeAnchor(id: Int, except: Cell? = null): Cell = (0 until 100)
        .map { Cell(it / 10, it % 10) }
        .first { it != except && viewModel.validatePlacement(id, it) == null }

    /** Centre of a board cell, in the board's own coordinates. */
    private fun cellCentre(cell: Cell, side: Float) = Offset((cell.col + 0.5f) * side / 10, (cell.row + 0.5f) * side / 10)

    /**
     * Uses the board's width as the side of a square board: Cell(2, 3) on a 500-pixel board is
     * tapped at (175, 125).
     */
    private fun tapCell(cell: Cell) = board.performTouchInput { click(cellCentre(cell, width.toFloat())) }

    /**
     * Waits so the view model state reflects the press before the test reads it.
     */
    private fun tapButton(text: String) {
        rule.onNodeWithText(text).performClick()
        rule.waitForIdle()
    }

    @Test fun reserveShipTappedIntoHandIsPlacedOnTappedCell() {
        val picked = ships.first()
        card(picked).performClick()
        rule.onNodeWithText("В РУКЕ: ${picked.name}  —  коснитесь клетки на карте").assertExists()
        val anchor = freeAnchor(picked.id)
        tapCell(anchor)
        rule.waitForIdle()
        assertEquals(anchor, ship(picked.id).anchor)
        // Once placed the ship has left the hand, and the ОТМЕНА button is expected gone.
        assertEquals(0, rule.onAllNodesWithText("ОТМЕНА").fetchSemanticsNodes().size)
    }

    @Test fun reserveCardDraggedOntoBoardIsPlacedUnderFinger() {
        val picked = ships.first()
        val anchor = freeAnchor(picked.id)
        dragCardTo(picked, anchor)
        assertEquals(anchor, ship(picked.id).anchor)
    }

    @Test fun invalidDropIsRefusedWithMessage() {
        val picked = ships.first()
        // Needs the random map to have a non-water cell, since first throws otherwise.
        val land = viewModel.state.value.terrain.entries.first { it.value != Terrain.WATER }.key
        dragCardTo(picked, land)
        assertNull(ship(picked.id).anchor)
        rule.onNodeWithText("Клетка занята островом, айсбергом или водоворотом.").assertExists()
    }

    @Test fun placedShipDraggedOnBoardMovesKeepingGrabOffset() = dragPlacedShip()

    /** The wide layout puts the board in its own pane, with its own drag wiring. */
    @Config(qualifiers = "w1800dp-h1200dp-land")
    @Test fun placedShipDraggedOnWideBoardMovesKeepingGrabOffset() = dragPlacedShip()

    private fun dragPlacedShip() {
        // Auto placement puts every ship on the board, so the first ship has an anchor to move
        // from.
        tapButton("АВТО")
        val moved = ships.first()
        val from = moved.anchor!!
        val grabbed = moved.cells.first()
        val target = freeAnchor(moved.id, except = from)
        // Offset of the grabbed cell from the anchor: anchor (4, 1), grabbed (4, 2) gives (0, 1);
        // target (7, 5) then drops at (7, 6), and the anchor must land on (7, 5). Since the target
        // is valid, the drop cell is one of the ship's cells there and lies on the board.
        val grab = Cell(grabbed.row - from.row, grabbed.col - from.col)
        val drop = Cell(target.row + grab.row, target.col + grab.col)
        board.performTouchInput {
            val side = width.toFloat()
            down(cellCentre(grabbed, side))
            // A one-cell step first, going left at column 9 to stay on the board, so the gesture
            // moves before the long jump.
            moveTo(cellCentre(Cell(grabbed.row, grabbed.col + if (grabbed.col < 9) 1 else -1), side))
            moveTo(cellCentre(drop, side))
            up()
        }
        rule.waitForIdle()
        assertEquals(target, ship(moved.id).anchor)
    }

    @Test fun moveButtonPlacesSelectedShipOnNextTap() {
        tapButton("АВТО")
        val moved = ships.first()
        // Tapping a placed ship's cell selects it, checked next through selectedShipId.
        tapCell(moved.cells.first())
        rule.waitForIdle()
        assertEquals(moved.id, viewModel.state.value.selectedShipId)
        tapButton("ПЕРЕМЕСТИТЬ")
        rule.onNodeWithText("Режим перемещения: потяните корабль на свободные клетки.").assertExists()
        val target = freeAnchor(moved.id, except = moved.anchor)
        tapCell(target)
        rule.waitForIdle()
        assertEquals(target, ship(moved.id).anchor)
    }

    @Test fun rotateTurnsSelectedShipAndRemoveSendsItBack() {
        tapButton("АВТО")
        // The longest ship, so a turn changes its normalized cells.
        val turned = ships.maxBy { it.length }
        tapCell(turned.cells.first())
        rule.waitForIdle()
        tapButton("ПОВЕРНУТЬ")
        assertNotEquals(turned.normalizedCells, ship(turned.id).normalizedCells)
        // Rotating can take the ship off the board; put it back before removing it.
        if (!ship(turned.id).isPlaced) tapCell(freeAnchor(turned.id))
        rule.waitForIdle()
        // Re-selects the ship, whose cells may have changed after the turn or re-placement.
        tapCell(ship(turned.id).cells.first())
        rule.waitForIdle()
        // Recorded to show that removal keeps the turned shape.
        val normalized = ship(turned.id).normalizedCells
        tapButton("УБРАТЬ")
        assertFalse(ship(turned.id).isPlaced)
        assertEquals(normalized, ship(turned.id).normalizedCells)
        rule.onNodeWithText("Корабль возвращён в резерв.").assertExists()
    }

    @Test fun resetEmptiesTheBoard() {
        tapButton("АВТО")
        assertTrue(ships.all { it.isPlaced })
        tapButton("СБРОС")
        assertTrue(ships.none { it.isPlaced })
        // The counter shows placed over total ships.
        rule.onNodeWithText("РАЗМЕЩЕНО 0 / ${ships.size}").assertExists()
    }

    @Test fun battleStartsOnlyWithCompleteFleetAndSavesDraft() {
        // The start button carries this text while the fleet is incomplete.
        rule.onNodeWithText("РАЗМЕСТИТЕ ВСЕ КОРАБЛИ").assertIsNotEnabled()
        tapButton("АВТО")
        tapButton("НАЧАТЬ БОЙ")
        assertEquals(1, starts)
        val draft = drafts.forConfig(config)!!
        // The saved draft must hold the same cells in the same ship order, plus the exact terrain
        // the screen used.
        assertEquals(ships.map { it.cells }, draft.playerShips.map { it.cells })
        assertEquals(viewModel.state.value.terrain, draft.terrain)
    }

    @Test fun backButtonLeaves() {
        tapButton("‹ Назад")
        assertEquals(1, backs)
    }

    /** Presses a reserve card and drags it, in steps, to the centre of a board cell. */
    private fun dragCardTo(ship: DeploymentShip, cell: Cell) {
        // Both bounds are in root coordinates, so their difference converts a board cell into the
        // card's own coordinates.
        val boardBounds = board.fetchSemanticsNode().boundsInRoot
        val cardBounds = card(ship).fetchSemanticsNode().boundsInRoot
        // Card at (40, 900), board at (0, 100) with width 500: cell (0, 0) centre (25, 25) becomes
        // (-15, -775) from the card's corner.
        val target = boardBounds.topLeft + cellCentre(cell, boardBounds.width) - cardBounds.topLeft
        card(ship).performTouchInput {
            down(center)
            // Ten moves of 0.1 to 1.0 of the way, so the last lands exactly on the target.
            repeat(10) { step -> moveTo(center + (target - center) * ((step + 1) / 10f)) }
            up()
        }
        rule.waitForIdle()
    }
}
