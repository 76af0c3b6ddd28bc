/*
 * Opens Robokassa's payment screen for one request and turns its activity result into a
 * RobokassaPaymentResult. The screen receives the signed payment page address of Robokassa's
 * payment interface (Merchant/Index.aspx).
 */
package com.pelrofen.vikingbattle.payments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract
import com.pelrofen.vikingbattle.data.PurchaseProduct
import com.robokassa.library.view.RobokassaActivity

object RobokassaPaymentContract : ActivityResultContract<RobokassaPaymentRequest, RobokassaPaymentResult>() {
    private const val PAYMENT_PAGE_URL = "https://auth.robokassa.ru/Merchant/Index.aspx"

    /** Both products cost 100 roubles, as the screens say. */
    private const val OUT_SUM = "100.00"

    /** The extra in which the payment screen reports why it failed. */
    const val EXTRA_ERROR = "com.robokassa.ERROR"

    override fun createIntent(context: Context, input: RobokassaPaymentRequest): Intent =
        Intent(context, RobokassaActivity::class.java).setData(paymentPageUri(input))

    override fun parseResult(resultCode: Int, intent: Intent?): RobokassaPaymentResult = when (resultCode) {
        Activity.RESULT_OK -> RobokassaPaymentResult.Success
        Activity.RESULT_CANCELED -> RobokassaPaymentResult.Canceled
        else -> RobokassaPaymentResult.Error(intent?.getStringExtra(EXTRA_ERROR))
    }

    /** The payment page address, signed with md5(MerchantLogin:OutSum:InvId:Password1). */
    private fun paymentPageUri(request: RobokassaPaymentRequest): Uri {
        val login = CampaignPayment.merchantLogin
        val signature = RobokassaStatusChecker.md5("$login:$OUT_SUM:${request.invoiceId}:${CampaignPayment.password1}")
        val description = when (request.product) {
            PurchaseProduct.CAMPAIGNS -> "Открытие всех кампаний"
            PurchaseProduct.ARSENAL -> "Полный арсенал"
        }
        return Uri.parse(PAYMENT_PAGE_URL).buildUpon()
            .appendQueryParameter("MerchantLogin", login)
            .appendQueryParameter("OutSum", OUT_SUM)
            .appendQueryParameter("InvId", request.invoiceId.toString())
            .appendQueryParameter("Description", description)
            .appendQueryParameter("Email", request.email)
            .appendQueryParameter("IsTest", if (request.testMode) "1" else "0")
            .appendQueryParameter("SignatureValue", signature)
            .build()
    }
}
