/*
 * Lists the outcomes of a Robokassa payment check, with Failed carrying a message.
 */
package com.pelrofen.vikingbattle.payments

sealed interface RobokassaPaymentStatus {
    data object Paid : RobokassaPaymentStatus
    data object NotPaid : RobokassaPaymentStatus
    data object NotFound : RobokassaPaymentStatus
    data class Failed(val message: String) : RobokassaPaymentStatus
}
