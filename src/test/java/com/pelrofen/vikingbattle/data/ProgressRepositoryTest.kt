/*
 * Exercises ProgressRepository against a real Preferences DataStore kept in a temporary file.
 * store() opens a new DataStore on that same file each time, after ending the scopes of earlier
 * ones, so a second repository reads what the first one wrote. The tests cover persistence of
 * unlocks, sound flags and the pending payment, the defaults of a fresh file, and the fallback for
 * an unknown stored product. They also cover statistics and achievements derived from recorded
 * battles, shots, sinkings and abilities, and the review fields that ReviewPromptPolicy reads.
 */
package com.pelrofen.vikingbattle.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.pelrofen.vikingbattle.domain.model.Difficulty
import com.pelrofen.vikingbattle.domain.model.PlayerProgress
import com.pelrofen.vikingbattle.domain.model.ReviewPromptPolicy
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ProgressRepositoryTest {
    @get:Rule val folder = TemporaryFolder()

    private val scopes = mutableListOf<CoroutineScope>()
    /**
     * Lazy because folder.root is only available once the TemporaryFolder rule has created the
     * folder, which happens after construction.
     */
    private val file by lazy { File(folder.root, "viking_progress.preferences_pb") }

    /** One DataStore per scope; a scope is cancelled before another store opens the same file. */
    private fun store(): DataStore<Preferences> {
        // The scopes of earlier stores are cancelled and joined first, since DataStore allows only
        // one active instance per file in a process.
        runBlocking { scopes.forEach { it.coroutineContext[Job]!!.cancelAndJoin() } }
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob()).also { scopes += it }
        return PreferenceDataStoreFactory.create(scope = scope) { file }
    }

    private fun ProgressRepository.now(): PlayerProgress = runBlocking { progress.first() }

    /**
     * Cancels without waiting; the temporary folder is removed by its rule afterwards.
     */
    @After fun closeStores() = scopes.forEach { it.cancel() }

    @Test fun unlocksSettingsAndPendingPaymentPersistAcrossRepositories() = runBlocking {
        val first = ProgressRepository(store())
        first.unlockAllCampaigns()
        first.unlockArsenal()
        first.setSoundEnabled(false)
        first.setHitSoundsEnabled(false)
        first.savePendingPayment(4242, "skald@fjord.no", PurchaseProduct.ARSENAL)

        val second = ProgressRepository(store())
        val progress = second.now()
        // unlockArsenal also sets additionalWeaponsUnlocked, and both unlocks grant their opening
        // achievements, all read back by a second repository on the same file.
        assertTrue(progress.campaignsUnlocked && progress.arsenalUnlocked && progress.additionalWeaponsUnlocked)
        assertFalse(progress.soundEnabled)
        assertFalse(progress.hitSoundsEnabled)
        assertTrue(progress.achievements.containsAll(setOf("arsenal_open", "campaigns_open")))
        assertEquals(PendingCampaignPayment(4242, "skald@fjord.no", PurchaseProduct.ARSENAL), second.pendingPayment.first())

        second.clearPendingPayment()
        assertNull(second.pendingPayment.first())
    }

    @Test fun freshProgressHasDefaultsAndWeaponsUnlockAlone() = runBlocking {
        val repository = ProgressRepository(store())
        val fresh = repository.now()
        assertTrue(fresh.soundEnabled && fresh.hitSoundsEnabled)
        assertFalse(fresh.campaignsUnlocked || fresh.arsenalUnlocked || fresh.additionalWeaponsUnlocked)
        assertNull(repository.pendingPayment.first())

        // The link runs one way only: unlocking additional weapons leaves the arsenal locked.
        repository.unlockAdditionalWeapons()
        val progress = repository.now()
        assertTrue(progress.additionalWeaponsUnlocked)
        assertFalse(progress.arsenalUnlocked)
    }

    @Test fun unknownPendingProductFallsBackToCampaigns() = runBlocking {
        val dataStore = store()
        val repository = ProgressRepository(dataStore)
        repository.savePendingPayment(7, "a@b.ru", PurchaseProduct.ARSENAL)
        // Writes the product key directly with a value that is not a PurchaseProduct; this relies
        // on the key string that the repository uses.
        dataStore.edit { it[stringPreferencesKey("pending_payment_product")] = "GOLD" }
        assertEquals(PurchaseProduct.CAMPAIGNS, repository.pendingPayment.first()?.product)
    }

    @Test fun battlesShotsSinkingsCampaignsAndPvpUpdateStatsAndAchievements() = runBlocking {
        val repository = ProgressRepository(store())
        repository.recordBattle(BattleResultReport(true, Difficulty.HARD, 8, 3, 1, 16, 0))
        repository.recordBattle(BattleResultReport(true, Difficulty.EASY, 12, 1, null, 4, 2))
        repository.recordBattle(BattleResultReport(false, Difficulty.MEDIUM, 32, 2, null, 20, 5))
        repeat(5) { repository.recordShot(hit = true) }
        repository.recordShot(hit = false)
        repository.recordShot(hit = true)
        repository.recordSunkShips(total = 3, byDragon = 1, byTrident = 1)
        repository.recordSunkShips(total = 0, byDragon = 0, byTrident = 0)
        repository.recordAbilityUse(ProgressRepository.ABILITY_BATS)
        repository.recordAbilityUse(ProgressRepository.ABILITY_MANEUVER)
        repository.recordAbilityUse("Trident")
        repository.recordRound(12)
        // A repeated completion of campaign 1 returns 1 again and adds no second campaign win.
        assertEquals(1, repository.completeCampaign(1))
        assertEquals(1, repository.completeCampaign(1))
        repository.recordPvpBattle(victory = true, opponentCount = 3)
        repository.recordPvpShot(hit = false)
        repository.recordPvpSunkShips(1)

        val progress = repository.now()
        val stats = progress.stats
        // The counts include both kinds: 4 battles are three reports plus one PvP battle, and 3
        // wins are two won reports plus the PvP win.
        assertEquals(listOf(4, 3, 1, 1), listOf(stats.battles, stats.wins, stats.losses, stats.campaignWins))
        assertEquals(listOf(1, 1, 1), listOf(stats.pvpBattles, stats.pvpWins, stats.pvpWinsVsThree))
        // winsMedium is 0 because the MEDIUM report was a loss.
        assertEquals(listOf(1, 1, 0), listOf(stats.winsHard, stats.winsEasy, stats.winsMedium))
        // The loss broke the streak of two wins; the PvP win started a new one.
        assertEquals(listOf(2, 1), listOf(stats.bestWinStreak, stats.currentWinStreak))
        // Among the won reports the largest third value is 12, matching maxBoardWin; 32 appears
        // only in the lost one.
        assertEquals(listOf(12, 3, 1), listOf(stats.maxBoardWin, stats.maxOpponentsWin, stats.perfectWins))
        assertTrue(stats.wonSmallBoard)
        assertEquals(20, stats.maxRound)
        // 8 shots are seven recordShot calls plus one PvP shot; the 6 hits and 2 misses include
        // the PvP miss.
        assertEquals(listOf(8, 6, 2), listOf(stats.shots, stats.hits, stats.misses))
        // The five opening hits set the best streak; the PvP miss, recorded last, resets the
        // current streak to 0.
        assertEquals(listOf(5, 0), listOf(stats.bestHitStreak, stats.currentHitStreak))
        // 4 sunk ships are 3 + 0 from recordSunkShips plus 1 from PvP.
        assertEquals(listOf(4, 1, 1), listOf(stats.sunkShips, stats.sunkByDragon, stats.sunkByTrident))
        // recordAbilityUse("Trident") leaves tridentUses at 0, so that literal is not a name the
        // repository counts.
        assertEquals(listOf(1, 1, 0), listOf(stats.batUses, stats.maneuverUses, stats.tridentUses))
        assertEquals(setOf(1), progress.completedCampaigns)

        val expected = setOf(
            "first_blood", "dragon_flame", "sherlock", "master_maneuver", "hit_1", "streak_5",
            "wins_1", "perfect_1", "board_8", "opponents_2", "opponents_3", "win_easy", "win_hard",
            "campaign_1", "pvp_1", "pvp_win_1", "pvp_win_3", "round_15",
        )
        // The sets must be equal, so any achievement granted beyond this list fails the test.
        assertEquals(expected, progress.achievements)
    }

    @Test fun reviewFieldsDecideWhenThePromptMayShow() = runBlocking {
        // One day in milliseconds: 86 400 000.
        val day = 24L * 60 * 60 * 1000
        val repository = ProgressRepository(store())
        repository.requestReviewAfterVictory()
        assertTrue(repository.now().reviewPending)
        assertTrue(ReviewPromptPolicy.shouldShow(repository.now(), victory = true, nowMillis = day, requireMinBattles = false))
        // Called with the default for requireMinBattles, the same progress is refused; a defeat is
        // refused even when the minimum is waived.
        assertFalse(ReviewPromptPolicy.shouldShow(repository.now(), victory = true, nowMillis = day))
        assertFalse(ReviewPromptPolicy.shouldShow(repository.now(), victory = false, nowMillis = day, requireMinBattles = false))

        repository.markReviewPromptShown(day)
        var progress = repository.now()
        assertEquals(listOf(1L, day), listOf(progress.reviewPromptCount.toLong(), progress.reviewLastShownAt))
        assertFalse(progress.reviewPending)
        // Measured from reviewLastShownAt = day, the prompt is refused 6 days later and allowed 7
        // days later.
        assertFalse(ReviewPromptPolicy.shouldShow(progress, true, 7 * day, requireMinBattles = false))
        assertTrue(ReviewPromptPolicy.shouldShow(progress, true, 8 * day, requireMinBattles = false))

        repository.saveReviewRating(4, "Мало драконов")
        repository.markReviewStoreOpened(9 * day)
        progress = repository.now()
        assertEquals(4, progress.reviewRating)
        assertEquals("Мало драконов", progress.reviewFeedback)
        // With a rating and a store opening at day 9, the prompt is refused at day 100 (91 days
        // on) and allowed again at day 190 (181 days on).
        assertFalse(ReviewPromptPolicy.shouldShow(progress, true, 100 * day, requireMinBattles = false))
        assertTrue(ReviewPromptPolicy.shouldShow(progress, true, 190 * day, requireMinBattles = false))

        repository.requestReviewAfterVictory()
        // Never-ask clears the pending flag that was just requested and blocks the prompt even at
        // day 400.
        repository.setReviewNeverAsk(true)
        progress = repository.now()
        assertTrue(progress.reviewNeverAsk)
        assertFalse(progress.reviewPending)
        assertFalse(ReviewPromptPolicy.shouldShow(progress, true, 400 * day, requireMinBattles = false))
    }
}
