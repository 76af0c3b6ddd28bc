/*
 * Creates the app's shared sound, progress and battle-draft services once, from the application
 * context.
 */
package com.pelrofen.vikingbattle

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import com.pelrofen.vikingbattle.audio.GameSoundManager
import com.pelrofen.vikingbattle.data.BattleDraftRepository
import com.pelrofen.vikingbattle.data.ProgressRepository

/**
 * Declared at top level so that only one DataStore exists for this file name, because two
 * instances over the same file fail at runtime.
 */
private val Context.progressDataStore by preferencesDataStore(name = "viking_progress")

class AppContainer(context: Context) {
    val soundManager = GameSoundManager(context.applicationContext)
    val progressRepository = ProgressRepository(context.applicationContext.progressDataStore)
    val battleDraftRepository = BattleDraftRepository()
}
