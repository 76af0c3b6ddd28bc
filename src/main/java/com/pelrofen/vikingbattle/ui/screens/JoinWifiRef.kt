package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.multiplayer.WifiGameService
import com.pelrofen.vikingbattle.ui.multiplayer.MultiplayerViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The chosen WifiGameService passes straight through. The descriptor must follow that class if its
 * package changes.
 */
// The Java base class types its result as Any?; invoke returns Unit, as the function type says.
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class JoinWifiRef(viewModel: MultiplayerViewModel) :
    FunctionReferenceImpl(1, viewModel, MultiplayerViewModel::class.java, "joinWifi", "joinWifi(Lcom/pelrofen/vikingbattle/multiplayer/WifiGameService;)V", 0),
    Function1<WifiGameService, Unit> {
    override fun invoke(service: WifiGameService) {
        (receiver as MultiplayerViewModel).joinWifi(service)
    }
}
