/*
 * Exercises the Robokassa payment code against local services and Robolectric. It covers parsing
 * the status service's XML, the status check with and without merchant credentials, the signed
 * request that opens RobokassaActivity, and the mapping of that activity's result codes. The
 * credentials and the status URL live on CampaignPayment and RobokassaStatusChecker themselves,
 * not on an instance. Each test that needs them calls configure, and restoreShippedSettings blanks
 * them after every test.
 */
package com.pelrofen.vikingbattle.payments

import android.app.Activity
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.pelrofen.vikingbattle.data.PendingCampaignPayment
import com.pelrofen.vikingbattle.data.PurchaseProduct
import com.robokassa.library.view.RobokassaActivity
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.robokassa.merchant.OpStateExtService

@RunWith(RobolectricTestRunner::class)
class RobokassaPaymentTest {
    /**
     * Read when each test instance is built, so restoreShippedSettings can put back the class's
     * own URL after a test points it at a local port.
     */
    private val shippedStatusUrl = RobokassaStatusChecker.statusUrl

    /** Test-only merchant settings; the stand-in service accepts any. */
    private fun configure(statusUrl: String) {
        // These are set on the types, not on instances, so they stay in force for later tests
        // until restoreShippedSettings clears them.
        CampaignPayment.merchantLogin = "test-shop"
        CampaignPayment.password1 = "first"
        CampaignPayment.password2 = "second"
        RobokassaStatusChecker.statusUrl = statusUrl
    }

    /**
     * Runs after every test and sets the credentials back to blank strings.
     * withoutMerchantSettingsPaymentIsNotConfigured depends on this, whatever order the tests run
     * in.
     */
    @After fun restoreShippedSettings() {
        CampaignPayment.merchantLogin = ""
        CampaignPayment.password1 = ""
        CampaignPayment.password2 = ""
        RobokassaStatusChecker.statusUrl = shippedStatusUrl
    }

    /**
     * Builds an OperationStateResponse body with the given result code, and adds a State block
     * only when state is non-null. The byte-order mark and space before the XML declaration mean
     * every parse case also covers leading text.
     */
    private fun response(result: Int, state: Int? = null) =
        "\uFEFF <?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<OperationStateResponse xmlns=\"http://merchant.roboxchange.com/WebService/\">" +
            "<Result><Code>$result</Code></Result>" +
            (state?.let { "<State><Code>$it</Code></State>" } ?: "") + "</OperationStateResponse>"

    /**
     * Expected mapping: result 0 reads the State code (100 is Paid, 5 and 80 are NotPaid). Result
     * 3 with no state is NotFound, result 1 is Failed with a message naming the code, and text
     * that is not XML is Failed with a parse message.
     */
    @Test fun parseReadsPaidNotPaidNotFoundAndErrors() {
        assertEquals(RobokassaPaymentStatus.Paid, RobokassaStatusChecker.parse(response(0, 100)))
        assertEquals(RobokassaPaymentStatus.NotPaid, RobokassaStatusChecker.parse(response(0, 5)))
        assertEquals(RobokassaPaymentStatus.NotPaid, RobokassaStatusChecker.parse(response(0, 80)))
        assertEquals(RobokassaPaymentStatus.NotFound, RobokassaStatusChecker.parse(response(3)))
        assertEquals(RobokassaPaymentStatus.Failed("Robokassa вернула код 1."), RobokassaStatusChecker.parse(response(1)))
        assertEquals(
            RobokassaPaymentStatus.Failed("Не удалось разобрать ответ Robokassa."),
            RobokassaStatusChecker.parse("<html>502 Bad Gateway"),
        )
    }

    /**
     * Runs with the blank credentials left by restoreShippedSettings. isConfigured is false, the
     * hint is non-empty, check answers with a settings failure, and isPaid is false.
     */
    @Test fun withoutMerchantSettingsPaymentIsNotConfigured() = runBlocking {
        assertFalse(CampaignPayment.isConfigured)
        assertTrue(CampaignPayment.configHint.isNotBlank())
        assertEquals(RobokassaPaymentStatus.Failed("Реквизиты Robokassa не настроены."), RobokassaStatusChecker.check(1))
        assertFalse(CampaignPayment.isPaid(PendingCampaignPayment(1, "a@b.ru")))
    }

