/*
 * Talks to the chat backend over HTTP with OkHttp and turns its JSON into the app's data classes.
 * Every call goes through request(), which builds the URL from a base address and adds the stored
 * bearer token. All methods but streamReply then go through json(), which runs the blocking call
 * on the IO dispatcher and throws IllegalStateException for HTML pages, unparsable bodies, HTTP
 * errors or a false "success" flag. verifyOtp is the only method here that writes the token into
 * SessionStore, so calls made after it are sent authenticated. streamReply reads a server-sent
 * event stream line by line, passes each text piece to a callback and returns the joined reply.
 */
package ir.ixrozo.chat

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * A null array gives an empty list, and entries that are not JSON objects are skipped instead of
 * failing the whole parse.
 */
internal fun JSONArray?.toModels(): List<ChatModel> {
    val result = mutableListOf<ChatModel>()
    for (i in 0 until (this?.length() ?: 0)) {
        val obj = this?.optJSONObject(i) ?: continue
        // The title falls back to "name" when "displayName" is absent
        result.add(
            ChatModel(obj.optString("id"), obj.optString("displayName", obj.optString("name")), obj.optString("provider"), obj.optString("category"), obj.optString("description"), obj.optDouble("costMultiplier", 1.0)),
        )
    }
    return result
}

/**
 * Parses as leniently as toModels; a missing starterPrompts array just gives an assistant with no
 * starters.
 */
internal fun JSONArray?.toAssistants(): List<ChatAssistant> {
    val result = mutableListOf<ChatAssistant>()
    for (i in 0 until (this?.length() ?: 0)) {
        val obj = this?.optJSONObject(i) ?: continue
        val starters = obj.optJSONArray("starterPrompts") ?: JSONArray()
        result.add(
            ChatAssistant(obj.optString("id"), obj.optString("name"), obj.optString("role"), obj.optString("category"), obj.optString("description"), obj.optString("model"), (0 until starters.length()).map { starters.optString(it) }),
        )
    }
    return result
}

/**
 * Uses form-style encoding, so a slash is escaped and an id stays one path segment: "a b/c"
 * becomes "a+b%2Fc".
 */
internal fun String.encodePath(): String = URLEncoder.encode(this, "UTF-8")

const val BASE_URL = "https://chat-api.example"

class ChatApi(private val store: SessionStore) {
    /**
     * A read timeout of 0 turns off OkHttp's read timeout, so a reply stream that pauses between
     * events is not cut off by the client.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(25, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Returns a builder rather than a Request so streamReply can replace the Accept header before
     * build(); header() overwrites an existing name instead of adding a second value. With no body
     * the request carries none, which OkHttp requires for GET.
     */
    private fun request(path: String, method: String = "GET", body: JSONObject? = null): Request.Builder {
        val builder = Request.Builder()
            // The system property "chat.api.base", read at each request, points the app at another server.
            .url("${System.getProperty("chat.api.base", BASE_URL)}$path")
            .header("Accept", "application/json")
        // No Authorization header is sent until a token is stored, for example before verifyOtp
        // has succeeded.
        store.token?.let { builder.header("Authorization", "Bearer $it") }
        val requestBody = body?.toString()?.toRequestBody(jsonType)
        builder.method(method, requestBody)
        return builder
    }

    /**
     * use{} closes the response on every path, including each throw below.
     */
    private suspend fun json(path: String, method: String = "GET", body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        client.newCall(request(path, method, body).build()).execute().use { response ->
            val rawBody = response.body?.string().orEmpty()
            val contentType = response.header("Content-Type").orEmpty()
            val trimmed = rawBody.trimStart()
            val looksLikeHtml = trimmed.startsWith("<!DOCTYPE", ignoreCase = true) ||
                trimmed.startsWith("<html", ignoreCase = true) ||
                contentType.contains("text/html", ignoreCase = true)

            // HTML is checked before JSON parsing, so a web page served at the wrong address gets
            // a hint tied to its status code instead of a generic parse error.
            if (looksLikeHtml) {
                val hint = when (response.code) {
                    404 -> "مسیر API پیدا نشد (404). آدرس سرویس را بررسی کنید."
                    405 -> "این مسیر API متد درخواستی را نمی‌پذیرد (405). مسیر یا نصب API را بررسی کنید."
                    else -> "سرور به‌جای JSON یک صفحه HTML برگرداند (${response.code}). احتمالاً مسیر API یا نشست ورود مشکل دارد."
                }
                throw IllegalStateException(hint)
            }

            val result = try {
                // A blank body becomes an empty object, which then fails the success check below
                // because optBoolean returns false for a missing key. A body whose top level is a
                // JSON array is reported as invalid JSON.
                if (rawBody.isBlank()) JSONObject() else JSONObject(rawBody)
            } catch (_: Exception) {
                throw IllegalStateException("پاسخ سرور JSON معتبر نیست (${response.code}).")
            }
            // Both the HTTP status and the body flag must pass: a 200 with
            // {"success":false,"error":"x"} throws "x", and a 500 with {"success":true} throws the
            // generic message with code 500.
            if (!response.isSuccessful || !result.optBoolean("success")) {
                val message = result.optString("error").ifBlank { result.optString("message") }
                throw IllegalStateException(message.ifBlank { "خطا در ارتباط با سرور (${response.code})" })
            }
            result
        }
    }

