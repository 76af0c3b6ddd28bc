/*
 * Stores the player's progress, settings, review-prompt state, pending payment data and battle
 * statistics in one Preferences DataStore, and exposes them as flows. Each writer runs a single
 * dataStore.edit transaction. Counters in that transaction read as 0 when absent and are written
 * back incremented or raised. Most writers then call syncAchievements, which runs a second edit:
 * it rebuilds a PlayerProgress from the stored values and adds the id of every achievement whose
 * condition now holds. Both read flows share the preferences flow, where a read IOException
 * becomes empty preferences, so every value falls back to its default.
 */
package com.pelrofen.vikingbattle.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey as booleanKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey as intKey
import androidx.datastore.preferences.core.longPreferencesKey as longKey
import androidx.datastore.preferences.core.stringPreferencesKey as stringKey
import androidx.datastore.preferences.core.stringSetPreferencesKey as stringSetKey

import com.pelrofen.vikingbattle.domain.model.AchievementContext
import com.pelrofen.vikingbattle.domain.model.Achievements
import com.pelrofen.vikingbattle.domain.model.Difficulty
import com.pelrofen.vikingbattle.domain.model.GameConfig
import com.pelrofen.vikingbattle.domain.model.PlayerProgress
import com.pelrofen.vikingbattle.domain.model.PlayerStats

import java.io.IOException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * Owns every preference key, so all reads and writes of this data must go through this class to
 * keep the key names and default values consistent.
 */
