package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.multiplayer.MultiplayerViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The descriptor "(I)V" takes a primitive int, so invoke unboxes the Int first.
 */
// The Java base class types its result as Any?; invoke returns Unit, as the function type says.
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SelectTargetRef(viewModel: MultiplayerViewModel) :
    FunctionReferenceImpl(1, viewModel, MultiplayerViewModel::class.java, "selectTarget", "selectTarget(I)V", 0),
    Function1<Int, Unit> {
    override fun invoke(target: Int) {
        (receiver as MultiplayerViewModel).selectTarget(target)
    }
}
