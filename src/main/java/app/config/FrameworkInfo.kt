/*
 * Plain value holder for the SDK's name, numeric version, version name and flavour.
 */
package app.config

data class FrameworkInfo(
    @JvmField val sdkName: String,
    @JvmField val sdkVersion: Int,
    @JvmField val sdkVersionName: String,
    @JvmField val flavour: String
)
