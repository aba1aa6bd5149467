/*
 * Works only through the screen's shared state holders: it reads phone, code and codeSent, and
 * writes busy, error, codeSent and resendSeconds.
 */
package ir.ixrozo.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Login screen: sends the OTP, or verifies the entered code once it was sent. */
internal class LoginSubmitAction(
    private val api: ChatApi,
    private val onLoggedIn: (UserProfile) -> Unit,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val codeSent: MutableState<Boolean>,
    private val phone: MutableState<String>,
    private val resendSeconds: MutableIntState,
    private val code: MutableState<String>,
) {
    suspend fun run() {
        setLoginBusy(busy, true)
        setLoginError(error, "")
        try {
            if (!loginCodeSent(codeSent)) {
                api.sendOtp(loginPhone(phone))
                // codeSent is set only after sendOtp succeeds, so after a failed send the next
                // press tries to send again.
                setCodeSent(codeSent, true)
                setResendSeconds(resendSeconds, 60)
            } else {
                // onLoggedIn runs only if verifyOtp returns; if it throws, the exception's message
                // is shown instead, or a fallback text when that message is null.
                onLoggedIn(api.verifyOtp(loginPhone(phone), loginCode(code)))
            }
        } catch (e: Exception) {
            setLoginError(error, e.message ?: "عملیات ناموفق بود")
        }
        setLoginBusy(busy, false)
    }
}
