/*
 * Issue 7 jobs, each started from MainActivity under the real VikingBattleApplication: home and
 * its menu entries, free battle through placement into battle, campaigns, arsenal, achievements
 * and the glossary.
 */
package com.pelrofen.vikingbattle.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.pelrofen.vikingbattle.MainActivity
import com.pelrofen.vikingbattle.VikingBattleApplication
import com.pelrofen.vikingbattle.domain.engine.FleetFactory
import com.pelrofen.vikingbattle.domain.model.Achievements
import com.pelrofen.vikingbattle.domain.model.Campaigns
import com.pelrofen.vikingbattle.domain.model.Difficulty
import com.pelrofen.vikingbattle.payments.CampaignPayment
import com.pelrofen.vikingbattle.payments.RobokassaStatusChecker
import com.robokassa.library.view.RobokassaActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.robokassa.merchant.OpStateExtService

@RunWith(RobolectricTestRunner::class)
class MenusTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use reads the application of the current activity.
     */
    private val repository get() = (rule.activity.application as VikingBattleApplication).container.progressRepository
    private val shippedStatusUrl = RobokassaStatusChecker.statusUrl
    private var statusService: OpStateExtService? = null

    @After fun restoreShippedPayment() {
        // Runs after every test, including the ones that never configured payment; statusService
        // is null in those, hence the safe call.
        CampaignPayment.merchantLogin = ""; CampaignPayment.password1 = ""; CampaignPayment.password2 = ""
        RobokassaStatusChecker.statusUrl = shippedStatusUrl
        statusService?.close()
    }

    private fun tap(text: String) {
        val node = rule.onAllNodesWithText(text).onFirst()
        // Lists scroll the node into view; dialogs have nothing to scroll.
        runCatching { node.performScrollTo() }
        node.performClick()
        rule.waitForIdle()
    }

    /**
     * Passes when any node contains the text as a substring, and fails if none does.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).onFirst().assertExists()

    /**
     * The email field is found as a node that accepts text input and shows Email.
     */
    private fun typeEmail(text: String) = rule.onNode(hasText("Email") and hasSetTextAction()).performTextReplacement(text)

    /**
     * Polls for up to 10 000 ms, for results that arrive after the UI is idle, such as the payment
     * status check.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Test-only merchant settings, and the status service stand-in on loopback (it answers unpaid). */
    private fun configureTestMerchant() {
        CampaignPayment.merchantLogin = "test-shop"; CampaignPayment.password1 = "p1"; CampaignPayment.password2 = "p2"
        // The service is kept in statusService so that @After can close it, and the checker is
        // pointed at its url.
        RobokassaStatusChecker.statusUrl = OpStateExtService().also { statusService = it }.url
    }

    /** Runs the Robokassa stand-in for the payment screen the app just opened and hands its answer back. */
    private fun answerPaymentScreen() {
        // Takes the intent the app launched for a result, builds RobokassaActivity from it, and
        // hands that activity's result code back to the app on the UI thread, with no data intent.
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        val standIn = Robolectric.buildActivity(RobokassaActivity::class.java, started.intent).setup().get()
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(started.intent, shadowOf(standIn).resultCode, null) }
        rule.waitForIdle()
    }

    @Test fun eachMenuEntryOpensItsScreenAndBackReturns() {
        // Each pair is a menu label and the title its screen shows; after Back, the home title,
        // split over two lines, must be present again.
        listOf(
            "СВОБОДНАЯ БИТВА" to "Свободная битва", "ИГРА С ДРУЗЬЯМИ" to "Игра с друзьями",
            "СЮЖЕТНЫЕ КАМПАНИИ" to "Сюжетные кампании", "ДОСТИЖЕНИЯ" to "Зал легенд",
            "ГЛОССАРИЙ" to "Глоссарий", "ОРУЖИЕ" to "Оружие"
        ).forEach { (entry, title) ->
            tap(entry)
            rule.onNodeWithText(title).assertExists()
            tap("‹ Назад")
            rule.onNodeWithText("МОРСКОЙ\nБОЙ").assertExists()
        }
    }

    @Test fun freeBattleGoesFromSetupThroughPlacementIntoBattle() {
        tap("СВОБОДНАЯ БИТВА")
        // Sets the slider to 20 through its SetProgress action, which the setup screen shows as a
        // 20 × 20 board.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(20f) }
        shown("20 × 20")
        tap("2 бота")
        // Picks whichever difficulty is last in Difficulty.entries.
        tap(Difficulty.entries.last().title)
        tap("РАССТАВИТЬ ФЛОТ")
        shown("Свободная битва • 20×20")
        tap("АВТО")
        tap("НАЧАТЬ БОЙ")
        // The expected enemy count is twice the second value of fleetCounts(20, 2), and the text
        // must show it as both numbers of the pair.
        val enemyShips = 2 * FleetFactory.fleetCounts(20, 2).second
        shown("враги $enemyShips/$enemyShips")
        tap("‹ Назад")
        shown("МОРСКОЙ\nБОЙ")
    }

    @Test fun lockedCampaignAsShippedSaysPaymentIsNotConfigured() {
        tap("СЮЖЕТНЫЕ КАМПАНИИ")
        tap(Campaigns.all.first().title)
        shown("ЗАКРЫТАЯ КАМПАНИЯ")
        // Without merchant settings the pay button is disabled and the configuration hint is shown
        // instead.
        rule.onNodeWithText("ОПЛАТА НЕ НАСТРОЕНА").assertIsNotEnabled()
        shown(CampaignPayment.configHint)
        tap("ОТКАЗАТЬСЯ")
        shown("ЗАКРЫТО ᛟ")
    }

    @Test fun campaignPaymentRefusesBadEmailAndEndsUnpaidAtTheStandIn() {
        // Set before any screen opens; the arsenal test likewise leaves its screen and opens it
        // again after configuring.
        configureTestMerchant()
        tap("СЮЖЕТНЫЕ КАМПАНИИ")
        tap(Campaigns.all.first().title)
        typeEmail("not-an-email")
        // A malformed email is refused with a message on the same sheet.
        tap("ОПЛАТИТЬ")
        shown("Укажите корректный email")
        typeEmail("captain@example.com")
        tap("ОПЛАТИТЬ")
        answerPaymentScreen()
        // The result code that RobokassaActivity returns here is shown as a cancelled payment.
        shown("Оплата отменена.")
        tap("ПРОВЕРИТЬ ОПЛАТУ")
        // Checking payment queries the local status service, and the wait ends once the
        // not-yet-confirmed message appears; campaigns stay locked afterwards.
        waitFor("Оплата пока не подтверждена")
        tap("ОТКАЗАТЬСЯ")
        shown("ЗАКРЫТО ᛟ")
        assertEquals(false, runBlocking { repository.progress.first() }.campaignsUnlocked)
    }

    @Test fun unlockedCampaignStartsIntoPlacementAndBattleAndExitsToTheList() {
        // Unlocks directly in the repository, so the campaign opens without any payment step.
        runBlocking { repository.unlockAllCampaigns() }
        val campaign = Campaigns.all.first()
        tap("СЮЖЕТНЫЕ КАМПАНИИ")
        tap(campaign.title)
        // The fleet reserve text marks placement and the round text marks the battle; Back from
        // the battle leads to the campaign list, not home.
        shown("Резерв флота")
        tap("АВТО")
        tap("НАЧАТЬ БОЙ")
        shown("Раунд")
        tap("‹ Назад")
        shown("Сюжетные кампании")
    }

    @Test fun arsenalListsItemsAndPurchaseEndsUnpaid() {
        tap("ОРУЖИЕ")
        shown("Драконы")
        // Before configuring, the purchase button is disabled; it is only tapped after leaving the
        // screen, configuring and opening the screen again.
        rule.onNodeWithText("КУПИТЬ ПОЛНЫЙ АРСЕНАЛ • 100 рублей").assertIsNotEnabled()
        tap("‹ Назад")
        configureTestMerchant()
        tap("ОРУЖИЕ")
        tap("КУПИТЬ ПОЛНЫЙ АРСЕНАЛ • 100 рублей")
        typeEmail("captain@example.com")
        tap("ОПЛАТИТЬ 100 РУБЛЕЙ")
        answerPaymentScreen()
        tap("ОТМЕНА")
        shown("Шесть инструментов капитана")
        // Scrolls the list until the cancelled-payment message is reached; the call fails if no
        // such node exists.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Оплата отменена."))
    }

    @Test fun achievementsShowWhatIsDone() {
        val first = Achievements.all.first()
        // One achievement unlocked beforehand makes the counter read 1 out of the total.
        runBlocking { repository.unlockAchievement(first.id) }
        tap("ДОСТИЖЕНИЯ")
        shown("1/${Achievements.all.size}")
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(first.title))
        shown("РУНА ЗАЖЖЕНА")
    }

    @Test fun glossaryShowsEntriesWithTheirBoards() {
        tap("ГЛОССАРИЙ")
        // Each glossary example board has a content description that starts with the example
        // prefix; finding one is enough.
        rule.onAllNodes(hasContentDescription("Пример: ", substring = true)).onFirst().assertExists()
    }
}
