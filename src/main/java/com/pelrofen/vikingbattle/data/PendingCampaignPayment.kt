package com.pelrofen.vikingbattle.data

/**
 * A pending payment: the invoice id, the payer's e-mail and the product being bought.
 */
data class PendingCampaignPayment(
    val invoiceId: Int,
    val email: String,
    val product: PurchaseProduct = PurchaseProduct.CAMPAIGNS,
)
