package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.multiplayer.MultiplayerViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * It takes no arguments, so hosting always starts on the bound view model.
 */
internal class StartWifiHostRef(viewModel: MultiplayerViewModel) :
    FunctionReferenceImpl(0, viewModel, MultiplayerViewModel::class.java, "startWifiHost", "startWifiHost()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as MultiplayerViewModel).startWifiHost()
    }
}
