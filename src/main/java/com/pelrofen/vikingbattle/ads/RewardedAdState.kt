/*
 * Lifecycle states the rewarded ad manager publishes to Compose observers.
 */
package com.pelrofen.vikingbattle.ads

enum class RewardedAdState {
    IDLE,
    LOADING,
    READY,
    SHOWING,
    ERROR,
    UNAVAILABLE,
}
