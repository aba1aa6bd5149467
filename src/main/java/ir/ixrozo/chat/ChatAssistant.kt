/*
 * Assistant entry from the catalog; starters keeps its starterPrompts in order.
 */
package ir.ixrozo.chat

data class ChatAssistant(
    val id: String,
    val name: String,
    val role: String,
    val category: String,
    val description: String,
    val model: String,
    val starters: List<String>,
)
