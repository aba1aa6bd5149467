package ir.ixrozo.chat

import androidx.compose.runtime.MutableState

suspend fun loadSessionMessages(
    session: ChatSession,
    api: ChatApi,
    currentSession: MutableState<ChatSession?>,
    messages: MutableState<List<ChatMessage>>,
    activeTab: MutableState<String>,
    error: MutableState<String>,
) {
    try {
        // The session is set only after its messages load, so on failure the old one stays.
        val result = api.getMessages(session.id)
        setCurrentSession(currentSession, session)
        setMessages(messages, result)
        // The view switches to chat only after messages load.
        setActiveTab(activeTab, "chat")
    } catch (e: Exception) {
        setError(error, e.message ?: "بارگذاری گفتگو ناموفق بود")
    }
}
