/*
 * The battle against bots. BattleScreen takes its BattleViewModel from the factory, collects the
 * snapshot and the turn flows, and shows the enemy board (shots, trident, the bats' echo) or the
 * own board (enemy impacts, maneuver taps and drags) under BoardTab tabs that follow the enemy turn
 * phases. Below sit the enemy selector, the ability controls with a watch-ad control on an empty
 * ability, the maneuver draft toolbar and, once the battle ends, the result with exit and edit
 * ships. The maneuver draft lives in remembered MutableState holders that the top-level helpers at
 * the end of this file read and write when they are called, not when they are created.
 */
package com.pelrofen.vikingbattle.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelrofen.vikingbattle.R
import com.pelrofen.vikingbattle.ads.RewardedAbilityAdManager
import com.pelrofen.vikingbattle.ads.RewardedAdState
import com.pelrofen.vikingbattle.audio.LocalGameSounds
import com.pelrofen.vikingbattle.data.BattleDraftRepository
import com.pelrofen.vikingbattle.data.ProgressRepository
import com.pelrofen.vikingbattle.domain.model.BattleAbility
import com.pelrofen.vikingbattle.domain.model.BattlePhase
import com.pelrofen.vikingbattle.domain.model.BattleSnapshot
import com.pelrofen.vikingbattle.domain.model.Campaigns
import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.domain.model.GameConfig
import com.pelrofen.vikingbattle.domain.model.HighlightKind
import com.pelrofen.vikingbattle.domain.model.ShipSnapshot
import com.pelrofen.vikingbattle.ui.battle.BattleHitNotice
import com.pelrofen.vikingbattle.ui.battle.BattleViewModel
import com.pelrofen.vikingbattle.ui.battle.EnemyTurnPhase
import com.pelrofen.vikingbattle.ui.components.BattleBoard
import com.pelrofen.vikingbattle.ui.components.OceanBackdrop
import com.pelrofen.vikingbattle.ui.components.ParchmentPanel
import com.pelrofen.vikingbattle.ui.components.PixelAvatar
import com.pelrofen.vikingbattle.ui.components.PrimaryAction
import com.pelrofen.vikingbattle.ui.components.ScreenHeader
import com.pelrofen.vikingbattle.ui.components.SecondaryAction
import com.pelrofen.vikingbattle.ui.theme.abyss
import com.pelrofen.vikingbattle.ui.theme.ember
import com.pelrofen.vikingbattle.ui.theme.foam
import com.pelrofen.vikingbattle.ui.theme.gold
import com.pelrofen.vikingbattle.ui.theme.parchment
import com.pelrofen.vikingbattle.ui.theme.seaGlass
import com.pelrofen.vikingbattle.ui.theme.tide
import kotlin.math.roundToInt

