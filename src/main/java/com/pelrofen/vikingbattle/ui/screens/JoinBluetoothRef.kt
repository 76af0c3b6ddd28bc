package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.multiplayer.BluetoothPeer
import com.pelrofen.vikingbattle.ui.multiplayer.MultiplayerViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The chosen BluetoothPeer is forwarded unchanged. The descriptor string must name its full class
 * path.
 */
// The Java base class types its result as Any?; invoke returns Unit, as the function type says.
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class JoinBluetoothRef(viewModel: MultiplayerViewModel) :
    FunctionReferenceImpl(1, viewModel, MultiplayerViewModel::class.java, "joinBluetooth", "joinBluetooth(Lcom/pelrofen/vikingbattle/multiplayer/BluetoothPeer;)V", 0),
    Function1<BluetoothPeer, Unit> {
    override fun invoke(peer: BluetoothPeer) {
        (receiver as MultiplayerViewModel).joinBluetooth(peer)
    }
}
