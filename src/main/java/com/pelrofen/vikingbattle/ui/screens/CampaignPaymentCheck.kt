/*
 * Asks Robokassa for the status of a pending campaign invoice and writes the outcome into Compose
 * state holders that the caller owns. A confirmed payment unlocks campaigns locally, hides the
 * payment UI, shows a success dialog with the buyer's email and clears the pending record. Every
 * other outcome only sets a retry message and leaves the pending payment in place for a later
 * check.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.MutableState
import com.pelrofen.vikingbattle.data.PendingCampaignPayment
import com.pelrofen.vikingbattle.payments.RobokassaPaymentStatus
import com.pelrofen.vikingbattle.payments.RobokassaStatusChecker

private suspend fun checkCampaignPayment(
    pending: PendingCampaignPayment,
    onClearPendingPayment: () -> Unit,
    onUnlockCampaigns: () -> Unit,
    locallyUnlocked: MutableState<Boolean>,
    showPayment: MutableState<Boolean>,
    successEmail: MutableState<String>,
    showSuccessDialog: MutableState<Boolean>,
    paymentMessage: MutableState<String>
) {
    when (val status = RobokassaStatusChecker.check(pending.invoiceId)) {
        RobokassaPaymentStatus.Paid -> {
            locallyUnlocked.value = true
            showPayment.value = false
            successEmail.value = pending.email
            showSuccessDialog.value = true
            onClearPendingPayment()
            onUnlockCampaigns()
            paymentMessage.value = "Оплата подтверждена. Кампании разблокированы."
        }

        RobokassaPaymentStatus.NotPaid -> {
            paymentMessage.value = "Оплата ещё не подтверждена. Попробуйте чуть позже."
        }

        RobokassaPaymentStatus.NotFound -> {
            paymentMessage.value = "Операция пока не найдена. Попробуйте позже."
        }

        is RobokassaPaymentStatus.Failed -> {
            // Any failure details carried by Failed are not shown to the user.
            paymentMessage.value = "Не удалось проверить оплату. Попробуйте позже."
        }
    }
}
