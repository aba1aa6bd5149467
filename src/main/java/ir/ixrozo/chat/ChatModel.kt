/*
 * Catalog model entry; title comes from displayName, else name, and costMultiplier defaults to
 * 1.0.
 */
package ir.ixrozo.chat

data class ChatModel(
    val id: String,
    val title: String,
    val provider: String,
    val category: String,
    val description: String,
    val costMultiplier: Double,
)
