/*
 * Lets ViewModelProvider build a MultiplayerViewModel that needs the application passed into its
 * constructor.
 */
package com.pelrofen.vikingbattle.ui.multiplayer

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** Фабрика для [MultiplayerViewModel], которой нужен [Application]. */
class MultiplayerViewModelFactory(private val application: Application) : ViewModelProvider.Factory {
    /**
     * modelClass is ignored, so every call returns a new MultiplayerViewModel, and the cast to the
     * erased T is unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        MultiplayerViewModel(application) as T
}
