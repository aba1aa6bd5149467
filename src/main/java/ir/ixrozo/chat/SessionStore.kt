/*
 * Holds the bearer token that ChatApi sends, in EncryptedSharedPreferences whose entry names and
 * values are both encrypted under an AES-256 master key.
 */
package ir.ixrozo.chat

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class SessionStore(context: Context) {
    private val key = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "ixrozo_chat_secure",
        key,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
    /**
     * Read fresh on each access; assigning null removes the entry.
     */
    var token: String?
        get() = prefs.getString("token", null)
        set(value) { prefs.edit().putString("token", value).apply() }
    /**
     * Removes every stored entry, the token included.
     */
    fun clear() = prefs.edit().clear().apply()
}