    suspend fun sendOtp(phone: String): JSONObject = json("/api/mobile-chat/auth/otp/send", "POST", JSONObject().put("phone", phone))

    suspend fun verifyOtp(phone: String, code: String): UserProfile {
        val data = json("/api/mobile-chat/auth/otp/verify", "POST", JSONObject().put("phone", phone).put("code", code))
        // The token is saved before the user object is read, so a response without "user" still
        // leaves the store authenticated while this call throws. A missing token throws
        // JSONException, not IllegalStateException.
        store.token = data.getString("token")
        val user = data.getJSONObject("user")
        return UserProfile(
            name = user.optString("name"),
            phone = user.optString("phone"),
            tokensAvailable = user.optLong("tokensAvailable"),
            tokensConsumed = user.optLong("tokensConsumed"),
            plan = user.optString("plan"),
            planExpiresAt = user.optString("planExpiresAt"),
            status = user.optString("status"),
        )
    }

    suspend fun me(): UserProfile {
        // Builds the same UserProfile fields as verifyOtp but leaves the stored token untouched.
        val data = json("/api/auth/me")
        val user = data.getJSONObject("user")
        return UserProfile(
            name = user.optString("name"),
            phone = user.optString("phone"),
            tokensAvailable = user.optLong("tokensAvailable"),
            tokensConsumed = user.optLong("tokensConsumed"),
            plan = user.optString("plan"),
            planExpiresAt = user.optString("planExpiresAt"),
            status = user.optString("status"),
        )
    }

    suspend fun catalog(): Catalog {
        // A missing data object throws JSONException, but missing models or assistants arrays just
        // give empty lists.
        val data = json("/api/mobile-chat/catalog").getJSONObject("data")
        return Catalog(data.optJSONArray("models").toModels(), data.optJSONArray("assistants").toAssistants())
    }

    suspend fun sessions(): List<ChatSession> {
        // Unlike getMessages, a non-object entry here throws instead of being skipped. The title
        // fallback applies only when the key is absent.
        val data = json("/api/chat/sessions").getJSONArray("data")
        return (0 until data.length()).map {
            val item = data.getJSONObject(it)
            ChatSession(item.optString("id"), item.optString("title", "گفتگوی جدید"), item.optString("model"))
        }
    }

    suspend fun createSession(model: String): ChatSession {
        val data = json("/api/chat/sessions", "POST", JSONObject().put("title", "گفتگوی جدید").put("model", model)).getJSONObject("data")
        // The server must return an id; title and model fall back to empty strings.
        return ChatSession(data.getString("id"), data.optString("title"), data.optString("model"))
    }

    suspend fun getMessages(id: String): List<ChatMessage> {
        val data = json("/api/chat/sessions/${id.encodePath()}").getJSONObject("data")
        val messages = data.optJSONArray("messages") ?: JSONArray()
        // Non-object entries are dropped, and text is read from content, or from text when content
        // is absent.
        return (0 until messages.length()).mapNotNull {
            val item = messages.optJSONObject(it) ?: return@mapNotNull null
            ChatMessage(item.optString("role"), item.optString("content", item.optString("text")))
        }
    }


    suspend fun deleteSession(id: String) {
        // The reply is discarded; success only means that json() did not throw.
        json("/api/chat/sessions/${id.encodePath()}", "DELETE")
    }

