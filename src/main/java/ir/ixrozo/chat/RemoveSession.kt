/*
 * Deletes a session through the api before touching local state, so any exception leaves the list
 * untouched and only sets the error.
 */
package ir.ixrozo.chat

import androidx.compose.runtime.MutableState

suspend fun removeSession(
    api: ChatApi,
    session: ChatSession,
    sessions: MutableState<List<ChatSession>>,
    currentSession: MutableState<ChatSession?>,
    messages: MutableState<List<ChatMessage>>,
    error: MutableState<String>,
) {
    try {
        api.deleteSession(session.id)
        setSessions(sessions, getSessions(sessions).filter { it.id != session.id })
        // If the removed session was open, also clear it and its messages.
        if (getCurrentSession(currentSession)?.id == session.id) {
            setCurrentSession(currentSession, null)
            setMessages(messages, emptyList())
        }
    } catch (e: Exception) {
        setError(error, e.message ?: "حذف گفتگو ناموفق بود")
    }
}
