/*
 * Draws the ship reserve used during fleet placement: a header with a blinking scroll hint sits
 * above a horizontally scrolling row of ships. The row and the hint share one lazy list state, so
 * the hint shows only when the row overflows, and a click on it scrolls one item past the visible
 * edge. Selection and drag events are not handled here; they go unchanged to
 * fleetReserveRowContent together with the row's scope.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import com.pelrofen.vikingbattle.ui.placement.PlacementUiState
import com.pelrofen.vikingbattle.ui.theme.gold
import com.pelrofen.vikingbattle.ui.theme.tide
import kotlinx.coroutines.launch

/**
 * draggedShipId is null when no drag is in progress; it and all callbacks are passed through to
 * the row content without being read here.
 */
@Composable
private fun FleetReserve(
    state: PlacementUiState,
    draggedShipId: Int?,
    onSelect: (Int) -> Unit,
    onShipDragStart: (Int, Offset) -> Unit,
    onShipDrag: (Offset) -> Unit,
    onShipDragEnd: (Offset) -> Unit,
    onShipDragCancel: () -> Unit
) {
    val listState = rememberLazyListState()
    // derivedStateOf makes the header recompose only when the scroll flags flip, not on every
    // scroll frame.
    val canScrollForward by remember { derivedStateOf { listState.canScrollForward } }
    val canScrollBackward by remember { derivedStateOf { listState.canScrollBackward } }
    val coroutineScope = rememberCoroutineScope()
    val blinkTransition = rememberInfiniteTransition(label = "reserve hint blink")
    // Alpha runs from 0.35 to 1 over 900 ms and then back again, forever, while the hint is on
    // screen.
    val blinkAlpha by blinkTransition.animateFloat(
        initialValue = 0.35f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900),
            repeatMode = RepeatMode.Reverse
        ),
        label = "reserve hint alpha"
    )

    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("РЕЗЕРВ ФЛОТА", color = gold, style = MaterialTheme.typography.labelLarge)
            // The hint appears only when the row overflows in some direction; if it can scroll
            // both ways, the forward arrow wins.
            if (canScrollForward || canScrollBackward) {
                Text(
                    text = if (canScrollForward) {
                        "ЛИСТАЙТЕ ВПРАВО  →"
                    } else {
                        "ЛИСТАЙТЕ ВЛЕВО  ←"
                    },
                    modifier = Modifier
                        .clickable(
                            onClick = {
                                if (state.ships.isEmpty()) return@clickable
                                val visibleItems = listState.layoutInfo.visibleItemsInfo
                                val targetIndex = if (canScrollForward) {
                                    // Targets the item just after the last visible one, e.g.
                                    // visible indices 2..4 give 5; with nothing laid out it falls
                                    // back to 0.
                                    visibleItems.lastOrNull()?.index?.plus(1) ?: 0
                                } else {
                                    // Targets the item just before the first visible one, e.g.
                                    // first visible 0 gives -1, which the clamp below turns into
                                    // 0.
                                    visibleItems.firstOrNull()?.index?.minus(1) ?: 0
                                }

                                // Animate scroll to target
                                coroutineScope.launch {
                                    // The clamp keeps the target inside 0..lastIndex, so with 6
                                    // ships a computed 6 becomes 5.
                                    listState.animateScrollToItem(
                                        targetIndex.coerceIn(0, state.ships.lastIndex)
                                    )
                                }
                            }
                        )
                        .alpha(blinkAlpha),
                    color = tide,
                    style = MaterialTheme.typography.labelLarge
                )
            }
        }

        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            state = listState,
            horizontalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            // this is the LazyRow's LazyListScope, handed over explicitly so the row items are
            // emitted into this list.
            fleetReserveRowContent(
                state = state,
                draggedShipId = draggedShipId,
                onSelect = onSelect,
                onShipDragStart = onShipDragStart,
                onShipDrag = onShipDrag,
                onShipDragEnd = onShipDragEnd,
                onShipDragCancel = onShipDragCancel,
                lazyListScope = this
            )
        }
    }
}
