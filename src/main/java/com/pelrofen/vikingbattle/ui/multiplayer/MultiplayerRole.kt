/*
 * Two roles a multiplayer participant can take: HOST or GUEST.
 */
package com.pelrofen.vikingbattle.ui.multiplayer

enum class MultiplayerRole {
    HOST,
    GUEST,
}
