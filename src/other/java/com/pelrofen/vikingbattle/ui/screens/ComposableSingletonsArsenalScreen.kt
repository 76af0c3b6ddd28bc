/*
 * Declares prebuilt composable lambdas with fixed Russian text for the arsenal screen. The title
 * block passes the purchased-badge lambda to a Surface as its content, so the badge must keep the
 * plain () -> Unit slot type.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelrofen.vikingbattle.ui.theme.foam
import com.pelrofen.vikingbattle.ui.theme.gold
import com.pelrofen.vikingbattle.ui.theme.parchment

/**
 * It has the same slot type as the others, so it can be passed by reference to any composable
 * parameter of that type.
 */
internal val `ComposableSingletonsArsenalScreenEmailLabel`: @Composable () -> Unit = {
    Text("Email для чека")
}

/**
 * Inside the title's Surface, this padding becomes the badge margin: 8 dp on each side and 3 dp at
 * top and bottom.
 */
internal val `ComposableSingletonsArsenalScreenPurchasedLabel`: @Composable () -> Unit = {
    Text(
        modifier = Modifier.padding(
            horizontal = 8.dp,
            vertical = 3.dp
        ),
        text = "✓ ПАК КУПЛЕН",
        color = gold,
        style = MaterialTheme.typography.labelLarge
    )
}

internal val `ComposableSingletonsArsenalScreenTitle`: @Composable () -> Unit = {
    Column(
        modifier = Modifier.padding(all = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // With fillMaxWidth and SpaceBetween, the heading sits at the start of the row and the
        // badge at the end.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "ПОЛНЫЙ АРСЕНАЛ",
                color = foam,
                style = MaterialTheme.typography.titleMedium
            )
            // Gold at 0.2 alpha fills the area behind the gold label, and a gold border at 0.72
            // alpha frames it.
            Surface(
                shape = RoundedCornerShape(3.dp),
                color = gold.copy(0.2f),
                border = BorderStroke(1.dp, gold.copy(0.72f)),
                content = `ComposableSingletonsArsenalScreenPurchasedLabel`
            )
        }
        // The weapon and charge counts here are literal text and are not read from any state.
        Text(
            text = "Все 6 оружий доступны. На бой даётся по 3 заряда. Если запас закончился, восстановите заряд за рекламу.",
            modifier = Modifier.padding(top = 7.dp),
            color = foam.copy(0.78f),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * The text is full-opacity parchment, unlike the faded foam body text in the title.
 */
internal val `ComposableSingletonsArsenalScreenBasicNote`: @Composable () -> Unit = {
    Text(
        text = "Базовые оружия доступны сразу. Полный арсенал открывает все шесть по 3 заряда на бой. Автоматического пополнения нет — только за рекламу.",
        modifier = Modifier.padding(all = 13.dp),
        color = parchment,
        style = MaterialTheme.typography.bodyMedium
    )
}