@Composable
fun BattleScreen(
    config: GameConfig,
    progressRepository: ProgressRepository,
    battleDraftRepository: BattleDraftRepository,
    showArsenalExplosion: Boolean,
    showArsenalRocketEffects: Boolean,
    onExit: () -> Unit,
    onEditShips: () -> Unit,
) {
    // May be null; every sound call below uses a safe call, so the screen still runs with no
    // sounds and no battle music.
    val sounds = LocalGameSounds.current
    // Every config field goes into the key, as on the placement screen, so a view model is never
    // reused for another setup.
    val viewModel: BattleViewModel = viewModel(
        key = "battle-${config.boardSize}-${config.opponentCount}-${config.difficulty}-${config.campaignId}",
        factory = BattleViewModel.factory(
            config,
            progressRepository,
            battleDraftRepository,
            sounds,
            arsenalUnlocked = showArsenalExplosion,
            additionalWeaponsUnlocked = showArsenalRocketEffects,
        ),
    )
    // Kept as a State rather than read through a delegate, because the helpers at the end of the
    // file get this holder and read its value only when a tap or drag reaches them. A copied value
    // would go stale once the snapshot changed.
    val state = viewModel.state.collectAsStateWithLifecycle()
    val resolvingTurn by viewModel.resolvingTurn.collectAsStateWithLifecycle()
    val enemyTurnPhase by viewModel.enemyTurnPhase.collectAsStateWithLifecycle()
    val hitNotice by viewModel.hitNotice.collectAsStateWithLifecycle()
    val dragonStrikeInProgress by viewModel.dragonStrikeInProgress.collectAsStateWithLifecycle()
    // The snapshot for this composition only. Everything computed from it below is recomputed on
    // the next recomposition.
    val snapshot = state.value

    val context = LocalContext.current
    // Keyed on context, so a new context gets a new ad manager, and the effect below is keyed on
    // that manager in turn.
    val adManager = remember(context) {
        RewardedAbilityAdManager(context, context.getString(R.string.yandex_rewarded_ability_ad_unit_id))
    }
    // Re-runs whenever remember(context) hands out a new ad manager, so each manager gets its own
    // disposable.
    DisposableEffect(adManager) { AdManagerDisposable(adManager) }
    // Music follows the lifecycle; it is started here too, because the view model outlives a
    // configuration change while this effect's dispose stops the music.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on both the owner and sounds. A change to either disposes the old observer and
    // registers a new one.
    DisposableEffect(lifecycleOwner, sounds) {
        // Only pause and resume are handled; every other lifecycle event is ignored.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> sounds?.pauseBattleMusic()
                Lifecycle.Event.ON_RESUME -> sounds?.resumeBattleMusic()
                else -> Unit
            }
        }
        // The observer is added before the music starts. A pause that arrives next is then routed
        // to pauseBattleMusic.
        lifecycleOwner.lifecycle.addObserver(observer)
        sounds?.startBattleMusic()
        SoundObserverDisposable(lifecycleOwner, observer, sounds)
    }
    // System back leaves the battle the same way as the header's back control and the result
    // panel's exit.
    BackHandler { onExit() }

    // The maneuver draft holders use plain remember, unlike tab, which uses rememberSaveable. They
    // last across recompositions, and the helpers change them in place.
    val maneuverShipId = remember { mutableStateOf<Int?>(null) }
    val maneuverDraftAnchor = remember { mutableStateOf<Cell?>(null) }
    val maneuverQuarterTurns = remember { mutableStateOf(0) }
    val maneuverGrabOffset = remember { mutableStateOf<Cell?>(null) }
    val maneuverDragCell = remember { mutableStateOf<Cell?>(null) }
    val maneuverDragPoint = remember { mutableStateOf<Offset?>(null) }
    val currentManeuverBounds = remember { mutableStateOf<Rect?>(null) }
    // Each action is remembered once per view model. The holders passed in keep their identity, so
    // the actions see the latest draft on every call.
    val shoot = remember(viewModel) { ShootCellAction(viewModel) }
    val selectEnemy = remember(viewModel) { SelectEnemyAction(viewModel) }
    val ownBoardTap = remember(viewModel) { HandleOwnBoardTapAction(viewModel, state, maneuverShipId) }
    val startDrag = remember(viewModel) {
        StartManeuverDragAction(
            maneuverShipId, state, maneuverDraftAnchor, maneuverQuarterTurns,
            maneuverGrabOffset, maneuverDragCell, currentManeuverBounds, maneuverDragPoint,
        )
    }
    val updateDrag = remember(viewModel) {
        UpdateManeuverDragAction(maneuverDragPoint, currentManeuverBounds, state, maneuverGrabOffset, maneuverDragCell)
    }
    // Remembered with no key, since this action and the ones below get only the draft holders and
    // no view model.
    val finishDrag = remember {
        FinishManeuverDragAction(maneuverShipId, maneuverGrabOffset, maneuverDraftAnchor, maneuverDragCell, maneuverDragPoint)
    }
    val clearDrag = remember {
        ClearManeuverDragAction(maneuverDragCell, maneuverDragPoint, maneuverGrabOffset, maneuverDraftAnchor, maneuverShipId)
    }
    val commitDraft = remember(viewModel) {
        CommitManeuverDraftAction(
            viewModel, maneuverShipId, maneuverDraftAnchor, state, maneuverQuarterTurns,
            maneuverDragCell, maneuverDragPoint, maneuverGrabOffset,
        )
    }
    val discardDraft = remember {
        DiscardManeuverDraftAction(
            maneuverDragCell, maneuverDragPoint, maneuverGrabOffset,
            maneuverDraftAnchor, maneuverShipId, maneuverQuarterTurns,
        )
    }

    // Saveable, so the chosen tab outlives recreation while the draft holders above start empty
    // again.
    var tab by rememberSaveable { mutableStateOf(BoardTab.ENEMY) }
    // The own board shows the enemy fire; RETURN_TO_TARGET also stands for "idle" afterwards.
    LaunchedEffect(enemyTurnPhase) {
        // The tab moves to the own board only in phases that show enemy fire and back at
        // RETURN_TO_TARGET. In IDLE it stays where the player left it.
        when (enemyTurnPhase) {
            EnemyTurnPhase.PREPARING_ATTACK, EnemyTurnPhase.SHOWING_IMPACT -> tab = BoardTab.OWN
            EnemyTurnPhase.RETURN_TO_TARGET -> tab = BoardTab.ENEMY
            EnemyTurnPhase.IDLE -> Unit
        }
    }
    // Also runs on first composition. With maneuver mode off it then discards a draft that is
    // still empty. Leaving maneuver mode later clears a half-made draft, including its turns.
    LaunchedEffect(snapshot.maneuverMode) {
        if (snapshot.maneuverMode) tab = BoardTab.OWN else discardDraft()
    }

    // The player may act only on their own turn and while no turn is being resolved. This gates
    // shots, abilities, the ad offer, rotate and confirm.
    val canAct = snapshot.isPlayerTurn && !resolvingTurn
    // Either end phase replaces the controls below the board with the result panel.
    val finished = snapshot.phase == BattlePhase.VICTORY || snapshot.phase == BattlePhase.DEFEAT
    // Trident, shield and horn count as empty only when one of the two unlocks is set. Locked
    // weapons therefore never get an ad offer.
    val extras = snapshot.arsenalUnlocked || snapshot.additionalWeaponsUnlocked
    // For example, with dragonCharges 0, a maneuver still available and no unlock, the list is
    // just DRAGONS, even if tridentCharges is 0.
    val emptyAbilities = listOfNotNull(
        BattleAbility.DRAGONS.takeIf { snapshot.dragonCharges == 0 },
        BattleAbility.BATS.takeIf { snapshot.batCharges == 0 },
        BattleAbility.MANEUVER.takeIf { !snapshot.maneuverAvailable },
        BattleAbility.TRIDENT.takeIf { extras && snapshot.tridentCharges == 0 },
        BattleAbility.SHIELD.takeIf { extras && snapshot.shieldCharges == 0 },
        BattleAbility.HORN.takeIf { extras && snapshot.hornCharges == 0 },
    )
    // One preload action per ad manager.
    val preloadAd = remember(adManager) { PreloadRewardedAbilityAction(adManager) }
    // Keyed on the boolean, not the list, so a preload is asked for once when some ability first
    // runs dry. It is asked again only after every ability has charges again and then one runs
    // out.
    LaunchedEffect(emptyAbilities.isNotEmpty()) { if (emptyAbilities.isNotEmpty()) preloadAd() }
    // Null when no Activity wraps the context. The ad offer then stays null and no ad control is
    // drawn.
    val activity = remember(context) { context.findActivity() }
    // The ad is offered only on the player's own turn, when restoreAbility can take the reward;
    // with no ad loaded yet, show starts a load and the error line tells why nothing opened.
    val adOffer: (BattleAbility) -> (() -> Unit)? = { ability ->
        if (canAct && activity != null && ability in emptyAbilities) {
            { adManager.show(activity, onReward = { viewModel.restoreAbility(ability) }, onError = {}) }
        } else {
            // Null hides the ad control under that ability.
            null
        }
    }

    // Null when nothing is picked or the picked ship has since sunk. There is then no draft, no
    // toolbar and no floating name.
    val maneuverShip = snapshot.playerShips.firstOrNull { it.id == maneuverShipId.value && !it.isSunk }
    // While dragging, the draft follows the finger; otherwise it stands at the dropped anchor.
    val dragAnchor = maneuverDragCell.value?.let { cell ->
        maneuverGrabOffset.value?.let { Cell(cell.row - it.row, cell.col - it.col) }
    }
    // For example, with the finger on cell (5,7) and grab offset (1,0), the draft's top-left
    // corner is (4,7) while the finger is down.
    val draftAnchor = dragAnchor ?: maneuverDraftAnchor.value
    // Empty when no live ship is picked, so the own board highlights nothing.
    val draftCells = maneuverShip?.let { maneuverDraftCells(it, draftAnchor, maneuverQuarterTurns.value) }.orEmpty()
    // With no anchor this checks the ship turned at its current top-left corner, the same target
    // commitManeuverDraft uses. The colour and the confirm control therefore agree with what a
    // commit would do.
    val draftValid = maneuverShip != null && viewModel.validateManeuver(
        maneuverShip.id,
        draftAnchor ?: topLeft(maneuverShip.cells),
        maneuverQuarterTurns.value,
    )

    OceanBackdrop(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The title falls back to "Битва" outside a campaign. listOfNotNull drops a missing
            // mechanic or wind, so the subtitle can read "Раунд 3 · флот 4/5 · враги 6/10".
            ScreenHeader(
                title = config.campaignId?.let(Campaigns::byId)?.title ?: "Битва",
                subtitle = listOfNotNull(
                    "Раунд ${snapshot.round}",
                    "флот ${snapshot.playerShipsAlive}/${snapshot.playerShipsTotal}",
                    "враги ${snapshot.enemyShipsAlive}/${snapshot.enemyShipsTotal}",
                    snapshot.activeMechanic?.title,
                    snapshot.windDirection?.symbol,
                ).joinToString(" · "),
                onBack = onExit,
            )
            // While dragons are in flight this line replaces the view model's message.
            Text(
                if (dragonStrikeInProgress) "Драконы летят к цели…" else snapshot.message,
                color = parchment,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Taps on the selector are ignored off turn or while a turn resolves.
            EnemySelector(snapshot, enabled = canAct, onSelect = selectEnemy)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The current tab is drawn as the primary control with an empty click; only the
                // other tab switches.
                BoardTab.entries.forEach { entry ->
                    val label = if (entry == BoardTab.ENEMY) "ПРОТИВНИК" else "МОЙ ФЛОТ"
                    if (entry == tab) PrimaryAction(label) {} else SecondaryAction(label) { tab = entry }
                }
            }
            Box(Modifier.fillMaxWidth()) {
                val enemy = snapshot.selectedEnemy
                // With no selected enemy, the enemy tab falls back to the own board.
                if (tab == BoardTab.ENEMY && enemy != null) {
                    BattleBoard(
                        boardSize = config.boardSize,
                        terrain = snapshot.terrain,
                        visibleShips = enemy.revealedCells,
                        attacks = enemy.attacks,
                        dragonHitCells = enemy.dragonHitCells,
                        sunkCells = enemy.sunkCells,
                        selectedShipCells = emptySet(),
                        highlightedCells = snapshot.highlightedCells,
                        hazards = snapshot.hazards,
                        highlightColor = if (snapshot.highlightKind == HighlightKind.ECHO) tide else ember,
                        interactive = canAct,
                        onCellTap = shoot,
                        modifier = Modifier.fillMaxWidth(),
                        contentDescription = "Флот ${enemy.profile.name}",
                    )
                } else {
                    // Draft cells are green when the view model accepts the drafted position and
                    // red when it does not.
                    BattleBoard(
                        boardSize = config.boardSize,
                        terrain = snapshot.terrain,
                        visibleShips = snapshot.playerShips.flatMap { it.cells }.toSet(),
                        attacks = snapshot.playerAttacks,
                        sunkCells = snapshot.playerShips.filter { it.isSunk }.flatMap { it.cells }.toSet(),
                        selectedShipCells = maneuverShip?.cells.orEmpty(),
                        highlightedCells = draftCells,
                        hazards = snapshot.hazards,
                        highlightColor = Color(if (draftValid) 0xFF6DD6A5 else 0xFFFF6B5E),
                        impactCells = if (enemyTurnPhase == EnemyTurnPhase.SHOWING_IMPACT) {
                            // Enemy impacts are drawn only in the SHOWING_IMPACT phase, not in the
                            // phases before or after it.
                            snapshot.lastEnemyAttackCells
                        } else {
                            // Outside that phase no cell is marked as hit.
                            emptySet()
                        },
                        interactive = canAct && snapshot.maneuverMode,
                        onCellTap = ownBoardTap,
                        dragEnabled = canAct && snapshot.maneuverMode,
                        onCellDragStart = startDrag,
                        onCellDrag = updateDrag,
                        onCellDragEnd = finishDrag,
                        onCellDragCancel = clearDrag,
                        modifier = Modifier
                            .fillMaxWidth()
                            .onGloballyPositioned { currentManeuverBounds.value = it.boundsInRoot() },
                        contentDescription = "Мой флот",
                    )
                }
                // Animates between notices and also to an empty box when the notice becomes null.
                AnimatedContent(targetState = hitNotice, label = "hit notice") { notice ->
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                        if (notice != null) {
                            HitNoticeBanner(notice)
                        }
                    }
                }
            }
            if (finished) {
                // Passes whether the phase is VICTORY; the panel reads any other end phase as
                // defeat.
                BattleResultPanel(snapshot.phase == BattlePhase.VICTORY, snapshot.message, onExit, onEditShips)
            } else {
                // The draft toolbar needs both maneuver mode and a live picked ship.
                if (snapshot.maneuverMode && maneuverShip != null) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The turn count wraps inside 0 to 3: after three turns, one more press
                        // gives 0, the ship's own orientation.
                        IconAction("Повернуть", enabled = canAct, onClick = {
                            maneuverQuarterTurns.value = (maneuverQuarterTurns.value + 1) % 4
                        }) { Rotate90Icon(gold) }
                        // Discard stays enabled off turn, so a draft can always be dropped even
                        // when it cannot be confirmed.
                        IconAction("Сбросить", enabled = true, onClick = discardDraft) { CloseIcon(parchment) }
                        // Confirm is enabled only when it is the player's turn and the draft is
                        // valid.
                        PrimaryAction("ПОДТВЕРДИТЬ", enabled = canAct && draftValid, onClick = commitDraft)
                    }
                }
                // adLoading is shared by all six ability controls, so every ad control shows the
                // loading label at once.
                AbilityPanel(
                    snapshot = snapshot,
                    canAct = canAct,
                    viewModel = viewModel,
                    adOffer = adOffer,
                    adLoading = adManager.state == RewardedAdState.LOADING,
                )
                // The ad manager's last error is shown under the abilities until it changes.
                adManager.errorMessage?.let {
                    Text(it, color = foam.copy(alpha = 0.7f), style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        // The ship "in hand" floats at the finger while a maneuver drag lasts.
        val dragPoint = maneuverDragPoint.value
        // The name is drawn only while the finger holds a picked live ship. The point comes from
        // cellCentre, which uses the board's bounds in root coordinates.
        if (dragPoint != null && maneuverShip != null) {
            Text(
                maneuverShip.name,
                Modifier
                    .offset { IntOffset(dragPoint.x.roundToInt(), dragPoint.y.roundToInt()) }
                    .background(abyss.copy(alpha = 0.8f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = gold,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * Defeated enemies are dimmed to 0.45 and cannot be selected. The selected one gets a gold border.
 */
@Composable
private fun EnemySelector(snapshot: BattleSnapshot, enabled: Boolean, onSelect: (Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        snapshot.enemies.forEach { enemy ->
            val selected = enemy.profile.id == snapshot.selectedEnemyId
            Column(
                Modifier
                    .border(1.dp, if (selected) gold else seaGlass, RoundedCornerShape(4.dp))
                    .clickable(enabled = enabled && !enemy.isDefeated) { onSelect(enemy.profile.id) }
                    .alpha(if (enemy.isDefeated) 0.45f else 1f)
                    .padding(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                PixelAvatar(enemy.profile, size = 40.dp)
                Text(enemy.profile.name, color = parchment, style = MaterialTheme.typography.labelLarge)
                Text("${enemy.remainingShips}/${enemy.totalShips}", color = foam, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * Six ability controls in two rows. Trident, shield and horn have charges only with the arsenal
 * or the additional weapons unlocked; an empty ability offers the watch-ad control instead.
 */
@Composable
private fun AbilityPanel(
    snapshot: BattleSnapshot,
    canAct: Boolean,
    viewModel: BattleViewModel,
    adOffer: (BattleAbility) -> (() -> Unit)?,
    adLoading: Boolean,
) {
    // These actions are remembered once per view model, so the six controls keep the same click
    // objects across recompositions.
    val useDragons = remember(viewModel) { UseDragonsAction(viewModel) }
    val useBats = remember(viewModel) { UseBatsAction(viewModel) }
    val toggleManeuver = remember(viewModel) { ToggleManeuverAction(viewModel) }
    val armShield = remember(viewModel) { ArmShieldAction(viewModel) }
    val armHorn = remember(viewModel) { ArmHornAction(viewModel) }
    val cancelTrident = remember(viewModel) { CancelTridentAction(viewModel) }
    ParchmentPanel(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                AbilityButton(
                    R.drawable.ic_dragon, "Драконы", snapshot.dragonCharges, active = false,
                    enabled = canAct && snapshot.dragonCharges > 0, onClick = useDragons,
                    onWatchAd = adOffer(BattleAbility.DRAGONS), adLoading = adLoading,
                )
                AbilityButton(
                    R.drawable.ic_bat, "Летучие мыши", snapshot.batCharges, active = snapshot.batsActive,
                    enabled = canAct && snapshot.batCharges > 0, onClick = useBats,
                    onWatchAd = adOffer(BattleAbility.BATS), adLoading = adLoading,
                )
                AbilityButton(
                    R.drawable.ic_maneuver, "Манёвр", snapshot.maneuverCharges, active = snapshot.maneuverMode,
                    enabled = canAct && snapshot.maneuverAvailable, onClick = toggleManeuver,
                    onWatchAd = adOffer(BattleAbility.MANEUVER), adLoading = adLoading,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The trident toggles through a method reference, not a remembered action.
                AbilityButton(
                    R.drawable.ic_trident, "Трезубец", snapshot.tridentCharges, active = snapshot.tridentMode,
                    enabled = canAct && snapshot.tridentCharges > 0, onClick = viewModel::toggleTrident,
                    onWatchAd = adOffer(BattleAbility.TRIDENT), adLoading = adLoading,
                )
                // An armed shield shows as active but cannot be armed again until it is used up.
                // The horn control below keeps the same rule with hornReady.
                AbilityButton(
                    R.drawable.ic_shield, "Щит", snapshot.shieldCharges, active = snapshot.shieldArmed,
                    enabled = canAct && snapshot.shieldCharges > 0 && !snapshot.shieldArmed, onClick = armShield,
                    onWatchAd = adOffer(BattleAbility.SHIELD), adLoading = adLoading,
                )
                AbilityButton(
                    R.drawable.ic_horn, "Рог Одина", snapshot.hornCharges, active = snapshot.hornReady,
                    enabled = canAct && snapshot.hornCharges > 0 && !snapshot.hornReady, onClick = armHorn,
                    onWatchAd = adOffer(BattleAbility.HORN), adLoading = adLoading,
                )
            }
            // The trident line controls appear only while trident mode is on.
            if (snapshot.tridentMode) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (snapshot.tridentHorizontal) "Линия: по горизонтали" else "Линия: по вертикали",
                        color = parchment,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Flips the trident's orientation. The line label above follows the next
                    // snapshot.
                    IconAction("Направление трезубца", enabled = canAct, onClick = {
                        viewModel.setTridentDirection(!snapshot.tridentHorizontal)
                    }) { Rotate90Icon(gold) }
                    IconAction("Отменить трезубец", enabled = canAct, onClick = cancelTrident) { CloseIcon(parchment) }
                }
            }
        }
    }
}

/**
 * A control that is active but not enabled keeps full opacity, so an armed shield or horn does not
 * look greyed out.
 */
@Composable
private fun AbilityButton(
    icon: Int,
    title: String,
    charges: Int,
    active: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    onWatchAd: (() -> Unit)?,
    adLoading: Boolean,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Column(
            Modifier
                .border(if (active) 2.dp else 1.dp, if (active) gold else seaGlass, RoundedCornerShape(4.dp))
                .clickable(enabled = enabled, onClick = onClick)
                .alpha(if (enabled || active) 1f else 0.45f)
                .padding(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(painterResource(icon), contentDescription = null, modifier = Modifier.size(36.dp))
            Text(title, color = parchment, style = MaterialTheme.typography.bodyMedium)
            Text("×$charges", color = gold, style = MaterialTheme.typography.labelLarge)
        }
        // The ad control appears only when adOffer returned a callback, that is, on the player's
        // turn for an empty ability.
        if (onWatchAd != null) {
            SecondaryAction(if (adLoading) "ЗАГРУЗКА…" else "РЕКЛАМА +1", enabled = !adLoading, onClick = onWatchAd)
        }
    }
}

/**
 * Icon-only controls get their label through semantics, so screen readers still announce them.
 */
@Composable
private fun IconAction(label: String, enabled: Boolean, onClick: () -> Unit, icon: @Composable () -> Unit) {
    Box(
        Modifier
            .size(40.dp)
            .border(1.dp, gold.copy(alpha = 0.6f), RoundedCornerShape(4.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) { icon() }
}

/**
 * Exit and edit ships take the full width, one above the other.
 */
@Composable
private fun BattleResultPanel(victory: Boolean, message: String, onExit: () -> Unit, onEditShips: () -> Unit) {
    ParchmentPanel(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(if (victory) "ПОБЕДА!" else "ПОРАЖЕНИЕ", color = gold, style = MaterialTheme.typography.headlineMedium)
            Text(message, color = parchment, style = MaterialTheme.typography.bodyMedium)
            PrimaryAction("ВЫЙТИ", Modifier.fillMaxWidth(), onClick = onExit)
            SecondaryAction("ИЗМЕНИТЬ КОРАБЛИ", Modifier.fillMaxWidth(), onClick = onEditShips)
        }
    }
}

@Composable
private fun HitNoticeBanner(notice: BattleHitNotice) {
    Box(
        Modifier
            .padding(top = 12.dp)
            .background(abyss.copy(alpha = 0.88f), RoundedCornerShape(6.dp))
            .border(1.dp, gold.copy(alpha = 0.6f), RoundedCornerShape(6.dp)),
    ) {
        // Corner brackets: two short strokes at each corner.
        Canvas(Modifier.matchParentSize().padding(9.dp)) {
            // Each bracket arm is 34% of the width on both the horizontal and the vertical
            // strokes. For a 200 px wide area that is 68 px.
            val arm = size.width * 0.34f
            drawLine(gold, Offset(0f, arm), Offset(0f, 0f), strokeWidth = 2.1f)
            drawLine(gold, Offset(0f, 0f), Offset(arm, 0f), strokeWidth = 2.1f)
            drawLine(gold, Offset(size.width - arm, 0f), Offset(size.width, 0f), strokeWidth = 2.1f)
            drawLine(gold, Offset(size.width, 0f), Offset(size.width, arm), strokeWidth = 2.1f)
            drawLine(gold, Offset(size.width, size.height - arm), Offset(size.width, size.height), strokeWidth = 2.1f)
            drawLine(gold, Offset(size.width, size.height), Offset(size.width - arm, size.height), strokeWidth = 2.1f)
            drawLine(gold, Offset(arm, size.height), Offset(0f, size.height), strokeWidth = 2.1f)
            drawLine(gold, Offset(0f, size.height), Offset(0f, size.height - arm), strokeWidth = 2.1f)
        }
        Column(Modifier.padding(horizontal = 22.dp, vertical = 14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(notice.title, color = gold, style = MaterialTheme.typography.titleMedium)
            Text(notice.action, color = parchment, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/** A three-quarter arc with an arrow head: turn by 90 degrees. */
@Composable
private fun Rotate90Icon(color: Color) {
    // The arc starts at the top and sweeps 270 degrees clockwise. The arrow head is drawn at that
    // starting point, the top centre.
    Canvas(Modifier.size(20.dp)) {
        // The stroke width scales with the icon: 12% of its smaller side.
        val stroke = size.minDimension * 0.12f
        drawArc(color, -90f, 270f, useCenter = false, style = Stroke(stroke, cap = StrokeCap.Round))
        val tip = Offset(size.width / 2f, 0f)
        drawLine(color, tip, Offset(tip.x - size.width * 0.22f, tip.y - size.height * 0.16f), stroke, StrokeCap.Round)
        drawLine(color, tip, Offset(tip.x - size.width * 0.22f, tip.y + size.height * 0.2f), stroke, StrokeCap.Round)
    }
}

/** Two crossed strokes: close or discard. */
@Composable
private fun CloseIcon(color: Color) {
    // The stroke is 14% of the smaller side, drawn as the two diagonals of the box.
    Canvas(Modifier.size(18.dp)) {
        val stroke = size.minDimension * 0.14f
        drawLine(color, Offset.Zero, Offset(size.width, size.height), stroke, StrokeCap.Round)
        drawLine(color, Offset(size.width, 0f), Offset(0f, size.height), stroke, StrokeCap.Round)
    }
}

/**
 * Walks down the chain of base contexts until it finds an Activity. It returns null when a context
 * is neither an Activity nor a wrapper.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/**
 * Takes the smallest row and the smallest column separately. For cells (3,5) and (4,2) that gives
 * (3,2). minOf throws on an empty set, so cells must not be empty.
 */
private fun topLeft(cells: Set<Cell>): Cell = Cell(cells.minOf { it.row }, cells.minOf { it.col })

/** The ship turned by quarterTurns and, when anchor is set, moved so its top-left corner is there. */
internal fun maneuverDraftCells(ship: ShipSnapshot, anchor: Cell?, quarterTurns: Int): Set<Cell> {
    // When anchor is null, the turned cells are returned where rotated puts them.
    val rotated = ship.rotated(quarterTurns).cells
    if (anchor == null) return rotated
    val corner = topLeft(rotated)
    // Shifts every cell so the turned shape's top-left corner lands on the anchor. For example,
    // turned cells (2,5),(3,5) with anchor (6,1) become (6,1),(7,1).
    return rotated.mapTo(mutableSetOf()) { Cell(it.row - corner.row + anchor.row, it.col - corner.col + anchor.col) }
}

/** Centre of cell inside the board's bounds, where the dragged ship floats. */
private fun cellCentre(bounds: Rect?, boardSize: Int, cell: Cell): Offset? = bounds?.let {
    // Splits the bounds into boardSize equal columns and rows. With left 0, width 400 and
    // boardSize 10, column 3 centres at 0 + 3.5 × 40 = 140. It returns null until the board has
    // been positioned.
    Offset(it.left + (cell.col + 0.5f) * it.width / boardSize, it.top + (cell.row + 0.5f) * it.height / boardSize)
}

/**
 * In maneuver mode a tap on a live own ship picks it; with a ship picked, a tap elsewhere is the
 * new top-left corner and moves the ship at once.
 */
internal fun handleOwnBoardTap(
    viewModel: BattleViewModel,
    state: State<BattleSnapshot>,
    maneuverShipId: MutableState<Int?>,
    cell: Cell,
) {
    // Reads the snapshot at tap time through the shared State, not at creation.
    val snapshot = state.value
    if (!snapshot.maneuverMode) return
    val ship = snapshot.playerShips.firstOrNull { !it.isSunk && cell in it.cells }
    val selected = maneuverShipId.value
    // A tap on a different live ship picks it. A tap on the already picked ship, or on an empty
    // cell, falls to the move branch.
    if (ship != null && ship.id != selected) {
        maneuverShipId.value = ship.id
        viewModel.tapPlayerBoard(cell)
    } else if (selected != null) {
        // The move uses the two-argument call with no quarter turns. With nothing picked, a tap on
        // water does nothing.
        viewModel.moveShipDuringManeuver(selected, cell)
    }
}

/**
 * Grabs the draft of the picked ship or, elsewhere, the live own ship under pointer (a new ship
 * starts unturned at its own place); the grab offset keeps the ship under the finger.
 */
internal fun startManeuverDrag(
    shipId: MutableState<Int?>,
    state: State<BattleSnapshot>,
    anchor: MutableState<Cell?>,
    quarterTurns: MutableState<Int>,
    grabOffset: MutableState<Cell?>,
    dragCell: MutableState<Cell?>,
    bounds: State<Rect?>,
    dragPoint: MutableState<Offset?>,
    pointer: Cell,
) {
    val snapshot = state.value
    if (!snapshot.maneuverMode) return
    val current = snapshot.playerShips.firstOrNull { it.id == shipId.value && !it.isSunk }
    // The picked ship's draft is tried first, so grabbing a moved or turned draft keeps it.
    // Otherwise the live ship under the pointer is taken. If neither exists, nothing is grabbed
    // and later drag events are ignored.
    val ship = current?.takeIf { pointer in maneuverDraftCells(it, anchor.value, quarterTurns.value) }
        ?: snapshot.playerShips.firstOrNull { !it.isSunk && pointer in it.cells }?.also {
            // Turns are reset only when switching to another ship. Grabbing the picked ship at its
            // original cells keeps its turns but drops its anchor.
            if (it.id != shipId.value) quarterTurns.value = 0
            shipId.value = it.id
            anchor.value = null
        }
        ?: return
    val corner = topLeft(maneuverDraftCells(ship, anchor.value, quarterTurns.value))
    // The grab offset is the pointer's distance from the draft's corner. For corner (2,3) and
    // pointer (3,3) it is (1,0).
    grabOffset.value = Cell(pointer.row - corner.row, pointer.col - corner.col)
    dragCell.value = pointer
    dragPoint.value = cellCentre(bounds.value, snapshot.config.boardSize, pointer)
}

internal fun updateManeuverDrag(
    dragPoint: MutableState<Offset?>,
    bounds: State<Rect?>,
    state: State<BattleSnapshot>,
    grabOffset: MutableState<Cell?>,
    dragCell: MutableState<Cell?>,
    cell: Cell,
) {
    // With no grab offset no drag was started, so the move is ignored.
    if (grabOffset.value == null) return
    dragCell.value = cell
    // The point is recomputed from the board's bounds on each cell change, so the name snaps to
    // cell centres.
    dragPoint.value = cellCentre(bounds.value, state.value.config.boardSize, cell)
}

/** Drops the draft where the finger left it; the ship stays picked for rotate, confirm or discard. */
internal fun finishManeuverDrag(
    shipId: MutableState<Int?>,
    grabOffset: MutableState<Cell?>,
    anchor: MutableState<Cell?>,
    dragCell: MutableState<Cell?>,
    dragPoint: MutableState<Offset?>,
    cell: Cell,
) {
    // Without a grab offset there was no drag to finish.
    val grab = grabOffset.value ?: return
    // For grab (1,0) and a drop on (6,2), the anchor becomes (5,2). The grab offset is cleared
    // right after, because the anchor now holds the position.
    if (shipId.value != null) anchor.value = Cell(cell.row - grab.row, cell.col - grab.col)
    dragCell.value = null
    dragPoint.value = null
    grabOffset.value = null
}

/** A cancelled drag forgets the draft and the picked ship; the quarter turns stay. */
internal fun clearManeuverDrag(
    dragCell: MutableState<Cell?>,
    dragPoint: MutableState<Offset?>,
    grabOffset: MutableState<Cell?>,
    anchor: MutableState<Cell?>,
    shipId: MutableState<Int?>,
) {
    // A cancelled drag also unpicks the ship, unlike a finished one, which keeps it picked.
    dragCell.value = null
    dragPoint.value = null
    grabOffset.value = null
    anchor.value = null
    shipId.value = null
}

/**
 * Unlike a cancelled drag, a discard also resets the quarter turns, so nothing of the draft
 * remains.
 */
internal fun discardManeuverDraft(
    dragCell: MutableState<Cell?>,
    dragPoint: MutableState<Offset?>,
    grabOffset: MutableState<Cell?>,
    anchor: MutableState<Cell?>,
    shipId: MutableState<Int?>,
    quarterTurns: MutableState<Int>,
) {
    clearManeuverDrag(dragCell, dragPoint, grabOffset, anchor, shipId)
    quarterTurns.value = 0
}

/**
 * Moves the picked ship to its draft (turned in place when it was never dragged) if the view
 * model accepts that position, then clears the draft.
 */
internal fun commitManeuverDraft(
    viewModel: BattleViewModel,
    shipId: MutableState<Int?>,
    anchor: MutableState<Cell?>,
    state: State<BattleSnapshot>,
    quarterTurns: MutableState<Int>,
    dragCell: MutableState<Cell?>,
    dragPoint: MutableState<Offset?>,
    grabOffset: MutableState<Cell?>,
) {
    // Returns without change when no ship with the picked id is in the snapshot, including when
    // nothing is picked.
    val ship = state.value.playerShips.firstOrNull { it.id == shipId.value } ?: return
    val target = anchor.value ?: topLeft(ship.cells)
    // An invalid draft is left as it is, so the player can still drag, turn or discard it.
    if (!viewModel.validateManeuver(ship.id, target, quarterTurns.value)) return
    viewModel.moveShipDuringManeuver(ship.id, target, quarterTurns.value)
    // Clears the draft only after the move was made.
    discardManeuverDraft(dragCell, dragPoint, grabOffset, anchor, shipId, quarterTurns)
}
