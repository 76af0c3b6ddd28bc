/*
 * Drives RewardedAbilityAdManager under Robolectric, where its state only moves when the main
 * looper is idled, so every check of state or rewards follows idle(). The first test takes one
 * manager through LOADING, READY, SHOWING and back to READY, then releases it. The second runs
 * preload on ad unit ids of wrong forms and one of the right form, then checks the state, the
 * error message and whether show is refused.
 */
package com.pelrofen.vikingbattle.ads

import android.app.Activity
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.pelrofen.vikingbattle.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RewardedAbilityAdManagerTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun preloadedAdRewardsOnlyAfterItWasWatchedAndDismissed() {
        // The id is read from the app's string resources; the second test shows that a malformed
        // id ends UNAVAILABLE, so this test also fails if that resource has the wrong form.
        val ads = RewardedAbilityAdManager(context, context.getString(R.string.yandex_rewarded_ability_ad_unit_id))
        var rewards = 0
        val errors = mutableListOf<String>()

        // Without a loaded ad, show only starts a load.
        assertFalse(ads.show(activity, { rewards++ }, { errors += it }))
        assertEquals(RewardedAdState.LOADING, ads.state)
        idle()
        assertEquals(RewardedAdState.READY, ads.state)

        assertTrue(ads.show(activity, { rewards++ }, { errors += it }))
        assertEquals(RewardedAdState.SHOWING, ads.state)
        // show returning true does not pay yet: the reward callback runs only in the looper work
        // drained by the next idle().
        assertEquals(0, rewards)
        idle()
        assertEquals(1, rewards)
        assertTrue(errors.isEmpty())
        // After dismissal the next ad is loaded at once.
        assertEquals(RewardedAdState.READY, ads.state)

        // A released manager drops its ad and loads no other.
        ads.release()
        assertFalse(ads.show(activity, { rewards++ }, { errors += it }))
        idle()
        assertEquals(1, rewards)
    }

    @Test fun adUnitIdOfTheWrongFormIsUnavailable() {
        // Each id is judged as a whole string, without trimming: the empty id, a word of another
        // form, one lacking its last block and one with a leading space are all rejected.
        listOf("", "demo-rewarded-yandex", "R-M-123456", " R-M-1234567-1").forEach { id ->
            val ads = RewardedAbilityAdManager(context, id)
            ads.preload()
            idle()
            assertEquals(id, RewardedAdState.UNAVAILABLE, ads.state)
            assertEquals("Укажите AdUnitId rewarded-блока Yandex в формате R-M-XXXXXXX-Y.", ads.errorMessage)
            assertFalse(ads.show(activity, {}, {}))
        }
        // A two-digit last block is accepted, so that block is not held to a single digit.
        val ads = RewardedAbilityAdManager(context, "R-M-1234567-12")
        ads.preload()
        idle()
        assertEquals(RewardedAdState.READY, ads.state)
        assertNull(ads.errorMessage)
    }
}
