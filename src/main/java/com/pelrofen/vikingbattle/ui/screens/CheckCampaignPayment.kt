/*
 * Asks RobokassaStatusChecker for the status of the pending invoice and turns the answer into the
 * message shown in paymentMessage. Only a Paid result changes other state: it unlocks locally,
 * closes the paywall, and shows the success dialog with the pending email. It then clears the
 * pending record and unlocks campaigns through the two callbacks.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.MutableState
import com.pelrofen.vikingbattle.data.PendingCampaignPayment
import com.pelrofen.vikingbattle.domain.model.Campaign
import com.pelrofen.vikingbattle.payments.RobokassaPaymentStatus
import com.pelrofen.vikingbattle.payments.RobokassaStatusChecker

suspend fun checkCampaignPayment(
    pending: PendingCampaignPayment,
    onClearPendingPayment: () -> Unit,
    onUnlockCampaigns: () -> Unit,
    locallyUnlocked: MutableState<Boolean>,
    paywallCampaign: MutableState<Campaign?>,
    successEmail: MutableState<String?>,
    showSuccessDialog: MutableState<Boolean>,
    paymentMessage: MutableState<String?>,
) {
    // Every status, including a Failed check, produces a message, so the previous message is
    // always replaced.
    paymentMessage.value =
        when (RobokassaStatusChecker.check(pending.invoiceId)) {
            RobokassaPaymentStatus.Paid -> {
                locallyUnlocked.value = true
                paywallCampaign.value = null
                successEmail.value = pending.email
                showSuccessDialog.value = true
                onClearPendingPayment()
                onUnlockCampaigns()
                "Оплата подтверждена. Кампании разблокированы."
            }
            RobokassaPaymentStatus.NotPaid ->
                "Оплата ещё не подтверждена. Попробуйте чуть позже."
            RobokassaPaymentStatus.NotFound ->
                "Операция пока не найдена. Попробуйте позже."
            is RobokassaPaymentStatus.Failed ->
                "Не удалось проверить оплату. Попробуйте позже."
        }
}
