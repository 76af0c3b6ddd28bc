/*
 * Holds one shared composable lambda that draws a dimmed, full-width note as an item in a lazy
 * list. The lambda is built once with a fixed integer key, and the getter returns that same cached
 * instance every time. Callers therefore reuse it across recompositions instead of building a new
 * lambda.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelrofen.vikingbattle.ui.theme.Foam

object `ComposableSingletons$AchievementsScreenKt` {

    /**
     * The block ignores its LazyItemScope receiver and reads only theme values (Foam at 45% alpha
     * and bodyMedium). It captures nothing from outside, so one instance can serve every call
     * site.
     */
    private val `lambda$1432805772`: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        1432805772,
        false,
        @Composable { _: LazyItemScope ->
            Text(
                "Достижения сохраняются в DataStore и не сбрасываются между боями.",
                Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                color = Foam.copy(
                    alpha = .45f,
                ),
                style = MaterialTheme.typography.bodyMedium,
            )
        },
    ) as @Composable LazyItemScope.() -> Unit

    /**
     * The getter returns the stored field, never a fresh lambda.
     */
    fun `getLambda$1432805772$app`(): @Composable LazyItemScope.() -> Unit = `lambda$1432805772`
}
