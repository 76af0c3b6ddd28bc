/*
 * Stand-in for Robokassa's OpStateExt status service
 * (auth.robokassa.ru/Merchant/WebService/Service.asmx/OpStateExt), a server that cannot be had
 * here. It listens on this machine's loopback address; a try points
 * RobokassaStatusChecker.statusUrl at [url]. It answers each GET in the service's XML form: a
 * request without MerchantLogin or Signature gets result code 1 (bad signature), an InvoiceID that
 * is no number gets 3 (not found), and any other invoice result 0 with the state that [stateOf]
 * gives, by default 5 (created, not paid). Nothing here ever reports a payment as paid.
 */
package ru.robokassa.merchant

import java.net.InetAddress
import java.net.ServerSocket
import java.net.URLDecoder
import kotlin.concurrent.thread

class OpStateExtService(
    private val stateOf: (invoiceId: Int) -> Int = { STATE_NOT_PAID },
) : AutoCloseable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    val url: String =
        "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.localPort}$PATH"

    init {
        thread(isDaemon = true, name = "OpStateExt stand-in") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                socket.use {
                    val reader = it.getInputStream().bufferedReader(Charsets.UTF_8)
                    val requestLine = reader.readLine().orEmpty()
                    while (!reader.readLine().isNullOrEmpty()) Unit
                    val target = requestLine.split(' ').getOrNull(1).orEmpty()
                    val body = answer(target).toByteArray(Charsets.UTF_8)
                    val head = "HTTP/1.1 200 OK\r\nContent-Type: text/xml; charset=utf-8\r\n" +
                        "Content-Length: ${body.size}\r\nConnection: close\r\n\r\n"
                    it.getOutputStream().apply {
                        write(head.toByteArray(Charsets.US_ASCII))
                        write(body)
                        flush()
                    }
                }
            }
        }
    }

    private fun answer(target: String): String {
        val query = target.substringAfter('?', "").split('&').filter { '=' in it }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val invoiceId = query["InvoiceID"]?.toIntOrNull()
        val result = when {
            query["MerchantLogin"].isNullOrBlank() || query["Signature"].isNullOrBlank() -> 1
            invoiceId == null -> 3
            else -> 0
        }
        val state = if (result == 0) "<State><Code>${stateOf(invoiceId!!)}</Code></State>" else ""
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<OperationStateResponse xmlns=\"http://merchant.roboxchange.com/WebService/\">" +
            "<Result><Code>$result</Code></Result>$state</OperationStateResponse>"
    }

    override fun close() {
        server.close()
    }

    companion object {
        const val PATH = "/Merchant/WebService/Service.asmx/OpStateExt"
        const val STATE_NOT_PAID = 5
    }
}
