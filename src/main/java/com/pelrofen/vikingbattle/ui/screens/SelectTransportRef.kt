package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.multiplayer.MultiplayerTransportKind
import com.pelrofen.vikingbattle.ui.multiplayer.MultiplayerViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to selectTransport. The name and JVM descriptor must match the real method, or
 * reflection on it fails.
 */
// The Java base class types its result as Any?; invoke returns Unit, as the function type says.
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SelectTransportRef(viewModel: MultiplayerViewModel) :
    FunctionReferenceImpl(1, viewModel, MultiplayerViewModel::class.java, "selectTransport", "selectTransport(Lcom/pelrofen/vikingbattle/ui/multiplayer/MultiplayerTransportKind;)V", 0),
    Function1<MultiplayerTransportKind, Unit> {
    override fun invoke(kind: MultiplayerTransportKind) {
        (receiver as MultiplayerViewModel).selectTransport(kind)
    }
}
