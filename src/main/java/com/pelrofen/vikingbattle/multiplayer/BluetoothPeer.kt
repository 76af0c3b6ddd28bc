/*
 * Identifies a bonded device: its display name and the address join uses.
 */
package com.pelrofen.vikingbattle.multiplayer

data class BluetoothPeer(
    val name: String,
    val address: String
)
