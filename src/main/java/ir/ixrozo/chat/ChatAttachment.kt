/*
 * File attached to a prompt; streamReply sends all three fields as JSON.
 */
package ir.ixrozo.chat

data class ChatAttachment(val name: String, val type: String, val dataUrl: String)
