package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.multiplayer.MultiplayerViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * There is no range check here, so any Int goes straight to setOpponentCount.
 */
// The Java base class types its result as Any?; invoke returns Unit, as the function type says.
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SetOpponentCountRef(viewModel: MultiplayerViewModel) :
    FunctionReferenceImpl(1, viewModel, MultiplayerViewModel::class.java, "setOpponentCount", "setOpponentCount(I)V", 0),
    Function1<Int, Unit> {
    override fun invoke(count: Int) {
        (receiver as MultiplayerViewModel).setOpponentCount(count)
    }
}
