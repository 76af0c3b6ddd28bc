/*
 * Builds the app's single Compose navigation graph. It takes repositories from the application
 * container and collects player progress and any pending payment as lifecycle-aware state, then
 * passes those values and callbacks to each screen. Menu screens are reached through fixed route
 * strings. Fleet placement and battle share one argument pattern: Routes turns a GameConfig into a
 * concrete route, and toBattleConfig reads it back. Repository writes run in a coroutine scope
 * owned by this composable. Placement and battle replace each other on the back stack rather than
 * piling up.
 */
package com.pelrofen.vikingbattle.ui.navigation

import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.pelrofen.vikingbattle.VikingBattleApplication
import com.pelrofen.vikingbattle.domain.model.Campaign
import com.pelrofen.vikingbattle.domain.model.Difficulty
import com.pelrofen.vikingbattle.domain.model.GameConfig
import com.pelrofen.vikingbattle.domain.model.GameDebugFlags
import com.pelrofen.vikingbattle.domain.model.PlayerProgress
import com.pelrofen.vikingbattle.ui.screens.AchievementsScreen
import com.pelrofen.vikingbattle.ui.screens.ArsenalScreen
import com.pelrofen.vikingbattle.ui.screens.BattleScreen
import com.pelrofen.vikingbattle.ui.screens.CampaignsScreen
import com.pelrofen.vikingbattle.ui.screens.FleetPlacementScreen
import com.pelrofen.vikingbattle.ui.screens.GlossaryScreen
import com.pelrofen.vikingbattle.ui.screens.HomeScreen
import com.pelrofen.vikingbattle.ui.screens.MultiplayerScreen
import com.pelrofen.vikingbattle.ui.screens.SetupScreen
import kotlinx.coroutines.launch

