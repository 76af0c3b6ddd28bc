/*
 * Stores a pending payment for the given invoice and email, with the product fixed.
 */
package com.pelrofen.vikingbattle.ui.navigation

import com.pelrofen.vikingbattle.data.ProgressRepository
import com.pelrofen.vikingbattle.data.PurchaseProduct

suspend fun savePendingCampaignPayment(
    repository: ProgressRepository,
    invoiceId: Int,
    email: String
) {
    // Always passes CAMPAIGNS; for any other product, call savePendingPayment instead.
    repository.savePendingPayment(
        invoiceId,
        email,
        PurchaseProduct.CAMPAIGNS
    )
}
