/*
 * Logs in with a QR code through SupportApi and writes the busy flag, operator, success flag and
 * error text into the caller's Compose states.
 */
package ir.ixrozo.support

import androidx.compose.runtime.MutableState

internal suspend fun loginByQr(
    api: SupportApi,
    busy: MutableState<Boolean>,
    url: MutableState<String>,
    qr: MutableState<String>,
    operator: MutableState<String>,
    logged: MutableState<Boolean>,
    error: MutableState<String>
) {
    busy.value = true
    try {
        operator.value = api.loginQr(url.value, qr.value)
        logged.value = true
        error.value = ""
    } catch (e: Exception) {
        // On failure, logged keeps its previous value, and a null exception message falls back to
        // fixed text.
        error.value = e.message ?: "ورود ناموفق"
    } finally {
        // This runs on success or failure, so busy never stays true after the call ends.
        busy.value = false
    }
}
