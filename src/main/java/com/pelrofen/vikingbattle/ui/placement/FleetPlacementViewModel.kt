/*
 * Drives the fleet-placement screen. The constructor builds terrain and ship templates once, wraps
 * them in a FleetDeployment and exposes a StateFlow of PlacementUiState. After construction, each
 * action changes the deployment first and then calls publish. publish copies the deployment's
 * current ships, a new message, the selection and the move flag into the state. The selection
 * lives only in the published state, not in the deployment, so rotate, remove and placeSelected
 * read selectedShipId back from it. confirm is the exit point: it saves a BattleDraft to the
 * repository only when every ship is placed.
 */
package com.pelrofen.vikingbattle.ui.placement

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelrofen.vikingbattle.data.BattleDraftRepository
import com.pelrofen.vikingbattle.domain.engine.BattleMapGenerator
import com.pelrofen.vikingbattle.domain.engine.DeploymentShip
import com.pelrofen.vikingbattle.domain.engine.FleetDeployment
import com.pelrofen.vikingbattle.domain.engine.FleetFactory
import com.pelrofen.vikingbattle.domain.engine.PlacementError
import com.pelrofen.vikingbattle.domain.model.BattleDraft
import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.domain.model.GameConfig
import kotlin.random.Random
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the transient "deploy your fleet" state: the reserve/board
 * FleetDeployment model, the currently selected ship, and whether
 * we're re-positioning a ship. Once the fleet is confirmed a
 * [BattleDraft] (map + fleet) is handed to [BattleDraftRepository].
 */
