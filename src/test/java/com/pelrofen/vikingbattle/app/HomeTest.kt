/*
 * Issue 7 jobs on the home screen, started from MainActivity: sound settings kept across a
 * restart, the review prompt and its four stored outcomes, and the debug password sheet.
 */
package com.pelrofen.vikingbattle.app

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import com.pelrofen.vikingbattle.MainActivity
import com.pelrofen.vikingbattle.VikingBattleApplication
import com.pelrofen.vikingbattle.domain.model.PlayerProgress
import com.pelrofen.vikingbattle.ui.components.STORE_URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Read through the running activity's application, so the tests act on the same repository and
     * sound manager that the screen uses.
     */
    private val container get() = (rule.activity.application as VikingBattleApplication).container
    /** Stored progress once the screen's writes are done: a write queued after them returns last. */
    private fun progress(): PlayerProgress {
        rule.waitForIdle()
        return runBlocking {
            // Besides being the last write, this leaves hit sounds enabled in storage on every
            // call, so progress() cannot be used to check the stored hit-sound flag.
            container.progressRepository.setHitSoundsEnabled(true)
            container.progressRepository.progress.first()
        }
    }

    private fun tap(text: String) {
        // Taps the first node whose text matches exactly, then waits for recomposition and any
        // writes the tap starts.
        rule.onAllNodesWithText(text).onFirst().performClick()
        rule.waitForIdle()
    }

    /** The two home runes drawn without text: [0] opens the sound settings, [1] the rating prompt. */
    private fun rune(index: Int) {
        // Scrolls to the chosen node before tapping; the index follows the order of the matching
        // nodes in the semantics tree.
        rule.onAllNodes(hasClickAction() and !hasText("", substring = true))[index].performScrollTo().performClick()
        rule.waitForIdle()
    }

    @Test fun soundSettingsSwitchSoundAndHitSoundsAndAreKeptAcrossARestart() {
        rune(0)
        rule.onNodeWithText("ЗВУК").assertExists()
        // Switches the second toggle and then the first; after the restart both are expected to be
        // off, in the sound manager and on the redrawn switches.
        rule.onAllNodes(isToggleable())[1].performClick()
        rule.waitForIdle()
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.waitForIdle()
        // recreate builds a new activity but keeps the application, so the container and sound
        // manager read below are the same objects as before.
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
        assertFalse(container.soundManager.soundEnabled)
        assertFalse(container.soundManager.hitSoundsEnabled)
        rune(0)
        rule.onAllNodes(isToggleable())[0].assertIsOff()
        rule.onAllNodes(isToggleable())[1].assertIsOff()
    }

    @Test fun reviewPromptAppearsWhenThePolicyAllowsAndStoresItsFourOutcomes() {
        // Marks a review as pending directly in the repository; no battle is played, yet the
        // prompt must already be on screen for the next tap.
        runBlocking { container.progressRepository.requestReviewAfterVictory() }
        rule.waitForIdle()
        tap("НЕ СЕЙЧАС")
        // Dismissing with the not-now button counts as one shown prompt.
        assertEquals(1, progress().reviewPromptCount)

        rune(1)
        tap("БОЛЬШЕ НЕ СПРАШИВАТЬ")
        // One prompt counts once, although the dialog reports never-ask and then its dismissal.
        assertEquals(2, progress().reviewPromptCount)
        assertTrue(progress().reviewNeverAsk)
        runBlocking { container.progressRepository.requestReviewAfterVictory() }
        rule.waitForIdle()
        // With never-ask stored, a new pending request no longer brings the prompt up by itself.
        rule.onNodeWithText("КАК ВАМ ИГРА?").assertDoesNotExist()

        // Opening the prompt through the rune still works after never-ask.
        rune(1)
        // Two taps on the first node with the empty-star text lead to the stored rating of 2
        // asserted below.
        tap("☆")
        tap("☆")
        rule.onNode(hasSetTextAction()).performTextInput("Больше драконов")
        tap("ОТПРАВИТЬ ОТЗЫВ")
        assertEquals(2, progress().reviewRating)
        assertEquals("Больше драконов", progress().reviewFeedback)

        rune(1)
        rule.onAllNodesWithText("☆")[4].performClick()
        tap("ОЦЕНИТЬ В RUSTORE")
        // Opening the store records a nonzero timestamp and starts an activity whose data is
        // STORE_URL, read from Robolectric's record of started activities.
        assertTrue(progress().reviewStoreOpenedAt > 0)
        assertEquals(STORE_URL, shadowOf(rule.activity.application).nextStartedActivity.dataString)
    }

    @Test fun debugFlagsOpenOnlyWithThePasswordAndAWrongOneShowsTheError() {
        rule.onNodeWithText("ᛒ").performScrollTo()
        // Five taps on this rune bring up the password field.
        repeat(5) { rule.onNodeWithText("ᛒ").performClick(); rule.waitForIdle() }
        rule.onNode(hasSetTextAction()).performTextReplacement("not-the-code")
        tap("ОТКРЫТЬ")
        rule.onNodeWithText("Неверный пароль").assertExists()
        rule.onNodeWithText("Показывать флот противника").assertDoesNotExist()
    }
}
