/*
 * Describes one asset by its cache path, URL path and type.
 */
package app.config

import com.pollfish.internal.AssetType

data class Asset(
    @JvmField val cachePath: String,
    val urlPath: String,
    val fileType: AssetType
)
