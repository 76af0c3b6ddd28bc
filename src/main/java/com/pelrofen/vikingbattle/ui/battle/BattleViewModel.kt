/*
 * Runs one battle screen by wrapping a BattleGame engine, turning UI calls into engine actions,
 * and republishing the engine snapshot through StateFlows after every change. Player actions go
 * through handlePlayerAction or the dragon coroutine. Each plays sounds, records stats through
 * ProgressRepository, moves the selection to a live enemy and publishes; when a miss consumes the
 * turn it then starts runBotTurn. _resolvingTurn works as an input lock: it is raised before enemy
 * fire or a dragon strike and lowered when control returns to the player or when publish sees a
 * finished battle. publish also triggers the one-time recording of the battle result.
 */
package com.pelrofen.vikingbattle.ui.battle

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.pelrofen.vikingbattle.audio.GameSoundManager
import com.pelrofen.vikingbattle.data.BattleDraftRepository
import com.pelrofen.vikingbattle.data.BattleResultReport
import com.pelrofen.vikingbattle.data.ProgressRepository
import com.pelrofen.vikingbattle.domain.engine.BattleGame
import com.pelrofen.vikingbattle.domain.engine.PlayerActionResult
import com.pelrofen.vikingbattle.domain.model.BattleAbility
import com.pelrofen.vikingbattle.domain.model.BattlePhase
import com.pelrofen.vikingbattle.domain.model.BattleSnapshot
import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.domain.model.GameConfig
import com.pelrofen.vikingbattle.domain.model.GameDebugFlags

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The unlock defaults are false, and the companion factory passes its own arguments through
 * unchanged.
 */
