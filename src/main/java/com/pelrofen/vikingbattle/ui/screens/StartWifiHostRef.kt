package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.multiplayer.MultiplayerViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * It takes no arguments, so hosting always starts on the bound view model.
 */
// The Java base class types its result as Any?; invoke returns Unit, as the function type says.
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class StartWifiHostRef(viewModel: MultiplayerViewModel) :
    FunctionReferenceImpl(0, viewModel, MultiplayerViewModel::class.java, "startWifiHost", "startWifiHost()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as MultiplayerViewModel).startWifiHost()
    }
}