@Composable
fun VikingNavHost() {
    val context = LocalContext.current
    // The application object must be a VikingBattleApplication, or this cast throws
    // ClassCastException before any screen is shown.
    val app = context.applicationContext as VikingBattleApplication
    val repository = app.container.progressRepository
    val battleDraftRepository = app.container.battleDraftRepository
    // Until the repository emits, screens see a default PlayerProgress. Collection stops while the
    // lifecycle is below STARTED and resumes afterwards.
    val progress by repository.progress.collectAsStateWithLifecycle(initialValue = PlayerProgress())
    // Null stands for no pending payment. It stays null until the repository emits a value.
    val pendingPayment by repository.pendingPayment.collectAsStateWithLifecycle(initialValue = null)
    val navController = rememberNavController()
    // This scope is tied to the composition, so writes launched from screen callbacks are
    // cancelled if VikingNavHost leaves it.
    val scope = rememberCoroutineScope()

    // Forward and back navigation use the same fades: 220 ms in and 160 ms out. Because the
    // outgoing screen fades faster, it is mostly gone before the new one is fully visible.
    NavHost(
        navController = navController,
        startDestination = Routes.HOME,
        enterTransition = {
            fadeIn(animationSpec = tween(durationMillis = 220))
        },
        exitTransition = {
            fadeOut(animationSpec = tween(durationMillis = 160))
        },
        popEnterTransition = {
            fadeIn(animationSpec = tween(durationMillis = 220))
        },
        popExitTransition = {
            fadeOut(animationSpec = tween(durationMillis = 160))
        }
    ) {
        // Home is the start destination and the root that custom battles return to on exit.
        composable(Routes.HOME) {
            HomeScreen(
                progress = progress,
                onReviewShown = { newValue ->
                    scope.launch {
                        // Each home event launches its own coroutine, so the click handler returns
                        // at once. Writes from quick successive events may interleave at their
                        // suspension points.
                        markReviewPromptShown(repository, newValue)
                    }
                },
                onReviewNeverAsk = {
                    scope.launch {
                        setReviewNeverAsk(repository)
                    }
                },
                onReviewRating = { rating, feedback ->
                    scope.launch {
                        saveReviewRating(repository, rating, feedback)
                    }
                },
                onReviewStoreOpened = { newValue ->
                    scope.launch {
                        markReviewStoreOpened(repository, newValue)
                    }
                },
                onMultiplayer = {
                    navController.navigate(Routes.MULTIPLAYER)
                },
                onFreeBattle = {
                    navController.navigate(Routes.SETUP)
                },
                onCampaigns = {
                    navController.navigate(Routes.CAMPAIGNS)
                },
                onAchievements = {
                    navController.navigate(Routes.ACHIEVEMENTS)
                },
                onGlossary = {
                    navController.navigate(Routes.GLOSSARY)
                },
                onArsenal = {
                    navController.navigate(Routes.ARSENAL)
                },
                onUnlockArsenal = {
                    scope.launch {
                        unlockArsenal(repository)
                    }
                },
                onUnlockAdditionalWeapons = {
                    scope.launch {
                        unlockAdditionalWeapons(repository)
                    }
                },
                onSoundEnabledChange = { enabled ->
                    scope.launch {
                        setSoundEnabled(repository, enabled)
                    }
                },
                onHitSoundsEnabledChange = { enabled ->
                    scope.launch {
                        setHitSoundsEnabled(repository, enabled)
                    }
                }
            )
        }

        // Setup only collects a GameConfig and hands it to placement. A custom battle never starts
        // without passing through fleet placement.
        composable(Routes.SETUP) {
            SetupScreen(
                onBack = navController::popBackStack,
                onStart = { config ->
                    navController.navigate(Routes.placement(config))
                }
            )
        }

        // Campaign starts go through Campaign.toConfig, which keeps the campaign id. That id later
        // decides where a battle's exit leads.
        composable(Routes.CAMPAIGNS) {
            CampaignsScreen(
                progress = progress,
                pendingPayment = pendingPayment,
                onSavePendingPayment = { invoiceId, email ->
                    scope.launch {
                        savePendingCampaignPayment(repository, invoiceId, email)
                    }
                },
                onClearPendingPayment = {
                    scope.launch {
                        clearPendingPayment(repository)
                    }
                },
                onBack = navController::popBackStack,
                onStart = { campaign ->
                    navController.navigate(
                        Routes.placement(campaign.toConfig())
                    )
                },
                onUnlockCampaigns = {
                    scope.launch {
                        unlockAllCampaigns(repository)
                    }
                }
            )
        }

        composable(Routes.ACHIEVEMENTS) {
            AchievementsScreen(
                progress = progress,
                onBack = navController::popBackStack
            )
        }

        composable(Routes.GLOSSARY) {
            GlossaryScreen(
                onBack = navController::popBackStack
            )
        }

        // Arsenal purchases and resets write to the same progress repository. The updated flags
        // reach BattleScreen through the collected progress state.
        composable(Routes.ARSENAL) {
            ArsenalScreen(
                progress = progress,
                payment = pendingPayment,
                onSavePendingPayment = { invoiceId, email, product ->
                    scope.launch {
                        savePendingPayment(repository, invoiceId, email, product)
                    }
                },
                onClearPendingPayment = {
                    scope.launch {
                        clearPendingPayment(repository)
                    }
                },
                onUnlockArsenal = {
                    scope.launch {
                        unlockArsenal(repository)
                    }
                },
                onBack = navController::popBackStack
            )
        }

        composable(Routes.MULTIPLAYER) {
            MultiplayerScreen(
                onBack = navController::popBackStack
            )
        }

        composable(
            route = Routes.PLACEMENT,
            arguments = listOf(
                navArgument("boardSize") { type = NavType.IntType },
                navArgument("opponents") { type = NavType.IntType },
                navArgument("difficulty") { type = NavType.StringType },
                navArgument("campaignId") { type = NavType.IntType }
            )
        ) { entry ->
            val config = entry.toBattleConfig()
            // Placement and battle get the same battleDraftRepository, which is how the fleet
            // arranged here can reach the battle that follows.
            FleetPlacementScreen(
                config = config,
                battleDraftRepository = battleDraftRepository,
                onBack = navController::popBackStack,
                onStartBattle = {
                    navController.navigate(Routes.battle(config)) {
                        // Removing the placement entry, inclusive, means Back from battle cannot
                        // return to placement. For example, home, setup, placement becomes home,
                        // setup, battle.
                        popUpTo(Routes.PLACEMENT) {
                            inclusive = true
                        }
                    }
                }
            )
        }

        composable(
            route = Routes.BATTLE,
            arguments = listOf(
                navArgument("boardSize") { type = NavType.IntType },
                navArgument("opponents") { type = NavType.IntType },
                navArgument("difficulty") { type = NavType.StringType },
                navArgument("campaignId") { type = NavType.IntType }
            )
        ) { entry ->
            val config = entry.toBattleConfig()
            // This is null for custom battles because toBattleConfig turns negative ids into null.
            val campaignId = config.campaignId
            // Each effect is shown when either the stored unlock or the matching debug flag is
            // true. That way, debug builds can show the effects without a purchase.
            BattleScreen(
                config = config,
                progressRepository = repository,
                battleDraftRepository = battleDraftRepository,
                showArsenalExplosion = progress.arsenalUnlocked || GameDebugFlags.unlockArsenal,
                showArsenalRocketEffects = progress.additionalWeaponsUnlocked || GameDebugFlags.unlockAdditionalWeapons,
                onExit = {
                    if (campaignId != null) {
                        // Placement was removed from the stack, so popping one entry leaves a
                        // campaign battle and returns to the screen that started it. For example,
                        // home, campaigns, battle becomes home, campaigns.
                        navController.popBackStack()
                    } else {
                        // Passing false keeps home on the stack and drops everything above it. For
                        // example, home, setup, battle becomes home.
                        navController.popBackStack(Routes.HOME, false)
                    }
                },
                onEditShips = {
                    navController.navigate(Routes.placement(config)) {
                        // The battle entry is replaced by a fresh placement for the same config,
                        // so editing ships and starting again never leaves two battles stacked.
                        popUpTo(Routes.BATTLE) {
                            inclusive = true
                        }
                    }
                }
            )
        }
    }
}

// A negative campaignId marks a battle outside any campaign.
private fun NavBackStackEntry.toBattleConfig(): GameConfig {
    // The arguments bundle may be null. In that case every field falls back to a default: board
    // 12, 1 opponent, MEDIUM.
    val args = arguments
    // The Int fallbacks only take effect when the bundle itself is missing, because Bundle.getInt
    // always returns a non-null Int.
    return GameConfig(
        boardSize = args?.getInt("boardSize") ?: 12,
        opponentCount = args?.getInt("opponents") ?: 1,
        difficulty = args?.getString("difficulty")
            ?.let { value -> runCatching { Difficulty.valueOf(value) }.getOrNull() }
            ?: Difficulty.MEDIUM,
        campaignId = args?.getInt("campaignId")?.takeIf { id -> id >= 0 }
    )
}

/**
 * The campaign's own id is copied so the battle screen can tell it apart from a custom battle and
 * choose the matching exit path.
 */
private fun Campaign.toConfig(): GameConfig =
    GameConfig(
        boardSize = boardSize,
        opponentCount = opponents,
        difficulty = difficulty,
        campaignId = id
    )
