/*
 * Two multiplayer connection transports: WIFI or BLUETOOTH.
 */
package com.pelrofen.vikingbattle.ui.multiplayer

enum class MultiplayerTransportKind {
    WIFI,
    BLUETOOTH,
}