class ProgressRepository(
    private val dataStore: DataStore<Preferences>
) {
    /**
     * Campaign ids are stored as decimal strings in a string set. toProgress parses them back and
     * drops any entry that is not a number.
     */
    private val campaignsKey = stringSetKey("completed_campaigns")
    private val achievementsKey = stringSetKey("achievements")
    /**
     * The campaigns and arsenal flags feed AchievementContext in syncAchievements, so setting them
     * can unlock achievements.
     */
    private val campaignsUnlockedKey = booleanKey("campaigns_unlocked")
    private val arsenalUnlockedKey = booleanKey("arsenal_unlocked")
    /**
     * Set both by unlockArsenal and by unlockAdditionalWeapons, so it can be true while the
     * arsenal flag is false.
     */
    private val additionalWeaponsUnlockedKey = booleanKey("additional_weapons_unlocked")
    /**
     * The two sound flags read as true when absent, so sound is on until the player turns it off.
     */
    private val soundEnabledKey = booleanKey("sound_enabled")
    private val hitSoundsEnabledKey = booleanKey("hit_sounds_enabled")
    // Дані виставленого, але ще не підтвердженого платежу.
    private val pendingInvoiceKey = intKey("pending_payment_invoice_id")
    /**
     * Email and product only matter together with the invoice id. pendingPayment yields null when
     * the invoice id or the email is missing.
     */
    private val pendingEmailKey = stringKey("pending_payment_email")
    private val pendingProductKey = stringKey("pending_payment_product")

    /**
     * Cumulative statistics. Every int counter reads as 0 when absent, and each write adds to the
     * stored value.
     */
    private val battlesKey = intKey("stat_battles")
    private val winsKey = intKey("stat_wins")
    private val lossesKey = intKey("stat_losses")
    private val campaignWinsKey = intKey("stat_campaign_wins")
    private val pvpBattlesKey = intKey("stat_pvp_battles")
    private val pvpWinsKey = intKey("stat_pvp_wins")
    private val pvpWinsVsThreeKey = intKey("stat_pvp_wins_vs_three")
    private val shotsKey = intKey("stat_shots")
    private val hitsKey = intKey("stat_hits")
    private val missesKey = intKey("stat_misses")
    private val sunkKey = intKey("stat_sunk")
    private val sunkByDragonKey = intKey("stat_sunk_by_dragon")
    private val sunkByTridentKey = intKey("stat_sunk_by_trident")
    private val bestHitStreakKey = intKey("stat_best_hit_streak")
    /**
     * The current hit streak is reset to 0 on a miss. The best hit streak only ever grows.
     */
    private val currentHitStreakKey = intKey("stat_current_hit_streak")
    private val bestWinStreakKey = intKey("stat_best_win_streak")
    private val currentWinStreakKey = intKey("stat_current_win_streak")
    private val perfectWinsKey = intKey("stat_perfect_wins")
    private val winsEasyKey = intKey("stat_wins_easy")
    private val winsMediumKey = intKey("stat_wins_medium")
    private val winsHardKey = intKey("stat_wins_hard")
    /**
     * Maximum-style stats are overwritten only by a strictly larger value, so they never decrease.
     */
    private val maxBoardWinKey = intKey("stat_max_board_win")
    /**
     * Set to true by a win on a board of size exactly 8, and never cleared.
     */
    private val wonSmallBoardKey = booleanKey("stat_won_small_board")
    private val maxOpponentsWinKey = intKey("stat_max_opponents_win")
    private val maxRoundKey = intKey("stat_max_round")
    private val dragonUsesKey = intKey("stat_dragon_uses")
    private val batUsesKey = intKey("stat_bat_uses")
    private val maneuverUsesKey = intKey("stat_maneuver_uses")
    private val tridentUsesKey = intKey("stat_trident_uses")
    /**
     * The shield and horn counters grow by one per recordAbilityUse call with the matching kind,
     * whatever that call represents.
     */
    private val shieldAbsorbedKey = intKey("stat_shield_absorbed")
    private val hornSavedKey = intKey("stat_horn_saved")

    // Стан запитів на відгук.
    private val reviewPromptCountKey = intKey("review_prompt_count")
    /**
     * Holds whatever nowMillis the caller passes to markReviewPromptShown.
     */
    private val reviewLastShownAtKey = longKey("review_last_shown_at")
    private val reviewNeverAskKey = booleanKey("review_never_ask")
    private val reviewRatingKey = intKey("review_rating")
    private val reviewFeedbackKey = stringKey("review_feedback")
    /** Чекає на зручний момент після перемоги, щоб показати запит на відгук. */
    private val reviewPendingKey = booleanKey("review_pending")
    /** Коли востаннє відкривали сторінку відгуку в магазині (epoch millis). */
    private val reviewStoreOpenedAtKey = longKey("review_store_opened_at")

    /**
     * Only an IOException is replaced by an empty Preferences, which makes every getter fall back
     * to its default. Any other error is rethrown to the collector. With catch, the upstream
     * collection ends after the fallback value is emitted.
     */
    private val preferences: Flow<Preferences> = dataStore.data.catch { e ->
        if (e is IOException) emit(emptyPreferences()) else throw e
    }

    /**
     * Emits a fresh PlayerProgress each time the stored preferences change.
     */
    val progress: Flow<PlayerProgress> = preferences.map { prefs ->
        prefs.toProgress()
    }

    /**
     * Achievements are synced after the flag is written, so any achievement that depends on
     * campaignsUnlocked is granted at once.
     */
    suspend fun unlockAllCampaigns() {
        dataStore.edit { prefs -> prefs[campaignsUnlockedKey] = true }
        syncAchievements()
    }

    /** Відкриває арсенал разом із додатковою зброєю. */
    suspend fun unlockArsenal() {
        // Both flags are written in one transaction, so collectors never see the arsenal flag
        // without the extra weapons.
        dataStore.edit { prefs ->
            prefs[arsenalUnlockedKey] = true
            prefs[additionalWeaponsUnlockedKey] = true
        }
        syncAchievements()
    }

    /**
     * Does not call syncAchievements. This flag is not one of the fields syncAchievements puts
     * into AchievementContext.
     */
    suspend fun unlockAdditionalWeapons() {
        dataStore.edit { prefs -> prefs[additionalWeaponsUnlockedKey] = true }
    }

    /**
     * Only the flag is written. The achievements are not synced.
     */
    suspend fun setSoundEnabled(enabled: Boolean) {
        dataStore.edit { prefs -> prefs[soundEnabledKey] = enabled }
    }

    /** Окремий вимикач звуків влучань, поруч із загальним [setSoundEnabled]. */
    suspend fun setHitSoundsEnabled(enabled: Boolean) {
        dataStore.edit { prefs -> prefs[hitSoundsEnabledKey] = enabled }
    }

    /**
     * Increments the prompt count, records when the prompt was shown, and clears the pending flag
     * in one transaction. A prompt that has been shown is therefore no longer pending.
     */
    suspend fun markReviewPromptShown(nowMillis: Long) {
        dataStore.edit { prefs ->
            prefs[reviewPromptCountKey] = (prefs[reviewPromptCountKey] ?: 0) + 1
            prefs[reviewLastShownAtKey] = nowMillis
            prefs[reviewPendingKey] = false
        }
    }

    /** Позначає, що після поточної перемоги варто спробувати показати запит на відгук. */
    suspend fun requestReviewAfterVictory() {
        dataStore.edit { prefs -> prefs[reviewPendingKey] = true }
    }

    /**
     * Clears the pending request whichever value is passed, including false.
     */
    suspend fun setReviewNeverAsk(neverAsk: Boolean) {
        dataStore.edit { prefs ->
            prefs[reviewNeverAskKey] = neverAsk
            prefs[reviewPendingKey] = false
        }
    }

    /**
     * The rating and feedback overwrite any earlier answer. Only the most recent one is kept.
     */
    suspend fun saveReviewRating(rating: Int, feedback: String) {
        dataStore.edit { prefs ->
            prefs[reviewRatingKey] = rating
            prefs[reviewFeedbackKey] = feedback
            prefs[reviewPendingKey] = false
        }
    }

    /**
     * Opening the store page also counts as handling the pending request.
     */
    suspend fun markReviewStoreOpened(nowMillis: Long) {
        dataStore.edit { prefs ->
            prefs[reviewStoreOpenedAtKey] = nowMillis
            prefs[reviewPendingKey] = false
        }
    }

    /**
     * Overwrites any earlier pending payment. The product is stored by its enum name and read back
     * with valueOf in pendingPayment.
     */
    suspend fun savePendingPayment(
        invoiceId: Int,
        email: String,
        product: PurchaseProduct = PurchaseProduct.CAMPAIGNS,
    ) {
        dataStore.edit { prefs ->
            prefs[pendingInvoiceKey] = invoiceId
            prefs[pendingEmailKey] = email
            prefs[pendingProductKey] = product.name
        }
    }

    /**
     * Removes all three keys, so pendingPayment emits null afterwards.
     */
    suspend fun clearPendingPayment() {
        dataStore.edit { prefs ->
            prefs.remove(pendingInvoiceKey)
            prefs.remove(pendingEmailKey)
            prefs.remove(pendingProductKey)
        }
    }

    /**
     * Returns the number of distinct completed campaigns after adding id. Because the ids form a
     * set, repeating an id does not grow the count: {"1","2"} plus 2 gives 2. completedCount is
     * assigned inside the edit lambda and read only after edit returns.
     */
    suspend fun completeCampaign(id: Int): Int {
        var completedCount = 0
        dataStore.edit { prefs ->
            val updated = (prefs[campaignsKey] ?: emptySet()) + id.toString()
            completedCount = updated.size
            prefs[campaignsKey] = updated
        }
        syncAchievements()
        return completedCount
    }

    /**
     * Counts the shot and updates the hit streak. Example: current 2 and best 2, then a hit makes
     * both 3. A later miss sets current to 0 and leaves best at 3.
     */
    suspend fun recordShot(hit: Boolean) {
        dataStore.edit { prefs ->
            prefs[shotsKey] = (prefs[shotsKey] ?: 0) + 1
            if (hit) {
                prefs[hitsKey] = (prefs[hitsKey] ?: 0) + 1
                val newStreak = (prefs[currentHitStreakKey] ?: 0) + 1
                prefs[currentHitStreakKey] = newStreak
                if (newStreak > (prefs[bestHitStreakKey] ?: 0)) {
                    prefs[bestHitStreakKey] = newStreak
                }
            } else {
                prefs[missesKey] = (prefs[missesKey] ?: 0) + 1
                prefs[currentHitStreakKey] = 0
            }
        }
        syncAchievements()
    }

    /**
     * Skips the write and the sync only when all three values are zero or below. Otherwise all
     * three are added exactly as given.
     */
    suspend fun recordSunkShips(total: Int, byDragon: Int, byTrident: Int) {
        if (total <= 0 && byDragon <= 0 && byTrident <= 0) return
        dataStore.edit { prefs ->
            prefs[sunkKey] = (prefs[sunkKey] ?: 0) + total
            prefs[sunkByDragonKey] = (prefs[sunkByDragonKey] ?: 0) + byDragon
            prefs[sunkByTridentKey] = (prefs[sunkByTridentKey] ?: 0) + byTrident
        }
        syncAchievements()
    }

    /**
     * kind is matched against the companion constants. An unknown kind writes nothing, but the
     * achievements are still synced.
     */
    suspend fun recordAbilityUse(kind: String) {
        dataStore.edit { prefs ->
            when (kind) {
                ABILITY_DRAGONS -> prefs[dragonUsesKey] = (prefs[dragonUsesKey] ?: 0) + 1
                ABILITY_BATS -> prefs[batUsesKey] = (prefs[batUsesKey] ?: 0) + 1
                ABILITY_MANEUVER -> prefs[maneuverUsesKey] = (prefs[maneuverUsesKey] ?: 0) + 1
                ABILITY_TRIDENT -> prefs[tridentUsesKey] = (prefs[tridentUsesKey] ?: 0) + 1
                ABILITY_SHIELD -> prefs[shieldAbsorbedKey] = (prefs[shieldAbsorbedKey] ?: 0) + 1
                ABILITY_HORN -> prefs[hornSavedKey] = (prefs[hornSavedKey] ?: 0) + 1
            }
        }
        syncAchievements()
    }

    /**
     * Raises maxRound only when round is greater than the stored value. The same rule is applied
     * by recordBattle.
     */
    suspend fun recordRound(round: Int) {
        dataStore.edit { prefs ->
            if (round > (prefs[maxRoundKey] ?: 0)) prefs[maxRoundKey] = round
        }
        syncAchievements()
    }

    /**
     * Applies one finished non-PvP battle from the report. The battle count, losses and win streak
     * are updated on every result. The difficulty, board, opponent, perfect-win and campaign stats
     * change only on a victory. maxRound is raised for wins and losses alike.
     */
    suspend fun recordBattle(report: BattleResultReport) {
        dataStore.edit { prefs ->
            prefs[battlesKey] = (prefs[battlesKey] ?: 0) + 1
            if (report.victory) {
                prefs[winsKey] = (prefs[winsKey] ?: 0) + 1
                val newStreak = (prefs[currentWinStreakKey] ?: 0) + 1
                prefs[currentWinStreakKey] = newStreak
                if (newStreak > (prefs[bestWinStreakKey] ?: 0)) {
                    prefs[bestWinStreakKey] = newStreak
                }
                when (report.difficulty) {
                    Difficulty.EASY -> prefs[winsEasyKey] = (prefs[winsEasyKey] ?: 0) + 1
                    Difficulty.MEDIUM -> prefs[winsMediumKey] = (prefs[winsMediumKey] ?: 0) + 1
                    Difficulty.HARD -> prefs[winsHardKey] = (prefs[winsHardKey] ?: 0) + 1
                }
                // A win on board size 8 both sets wonSmallBoard and may raise maxBoardWin, if 8 is
                // greater than the stored maximum.
                if (report.boardSize > (prefs[maxBoardWinKey] ?: 0)) {
                    prefs[maxBoardWinKey] = report.boardSize
                }
                if (report.boardSize == GameConfig.MIN_BOARD_SIZE) prefs[wonSmallBoardKey] = true
                if (report.opponentCount > (prefs[maxOpponentsWinKey] ?: 0)) {
                    prefs[maxOpponentsWinKey] = report.opponentCount
                }
                // A perfect win means no ships were lost in this battle.
                if (report.shipsLost == 0) {
                    prefs[perfectWinsKey] = (prefs[perfectWinsKey] ?: 0) + 1
                }
                // Counts a win as a campaign win whenever the report carries a campaign id.
                // Completing the campaign is recorded separately through completeCampaign.
                if (report.campaignId != null) {
                    prefs[campaignWinsKey] = (prefs[campaignWinsKey] ?: 0) + 1
                }
            } else {
                prefs[lossesKey] = (prefs[lossesKey] ?: 0) + 1
                prefs[currentWinStreakKey] = 0
            }
            if (report.round > (prefs[maxRoundKey] ?: 0)) prefs[maxRoundKey] = report.round
        }
        syncAchievements()
    }

    /**
     * Updates the same battles, wins, losses and win-streak counters as recordBattle, so overall
     * totals include PvP. Difficulty, board size, opponent maximum and maxRound are not touched
     * here.
     */
    suspend fun recordPvpBattle(victory: Boolean, opponentCount: Int) {
        dataStore.edit { prefs ->
            prefs[pvpBattlesKey] = (prefs[pvpBattlesKey] ?: 0) + 1
            if (victory) {
                prefs[pvpWinsKey] = (prefs[pvpWinsKey] ?: 0) + 1
                // Example: a win against 3 or 4 opponents increments pvpWinsVsThree, while a win
                // against 2 does not.
                if (opponentCount >= 3) {
                    prefs[pvpWinsVsThreeKey] = (prefs[pvpWinsVsThreeKey] ?: 0) + 1
                }
                prefs[winsKey] = (prefs[winsKey] ?: 0) + 1
                prefs[battlesKey] = (prefs[battlesKey] ?: 0) + 1
                val newStreak = (prefs[currentWinStreakKey] ?: 0) + 1
                prefs[currentWinStreakKey] = newStreak
                if (newStreak > (prefs[bestWinStreakKey] ?: 0)) {
                    prefs[bestWinStreakKey] = newStreak
                }
            } else {
                prefs[battlesKey] = (prefs[battlesKey] ?: 0) + 1
                prefs[lossesKey] = (prefs[lossesKey] ?: 0) + 1
                prefs[currentWinStreakKey] = 0
            }
        }
        syncAchievements()
    }

    /**
     * PvP shots go into the same shot, hit, miss and streak counters as other shots.
     */
    suspend fun recordPvpShot(hit: Boolean) = recordShot(hit)

    /**
     * PvP sinkings are added only to the overall sunk total, so the dragon and trident counters
     * stay unchanged.
     */
    suspend fun recordPvpSunkShips(total: Int) {
        recordSunkShips(total, byDragon = 0, byTrident = 0)
    }

    /**
     * Adds the id without checking any achievement condition and without a sync. Set union ignores
     * an id that is already present.
     */
    suspend fun unlockAchievement(id: String) {
        dataStore.edit { prefs ->
            val unlocked = prefs[achievementsKey] ?: emptySet()
            prefs[achievementsKey] = unlocked + id
        }
    }

    /**
     * Runs in its own edit, after the caller's edit has finished. toProgress reads the preferences
     * being edited, so it sees the latest stats. The result is a union with the stored ids, so
     * achievements are never revoked.
     */
    suspend fun syncAchievements() {
        dataStore.edit { prefs ->
            val current = prefs.toProgress()
            val context = AchievementContext(
                stats = current.stats,
                completedCampaigns = current.completedCampaigns.size,
                arsenalUnlocked = current.arsenalUnlocked,
                campaignsUnlocked = current.campaignsUnlocked
            )

            // Every achievement is checked against the rebuilt context, not only the ones the
            // caller's change could affect.
            val unlockedIds = Achievements.all
                .filter { it.isUnlocked(context) }
                .map { it.id }
                .toSet()
            val existing = prefs[achievementsKey] ?: emptySet()
            prefs[achievementsKey] = existing + unlockedIds
        }
    }

    /**
     * Every missing key maps to a default: 0 for counters, 0L for timestamps, false for unlock and
     * review flags, true for the sound flags, and empty for sets and the feedback text.
     */
    private fun Preferences.toProgress(): PlayerProgress {
        // Entries that fail toIntOrNull are dropped silently, so a non-numeric id never counts as
        // a completed campaign.
        val completed = (this[campaignsKey] ?: emptySet()).mapNotNull { it.toIntOrNull() }.toSet()
        val stats = PlayerStats(
            battles = this[battlesKey] ?: 0,
            wins = this[winsKey] ?: 0,
            losses = this[lossesKey] ?: 0,
            campaignWins = this[campaignWinsKey] ?: 0,
            pvpBattles = this[pvpBattlesKey] ?: 0,
            pvpWins = this[pvpWinsKey] ?: 0,
            pvpWinsVsThree = this[pvpWinsVsThreeKey] ?: 0,
            shots = this[shotsKey] ?: 0,
            hits = this[hitsKey] ?: 0,
            misses = this[missesKey] ?: 0,
            sunkShips = this[sunkKey] ?: 0,
            sunkByDragon = this[sunkByDragonKey] ?: 0,
            sunkByTrident = this[sunkByTridentKey] ?: 0,
            bestHitStreak = this[bestHitStreakKey] ?: 0,
            currentHitStreak = this[currentHitStreakKey] ?: 0,
            bestWinStreak = this[bestWinStreakKey] ?: 0,
            currentWinStreak = this[currentWinStreakKey] ?: 0,
            perfectWins = this[perfectWinsKey] ?: 0,
            winsEasy = this[winsEasyKey] ?: 0,
            winsMedium = this[winsMediumKey] ?: 0,
            winsHard = this[winsHardKey] ?: 0,
            maxBoardWin = this[maxBoardWinKey] ?: 0,
            wonSmallBoard = this[wonSmallBoardKey] ?: false,
            maxOpponentsWin = this[maxOpponentsWinKey] ?: 0,
            maxRound = this[maxRoundKey] ?: 0,
            dragonUses = this[dragonUsesKey] ?: 0,
            batUses = this[batUsesKey] ?: 0,
            maneuverUses = this[maneuverUsesKey] ?: 0,
            tridentUses = this[tridentUsesKey] ?: 0,
            shieldAbsorbed = this[shieldAbsorbedKey] ?: 0,
            hornSaved = this[hornSavedKey] ?: 0
        )
        val unlockedAchievements = this[achievementsKey] ?: emptySet()
        return PlayerProgress(
            completedCampaigns = completed,
            achievements = unlockedAchievements,
            stats = stats,
            campaignsUnlocked = this[campaignsUnlockedKey] ?: false,
            arsenalUnlocked = this[arsenalUnlockedKey] ?: false,
            additionalWeaponsUnlocked = this[additionalWeaponsUnlockedKey] ?: false,
            soundEnabled = this[soundEnabledKey] ?: true,
            hitSoundsEnabled = this[hitSoundsEnabledKey] ?: true,
            reviewPromptCount = this[reviewPromptCountKey] ?: 0,
            reviewLastShownAt = this[reviewLastShownAtKey] ?: 0L,
            reviewNeverAsk = this[reviewNeverAskKey] ?: false,
            reviewRating = this[reviewRatingKey] ?: 0,
            reviewFeedback = this[reviewFeedbackKey] ?: "",
            reviewPending = this[reviewPendingKey] ?: false,
            reviewStoreOpenedAt = this[reviewStoreOpenedAtKey] ?: 0L
        )
    }

    /**
     * Emits null unless both the invoice id and the email are stored. The product falls back to
     * CAMPAIGNS.
     */
    val pendingPayment: Flow<PendingCampaignPayment?> = preferences.map { prefs ->
        val id = prefs[pendingInvoiceKey] ?: return@map null
        val email = prefs[pendingEmailKey] ?: return@map null
        // Якщо продукт не збережено або він невідомий — вважаємо, що це CAMPAIGNS.
        val productName = prefs[pendingProductKey]
        // valueOf throws for an unknown name. runCatching turns that into null, so an unknown
        // product becomes CAMPAIGNS just like a missing one.
        val product = productName?.let {
            runCatching { PurchaseProduct.valueOf(it) }.getOrNull()
        } ?: PurchaseProduct.CAMPAIGNS
        PendingCampaignPayment(
            invoiceId = id,
            email = email,
            product = product,
        )
    }

    /**
     * Callers must pass one of these exact strings as kind to recordAbilityUse. Any other string
     * is not counted.
     */
    companion object {
        // Типи використань здібностей (kind) для рахунку для досягнень.
        const val ABILITY_DRAGONS = "dragons"
        const val ABILITY_BATS = "bats"
        const val ABILITY_MANEUVER = "maneuver"
        const val ABILITY_TRIDENT = "trident"
        const val ABILITY_SHIELD = "shield"
        const val ABILITY_HORN = "horn"
    }

}
