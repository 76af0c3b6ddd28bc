/*
 * Queries Robokassa's OpStateExt service for one invoice and turns its XML reply into a
 * RobokassaPaymentStatus. check builds a signed GET request on the IO dispatcher, reads the body
 * and passes it to parse. parse finds the Result and State elements by local name through the
 * private Element helpers. statusUrl is shared mutable state that is read on each check, so
 * changing it redirects later calls. Errors raised while talking to the service or while parsing
 * are returned as Failed values rather than thrown.
 */
package com.pelrofen.vikingbattle.payments

import android.util.Log
import java.io.StringReader
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.w3c.dom.Element
import org.xml.sax.InputSource

object RobokassaStatusChecker {
    /**
     * Address of Robokassa's OpStateExt status service. A setting: a try on this machine points it
     * at a loopback stand-in.
     */
    var statusUrl: String = "https://auth.robokassa.ru/Merchant/WebService/Service.asmx/OpStateExt"

    /**
     * Runs on Dispatchers.IO so the blocking HTTP call stays off the caller's thread, and blank
     * credentials return Failed before any request is made.
     */
    suspend fun check(invoiceId: Int): RobokassaPaymentStatus = withContext(Dispatchers.IO) {
        val merchantLogin = CampaignPayment.merchantLogin
        val password2 = CampaignPayment.password2
        if (merchantLogin.isBlank() || password2.isBlank()) {
            return@withContext RobokassaPaymentStatus.Failed("Реквизиты Robokassa не настроены.")
        }
        // The signature is the lowercase hex MD5 of login, invoice and password2 joined by colons,
        // so invoice 42 signs "login:42:secret".
        val signature = md5("$merchantLogin:$invoiceId:$password2")
        val encodedLogin = URLEncoder.encode(merchantLogin, Charsets.UTF_8.name())
        val endpoint = "$statusUrl?MerchantLogin=$encodedLogin&InvoiceID=$invoiceId&Signature=$signature"
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        try {
            // Reading responseCode sends the request, and exceptions from it or from reading the
            // body fall through to the catch below.
            val responseCode = connection.responseCode
            if (responseCode !in 200..299) {
                return@withContext RobokassaPaymentStatus.Failed("Сервис оплаты вернул ${connection.responseCode}.")
            }
            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            Log.d("VikingPay", "OpStateExt invoice=$invoiceId response=$body")
            parse(body)
        } catch (error: Exception) {
            Log.w("VikingPay", "OpStateExt failed for invoice=$invoiceId", error)
            RobokassaPaymentStatus.Failed(
                error.message ?: "Не удалось проверить статус оплаты."
            )
        } finally {
            // Runs on every exit from the try, including the early return for a non-2xx code.
            connection.disconnect()
        }
    }

    /**
     * Any exception while parsing, including one caused by an empty body, yields a generic Failed
     * instead of propagating.
     */
    internal fun parse(xml: String): RobokassaPaymentStatus = runCatching {
        // Leading byte-order marks and whitespace are stripped because an XML parser rejects any
        // content before the XML declaration.
        val normalizedXml = xml
            .dropWhile { it == '\uFEFF' || it.isWhitespace() }
            .let { if (it.isEmpty()) "" else it.toString() }
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
        }
        val source = InputSource(StringReader(normalizedXml))
        val builder = factory.newDocumentBuilder()
        // External entities are never loaded from the response.
        builder.setEntityResolver { _, _ -> InputSource(StringReader("")) }
        val document = builder.parse(source)
        val root = document.documentElement
        val resultCode = root.firstChildElement("Result")?.childText("Code").orEmpty()
        val stateCode = root.firstChildElement("State")?.childText("Code").orEmpty()
        // Branch order matters: Result 0 with State 100 is Paid, and Result 3 is NotFound. Any
        // other state under Result 0 is NotPaid. Every other result code is Failed, including a
        // missing one, which arrives here as an empty string.
        when {
            resultCode == "0" && stateCode == "100" -> RobokassaPaymentStatus.Paid
            resultCode == "3" -> RobokassaPaymentStatus.NotFound
            resultCode == "0" && stateCode in setOf("5", "50") -> RobokassaPaymentStatus.NotPaid
            resultCode == "0" -> RobokassaPaymentStatus.NotPaid
            else -> RobokassaPaymentStatus.Failed("Robokassa вернула код $resultCode.")
        }
    }.getOrElse {
        RobokassaPaymentStatus.Failed("Не удалось разобрать ответ Robokassa.")
    }

    private fun Element.childElements(): List<Element> {
        val nodes = childNodes
        return (0 until nodes.length)
            .map { nodes.item(it) }
            .filterIsInstance<Element>()
    }

    /**
     * Falls back to nodeName when localName is null, so name matching still works for nodes built
     * without namespace awareness.
     */
    private fun Element.localNameOf(): String = localName ?: nodeName

    private fun Element.childText(name: String): String? = childElements()
        .firstOrNull { it.localNameOf() == name }
        ?.textContent
        ?.trim()

    private fun Element.firstChildElement(name: String): Element? = childElements()
        .firstOrNull { it.localNameOf() == name }

    /**
     * BigInteger drops leading zero digits, so a digest whose first byte is 0x00 prints only 30
     * hex digits, and padStart restores it to 32.
     */
    internal fun md5(value: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(value.toByteArray(Charsets.UTF_8))
        return BigInteger(1, digest).toString(16).padStart(32, '0')
    }
}
