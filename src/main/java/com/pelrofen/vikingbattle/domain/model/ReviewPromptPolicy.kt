/*
 * Decides from stored progress whether to show the review prompt, returning false at the first
 * failed check. Day limits become millisecond spans compared with timestamp differences.
 */
package com.pelrofen.vikingbattle.domain.model

object ReviewPromptPolicy {
    const val MIN_BATTLES = 3
    const val MAX_PROMPTS = 3
    const val REPEAT_INTERVAL_DAYS = 7L
    const val STORE_COOLDOWN_DAYS = 180L

    /**
     * Milliseconds per day, 86,400,000.
     */
    private const val DAY_MILLIS = 24L * 60L * 60L * 1000L

    /**
     * Decides whether the post-victory review prompt should be shown.
     *
     * @param requireMinBattles when true, the prompt needs at least [MIN_BATTLES]
     * battles, counting the current one on top of [progress.stats].
     */
    fun shouldShow(
        progress: PlayerProgress,
        victory: Boolean,
        nowMillis: Long,
        requireMinBattles: Boolean = true
    ): Boolean {
        if (!victory) return false
        if (progress.reviewNeverAsk) return false
        // A timestamp of zero or less means the store was never opened.
        if (progress.reviewStoreOpenedAt > 0 &&
            nowMillis - progress.reviewStoreOpenedAt < STORE_COOLDOWN_DAYS * DAY_MILLIS
        ) {
            return false
        }
        // With 1 battle recorded, 1 + 1 = 2 < 3, so the prompt waits.
        if (requireMinBattles && progress.stats.battles + 1 < MIN_BATTLES) return false
        if (progress.reviewPromptCount >= MAX_PROMPTS) return false
        if (progress.reviewLastShownAt <= 0L) return true
        return nowMillis - progress.reviewLastShownAt >= REPEAT_INTERVAL_DAYS * DAY_MILLIS
    }
}