    /**
     * Three phases: the default service answer, a service that marks only this invoice as state
     * 100, and a port where nothing listens.
     */
    @Test fun checkAgainstTheStatusServiceStandIn() = runBlocking {
        val payment = PendingCampaignPayment(CampaignPayment.nextInvoiceId(), "a@b.ru")
        OpStateExtService().use { service ->
            configure(service.url)
            assertTrue(CampaignPayment.isConfigured)
            // With the service's default answer the invoice reads as NotPaid, so isPaid stays
            // false.
            assertEquals(RobokassaPaymentStatus.NotPaid, RobokassaStatusChecker.check(payment.invoiceId))
            assertFalse(CampaignPayment.isPaid(payment))
        }
        // Here, and only here among the tests, the stand-in is told that the invoice was paid.
        OpStateExtService(stateOf = { if (it == payment.invoiceId) 100 else 5 }).use { service ->
            configure(service.url)
            assertTrue(CampaignPayment.isPaid(payment))
            // The next invoice id gets state 5 from the lambda, so isPaid must look at the invoice
            // it is given and not at any paid one.
            assertFalse(CampaignPayment.isPaid(payment.copy(invoiceId = payment.invoiceId + 1)))
        }
        // No service answers: the check fails instead of reporting an answer.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // Keeps the service's PATH, so the missing listener is the only difference from a working
        // configuration.
        configure("http://${InetAddress.getLoopbackAddress().hostAddress}:$closedPort${OpStateExtService.PATH}")
        // A refused connection must come back as Failed, not as NotPaid or NotFound.
        assertTrue(RobokassaStatusChecker.check(payment.invoiceId) is RobokassaPaymentStatus.Failed)
    }

    @Test fun contractOpensThePaymentScreenWithASignedRequestAndReadsItsAnswer() {
        // The shipped URL is enough here, because this test only builds the request and reads
        // results and never queries the status service.
        configure(shippedStatusUrl)
        val first = CampaignPayment.nextInvoiceId()
        val invoiceId = CampaignPayment.nextInvoiceId()
        // Consecutive calls must return increasing ids; the second one is the id that gets signed.
        assertTrue(invoiceId > first)

        val request = RobokassaPaymentRequest(invoiceId, "skald@fjord.no", testMode = false, product = PurchaseProduct.ARSENAL)
        val intent = RobokassaPaymentContract.createIntent(ApplicationProvider.getApplicationContext(), request)
        assertEquals(RobokassaActivity::class.java.name, intent.component?.className)
        val page = intent.data!!
        // Expected signature: MD5 of login, the amount text 100.00, the invoice id and the first
        // password, joined by colons. It is written as lowercase hex and left-padded to 32 digits,
        // because BigInteger drops leading zeros.
        val md5 = BigInteger(1, MessageDigest.getInstance("MD5").digest("test-shop:100.00:$invoiceId:first".toByteArray()))
            .toString(16).padStart(32, '0')
        assertEquals("test-shop", page.getQueryParameter("MerchantLogin"))
        assertEquals("$invoiceId", page.getQueryParameter("InvId"))
        assertEquals("skald@fjord.no", page.getQueryParameter("Email"))
        // testMode = false must appear in the page URL as IsTest=0.
        assertEquals("0", page.getQueryParameter("IsTest"))
        assertEquals(md5, page.getQueryParameter("SignatureValue"))

        // The payment screen stand-in answers that nothing was paid.
        val screen = Robolectric.buildActivity(RobokassaActivity::class.java, intent).setup().get()
        // The shadow exposes the result code and intent the activity set, which are fed to
        // parseResult exactly as a launcher would feed them.
        val answer = shadowOf(screen)
        assertEquals(
            RobokassaPaymentResult.Canceled,
            RobokassaPaymentContract.parseResult(answer.resultCode, answer.resultIntent),
        )
        // RESULT_OK with no data intent must be Success. RESULT_FIRST_USER carrying EXTRA_ERROR
        // must be Error with that text.
        assertEquals(RobokassaPaymentResult.Success, RobokassaPaymentContract.parseResult(Activity.RESULT_OK, null))
        assertEquals(
            RobokassaPaymentResult.Error("Карта отклонена"),
            RobokassaPaymentContract.parseResult(
                Activity.RESULT_FIRST_USER,
                Intent().putExtra(RobokassaPaymentContract.EXTRA_ERROR, "Карта отклонена"),
            ),
        )
    }
}
