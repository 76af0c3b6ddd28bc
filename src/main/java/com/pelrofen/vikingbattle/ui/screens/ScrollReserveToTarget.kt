/*
 * Scrolls the reserve list, with animation, to a ship index.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import com.pelrofen.vikingbattle.ui.placement.PlacementUiState

internal suspend fun scrollReserveToTarget(
    listState: LazyListState,
    target: Int,
    state: PlacementUiState,
) {
    // The target is clamped to 0..lastIndex, so a target of 7 with five ships scrolls to index 4.
    listState.animateScrollToItem(target.coerceIn(0, state.ships.lastIndex))
}
