package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.multiplayer.MultiplayerViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Its name, signature and receiver match ResetSessionRefSecond, so equality compares them as the
 * same reference.
 */
// The Java base class types its result as Any?; invoke returns Unit, as the function type says.
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ResetSessionRefFirst(viewModel: MultiplayerViewModel) :
    FunctionReferenceImpl(0, viewModel, MultiplayerViewModel::class.java, "resetSession", "resetSession()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as MultiplayerViewModel).resetSession()
    }
}
