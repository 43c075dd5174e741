/*
 * Holds metadata for one app release, with every field defaulting to zero or empty.
 */
package ua.jalvevex.heatmeters.updater

data class UpdateInfo(
    val versionCode: Int = 0,
    val versionName: String = "",
    val apkUrl: String = "",
    val apkSize: Long = 0,
    val releaseDate: String = "",
    val releaseNotes: String = ""
)
