package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.multiplayer.MultiplayerViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 with the view model as bound receiver. Each name is passed on unchanged.
 */
internal class SetPlayerNameRef(viewModel: MultiplayerViewModel) :
    FunctionReferenceImpl(1, viewModel, MultiplayerViewModel::class.java, "setPlayerName", "setPlayerName(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    override fun invoke(name: String) {
        (receiver as MultiplayerViewModel).setPlayerName(name)
    }
}
