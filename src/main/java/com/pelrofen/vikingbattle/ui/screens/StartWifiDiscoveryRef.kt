package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.multiplayer.MultiplayerViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The receiver cast cannot fail, because the constructor only accepts a MultiplayerViewModel.
 */
// The Java base class types its result as Any?; invoke returns Unit, as the function type says.
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class StartWifiDiscoveryRef(viewModel: MultiplayerViewModel) :
    FunctionReferenceImpl(0, viewModel, MultiplayerViewModel::class.java, "startWifiDiscovery", "startWifiDiscovery()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as MultiplayerViewModel).startWifiDiscovery()
    }
}
