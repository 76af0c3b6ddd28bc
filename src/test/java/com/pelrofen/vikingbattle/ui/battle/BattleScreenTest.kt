/*
 * Drives the real BattleScreen with the real BattleViewModel it builds, on a fixed all-water map
 * with a fixed player fleet saved as the placement draft. Enemy fleets are random, so the debug
 * reveal flag shows where they are; engine delays run by moving the main looper's clock.
 */
package com.pelrofen.vikingbattle.ui.battle

import android.content.ComponentName
import android.media.SoundPool
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.lifecycle.ViewModelProvider
import com.pelrofen.vikingbattle.R
import com.pelrofen.vikingbattle.audio.GameSoundManager
import com.pelrofen.vikingbattle.audio.LocalGameSounds
import com.pelrofen.vikingbattle.data.BattleDraftRepository
import com.pelrofen.vikingbattle.data.ProgressRepository
import com.pelrofen.vikingbattle.domain.model.AttackKind
import com.pelrofen.vikingbattle.domain.model.BattleDraft
import com.pelrofen.vikingbattle.domain.model.BattlePhase
import com.pelrofen.vikingbattle.domain.model.BattleSnapshot
import com.pelrofen.vikingbattle.domain.model.Campaigns
import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.domain.model.Difficulty
import com.pelrofen.vikingbattle.domain.model.GameConfig
import com.pelrofen.vikingbattle.domain.model.GameDebugFlags
import com.pelrofen.vikingbattle.domain.model.HighlightKind
import com.pelrofen.vikingbattle.domain.model.PlayerProgress
import com.pelrofen.vikingbattle.domain.model.Ship
import com.pelrofen.vikingbattle.domain.model.ShipShape
import com.pelrofen.vikingbattle.domain.model.Terrain
import com.pelrofen.vikingbattle.ui.screens.BattleScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/**
 * Every test lays the battle out on this fixed w480dp-h1800dp screen, and tap and drag derive cell
 * positions from the boards' measured size on it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1800dp")
class BattleScreenTest {
    /**
     * Carries no rule annotation of its own. It runs only as the innermost link of chain, after
     * the activity has been registered.
     */
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Outermost link of chain, so it is set up first and deleted last.
     */
    val folder = TemporaryFolder()

    /**
     * The manifest has no test host activity, so ComponentActivity is registered before the rule
     * starts it. The folder of the progress file goes last, once the screen and its view model are gone.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(folder).around { base, _ ->
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .addActivityIfNotPresent(ComponentName(RuntimeEnvironment.getApplication(), ComponentActivity::class.java))
        // The registration runs when JUnit applies this rule, before the compose rule's statement
        // starts the activity. The base statement is passed on unchanged.
        base
    }.around(rule)

    /**
     * Hosts the DataStore. tearDown cancels it so its writes do not outlive the test.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Lazy, so the file is created under folder on first use inside a test, after the folder rule
     * has made its root.
     */
    private val repository by lazy {
        // newFile creates the file and it is deleted at once, so the DataStore starts with no
        // saved preferences at that path.
        ProgressRepository(PreferenceDataStoreFactory.create(scope = scope) { folder.newFile("p.preferences_pb").also { it.delete() } })
    }
    /**
     * The same instance is passed to BattleScreen, so the draft saved in start is the one the
     * battle reads.
     */
    private val drafts = BattleDraftRepository()
    private lateinit var sounds: GameSoundManager
    private lateinit var config: GameConfig
    private lateinit var viewModel: BattleViewModel
    /**
     * exits and edits count calls to the two callbacks given to BattleScreen;
     * aDefeatShowsTheResultWithExitAndEditShips reads them.
     */
    private var exits = 0
    private var edits = 0

    @After fun tearDown() {
        // The flag is global, so it is reset here to keep a test's reveal setting out of the next
        // test.
        GameDebugFlags.revealEnemyShips = false
        scope.cancel()
    }

    /**
     * Builds a horizontal ship of length cells running right from (row, col). For example, ship(1,
     * 0, 0, 3) covers (0,0), (0,1) and (0,2).
     */
    private fun ship(id: Int, row: Int, col: Int, length: Int) =
        Ship(id, "Корабль $id", ShipShape.HORIZONTAL, (0 until length).map { Cell(row, col + it) }.toSet())

    /**
     * Ships of length 3, 2 and 1 on rows 0, 2 and 4. The maneuver test relies on ship 1 occupying
     * (0,0) to (0,2).
     */
    private val smallFleet = listOf(ship(1, 0, 0, 3), ship(2, 2, 0, 2), ship(3, 4, 0, 1))

    /**
     * Every test calls this once, first. It sets the flags and media info, saves an all-water
     * draft with the fleet, composes BattleScreen, and then fetches the view model the screen
     * created.
     */
    private fun start(
        fleet: List<Ship> = smallFleet,
        gameConfig: GameConfig = GameConfig(8, 1, Difficulty.EASY),
        arsenal: Boolean = false,
        reveal: Boolean = true,
    ) {
        GameDebugFlags.revealEnemyShips = reveal
        // Every MediaPlayer reports a 60-second track with no preparation delay, so the sound
        // manager's players can be prepared under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        config = gameConfig
        // Maps each of the boardSize squared cells to WATER; the default size of 8 gives 64
        // entries.
        val water = (0 until config.boardSize).flatMap { r -> (0 until config.boardSize).map { Cell(r, it) } }
            .associateWith { Terrain.WATER }
        drafts.save(BattleDraft(config, water, fleet))
        // Built from the live activity before setContent, because LocalGameSounds must already be
        // provided when BattleScreen first composes.
        sounds = GameSoundManager(rule.activity)
        rule.setContent {
            CompositionLocalProvider(LocalGameSounds provides sounds) {
                BattleScreen(config, repository, drafts, arsenal, false, { exits++ }, { edits++ })
            }
        }
        rule.waitForIdle()
        // Must match the key BattleScreen uses. Otherwise ViewModelProvider would create a new,
        // unrelated view model instead of returning the one on screen.
        val key = "battle-${config.boardSize}-${config.opponentCount}-${config.difficulty}-${config.campaignId}"
        viewModel = ViewModelProvider(rule.activity)[key, BattleViewModel::class.java]
    }

    /**
     * Read afresh on each access, so every assertion sees the view model's latest snapshot.
     */
    private val state: BattleSnapshot get() = viewModel.state.value
    /**
     * Throws a NullPointerException when no enemy is selected.
     */
    private val enemy get() = state.selectedEnemy!!

    /** Runs the view model's delays that fall within the next [millis]. */
    private fun pass(millis: Long) {
        // Moves the paused main looper's clock by millis, which fires the delays due within that
        // time, and then lets Compose settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        rule.waitForIdle()
    }

    private fun tap(board: String, cell: Cell) {
        rule.onNodeWithContentDescription(board).performTouchInput {
            // Clicks the centre of the cell. For example, on an 8-cell board 400 px wide, column 2
            // maps to x = 2.5 * 400 / 8 = 125.
            click(Offset((cell.col + 0.5f) * width / config.boardSize, (cell.row + 0.5f) * height / config.boardSize))
        }
        rule.waitForIdle()
    }

    private fun drag(from: Cell, to: Cell) {
        rule.onNodeWithContentDescription("Мой флот").performTouchInput {
            fun point(cell: Cell) = Offset((cell.col + 0.5f) * width / config.boardSize, (cell.row + 0.5f) * height / config.boardSize)
            // Down, move and up form one continuous gesture, which the own board reads as a drag
            // rather than two taps.
            down(point(from)); moveTo(point(to)); up()
        }
        rule.waitForIdle()
    }

    private fun enemyBoard() = "Флот ${enemy.profile.name}"
    /**
     * Scans row by row for the first cell that is neither revealed nor attacked. With reveal on,
     * the revealed cells hold the enemy ships, so shooting this cell is expected to miss.
     */
    private fun waterCell() = (0 until config.boardSize).flatMap { r -> (0 until config.boardSize).map { Cell(r, it) } }
        .first { it !in enemy.revealedCells && it !in enemy.attacks }

    /**
     * Progress is written asynchronously on the IO scope, so this polls up to 200 times, moving
     * the clock 20 ms and sleeping 10 ms between reads. If the check never passes, it returns the
     * last value and the caller's assertion reports the mismatch.
     */
    private fun progress(check: (PlayerProgress) -> Boolean): PlayerProgress {
        repeat(200) {
            val current = runBlocking { repository.progress.first() }
            if (check(current)) return current
            pass(20)
            Thread.sleep(10)
        }
        return runBlocking { repository.progress.first() }
    }

    /**
     * Reads the private soundPool field by reflection, so its Robolectric shadow can report which
     * resources were played.
     */
    private fun pool() = shadowOf(
        GameSoundManager::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(sounds) as SoundPool,
    )

    @Test fun shotsMissHitAndSinkWithNoticeAndSound() {
        start()
        // With reveal on, any revealed cell belongs to a ship, so this shot hits and the turn
        // stays with the player.
        val target = enemy.revealedCells.first()
        tap(enemyBoard(), target)
        assertEquals(AttackKind.HIT, enemy.attacks[target])
        rule.onNodeWithText("ХОДИ ЕЩЁ!").assertExists()
        assertTrue(pool().wasResourcePlayed(R.raw.gun_fire))
        val ships = enemy.remainingShips
        // Fires at up to 20 more revealed, untouched cells until the remaining-ship count drops.
        // Each hit keeps the turn, so every tap is a valid player shot.
        repeat(20) { if (enemy.remainingShips == ships) tap(enemyBoard(), (enemy.revealedCells - enemy.attacks.keys).first()) }
        rule.onNodeWithText("ПОТОПЛЕН", substring = true).assertExists()
        // Moves the clock 700 ms before the sound check, so a destruction sound played after a
        // delay is included. Any one of the four variants counts.
        pass(700)
        assertTrue(listOf(R.raw.ship_destroyed_1, R.raw.ship_destroyed_2, R.raw.ship_destroyed_3, R.raw.ship_destroyed_4)
            .any { pool().wasResourcePlayed(it) })
        val miss = waterCell()
        tap(enemyBoard(), miss)
        assertEquals(AttackKind.MISS, enemy.attacks[miss])
        // A miss hands the turn to the enemies.
        assertEquals(BattlePhase.ENEMY_TURN, state.phase)
    }

    @Test fun enemySelectorSwitchesTheTargetFleet() {
        start(gameConfig = GameConfig(8, 2, Difficulty.EASY))
        val second = state.enemies[1].profile
        rule.onNodeWithText(second.name).performClick()
        rule.waitForIdle()
        assertEquals(second.id, state.selectedEnemyId)
        rule.onNodeWithContentDescription("Флот ${second.name}").assertExists()
    }

    /**
     * 600 ms after the miss the player's own board is on screen. Two minutes of clock let every
     * bot shot finish and round 2 begin with the player to move.
     */
    @Test fun botsAnswerAMissAndTheOwnBoardShowsTheirShots() {
        start()
        tap(enemyBoard(), waterCell())
        pass(600)
        rule.onNodeWithContentDescription("Мой флот").assertExists()
        pass(120_000)
        assertTrue(state.playerAttacks.isNotEmpty())
        assertEquals(BattlePhase.PLAYER_TURN, state.phase)
        assertEquals(2, state.round)
        rule.onNodeWithContentDescription(enemyBoard()).assertExists()
    }

    @Test fun dragonsBombTheSelectedEnemy() {
        start()
        rule.onNodeWithText("Драконы").performClick()
        // Three seconds of clock let the dragon attack finish. The single charge is then spent,
        // and the progress store must record one dragon use.
        pass(3_000)
        assertEquals(0, state.dragonCharges)
        assertTrue(enemy.attacks.isNotEmpty())
        assertEquals(1, progress { it.stats.dragonUses == 1 }.stats.dragonUses)
    }

    @Test fun batsRevealAShipThenHideIt() {
        // Reveal is off, so any revealedCells come only from the bats; after about 3 s the
        // highlight and the reveal must both be cleared.
        start(reveal = false)
        rule.onNodeWithText("Летучие мыши").performClick()
        rule.waitForIdle()
        assertEquals(HighlightKind.ECHO, state.highlightKind)
        assertTrue(enemy.revealedCells.isNotEmpty())
        pass(3_100)
        assertTrue(state.highlightedCells.isEmpty())
        assertTrue(enemy.revealedCells.isEmpty())
    }

    @Test fun maneuverMovesAnOwnShipByDragAndRotateOrByTap() {
        start(arsenal = true)
        rule.onNodeWithText("Манёвр").performClick()
        rule.waitForIdle()
        // Drags ship 1 from (0,0) toward (6,3). The reset control must then put it back on its
        // drafted cells.
        drag(Cell(0, 0), Cell(6, 3))
        rule.onNodeWithContentDescription("Сбросить").performClick()
        rule.waitForIdle()
        assertEquals(smallFleet[0].cells, state.playerShips[0].cells)

        // Grabs ship 1 at (0,1) and drops it at (4,4), then rotates and confirms. The expected
        // result is a vertical ship in column 3, rows 4 to 6.
        drag(Cell(0, 1), Cell(4, 4))
        rule.onNodeWithContentDescription("Повернуть").performClick()
        rule.onNodeWithText("ПОДТВЕРДИТЬ").performClick()
        rule.waitForIdle()
        assertEquals(setOf(Cell(4, 3), Cell(5, 3), Cell(6, 3)), state.playerShips[0].cells)
        // Two minutes of clock finish the bots' turn, so the tap-based move below happens in the
        // next round.
        pass(120_000)

        rule.onNodeWithText("Манёвр").performClick()
        rule.waitForIdle()
        // Bots may have sunk ships by now, so the first ship still afloat is moved.
        val ship = state.playerShips.first { !it.isSunk }
        val corner = Cell(ship.cells.minOf { it.row }, ship.cells.minOf { it.col })
        // Translates the ship so its top-left bounding corner lands on anchor. For example, corner
        // (4,3) and anchor (0,5) move (5,3) to (1,5).
        fun moved(anchor: Cell) = ship.cells.map { Cell(it.row - corner.row + anchor.row, it.col - corner.col + anchor.col) }
        // First anchor, row by row, whose translated cells are on the board, not shot at, and
        // clear of every ship. The moving ship's own current cells count as occupied too.
        val anchor = (0 until 8).flatMap { r -> (0 until 8).map { Cell(r, it) } }.first { a ->
            a !in ship.cells && moved(a).all { c ->
                c.isInside(8) && c !in state.playerAttacks && state.playerShips.none { c in it.cells }
            }
        }
        // Tapping a ship cell and then the anchor must move the whole ship by the same offset that
        // moved computes.
        tap("Мой флот", ship.cells.first())
        tap("Мой флот", anchor)
        assertEquals(moved(anchor).toSet(), state.playerShips.first { it.id == ship.id }.cells)
    }

    @Test fun tridentStrikesInBothDirectionsAndCancels() {
        start(arsenal = true)
        rule.onNodeWithText("Трезубец").performClick()
        rule.onNodeWithContentDescription("Отменить трезубец").performClick()
        rule.waitForIdle()
        assertFalse(state.tridentMode)

        rule.onNodeWithText("Трезубец").performClick()
        rule.onNodeWithContentDescription("Направление трезубца").performClick()
        rule.waitForIdle()
        tap(enemyBoard(), Cell(0, 0))
        // One direction press before this strike gives a vertical line: rows 0 to 2 of column 0.
        assertTrue(listOf(Cell(0, 0), Cell(1, 0), Cell(2, 0)).all { it in enemy.attacks })
        pass(120_000)

        rule.onNodeWithText("Трезубец").performClick()
        rule.onNodeWithContentDescription("Направление трезубца").performClick()
        rule.waitForIdle()
        tap(enemyBoard(), Cell(7, 7))
        // After another round and another direction press, tapping (7,7) must cover (7,5) to (7,7)
        // along row 7.
        assertTrue(listOf(Cell(7, 5), Cell(7, 6), Cell(7, 7)).all { it in enemy.attacks })
        // Arsenal starts with 3 charges and two strikes leave 1, so the cancelled first attempt
        // spent none.
        assertEquals(1, state.tridentCharges)
    }

    @Test fun shieldAbsorbsABotShot() {
        // Eight ships of length 8, one per row, fill the whole 8 by 8 board, so any bot shot lands
        // on a ship.
        start(fleet = (0 until 8).map { ship(it + 1, it, 0, 8) }, arsenal = true)
        rule.onNodeWithText("Щит").performClick()
        rule.waitForIdle()
        assertTrue(state.shieldArmed)
        tap(enemyBoard(), waterCell())
        pass(1_000)
        // The only attack recorded on the player is SHIELD, the shield is disarmed and no ship
        // carries a hit.
        assertEquals(listOf(AttackKind.SHIELD), state.playerAttacks.values.toList())
        assertFalse(state.shieldArmed)
        assertTrue(state.playerShips.none { it.hits.isNotEmpty() })
    }

    @Test fun hornKeepsTheTurnAfterAMiss() {
        start(arsenal = true)
        rule.onNodeWithText("Рог Одина").performClick()
        rule.waitForIdle()
        val miss = waterCell()
        tap(enemyBoard(), miss)
        assertEquals(AttackKind.MISS, enemy.attacks[miss])
        assertEquals(BattlePhase.PLAYER_TURN, state.phase)
        // The horn used one of its three charges. The miss leaves the phase at PLAYER_TURN, and
        // the horn is no longer ready.
        assertEquals(2, state.hornCharges)
        assertFalse(state.hornReady)
    }

    @Test fun anEmptyAbilityOffersTheAdAndAWatchedAdRestoresACharge() {
        start()
        rule.onNodeWithText("Летучие мыши").performClick()
        pass(120_000)
        // Using the bats and finishing the round leaves 0 charges, which brings up the ad button;
        // watching the ad restores exactly one charge.
        assertEquals(0, state.batCharges)
        rule.onNodeWithText("РЕКЛАМА +1").performClick()
        pass(100)
        assertEquals(1, state.batCharges)
    }

    @Test fun withoutTheArsenalTridentShieldAndHornHaveNoCharges() {
        start()
        // Without the arsenal all three charge counts are 0, and pressing the shield does not arm
        // it.
        assertEquals(listOf(0, 0, 0), listOf(state.tridentCharges, state.shieldCharges, state.hornCharges))
        rule.onNodeWithText("Щит").performClick()
        rule.waitForIdle()
        assertFalse(state.shieldArmed)
    }

    @Test fun withTheArsenalTridentShieldAndHornHaveCharges() {
        start(arsenal = true)
        assertEquals(listOf(3, 3, 3), listOf(state.tridentCharges, state.shieldCharges, state.hornCharges))
    }

    @Test fun aCampaignVictoryShowsTheResultAndRecordsTheBattle() {
        val campaign = Campaigns.byId(1)!!
        // Uses campaign 1's board size, opponent count and difficulty, and passes its id so the
        // result is stored under that campaign.
        start(gameConfig = GameConfig(campaign.boardSize, campaign.opponents, campaign.difficulty, campaign.id))
        // Shoots at most 60 times, only on the player's turn, at revealed, untouched cells that
        // are not hazards. With reveal on each shot hits, so the player keeps the turn until
        // victory.
        repeat(60) {
            if (state.phase == BattlePhase.PLAYER_TURN) {
                tap(enemyBoard(), (enemy.revealedCells - enemy.attacks.keys - state.hazards.keys).first())
            }
        }
        assertEquals(BattlePhase.VICTORY, state.phase)
        rule.onNodeWithText("ПОБЕДА!").assertExists()
        // Waits until the win, the completed campaign and the pending review flag are all stored.
        // A single check of any one of them could see a partial write.
        val recorded = progress { it.stats.wins == 1 && 1 in it.completedCampaigns && it.reviewPending }
        assertEquals(1, recorded.stats.battles)
        assertTrue(1 in recorded.completedCampaigns)
        assertTrue(recorded.reviewPending)
        assertTrue(recorded.achievements.isNotEmpty())
    }

    @Test fun aDefeatShowsTheResultWithExitAndEditShips() {
        // The fully filled board means every bot shot hits, so after one miss the bots sink the
        // whole fleet within 200 s of clock.
        start(fleet = (0 until 8).map { ship(it + 1, it, 0, 8) })
        tap(enemyBoard(), waterCell())
        pass(200_000)
        assertEquals(BattlePhase.DEFEAT, state.phase)
        rule.onNodeWithText("ПОРАЖЕНИЕ").assertExists()
        assertEquals(1, progress { it.stats.losses == 1 }.stats.losses)
        rule.onNodeWithText("ИЗМЕНИТЬ КОРАБЛИ").performClick()
        assertEquals(1, edits)
        rule.onNodeWithText("ВЫЙТИ").performClick()
        // The back press counts as a second exit after the exit button click, so both routes reach
        // the same callback.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        assertEquals(2, exits)
    }

    @Test fun theBattleUsesTheFleetPlacedForItsConfig() {
        start()
        // The battle must use the fleet saved in the draft for this config, ship for ship and in
        // the same order.
        assertEquals(smallFleet.map { it.cells }, state.playerShips.map { it.cells })
    }
}
