/*
 * Orders host peers by ascending playerId.
 */
package com.pelrofen.vikingbattle.ui.multiplayer

import kotlin.comparisons.compareValues

/** Упорядочивает гостей по номеру игрока. */
class PlayerIdComparator : Comparator<HostPeer> {
    /**
     * Negative when a has the smaller playerId, for example 1 against 3.
     */
    override fun compare(a: HostPeer, b: HostPeer): Int =
        compareValues(a.playerId, b.playerId)
}
