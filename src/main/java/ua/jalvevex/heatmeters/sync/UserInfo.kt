/*
 * User record with id, role and optional device and last-login fields.
 */
package ua.jalvevex.heatmeters.sync

data class UserInfo(
    val id: Int,
    val username: String,
    val full_name: String,
    val role: String,
    val device_info: String? = null,
    val last_login_at: String? = null
)
