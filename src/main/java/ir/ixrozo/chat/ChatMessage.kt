/*
 * One chat turn; streamReply sends text under the JSON key content.
 */
package ir.ixrozo.chat

data class ChatMessage(val role: String, val text: String)
