/*
 * Draws the message at a given lazy-list index as a MessageBubble.
 */
package ir.ixrozo.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ChatTabItemContent(private val items: List<ChatMessage>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        MessageBubble(items[index])
    }
}
