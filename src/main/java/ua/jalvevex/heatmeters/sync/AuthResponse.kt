/*
 * Authentication reply: a success flag, with token, api_key, user and detail null unless given.
 */
package ua.jalvevex.heatmeters.sync

data class AuthResponse(
    val success: Boolean,
    val token: String? = null,
    val api_key: String? = null,
    val user: UserInfo? = null,
    val detail: String? = null
)
