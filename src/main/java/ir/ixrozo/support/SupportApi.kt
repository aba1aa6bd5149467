/*
 * Wraps a mobile support HTTP API, keeping the base URL and session token in private shared
 * preferences so that later calls reuse them. Every call goes through request, which joins baseUrl
 * with a path, adds a bearer header when a token is stored, and turns failed responses into
 * IOException. The two logins save the URL, post a credential and store the returned token. inbox
 * and messages map the response's data array into model objects.
 */
package ir.ixrozo.support

import android.content.Context
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class SupportApi(private val context: Context) {
    /**
     * One client with default settings, shared by every call.
     */
    private val client = OkHttpClient.Builder().build()
    private val prefs = context.getSharedPreferences("support_mobile", Context.MODE_PRIVATE)

    /**
     * Read from preferences on each access, so the next request sees a new value at once.
     */
    var baseUrl: String
        get() = prefs.getString("base_url", "") ?: ""
        set(value) = prefs.edit().putString("base_url", value).apply()

    var token: String
        get() = prefs.getString("session_token", "") ?: ""
        /**
         * Only the logins write it; logout removes the key, so the getter then returns the empty
         * default.
         */
        private set(value) = prefs.edit().putString("session_token", value).apply()

    // Runs the call on the IO dispatcher; fails unless the HTTP status is OK and the body reports success.
    private suspend fun request(path: String, method: String = "GET", body: JSONObject? = null, auth: Boolean = true): JSONObject = withContext(Dispatchers.IO) {
        // Plain concatenation, so each path starts with a slash and a base URL ending in a slash
        // gives a double slash.
        val url = baseUrl + path
        val requestBody = body?.toString()?.toRequestBody("application/json; charset=utf-8".toMediaType())
        val builder = Request.Builder()
            .url(url)
            .method(method, requestBody)
            .header("Accept", "application/json")
        // With a blank token the request goes out without an Authorization header.
        if (auth && token.isNotBlank()) builder.header("Authorization", "Bearer $token")
        client.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // A blank body parses as an empty object, so optBoolean gives false and the call fails
            // with the fallback message.
            val json = JSONObject(text.ifBlank { "{}" })
            // The message comes from the server's error field, else the fixed text.
            if (!response.isSuccessful || !json.optBoolean("success")) throw IOException(json.optString("error", "ارتباط با سرور ناموفق بود"))
            json
        }
    }

    suspend fun loginKey(url: String, key: String): String {
        // Saved before the request, so the URL stays stored even if login fails.
        baseUrl = url
        val j = request("/api/mobile-support/auth/key", "POST", JSONObject().put("key", key), auth = false)
        val data = j.getJSONObject("data")
        // getString throws if the token is absent, leaving the old token in place.
        token = data.getString("token")
        return data.getJSONObject("device").optString("operatorName")
    }

    suspend fun loginQr(url: String, qr: String): String {
        baseUrl = url
        val j = request("/api/mobile-support/auth/qr", "POST", JSONObject().put("token", qr), auth = false)
        val data = j.getJSONObject("data")
        token = data.getString("token")
        return data.getJSONObject("device").optString("operatorName")
    }

    suspend fun inbox(): List<ThreadItem> {
        val j = request("/api/mobile-support/inbox")
        val arr = j.getJSONArray("data")
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // The name falls back to visitor_name when display_name is missing.
                add(ThreadItem(o.optString("id"), o.optString("display_name", o.optString("visitor_name", "")), o.optString("last_message"), o.optString("status"), o.optInt("unread_for_support"), o.optString("phone")))
            }
        }
    }

    suspend fun messages(id: String): List<ChatMessage> {
        val j = request("/api/mobile-support/conversations/$id/messages")
        val arr = j.getJSONArray("data")
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                add(ChatMessage(o.optString(""), o.optString("senderType"), o.optString("body"), o.optString("createdAt")))
            }
        }
    }

    suspend fun send(id: String, text: String) {
        request("/api/mobile-support/conversations/$id/messages", "POST", JSONObject().put("message", text))
    }

    suspend fun logout() {
        try { request("/api/mobile-support/auth/logout", "POST", JSONObject()) } finally {
            // Runs even when the server call fails, and the failure still propagates afterwards.
            withContext(Dispatchers.IO) { prefs.edit().remove("session_token").apply() }
        }
    }
}
