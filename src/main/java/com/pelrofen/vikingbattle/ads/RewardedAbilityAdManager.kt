/*
 * Loads one Yandex rewarded ad at a time, shows it, and publishes progress through Compose state
 * so the UI can react. preload starts a load only when nothing is held or in flight. show consumes
 * the loaded ad and attaches an event listener. That listener calls onReward only on dismissal,
 * only if the SDK granted a reward, and then preloads the next ad. failShow and release clear the
 * stored callbacks, and after release preload does nothing.
 */
package com.pelrofen.vikingbattle.ads

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoader

class RewardedAbilityAdManager(
    context: Context,
    private val adUnitId: String,
) {
    private val appContext = context.applicationContext
    private val loader = RewardedAdLoader(appContext)

    /**
     * Holds an ad between a successful load and the next show; show clears it before displaying,
     * so each loaded ad is shown at most once.
     */
    private var loadedAd: RewardedAd? = null
    private var rewardCallback: (() -> Unit)? = null
    private var errorCallback: ((String) -> Unit)? = null
    /**
     * Set by onRewarded during a show and read on dismissal; reset at each show start and teardown
     * so one show's reward cannot carry into the next.
     */
    private var rewardDelivered = false
    private var released = false

    var state by mutableStateOf(RewardedAdState.IDLE)
        private set

    var errorMessage by mutableStateOf<String?>(null)
        private set

    fun preload() {
        // A held ad, a load in flight, or an ad on screen each make this call a no-op, so repeated
        // calls never start duplicate loads.
        if (released || loadedAd != null || state == RewardedAdState.LOADING || state == RewardedAdState.SHOWING) {
            return
        }
        if (!isValidYandexAdUnitId(adUnitId)) {
            state = RewardedAdState.UNAVAILABLE
            errorMessage = "Укажите AdUnitId rewarded-блока Yandex в формате R-M-XXXXXXX-Y."
            return
        }

        state = RewardedAdState.LOADING
        errorMessage = null

        // If loadAd throws before returning, no listener callback follows, so state moves to ERROR
        // here rather than staying LOADING.
        runCatching {
            loader.loadAd(
                AdRequest.Builder(adUnitId).build(),
                object : RewardedAdLoadListener {
                    override fun onAdLoaded(rewardedAd: RewardedAd) {
                        loadedAd = rewardedAd
                        state = RewardedAdState.READY
                    }

                    override fun onAdFailedToLoad(error: AdRequestError) {
                        loadedAd = null
                        state = RewardedAdState.ERROR
                        errorMessage = error.description.ifBlank { "Не удалось загрузить рекламу." }
                    }
                },
            )
        }.onFailure {
            state = RewardedAdState.ERROR
            errorMessage = "Не удалось запустить загрузку рекламы."
        }
    }

    fun show(activity: Activity, onReward: () -> Unit, onError: (String) -> Unit): Boolean {
        // With no ad loaded, show returns false and starts a load unless one is already running;
        // the caller can retry once state reaches READY.
        val ad = loadedAd ?: run {
            if (state != RewardedAdState.LOADING) {
                preload()
            }
            return false
        }

        // Cleared before showing so the preload after dismissal is not blocked by the consumed ad.
        loadedAd = null
        rewardDelivered = false
        rewardCallback = onReward
        errorCallback = onError
        state = RewardedAdState.SHOWING

        ad.setAdEventListener(
            object : RewardedAdEventListener {
                override fun onAdShown() {
                    state = RewardedAdState.SHOWING
                }

                override fun onAdFailedToShow(adError: AdError) {
                    failShow(adError.description.ifBlank { "Не удалось показать рекламу." })
                }

                override fun onAdDismissed() {
                    // Values are captured and fields cleared before the reward callback runs, so a
                    // handler that calls show again starts from clean state.
                    val shouldReward = rewardDelivered
                    val callback = rewardCallback
                    rewardCallback = null
                    errorCallback = null
                    rewardDelivered = false
                    state = RewardedAdState.IDLE
                    if (shouldReward) {
                        callback?.invoke()
                    }
                    preload()
                }

                override fun onAdClicked() = Unit

                override fun onRewarded(reward: Reward) {
                    rewardDelivered = true
                }

                override fun onAdImpression(impressionData: ImpressionData?) = Unit
            },
        )

        // A throw from ad.show yields false and goes through failShow, which also calls onError.
        val shown = runCatching {
            ad.show(activity)
        }.isSuccess

        if (!shown) {
            failShow("Не удалось открыть рекламу.")
        }
        return shown
    }

    fun release() {
        // Never reset, so once released, preload stays a no-op for this instance.
        released = true
        runCatching {
            loader.cancelLoading()
        }
        loadedAd = null
        rewardCallback = null
        errorCallback = null
    }

    private fun failShow(message: String) {
        // Taken before the fields are cleared, so onError fires at most once per show, even if the
        // SDK reports a failure after a thrown show.
        val callback = errorCallback
        rewardCallback = null
        errorCallback = null
        rewardDelivered = false
        state = RewardedAdState.ERROR
        errorMessage = message
        callback?.invoke(message)
    }
}

/**
 * A Yandex ad unit id has the form R-M-<digits>-<digits>, for example R-M-1234567-1; anything
 * else (blank, a demo id, surrounding spaces) is rejected.
 */
internal fun isValidYandexAdUnitId(adUnitId: String): Boolean =
    Regex("R-M-\\d+-\\d+").matches(adUnitId)
