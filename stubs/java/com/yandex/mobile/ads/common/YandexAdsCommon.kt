/*
 * Stand-in for the common types of the Yandex Mobile Ads SDK (com.yandex.mobile.ads.common), which
 * no registry here serves. It holds only the members that ads/RewardedAbilityAdManager.kt uses:
 * an ad request built for an ad unit id, and the load and show errors with their description.
 */
package com.yandex.mobile.ads.common

/** A request for one ad of the given ad unit. */
class AdRequest private constructor(val adUnitId: String) {
    class Builder(private val adUnitId: String) {
        fun build(): AdRequest = AdRequest(adUnitId)
    }
}

/** Why an ad failed to load. */
class AdRequestError(val description: String)

/** Why a loaded ad failed to show. */
class AdError(val description: String)

/** Impression details passed to onAdImpression; the stand-in passes none. */
interface ImpressionData
