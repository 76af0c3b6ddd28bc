package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.multiplayer.MultiplayerViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * It is bound to one view model instance, and each invoke refreshes peers through it.
 */
internal class RefreshBluetoothPeersRef(viewModel: MultiplayerViewModel) :
    FunctionReferenceImpl(0, viewModel, MultiplayerViewModel::class.java, "refreshBluetoothPeers", "refreshBluetoothPeers()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as MultiplayerViewModel).refreshBluetoothPeers()
    }
}