    /**
     * Skips json() because the reply is a stream. onChunk runs on the IO dispatcher thread, so a
     * caller that updates UI must switch threads itself. The returned string is the concatenation
     * of every piece passed to onChunk.
     */
    suspend fun streamReply(prompt: String, model: String, assistantId: String?, sessionId: String, history: List<ChatMessage>, attachments: List<ChatAttachment> = emptyList(), onChunk: (String) -> Unit): String = withContext(Dispatchers.IO) {
        val historyJson = JSONArray().apply { history.forEach { put(JSONObject().put("role", it.role).put("content", it.text)) } }
        // forceModelSelection is always sent as true, while assistantId and attachments are added
        // only when present.
        val body = JSONObject().put("prompt", prompt).put("model", model).put("sessionId", sessionId).put("history", historyJson).put("forceModelSelection", true)
        if (!assistantId.isNullOrBlank()) body.put("assistantId", assistantId)
        if (attachments.isNotEmpty()) {
            val attachmentsJson = JSONArray()
            attachments.forEach { attachmentsJson.put(JSONObject().put("name", it.name).put("type", it.type).put("dataUrl", it.dataUrl)) }
            body.put("attachments", attachmentsJson)
        }
        // Replaces the JSON Accept header set by request() so the server is asked for an event
        // stream.
        val request = request("/api/mobile-chat/chat/stream", "POST", body).header("Accept", "text/event-stream").build()
        client.newCall(request).execute().use { response ->
            val contentType = response.header("Content-Type").orEmpty()
            // On an HTTP error the body is read in full. An HTML page with 405 or 404 gets a
            // status-specific hint and other HTML a generic one; otherwise the server's error or
            // message field is used, falling back to a message with the status code.
            if (!response.isSuccessful) {
                val raw = response.body?.string().orEmpty()
                val message = runCatching {
                    val json = JSONObject(raw)
                    json.optString("error").ifBlank { json.optString("message") }
                }.getOrNull().orEmpty()
                val trimmed = raw.trimStart()
                val looksLikeHtml = trimmed.startsWith("<!DOCTYPE", ignoreCase = true) ||
                    trimmed.startsWith("<html", ignoreCase = true) ||
                    contentType.contains("text/html", ignoreCase = true)
                val hint = when {
                    looksLikeHtml && response.code == 405 -> "سرویس چت این مسیر را نمی‌پذیرد (405). مسیر /api/mobile-chat/chat/stream روی سایت باید فعال باشد."
                    looksLikeHtml && response.code == 404 -> "مسیر سرویس چت پیدا نشد (404). مسیر /api/mobile-chat/chat/stream روی سایت موجود نیست."
                    looksLikeHtml -> "سرور به‌جای پاسخ چت، صفحه HTML برگرداند (${response.code}). پیام ارسال نشد."
                    else -> message.ifBlank { "ارسال پیام ناموفق بود (${response.code})" }
                }
                throw IllegalStateException(hint)
            }
            // A success status with an HTML content type means a page came back instead of a
            // stream, so the call fails before any event is parsed.
            if (contentType.contains("text/html", ignoreCase = true)) {
                response.body?.close()
                throw IllegalStateException("پاسخ سرویس چت HTML است، نه جریان پیام. آدرس API اشتباه است یا درخواست به صفحه سایت هدایت شده است.")
            }
            val source = response.body?.source() ?: throw IllegalStateException("پاسخ خالی از سرور")
            val builder = StringBuilder()
            // done records that at least one JSON event arrived, even one without text, so the
            // check after the loop can tell an empty answer from an unrecognised stream.
            var done = false
            // Server-sent events: only "data:" lines carry payloads, ":" lines are comments.
            while (!source.exhausted()) {
                val line = source.readUtf8Line() ?: break
                val clean = line.trim()
                if (clean.isEmpty() || clean.startsWith(":")) continue
                if (!clean.startsWith("data:")) continue
                val payload = clean.removePrefix("data:").trim()
                // [DONE] only leaves the loop, unlike the "done" event, so the empty-stream check
                // below still runs.
                if (payload == "[DONE]") break
                val json = runCatching { JSONObject(payload) }.getOrNull()
                // Non-JSON payloads are ignored unless they look like an HTML page.
                if (json == null) {
                    if (payload.startsWith("<!DOCTYPE", ignoreCase = true) || payload.startsWith("<html", ignoreCase = true)) {
                        throw IllegalStateException("سرور صفحه HTML فرستاده است؛ پاسخ چت دریافت نشد.")
                    }
                    continue
                }
                done = true
                // A "done" event returns at once, and an "error" event throws even after earlier
                // chunks have already reached onChunk.
                when (json.optString("type")) {
                    "done" -> return@use builder.toString()
                    "error" -> throw IllegalStateException(json.optString("error").ifBlank { "خطا در تولید پاسخ" })
                    "chunk" -> {
                        val text = json.optString("text")
                        if (text.isNotEmpty()) {
                            builder.append(text)
                            onChunk(text)
                        }
                    }
                    else -> {
                        // Events without a known type are read as a choices[0].delta.content
                        // delta; any other shape adds nothing.
                        val content = json.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("delta")?.optString("content").orEmpty()
                        if (content.isNotEmpty()) {
                            builder.append(content)
                            onChunk(content)
                        }
                    }
                }
            }
            // A stream of only ": ping" and "data: [DONE]" leaves done false and the builder
            // empty, so it throws. A chunk event with text "Hi" followed by a done event calls
            // onChunk("Hi") and returns "Hi". JSON events that carry no text return an empty
            // string.
            if (!done && builder.isEmpty()) {
                throw IllegalStateException("پاسخ سرویس چت در قالب قابل‌شناسایی نبود. هیچ متن نامعتبر به گفتگو اضافه نشد.")
            }
            builder.toString()
        }
    }
}