@Suppress("TooManyFunctions")
class FleetPlacementViewModel(
    private val config: GameConfig,
    private val draftRepository: BattleDraftRepository,
    random: Random = Random(System.nanoTime()),
) : ViewModel() {

    /**
     * The only holder of ship positions; it is a val, so the same instance lasts as long as the
     * ViewModel.
     */
    private val deployment: FleetDeployment

    /**
     * Backing flow, written by publish after init; the public state is a read-only view of it.
     */
    private val _state: MutableStateFlow<PlacementUiState>
    val state: StateFlow<PlacementUiState>

    init {
        // Terrain and templates draw from the same random in this order, so a seeded Random
        // reproduces the same map and fleet.
        val terrain = BattleMapGenerator.generate(config.boardSize, random)
        // Only the first element of the returned pair is used; it sets how many templates the
        // player's fleet gets.
        val fleetCounts = FleetFactory.fleetCounts(config.boardSize, config.opponentCount)
        val templates = FleetFactory.templatesFor(
            config.boardSize,
            fleetCounts.first,
            random,
        )
        // Ship ids are 1-based template indices, so the third template becomes ship id 3; every
        // later lookup by id depends on this numbering.
        deployment = FleetDeployment(
            config.boardSize,
            terrain,
            templates.mapIndexed { i, t -> DeploymentShip(i + 1, t.name, t.shape, t.cells) },
        )
        // The first state has no ship selected and move mode off.
        _state = MutableStateFlow(
            PlacementUiState(
                config = config,
                terrain = terrain,
                ships = deployment.ships,
                selectedShipId = null,
                moveMode = false,
                message = "Нажмите на корабль в резерве, чтобы открыть меню расстановки.",
            ),
        )
        state = _state.asStateFlow()
    }

    /** Select (highlight) a reserve ship from the strip and prepare to place it. */
    fun selectShip(shipId: Int) {
        // An unknown id returns early without publishing, so the state is left unchanged.
        val ship = deployment.ship(shipId) ?: return
        publish(
            message = "Выбран «${ship.name}». Выберите действие.",
            selectedShipId = shipId,
            moveMode = false,
        )
    }

    /** Enable board tap-to-place for the selected ship. */
    fun beginMoveSelected() {
        // Reads the selection from the last published state; does nothing when no ship is
        // selected.
        val ship = _state.value.selectedShip ?: return
        publish(
            message = "Перетащите «${ship.name}» на свободную позицию.",
            selectedShipId = ship.id,
            moveMode = true,
        )
    }

    /** Select a placed ship on the board and show its action panel. */
    fun selectPlacedShip(cell: Cell): Boolean {
        // Hit test that returns the first placed ship whose cells include the tapped cell; the
        // isPlaced check skips reserve ships.
        val ship = deployment.ships.firstOrNull { it.isPlaced && it.cells.contains(cell) } ?: return false
        publish(
            message = "Выбран «${ship.name}». Выберите действие.",
            selectedShipId = ship.id,
            moveMode = false,
        )
        return true
    }

    /**
     * Board tap: in move mode place the selected ship at [cell]; otherwise select the
     * placed ship under [cell], or place the selected ship there if there is none.
     */
    fun handleBoardTap(cell: Cell) {
        // In move mode a tap always tries to put the selected ship at the cell, without checking
        // for a placed ship under it first.
        if (_state.value.moveMode) {
            placeSelected(cell)
            return
        }
        // Outside move mode, a tap on a placed ship selects that ship; a tap elsewhere tries to
        // place the current selection, and with no selection this only shows a prompt.
        if (!selectPlacedShip(cell)) {
            placeSelected(cell)
        }
    }

    /** Same placement rules as [placeSelected], validated against the deployment. */
    fun validatePlacement(shipId: Int, cell: Cell): PlacementError? =
        deployment.validatePlacement(shipId, cell)

    /**
     * With no selection it publishes a prompt and clears the selection; moveMode keeps its
     * previous value through publish's default.
     */
    fun placeSelected(cell: Cell) {
        val shipId = _state.value.selectedShipId ?: run {
            publish(message = "Сначала выберите корабль из резерва.", selectedShipId = null)
            return
        }
        placeShip(shipId, cell)
    }

    /** Drag-onto-board: place [shipId] at [cell]. */
    fun placeShip(shipId: Int, cell: Cell) {
        // An unknown id returns before place is called, so no message is published.
        deployment.ship(shipId) ?: return
        val error = deployment.place(shipId, cell)
        val message = when (error) {
            // The name is looked up again here because the earlier lookup result was not kept.
            null -> "«${deployment.ship(shipId)?.name}» установлен."
            PlacementError.OUT_OF_BOUNDS -> "Корабль выходит за границы поля."
            PlacementError.BLOCKED_BY_TERRAIN -> "Клетка занята островом, айсбергом или водоворотом."
            PlacementError.OVERLAPS_SHIP -> "Здесь уже стоит другой корабль."
        }
        // On success the selection and move mode are cleared; on failure the ship stays selected
        // and move mode is kept, so the next tap tries again.
        publish(
            message = message,
            selectedShipId = if (error == null) null else shipId,
            moveMode = if (error == null) false else _state.value.moveMode,
        )
    }

    fun rotateSelected() {
        val shipId = _state.value.selectedShipId ?: return
        // A null outcome from rotate ends the call without publishing anything.
        val outcome = deployment.rotate(shipId) ?: return
        // Rotating can take a placed ship off the board; either way the ship stays selected so it
        // can be placed again.
        val message = if (outcome.removedFromBoard) {
            "Корабль повёрнут и снят с поля — выберите новую позицию."
        } else {
            "Корабль повёрнут на 90°."
        }
        publish(message = message, selectedShipId = shipId, moveMode = false)
    }

    fun removeSelected() {
        val shipId = _state.value.selectedShipId ?: return
        // The ship goes back to reserve, and the selection is dropped with it.
        deployment.remove(shipId)
        publish(message = "Корабль возвращён в резерв.", selectedShipId = null, moveMode = false)
    }

    fun reset() {
        // Terrain is not regenerated here; only the deployment's own reset runs before the state
        // is republished.
        deployment.reset()
        publish(message = "Расстановка очищена.", selectedShipId = null, moveMode = false)
    }

    fun autoPlace() {
        // A fresh time-seeded Random is used instead of the constructor's, so repeated taps give
        // different layouts even when the ViewModel was built with a fixed seed.
        val ok = deployment.autoPlace(Random(System.nanoTime()))
        val message = if (ok) {
            "Флот расставлен автоматически. Позиции можно изменить вручную."
        } else {
            "Не удалось разместить весь флот. Попробуйте ещё раз или расставьте корабли вручную."
        }
        // On failure the first unplaced ship is preselected for manual placement; if every ship
        // got placed the selection is null.
        publish(
            message = message,
            selectedShipId = if (ok) null else deployment.ships.firstOrNull { !it.isPlaced }?.id,
            moveMode = false,
        )
    }

    /**
     * Persist the deployment as a [BattleDraft]. Returns true on success; false and an
     * explanatory message if the fleet isn't fully placed yet.
     */
    fun confirm(): Boolean {
        // With 4 of 5 ships placed, the message shows "(4 из 5)", the first unplaced ship is
        // selected and nothing is saved.
        if (!deployment.allPlaced) {
            publish(
                message = "Сначала разместите все корабли (${deployment.placedCount} из ${deployment.ships.size}).",
                selectedShipId = deployment.ships.firstOrNull { !it.isPlaced }?.id,
                moveMode = false,
            )
            return false
        }
        // On success nothing is published; the true return value is the caller's only signal that
        // the draft was stored.
        draftRepository.save(
            BattleDraft(config = config, terrain = deployment.terrain, playerShips = deployment.toShips()),
        )
        return true
    }

    /**
     * Every action funnels through here, so the ships in the state always match the deployment
     * after each change; moveMode keeps its previous value unless a caller passes one.
     */
    private fun publish(message: String, selectedShipId: Int?, moveMode: Boolean = _state.value.moveMode) {
        _state.value = _state.value.copy(
            ships = deployment.ships,
            selectedShipId = selectedShipId,
            moveMode = moveMode,
            message = message,
        )
    }

    companion object {
        /**
         * The factory passes only config and repository, so ViewModels built this way always use
         * the default time-seeded Random.
         */
        fun factory(config: GameConfig, draftRepository: BattleDraftRepository): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // The cast is unchecked: whatever modelClass is requested, a
                // FleetPlacementViewModel is returned.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    FleetPlacementViewModel(config, draftRepository) as T
            }
    }
}
