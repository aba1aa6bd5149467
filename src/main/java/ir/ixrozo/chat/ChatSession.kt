/*
 * Chat session summary returned by the sessions listing and creation calls.
 */
package ir.ixrozo.chat

data class ChatSession(val id: String, val title: String, val model: String)
