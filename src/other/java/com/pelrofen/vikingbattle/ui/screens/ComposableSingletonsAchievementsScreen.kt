/*
 * Holds a prebuilt composable lambda that shows one fixed Russian note about achievement
 * persistence in faded foam.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelrofen.vikingbattle.ui.theme.foam

/**
 * The LazyItemScope receiver limits calls to lazy list item content; the receiver is unused, and
 * fillMaxWidth spans the item width.
 */
internal val `ComposableSingletonsAchievementsScreenNote`: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Достижения сохраняются в DataStore и не сбрасываются между боями.",
        modifier = Modifier
            .fillMaxWidth()
            .padding(all = 12.dp),
        color = foam.copy(alpha = 0.45f),
        style = MaterialTheme.typography.bodyMedium
    )
}
