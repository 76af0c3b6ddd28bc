package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.multiplayer.MultiplayerViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The receiver cast cannot fail, because the constructor only accepts a MultiplayerViewModel.
 */
internal class StartWifiDiscoveryRef(viewModel: MultiplayerViewModel) :
    FunctionReferenceImpl(0, viewModel, MultiplayerViewModel::class.java, "startWifiDiscovery", "startWifiDiscovery()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as MultiplayerViewModel).startWifiDiscovery()
    }
}
