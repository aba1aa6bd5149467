/*
 * Stand-in for the chat API server, which can't be reached from here: the routes that
 * ir.ixrozo.chat.ChatApi calls, served by okhttp's mockwebserver3 on this machine, with real state.
 * An OTP is a random code per phone, printed and kept in `codes`; a right code gives a token and a
 * user; sessions and their messages are kept per user; the stream route answers as server-sent
 * events with a reply computed from the request. Errors answer success:false with an error text.
 */
package ir.ixrozo.stubs

import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class ChatServerStub : Dispatcher() {
    private class Session(val id: String, var title: String, val model: String, val messages: MutableList<JSONObject> = mutableListOf())
    private class User(val phone: String, var consumed: Long = 0, val sessions: MutableList<Session> = mutableListOf())

    private val server = MockWebServer()
    /** The last OTP sent to each phone, until it is used. */
    val codes = ConcurrentHashMap<String, String>()
    private val users = ConcurrentHashMap<String, User>()
    private val tokens = ConcurrentHashMap<String, User>()

    private val models = JSONArray()
        .put(JSONObject().put("id", "gpt-mini").put("displayName", "GPT Mini").put("provider", "OpenAI").put("category", "general").put("costMultiplier", 1.0))
        .put(JSONObject().put("id", "claude-fast").put("name", "Claude Fast").put("provider", "Anthropic").put("category", "general").put("costMultiplier", 1.5))
    private val assistants = JSONArray()
        .put(JSONObject().put("id", "math").put("name", "دستیار ریاضی").put("role", "حل مسئله").put("model", "gpt-mini")
            .put("starterPrompts", JSONArray().put("انتگرال x^2 را حساب کن").put("معادله درجه دو را توضیح بده")))
        .put(JSONObject().put("id", "writer").put("name", "ویراستار").put("role", "ویرایش متن").put("description", "متن فارسی را روان می‌کند"))

    /** Starts the server and returns its base address. */
    fun start(): String {
        server.dispatcher = this
        server.start()
        return server.url("/").toString().trimEnd('/')
    }

    fun stop() = server.close()

    /** A token that this server accepts for [phone], as a verified login would give. */
    fun tokenFor(phone: String): String = UUID.randomUUID().toString().also { tokens[it] = users.getOrPut(phone) { User(phone) } }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath
        val body = request.body?.utf8()?.takeIf { it.isNotBlank() }?.let(::JSONObject) ?: JSONObject()
        when (path) {
            "/api/mobile-chat/auth/otp/send" -> {
                val phone = body.optString("phone").trim()
                if (phone.isEmpty()) return fail(400, "شماره موبایل را وارد کنید")
                val code = Random.nextInt(10000, 100000).toString()
                codes[phone] = code
                println("chat stub: OTP for $phone is $code")
                return ok(JSONObject())
            }
            "/api/mobile-chat/auth/otp/verify" -> {
                val phone = body.optString("phone").trim()
                if (codes[phone] == null || codes[phone] != body.optString("code").trim()) return fail(401, "کد تأیید نادرست است")
                codes.remove(phone)
                val token = tokenFor(phone)
                return ok(JSONObject().put("token", token).put("user", userJson(tokens.getValue(token))))
            }
        }
        val user = request.headers["Authorization"]?.removePrefix("Bearer ")?.let { tokens[it] }
            ?: return fail(401, "ابتدا وارد حساب شوید")
        return when {
            path == "/api/auth/me" -> ok(JSONObject().put("user", userJson(user)))
            path == "/api/mobile-chat/catalog" -> ok(JSONObject().put("data", JSONObject().put("models", models).put("assistants", assistants)))
            path == "/api/chat/sessions" && request.method == "GET" ->
                ok(JSONObject().put("data", JSONArray(user.sessions.map { sessionJson(it) })))
            path == "/api/chat/sessions" && request.method == "POST" -> {
                val session = Session(UUID.randomUUID().toString(), body.optString("title", "گفتگوی جدید"), body.optString("model"))
                user.sessions.add(0, session)
                ok(JSONObject().put("data", sessionJson(session)))
            }
            path.startsWith("/api/chat/sessions/") -> {
                val id = URLDecoder.decode(path.removePrefix("/api/chat/sessions/"), "UTF-8")
                val session = user.sessions.find { it.id == id } ?: return fail(404, "گفتگو پیدا نشد")
                if (request.method == "DELETE") {
                    user.sessions.remove(session)
                    ok(JSONObject())
                } else {
                    ok(JSONObject().put("data", sessionJson(session).put("messages", JSONArray(session.messages))))
                }
            }
            path == "/api/mobile-chat/chat/stream" -> stream(user, body)
            else -> fail(404, "مسیر پیدا نشد")
        }
    }

    /** Replies to the prompt in several chunk events and a done event, and keeps both messages in the session. */
    private fun stream(user: User, body: JSONObject): MockResponse {
        val session = user.sessions.find { it.id == body.optString("sessionId") } ?: return fail(404, "گفتگو پیدا نشد")
        val prompt = body.optString("prompt")
        val assistant = (0 until assistants.length()).map { assistants.getJSONObject(it) }.find { it.optString("id") == body.optString("assistantId") }
        val files = body.optJSONArray("attachments") ?: JSONArray()
        val reply = buildString {
            append("مدل ${body.optString("model")}")
            assistant?.let { append(" با ${it.optString("name")}") }
            append(" پس از ${body.optJSONArray("history")?.length() ?: 0} پیام پیشین پاسخ می‌دهد:\n")
            append(prompt)
            for (i in 0 until files.length()) {
                val file = files.getJSONObject(i)
                val size = java.util.Base64.getDecoder().decode(file.optString("dataUrl").substringAfter("base64,")).size
                append("\nپیوست ${file.optString("name")} (${file.optString("type")}، $size بایت)")
            }
        }
        session.messages.add(JSONObject().put("role", "user").put("content", prompt))
        session.messages.add(JSONObject().put("role", "assistant").put("content", reply))
        user.consumed += reply.length
        val events = reply.chunked(24).joinToString("") { "data: ${JSONObject().put("type", "chunk").put("text", it)}\n\n" } +
            "data: {\"type\":\"done\"}\n\n"
        return MockResponse.Builder().setHeader("Content-Type", "text/event-stream").body(events).build()
    }

    private fun userJson(user: User) = JSONObject().put("name", "کاربر ${user.phone.takeLast(4)}").put("phone", user.phone)
        .put("tokensAvailable", 100000 - user.consumed).put("tokensConsumed", user.consumed)
        .put("plan", "پایه").put("planExpiresAt", "2027-06-30").put("status", "active")

    private fun sessionJson(session: Session) = JSONObject().put("id", session.id).put("title", session.title).put("model", session.model)

    private fun ok(json: JSONObject) = MockResponse.Builder().setHeader("Content-Type", "application/json").body(json.put("success", true).toString()).build()

    private fun fail(code: Int, error: String) = MockResponse.Builder().code(code).setHeader("Content-Type", "application/json")
        .body(JSONObject().put("success", false).put("error", error).toString()).build()
}
