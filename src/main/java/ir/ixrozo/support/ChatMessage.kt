/*
 * Immutable message record; the thread view marks a message whose sender is "operator" as the
 * user's own.
 */
package ir.ixrozo.support

data class ChatMessage(
    val id: String,
    val sender: String,
    val body: String,
    val time: String,
)
