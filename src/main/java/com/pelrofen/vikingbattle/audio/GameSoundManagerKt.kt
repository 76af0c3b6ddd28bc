@file:JvmName("GameSoundManagerKt")

package com.pelrofen.vikingbattle.audio

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Defaults to null, so callers must handle a missing provider. Static: changing the provided value
 * recomposes the whole subtree.
 */
val LocalGameSounds = staticCompositionLocalOf<GameSoundManager?> { null }
