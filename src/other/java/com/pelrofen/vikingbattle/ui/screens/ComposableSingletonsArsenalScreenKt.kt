/*
 * Keeps four shared composable lambdas for the arsenal screen: a gold "pack bought" badge, a
 * header card body that nests that badge in a bordered chip, a plain info note, and a
 * receipt-email label. Each lambda is built once under a fixed integer key and exposed through a
 * getter, so callers always get the same instance. The header body reads the badge field only when
 * it runs during composition, not when the object is created.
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
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelrofen.vikingbattle.ui.theme.Foam
import com.pelrofen.vikingbattle.ui.theme.Gold
import com.pelrofen.vikingbattle.ui.theme.Parchment

object `ComposableSingletons$ArsenalScreenKt` {

    // Badge content shown inside the "full arsenal" header surface
    private val `lambda$690960757`: @Composable () -> Unit = composableLambdaInstance(
        690960757,
        false,
        @Composable {
            // The 8 dp by 3 dp padding gives the text room inside the rounded, bordered surface
            // that the header lambda draws around it.
            Text(
                "✓ ПАК КУПЛЕН",
                Modifier.padding(
                    horizontal = 8.dp,
                    vertical = 3.dp,
                ),
                color = Gold,
                style = MaterialTheme.typography.labelLarge,
            )
        },
    ) as @Composable () -> Unit

    /**
     * This is the header card body. A row pushes the title and the badge to opposite edges with
     * SpaceBetween, and a description line sits below the row.
     */
    private val `lambda$_1703326710`: @Composable () -> Unit = composableLambdaInstance(
        -1703326710,
        false,
        @Composable {
            Column(
                Modifier.padding(14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "ПОЛНЫЙ АРСЕНАЛ",
                        color = Foam,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The gold fill is 20% alpha and the 1 dp gold border is 72% alpha, so the
                    // outline reads stronger than the fill. The chip's content is the badge text
                    // lambda.
                    Surface(
                        shape = RoundedCornerShape(3.dp),
                        color = Gold.copy(
                            alpha = .20f,
                        ),
                        border = BorderStroke(
                            1.dp,
                            Gold.copy(
                                alpha = .72f,
                            ),
                        ),
                        content = `lambda$690960757`,
                    )
                }
                // The 7 dp top padding separates the description from the title row. Alpha 0.78
                // dims it against the full-opacity title.
                Text(
                    "Все 6 оружий доступны. На бой даётся по 3 заряда. Если запас закончился, восстановите заряд за рекламу.",
                    Modifier.padding(top = 7.dp),
                    color = Foam.copy(
                        alpha = .78f,
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        },
    ) as @Composable () -> Unit

    /**
     * The info note uses Parchment text with 13 dp padding. It tells the player that base weapons
     * are open at once and that refills come only through ads.
     */
    private val `lambda$_1138441245`: @Composable () -> Unit = composableLambdaInstance(
        -1138441245,
        false,
        @Composable {
            Text(
                "Базовые оружия доступны сразу. Полный арсенал открывает все шесть по 3 заряда на бой. Автоматического пополнения нет — только за рекламу.",
                Modifier.padding(13.dp),
                color = Parchment,
                style = MaterialTheme.typography.bodyMedium,
            )
        },
    ) as @Composable () -> Unit

    /**
     * The label has no modifier or style, so Text falls back to the current local text style
     * supplied by whatever hosts it.
     */
    private val `lambda$1743824227`: @Composable () -> Unit = composableLambdaInstance(
        1743824227,
        false,
        @Composable {
            Text(
                "Email для чека",
            )
        },
    ) as @Composable () -> Unit

    /**
     * Each getter hands back its cached field, so every call site shares one instance.
     */
    fun `getLambda$_1703326710$app`(): @Composable () -> Unit = `lambda$_1703326710`

    fun `getLambda$_1138441245$app`(): @Composable () -> Unit = `lambda$_1138441245`

    fun `getLambda$1743824227$app`(): @Composable () -> Unit = `lambda$1743824227`

    /**
     * This getter exposes the same badge lambda that the header body embeds directly.
     */
    fun `getLambda$690960757$app`(): @Composable () -> Unit = `lambda$690960757`
}
