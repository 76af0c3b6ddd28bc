/*
 * Stand-in for Robokassa's payment screen (the Robokassa Android SDK's RobokassaActivity), which
 * no registry here serves. payments/RobokassaPaymentContract opens it with the signed payment page
 * address as the intent data. No page is loaded and no money moves: the screen answers at once
 * that nothing was paid, the result a user gets by closing the payment page (RESULT_CANCELED).
 */
package com.robokassa.library.view

import android.app.Activity
import android.os.Bundle

class RobokassaActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        finish()
    }
}
