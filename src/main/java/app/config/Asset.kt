package app.config

import com.pollfish.internal.p_2

/**
 * Links a cached file path with the URL path it comes from and its file type.
 */
data class Asset(
    val cachePath: String,
    val urlPath: String,
    val fileType: p_2
)
