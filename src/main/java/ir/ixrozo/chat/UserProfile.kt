/*
 * Immutable account record whose token counts are Long values, while plan expiry stays plain text.
 */
package ir.ixrozo.chat

data class UserProfile(
    val name: String,
    val phone: String,
    val tokensAvailable: Long,
    val tokensConsumed: Long,
    val plan: String,
    val planExpiresAt: String,
    val status: String,
)
