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
        // Local state changes only after the server delete succeeds. On failure nothing is removed
        // and only the error is set.
        api.deleteSession(session.id)
        val updated = getSessions(sessions).filter { it.id != session.id }
        setSessions(sessions, updated)
        val current = getCurrentSession(currentSession)
        // Messages are cleared only when the deleted session was the open one.
        if (current?.id == session.id) {
            setCurrentSession(currentSession, null)
            setMessages(messages, emptyList())
        }
    } catch (e: Exception) {
        val message = e.message ?: "حذف گفتگو ناموفق بود"
        setError(error, message)
    }
}
