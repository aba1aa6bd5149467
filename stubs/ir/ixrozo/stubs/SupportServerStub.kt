/*
 * Stand-in for the support web app's server, which can't be reached from here: the routes that
 * ir.ixrozo.support.SupportApi calls, served over HTTPS (the login form only takes https://
 * addresses) by okhttp's mockwebserver3 on this machine, with real state: the operator keys and
 * QR tokens it knows, session tokens it issues and revokes, and threads to which posted replies are
 * added. start() also makes this JVM trust the server's certificate, before the app's client is built.
 */
package ir.ixrozo.stubs

import java.io.File
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

class SupportServerStub : Dispatcher() {
    private class Thread(val id: String, val name: String, val phone: String, val status: String, var unread: Int, val messages: MutableList<JSONObject>)

    /** Operator keys and QR login tokens, with the operator's name. */
    val keys = mapOf("operator-key-1" to "مریم رضایی")
    val qrTokens = mapOf("qr-login-1" to "علی محمدی")
    private val sessions = ConcurrentHashMap<String, String>()
    private val threads = listOf(
        Thread("c-101", "سارا احمدی", "09121234567", "open", 2, mutableListOf(message("visitor", "سلام، سفارشم نرسیده"), message("visitor", "کد سفارش ۴۵۱۲ است"))),
        Thread("c-102", "رضا کریمی", "09351112233", "pending", 0, mutableListOf(message("visitor", "فاکتور را می‌خواهم"), message("operator", "ارسال شد"))),
    )
    private val server = MockWebServer()

    /** Starts the server over HTTPS on localhost, makes this JVM trust it, and returns its base address. */
    fun start(): String {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
        val trustStore = File.createTempFile("support-stub", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("support-stub", certificate.certificate)
            trustStore.outputStream().use { store(it, "support-stub".toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "support-stub")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        server.dispatcher = this
        server.start()
        return "https://localhost:${server.port}"
    }

    fun stop() = server.close()

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath.removePrefix("/api/mobile-support")
        val body = request.body?.utf8()?.takeIf { it.isNotBlank() }?.let(::JSONObject) ?: JSONObject()
        when (path) {
            "/auth/key" -> return login(keys[body.optString("key")], "کلید ورود نامعتبر است")
            "/auth/qr" -> return login(qrTokens[body.optString("token")], "QR ورود نامعتبر است")
        }
        val token = request.headers["Authorization"]?.removePrefix("Bearer ")
        if (token == null || !sessions.containsKey(token)) return fail(401, "نشست ورود نامعتبر است")
        if (path == "/auth/logout") {
            sessions.remove(token)
            return ok(JSONObject())
        }
        if (path == "/inbox") {
            return ok(JSONArray(threads.map {
                JSONObject().put("id", it.id).put("display_name", it.name).put("phone", it.phone).put("status", it.status)
                    .put("unread_for_support", it.unread).put("last_message", it.messages.last().optString("body"))
            }))
        }
        val thread = threads.find { path == "/conversations/${it.id}/messages" } ?: return fail(404, "گفتگو پیدا نشد")
        if (request.method == "POST") {
            val text = body.optString("message").trim()
            if (text.isEmpty()) return fail(400, "متن پاسخ خالی است")
            return ok(message("operator", text).also { thread.messages.add(it) })
        }
        thread.unread = 0
        return ok(JSONArray(thread.messages))
    }

    private fun login(operator: String?, error: String): MockResponse {
        operator ?: return fail(401, error)
        val token = UUID.randomUUID().toString()
        sessions[token] = operator
        return ok(JSONObject().put("token", token).put("device", JSONObject().put("operatorName", operator)))
    }

    private fun message(sender: String, body: String) =
        JSONObject().put("id", UUID.randomUUID().toString()).put("senderType", sender).put("body", body).put("createdAt", "2026-12-16T09:00:00Z")

    private fun ok(data: Any) = MockResponse.Builder().setHeader("Content-Type", "application/json")
        .body(JSONObject().put("success", true).put("data", data).toString()).build()

    private fun fail(code: Int, error: String) = MockResponse.Builder().code(code).setHeader("Content-Type", "application/json")
        .body(JSONObject().put("success", false).put("error", error).toString()).build()
}
