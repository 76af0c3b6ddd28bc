/*
 * Suspending pass-through that stores a pending payment with the caller's chosen product.
 */
package com.pelrofen.vikingbattle.ui.navigation

import com.pelrofen.vikingbattle.data.ProgressRepository
import com.pelrofen.vikingbattle.data.PurchaseProduct

suspend fun savePendingPayment(
    repository: ProgressRepository,
    invoiceId: Int,
    email: String,
    product: PurchaseProduct
) {
    // Invoice id, email and product reach the repository unchanged and in this order.
    repository.savePendingPayment(
        invoiceId,
        email,
        product
    )
}
