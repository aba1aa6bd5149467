package ir.ixrozo.chat

internal class ChatTabItemContentType(private val items: List<ChatMessage>) : (Int) -> Any? {
    // All items share the same (null) content type
    override fun invoke(index: Int): Any? {
        // Out-of-range indexes still throw here; the fetched value is discarded.
        items[index]
        return null
    }
}
