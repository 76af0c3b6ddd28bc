/*
 * The Robokassa merchant settings and the helpers that the campaigns and arsenal screens use to
 * start a payment and to confirm it. As shipped the merchant settings are empty, so payment is
 * not configured: the screens disable their pay buttons and show configHint.
 */
package com.pelrofen.vikingbattle.payments

import com.pelrofen.vikingbattle.data.PendingCampaignPayment

object CampaignPayment {
    /** Sends payments to Robokassa's test mode (IsTest=1) instead of taking real money. */
    const val TEST_MODE: Boolean = false

    /** Shop identifier (MerchantLogin) from the Robokassa account. */
    var merchantLogin: String = ""

    /** Password #1 signs the payment page request. */
    var password1: String = ""

    /** Password #2 signs the OpStateExt status request. */
    var password2: String = ""

    /** True when every merchant setting needed to pay and to check a payment is filled in. */
    val isConfigured: Boolean
        get() = merchantLogin.isNotBlank() && password1.isNotBlank() && password2.isNotBlank()

    const val configHint: String =
        "Оплата не настроена: укажите MerchantLogin, Пароль #1 и Пароль #2 магазина Robokassa в CampaignPayment."

    private var lastInvoiceId = 0

    /**
     * A new InvId for Robokassa: the current Unix time in seconds, or one more than the last id
     * when several are taken within the same second, so ids never repeat within a run.
     */
    @Synchronized
    fun nextInvoiceId(): Int {
        lastInvoiceId = maxOf((System.currentTimeMillis() / 1000L).toInt(), lastInvoiceId + 1)
        return lastInvoiceId
    }

    /** True only when Robokassa's status service reports the payment's invoice as paid. */
    suspend fun isPaid(payment: PendingCampaignPayment): Boolean =
        RobokassaStatusChecker.check(payment.invoiceId) == RobokassaPaymentStatus.Paid
}
