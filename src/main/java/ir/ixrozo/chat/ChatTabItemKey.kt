/*
 * Builds a lazy-list key from each index and its message.
 */
package ir.ixrozo.chat

internal class ChatTabItemKey(private val key: (Int, ChatMessage) -> Any, private val items: List<ChatMessage>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
