package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.ui.multiplayer.MultiplayerViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The descriptor gives Cell's full package path, so moving Cell means editing this string.
 */
// The Java base class types its result as Any?; invoke returns Unit, as the function type says.
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ShootRef(viewModel: MultiplayerViewModel) :
    FunctionReferenceImpl(1, viewModel, MultiplayerViewModel::class.java, "shoot", "shoot(Lcom/pelrofen/vikingbattle/domain/model/Cell;)V", 0),
    Function1<Cell, Unit> {
    override fun invoke(cell: Cell) {
        (receiver as MultiplayerViewModel).shoot(cell)
    }
}
