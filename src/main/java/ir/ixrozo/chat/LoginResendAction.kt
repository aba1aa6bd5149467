/*
 * Sends the one-time code again to the phone held in shared state, and reports progress through
 * busy and failures through error.
 */
package ir.ixrozo.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Login: resend OTP. */
internal class LoginResendAction(
    private val api: ChatApi,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val phone: MutableState<String>,
    private val resendSeconds: MutableIntState,
) {
    suspend fun run() {
        setLoginBusy(busy, true)
        setLoginError(error, "")
        try {
            api.sendOtp(loginPhone(phone))
            // The 60-second countdown restarts only after sendOtp returns; on failure it keeps its
            // previous value.
            setResendSeconds(resendSeconds, 60)
        } catch (e: Exception) {
            setLoginError(error, e.message ?: "ارسال مجدد ناموفق")
        }
        // This sits outside the try block, so busy is cleared after both success and a caught
        // exception.
        setLoginBusy(busy, false)
    }
}
