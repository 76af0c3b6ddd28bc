package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.multiplayer.MultiplayerViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 with the view model as bound receiver. Each name is passed on unchanged.
 */
// The Java base class types its result as Any?; invoke returns Unit, as the function type says.
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SetPlayerNameRef(viewModel: MultiplayerViewModel) :
    FunctionReferenceImpl(1, viewModel, MultiplayerViewModel::class.java, "setPlayerName", "setPlayerName(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    override fun invoke(name: String) {
        (receiver as MultiplayerViewModel).setPlayerName(name)
    }
}
