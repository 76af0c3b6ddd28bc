package com.pelrofen.vikingbattle.payments

/**
 * How Robokassa's payment screen ended: paid, closed by the user, or failed with an optional
 * message.
 */
sealed interface RobokassaPaymentResult {
    data object Success : RobokassaPaymentResult
    data object Canceled : RobokassaPaymentResult
    data class Error(val message: String?) : RobokassaPaymentResult
}