class BattleViewModel(
    config: GameConfig,
    private val progressRepository: ProgressRepository,
    draftRepository: BattleDraftRepository,
    private val soundManager: GameSoundManager?,
    arsenalUnlocked: Boolean = false,
    additionalWeaponsUnlocked: Boolean = false,
) : ViewModel() {
    /**
     * The draft for this config may be null, in which case the engine receives null terrain and
     * null player ships.
     */
    private val draft = draftRepository.forConfig(config)
    /**
     * Each unlock argument is OR'd with a debug flag, so a debug flag set to true unlocks the
     * feature whatever the caller passed.
     */
    private val game = BattleGame(
        config = config,
        initialTerrain = draft?.terrain,
        initialPlayerShips = draft?.playerShips,
        revealEnemyShips = GameDebugFlags.revealEnemyShips,
        arsenalUnlocked = arsenalUnlocked || GameDebugFlags.unlockArsenal,
        additionalWeaponsUnlocked = additionalWeaponsUnlocked ||
            GameDebugFlags.unlockAdditionalWeapons,
    )
    /**
     * Seeded with the engine's first snapshot so collectors start with a real state; every later
     * value comes from publish.
     */
    private val _state = MutableStateFlow(game.snapshot())
    /**
     * True while an enemy turn or dragon strike is running; public input methods check it first
     * and return without effect.
     */
    private val _resolvingTurn = MutableStateFlow(false)
    /**
     * Tells the UI which stage of enemy fire is on screen. runBotTurn sets PREPARING_ATTACK and
     * then SHOWING_IMPACT for each shot, and RETURN_TO_TARGET after a completed round.
     */
    private val _enemyTurnPhase = MutableStateFlow(EnemyTurnPhase.IDLE)
    private val _hitNotice = MutableStateFlow<BattleHitNotice?>(null)
    /**
     * Incremented for every notice, so the delayed clear in showHitNotice can tell whether its own
     * notice is still the one shown.
     */
    private var hitNoticeId = 0L
    /**
     * Ensures recordResult writes the report and campaign completion at most once, even though
     * publish runs after every action.
     */
    private var resultRecorded = false

    /**
     * Kept apart from _resolvingTurn so the UI can show the dragon animation; it is cleared in a
     * finally block, so cancellation also resets it.
     */
    private val _dragonStrikeInProgress = MutableStateFlow(false)
    val dragonStrikeInProgress: StateFlow<Boolean> = _dragonStrikeInProgress.asStateFlow()

    val state: StateFlow<BattleSnapshot> = _state.asStateFlow()
    val resolvingTurn: StateFlow<Boolean> = _resolvingTurn.asStateFlow()
    val enemyTurnPhase: StateFlow<EnemyTurnPhase> = _enemyTurnPhase.asStateFlow()
    val hitNotice: StateFlow<BattleHitNotice?> = _hitNotice.asStateFlow()

    /**
     * Music starts as soon as the view model exists and stops in onCleared; with a null
     * soundManager every sound call is skipped.
     */
    init {
        soundManager?.startBattleMusic()
        soundManager?.playStartGame()
    }

    override fun onCleared() {
        soundManager?.stopBattleMusic()
        super.onCleared()
    }

    fun selectEnemy(id: Int) {
        if (_resolvingTurn.value) return
        game.selectEnemy(id)
        publish()
    }

    /**
     * In trident mode the tap is the origin of a line strike whose orientation comes from the
     * current snapshot; otherwise it is a single shot at the selected enemy. Both paths go through
     * handlePlayerAction, which publishes even when the engine rejects the action.
     */
    fun shoot(cell: Cell) {
        if (_resolvingTurn.value) return
        if (_state.value.tridentMode) {
            val result = game.playerTridentStrike(
                enemyId = _state.value.selectedEnemyId,
                cell = cell,
                horizontal = _state.value.tridentHorizontal,
            )
            if (result.accepted) {
                soundManager?.playTrident()
                playTridentImpactSounds(result)
            }
            handlePlayerAction(result)
            return
        }

        val result = game.playerShoot(_state.value.selectedEnemyId, cell)
        if (result.accepted) soundManager?.playPlayerShot()
        handlePlayerAction(result)
    }

    /**
     * Player-turn and charge checks are made here because the engine call is deferred behind a
     * delay. The target enemy id is captured before that wait.
     */
    fun useDragons() {
        if (_resolvingTurn.value) return
        val state = _state.value
        if (!state.isPlayerTurn || state.dragonCharges <= 0) return
        val enemyId = state.selectedEnemyId

        // Locks input before the delay so nothing else can change the game while the attack sound
        // plays.
        _resolvingTurn.value = true
        _dragonStrikeInProgress.value = true
        viewModelScope.launch {
            try {
                soundManager?.playDragonAttack()
                delay(2_950L)
                val result = game.playerDragonStrike(enemyId)
                // A rejected strike releases the lock at once; the finally block still clears the
                // dragon flag.
                if (!result.accepted) {
                    publish()
                    _resolvingTurn.value = false
                    return@launch
                }

                // Bomb sounds run in their own coroutine with per-bomb delays, so stats, publish
                // and the hit notice are not held back by them.
                viewModelScope.launch {
                    playDragonResultSounds(result)
                }
                recordActionStats(result)
                selectNextEnemyIfNeeded()
                publish()
                if (result.hit && _state.value.phase == BattlePhase.PLAYER_TURN) {
                    showHitNotice(
                        sunkShipNames = result.sunkShips.map { it.name },
                        ghostTeleported = result.ghostTeleported,
                    )
                }

                // Keeps the result on screen first. Afterwards a hit returns the turn to the
                // player and a miss hands it to the enemies; if the battle ended, publish has
                // already released the lock.
                delay(1_500L)
                if (_state.value.phase != BattlePhase.PLAYER_TURN) return@launch
                if (result.hit) _resolvingTurn.value = false else runBotTurn()
            } finally {
                _dragonStrikeInProgress.value = false
            }
        }
    }

    /**
     * The bat reveal expires 3 s after an accepted scan. The same 3 s is passed as the enemy
     * delay, so if the scan hands over the turn, enemies start firing only once the reveal is
     * gone.
     */
    fun useBats() {
        if (_resolvingTurn.value) return
        val result = game.playerBatScan(_state.value.selectedEnemyId)
        if (result.accepted) {
            soundManager?.playEchoLocation()
            viewModelScope.launch {
                delay(3_000L)
                game.expireBatReveal()
                publish()
            }
        }
        handlePlayerAction(result, initialEnemyDelayMs = 3_000L)
    }

    /**
     * Plays a click and publishes only when the engine reports the restore succeeded; a failed
     * restore changes nothing visible.
     */
    fun restoreAbility(ability: BattleAbility) {
        if (_resolvingTurn.value) return
        if (game.restoreAbility(ability)) {
            soundManager?.playMenuClick()
            publish()
        }
    }

    /**
     * The new mode is the inverse of the published snapshot, so this relies on _state being
     * current.
     */
    fun toggleManeuver() {
        if (_resolvingTurn.value) return
        game.setManeuverMode(!_state.value.maneuverMode)
        publish()
    }

    /**
     * Has no lock check, unlike toggleManeuver, so maneuver mode can be left even while a turn
     * resolves.
     */
    fun cancelManeuver() {
        game.setManeuverMode(false)
        publish()
    }

    /**
     * Board taps are ignored unless maneuver mode is on; when it is, a tap picks the ship to move.
     */
    fun tapPlayerBoard(cell: Cell) {
        if (_resolvingTurn.value || !_state.value.maneuverMode) return
        game.selectManeuverShip(cell)
        publish()
    }

    /**
     * A move is a full player action: if it is accepted and consumes the turn without a hit, the
     * enemies fire next.
     */
    fun moveShipDuringManeuver(shipId: Int, anchor: Cell, quarterTurns: Int = 0) {
        if (_resolvingTurn.value || !_state.value.maneuverMode) return
        handlePlayerAction(game.movePlayerShip(shipId, anchor, quarterTurns))
    }

    /**
     * Read-only placement checks that neither publish nor respect the lock; this overload ignores
     * rotation, while the one below also takes quarter turns.
     */
    fun validateManeuver(shipId: Int, anchor: Cell): Boolean {
        return game.canMovePlayerShip(shipId, anchor)
    }

    fun validateManeuver(shipId: Int, anchor: Cell, quarterTurns: Int): Boolean {
        return game.canPlaceManeuverShip(shipId, anchor, quarterTurns)
    }

    /**
     * Entering trident mode reuses the last orientation stored in the snapshot.
     */
    fun toggleTrident() {
        if (_resolvingTurn.value) return
        if (_state.value.tridentMode) {
            game.cancelTridentMode()
        } else {
            game.setTridentMode(true, _state.value.tridentHorizontal)
        }
        publish()
    }

    /**
     * Changing the direction also switches trident mode on.
     */
    fun setTridentDirection(horizontal: Boolean) {
        if (_resolvingTurn.value) return
        game.setTridentMode(true, horizontal)
        publish()
    }

    fun cancelTrident() {
        if (_resolvingTurn.value) return
        game.cancelTridentMode()
        publish()
    }

    /**
     * Clicks and publishes only when the engine actually arms the shield; a later absorbed enemy
     * shot shows up in runBotTurn as shieldAbsorbed.
     */
    fun armShield() {
        if (_resolvingTurn.value) return
        if (game.armShield()) {
            soundManager?.playMenuClick()
            publish()
        }
    }

    /**
     * Follows the same rule as armShield; a horn that later saves the turn is reported through
     * hornSavedTurn in handlePlayerAction.
     */
    fun armHorn() {
        if (_resolvingTurn.value) return
        if (game.armHorn()) {
            soundManager?.playMenuClick()
            publish()
        }
    }

    /**
     * Shared tail for player actions: sounds, stats, choosing a live enemy, publishing, the hit
     * notice, then possibly the enemy turn. A rejected action only republishes the snapshot.
     */
    private fun handlePlayerAction(
        result: PlayerActionResult,
        initialEnemyDelayMs: Long = 0L,
    ) {
        if (!result.accepted) {
            publish()
            return
        }

        // Only plain shots and trident strikes count toward hit/miss stats.
        if (result.shot || result.trident) recordShotStats(result.hit)
        // Trident hits and sinks get their own sequence from playTridentImpactSounds, so they are
        // excluded here to avoid doubled sounds.
        if (result.hit && result.sunkShips.isEmpty() && !result.trident) {
            soundManager?.playDamageSection()
        }
        if (result.hornSavedTurn) soundManager?.playOdinHorn()
        if (result.hornSavedTurn) {
            viewModelScope.launch { progressRepository.recordAbilityUse("horn") }
        }
        if (result.sunkShips.isNotEmpty() && !result.trident) {
            playShipSunkCheer()
        }
        if (result.shipMoved) soundManager?.playMenuClick()
        recordActionStats(result)
        // The selection moves before publishing, so the published snapshot does not point at a
        // defeated enemy.
        selectNextEnemyIfNeeded()
        publish()
        // The notice appears only while the phase is still PLAYER_TURN, so a winning hit shows the
        // end of the battle instead.
        if (result.hit && _state.value.phase == BattlePhase.PLAYER_TURN) {
            showHitNotice(
                sunkShipNames = result.sunkShips.map { it.name },
                ghostTeleported = result.ghostTeleported,
            )
        }
        // A hit keeps the turn; enemies fire only when the action used the turn, missed and the
        // battle is still in the player phase.
        if (result.consumesTurn && !result.hit && _state.value.phase == BattlePhase.PLAYER_TURN) {
            runBotTurn(initialEnemyDelayMs)
        }
    }

    /**
     * The title shows a count when two or more ships sank (for example 2), the ship's name when
     * exactly one sank, then a ghost-move message, then a generic line. The action line asks for a
     * search only when a ghost moved and nothing sank.
     */
    private fun showHitNotice(sunkShipNames: List<String> = emptyList(), ghostTeleported: Boolean = false) {
        val notice = BattleHitNotice(
            id = ++hitNoticeId,
            title = when {
                sunkShipNames.size > 1 -> "ПОТОПЛЕНО КОРАБЛЕЙ: ${sunkShipNames.size}"
                sunkShipNames.size == 1 -> "КОРАБЛЬ «${sunkShipNames.first()}» ПОТОПЛЕН"
                ghostTeleported -> "КОРАБЛЬ-ПРИЗРАК ПЕРЕМЕСТИЛСЯ"
                else -> "Каракатицу им в ..."
            },
            action = if (ghostTeleported && sunkShipNames.isEmpty()) {
                "ИЩИТЕ НОВУЮ ПОЗИЦИЮ"
            } else {
                "ХОДИ ЕЩЁ!"
            }
        )
        _hitNotice.value = notice
        viewModelScope.launch {
            delay(3_000L)
            // Clear only if no newer notice replaced this one meanwhile.
            if (_hitNotice.value?.id == notice.id) _hitNotice.value = null
        }
    }

    /**
     * Plays one sound per bomb, 180 ms apart with no wait after the last. Misses splash, bombs
     * listed in dragonSinkingBombIndices stay silent, and other hits play section damage. For
     * example, hits [true, false, true] with sinking index 2 give damage, splash and silence, then
     * the destroyed sound and a cheer 650 ms later.
     */
    private suspend fun playDragonResultSounds(result: PlayerActionResult) {
        result.dragonBombHits.forEachIndexed { index, hit ->
            when {
                !hit -> soundManager?.playBombSplash()
                index in result.dragonSinkingBombIndices -> Unit
                else -> soundManager?.playDamageSection()
            }
            if (index != result.dragonBombHits.lastIndex) delay(180L)
        }
        if (result.sunkShips.isNotEmpty()) {
            soundManager?.playShipDestroyed()
            delay(650L)
            soundManager?.playHooray()
        }
    }

    /**
     * Plays an explosion at 180 ms, then one damage sound per hit section every 180 ms, with at
     * least one even if tridentHitCount is 0. For 3 hits the damage sounds land at 360, 540 and
     * 720 ms, and a sink adds the destroyed sound and a cheer 650 ms apart.
     */
    private fun playTridentImpactSounds(result: PlayerActionResult) {
        if (!result.trident || !result.hit) return
        viewModelScope.launch {
            delay(180L)
            soundManager?.playExplosion()
            repeat(result.tridentHitCount.coerceAtLeast(1)) {
                delay(180L)
                soundManager?.playDamageSection()
            }
            if (result.sunkShips.isNotEmpty()) {
                delay(650L)
                soundManager?.playShipDestroyed()
                delay(650L)
                soundManager?.playHooray()
            }
        }
    }

    private fun playShipSunkCheer() {
        viewModelScope.launch {
            soundManager?.playShipDestroyed()
            delay(650L)
            soundManager?.playHooray()
        }
    }

    /**
     * NonCancellable lets the writes finish once started even if viewModelScope is cancelled; the
     * round is read from a fresh snapshot when the block runs.
     */
    private fun recordShotStats(hit: Boolean) {
        viewModelScope.launch {
            withContext(NonCancellable) {
                progressRepository.recordShot(hit)
                progressRepository.recordRound(game.snapshot().round)
            }
        }
    }

    /**
     * The first matching flag wins, in the order dragons, bats, trident, maneuver, so an action is
     * counted as at most one ability. Plain shots record only sinks and the round.
     */
    private fun recordActionStats(result: PlayerActionResult) {
        val abilityId = when {
            result.dragons -> "dragons"
            result.bats -> "bats"
            result.trident -> "trident"
            result.maneuver -> "maneuver"
            else -> null
        }
        viewModelScope.launch {
            withContext(NonCancellable) {
                if (result.sunkShips.isNotEmpty()) {
                    progressRepository.recordSunkShips(
                        total = result.sunkShips.size,
                        byDragon = result.sunkByDragon,
                        byTrident = result.sunkByTrident,
                    )
                }
                if (abilityId != null) progressRepository.recordAbilityUse(abilityId)
                progressRepository.recordRound(game.snapshot().round)
            }
        }
    }

    /**
     * The engine switches to the enemy turn and the lock is published before the coroutine starts,
     * so the UI locks immediately.
     */
    private fun runBotTurn(initialDelayMs: Long = 0L) {
        game.beginEnemyTurn()
        _resolvingTurn.value = true
        publish()
        viewModelScope.launch {
            try {
                if (initialDelayMs > 0) delay(initialDelayMs)
                var defeated = false
                // Each enemy keeps firing while it scores hits, capped at one shot per cell.
                enemies@ for (enemyId in game.activeEnemyIds()) {
                    var hitStreak = true
                    var shots = 0
                    // Caps each enemy at boardSize² shots per turn; with boardSize 10 that is at
                    // most 100.
                    while (hitStreak && shots < game.config.boardSize * game.config.boardSize) {
                        shots++
                        _enemyTurnPhase.value = EnemyTurnPhase.PREPARING_ATTACK
                        delay(550L)
                        soundManager?.playEnemyShot()
                        // A null result counts as no hit and ends this enemy's streak.
                        val botResult = game.botTurn(enemyId)
                        if (botResult?.dragonUsed == true) soundManager?.playDragonAttack()
                        if (botResult?.shieldAbsorbed == true) {
                            soundManager?.playShield()
                            viewModelScope.launch { progressRepository.recordAbilityUse("shield") }
                        } else if (botResult?.hit == true) {
                            soundManager?.playExplosion()
                        }
                        publish()
                        _enemyTurnPhase.value = EnemyTurnPhase.SHOWING_IMPACT
                        delay(1_300L)
                        // A defeat stops all remaining enemies at once and skips endRound.
                        if (_state.value.phase == BattlePhase.DEFEAT) {
                            defeated = true
                            break@enemies
                        }
                        hitStreak = botResult?.hit == true
                    }
                }
                // Only a full round of enemy fire advances the round; the target is then
                // re-checked in case the previous one is gone.
                if (!defeated) {
                    delay(250L)
                    game.endRound()
                    selectNextEnemyIfNeeded()
                    publish()
                    _enemyTurnPhase.value = EnemyTurnPhase.RETURN_TO_TARGET
                }
            } finally {
                // In a finished battle publish has already cleared the lock, so it is left alone
                // here; otherwise it is released on completion or cancellation.
                if (_state.value.phase != BattlePhase.VICTORY &&
                    _state.value.phase != BattlePhase.DEFEAT
                ) {
                    _resolvingTurn.value = false
                }
            }
        }
    }

    /**
     * Picks the first active enemy when none is selected or the current one is defeated; if no
     * enemy is active, the selection is left as is.
     */
    private fun selectNextEnemyIfNeeded() {
        val current = game.snapshot().selectedEnemy
        if (current == null || current.isDefeated) {
            game.activeEnemyIds().firstOrNull()?.let(game::selectEnemy)
        }
    }

    /**
     * Every state change passes through here. On VICTORY or DEFEAT it also releases the lock and
     * triggers the one-time result record.
     */
    private fun publish() {
        val snapshot = game.snapshot()
        _state.value = snapshot
        if (snapshot.phase == BattlePhase.VICTORY ||
            snapshot.phase == BattlePhase.DEFEAT
        ) {
            _resolvingTurn.value = false
            recordResult(snapshot)
        }
    }

    /**
     * Plays the end sound, writes the battle report, completes the campaign only for a win with a
     * campaign id, and requests a review after any win, all from the snapshot that ended the
     * battle.
     */
    private fun recordResult(snapshot: BattleSnapshot) {
        if (resultRecorded) return
        resultRecorded = true
        viewModelScope.launch {
            withContext(NonCancellable) {
                val won = snapshot.phase == BattlePhase.VICTORY
                if (won) soundManager?.playVictory() else soundManager?.playGameOver()
                progressRepository.recordBattle(
                    BattleResultReport(
                        victory = won,
                        difficulty = snapshot.config.difficulty,
                        boardSize = snapshot.config.boardSize,
                        opponentCount = snapshot.config.opponentCount,
                        campaignId = snapshot.config.campaignId,
                        round = snapshot.round,
                        shipsLost = snapshot.playerShips.count { it.isSunk },
                    )
                )
                val campaign = snapshot.config.campaignId
                if (won && campaign != null) {
                    progressRepository.completeCampaign(campaign)
                }
                if (won) {
                    progressRepository.requestReviewAfterVictory()
                }
            }
        }
    }

    companion object {
        /**
         * create ignores modelClass and always builds a BattleViewModel from the captured
         * arguments, casting it to the requested type.
         */
        fun factory(
            config: GameConfig,
            repository: ProgressRepository,
            draftRepository: BattleDraftRepository,
            soundManager: GameSoundManager?,
            arsenalUnlocked: Boolean = false,
            additionalWeaponsUnlocked: Boolean = false,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return BattleViewModel(
                    config = config,
                    progressRepository = repository,
                    draftRepository = draftRepository,
                    soundManager = soundManager,
                    arsenalUnlocked = arsenalUnlocked,
                    additionalWeaponsUnlocked = additionalWeaponsUnlocked,
                ) as T
            }
        }
    }
}
