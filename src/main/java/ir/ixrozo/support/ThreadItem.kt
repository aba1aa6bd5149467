/*
 * Holds one inbox conversation as mapped from the server's JSON.
 */
package ir.ixrozo.support

data class ThreadItem(val id: String, val name: String, val preview: String, val status: String, val unread: Int, val phone: String)
