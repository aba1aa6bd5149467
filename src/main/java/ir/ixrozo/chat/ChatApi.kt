package ir.ixrozo.chat

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

private const val API_BASE = "https://chat-service.example"

/**
 * A null array yields an empty list, and entries that are not JSON objects are skipped.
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

internal fun JSONArray?.toAssistants(): List<ChatAssistant> {
    val result = mutableListOf<ChatAssistant>()
    for (i in 0 until (this?.length() ?: 0)) {
        val obj = this?.optJSONObject(i) ?: continue
        // A missing or non-array starterPrompts gives an assistant with no starters.
        val starters = obj.optJSONArray("starterPrompts") ?: JSONArray()
        result.add(
            ChatAssistant(obj.optString("id"), obj.optString("name"), obj.optString("role"), obj.optString("category"), obj.optString("description"), obj.optString("model"), (0 until starters.length()).map { starters.optString(it) }),
        )
    }
    return result
}

/**
 * URLEncoder does form encoding, so a space becomes "+" rather than "%20".
 */
internal fun String.encodePath(): String = URLEncoder.encode(this, "UTF-8")
