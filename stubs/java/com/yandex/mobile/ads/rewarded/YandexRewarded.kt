/*
 * Stand-in for the rewarded ads of the Yandex Mobile Ads SDK (com.yandex.mobile.ads.rewarded),
 * which no registry here serves. It holds only the members that ads/RewardedAbilityAdManager.kt
 * uses. A load always succeeds; a shown ad reports, on the main thread and in this order, shown,
 * impression, rewarded and dismissed, as a user who watches the ad to its end would cause. No ad
 * is fetched or drawn.
 */
package com.yandex.mobile.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

/** The reward granted for watching an ad to its end. */
interface Reward

interface RewardedAdLoadListener {
    fun onAdLoaded(rewardedAd: RewardedAd)
    fun onAdFailedToLoad(error: AdRequestError)
}

interface RewardedAdEventListener {
    fun onAdShown()
    fun onAdFailedToShow(adError: AdError)
    fun onAdDismissed()
    fun onAdClicked()
    fun onRewarded(reward: Reward)
    fun onAdImpression(impressionData: ImpressionData?)
}

/** One loaded rewarded ad; it can be shown once. */
interface RewardedAd {
    fun setAdEventListener(listener: RewardedAdEventListener?)
    fun show(activity: Activity)
}

/** Loads rewarded ads and reports each result to its listener on the main thread. */
class RewardedAdLoader(context: Context) {
    private val handler = Handler(Looper.getMainLooper())

    fun loadAd(request: AdRequest, listener: RewardedAdLoadListener) {
        handler.post { listener.onAdLoaded(StandInRewardedAd(request.adUnitId, handler)) }
    }

    /** Drops every load whose result has not been reported yet. */
    fun cancelLoading() {
        handler.removeCallbacksAndMessages(null)
    }
}

private class StandInRewardedAd(
    private val adUnitId: String,
    private val handler: Handler,
) : RewardedAd {
    private var listener: RewardedAdEventListener? = null
    private var shown = false

    override fun setAdEventListener(listener: RewardedAdEventListener?) {
        this.listener = listener
    }

    override fun show(activity: Activity) {
        val events = listener ?: return
        handler.post {
            if (shown) {
                events.onAdFailedToShow(AdError("Ad $adUnitId has already been shown."))
                return@post
            }
            shown = true
            events.onAdShown()
            events.onAdImpression(null)
            events.onRewarded(object : Reward {})
            events.onAdDismissed()
        }
    }
}
