package com.pelrofen.vikingbattle.payments

import com.pelrofen.vikingbattle.data.PurchaseProduct

/**
 * One payment to open on Robokassa's payment screen: the invoice id saved as pending, the e-mail
 * for the receipt, whether Robokassa's test mode is used, and the product being bought.
 */
data class RobokassaPaymentRequest(
    val invoiceId: Int,
    val email: String,
    val testMode: Boolean,
    val product: PurchaseProduct = PurchaseProduct.CAMPAIGNS,
)
