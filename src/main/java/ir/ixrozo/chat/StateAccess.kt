/*
 * Wraps single reads and writes of the app's MutableState and MutableIntState fields in top-level
 * functions. Each one takes the state object itself, so a caller can change one field without
 * holding ChatAppState. A write makes every composable that reads that field recompose.
 */
package ir.ixrozo.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// One-line reads and writes of the app's shared state, under the names that its parts call.

internal fun getActiveTab(tab: MutableState<String>) = tab.value

/**
 * Tab keys are the strings "chat", "history" and "profile" that AppBottomBar reports.
 */
internal fun setActiveTab(tab: MutableState<String>, value: String) { tab.value = value }

internal fun getSessions(sessions: MutableState<List<ChatSession>>) = sessions.value

internal fun setSessions(sessions: MutableState<List<ChatSession>>, value: List<ChatSession>) { sessions.value = value }

internal fun getCurrentSession(current: MutableState<ChatSession?>) = current.value

/**
 * Setting null makes ChatAppState.send create a new session on its next call.
 */
internal fun setCurrentSession(current: MutableState<ChatSession?>, value: ChatSession?) { current.value = value }

internal fun setMessages(messages: MutableState<List<ChatMessage>>, value: List<ChatMessage>) { messages.value = value }

internal fun setError(error: MutableState<String>, value: String) { error.value = value }

internal fun loginBusy(busy: MutableState<Boolean>) = busy.value

internal fun setLoginBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

internal fun loginCodeSent(codeSent: MutableState<Boolean>) = codeSent.value

internal fun setCodeSent(codeSent: MutableState<Boolean>, value: Boolean) { codeSent.value = value }

internal fun loginPhone(phone: MutableState<String>) = phone.value

internal fun loginCode(code: MutableState<String>) = code.value

internal fun setLoginError(error: MutableState<String>, value: String) { error.value = value }

/**
 * A new value restarts LoginScreen's countdown effect, which is keyed on this value.
 */
internal fun setResendSeconds(seconds: MutableIntState, value: Int) { seconds.intValue = value }

/**
 * These three write the state that MathBlock hands its chrome client: the height in dp, and the
 * rendered and failed flags.
 */
internal fun setMathRichWebHeight(height: MutableIntState, value: Int) { height.intValue = value }

internal fun setMathRichRendered(rendered: MutableState<Boolean>, value: Boolean) { rendered.value = value }

internal fun setMathRichFailed(failed: MutableState<Boolean>, value: Boolean) { failed.value = value }
