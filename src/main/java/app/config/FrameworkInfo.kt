package app.config

/**
 * As a data class, equals and hashCode cover all four fields.
 */
data class FrameworkInfo(
    val sdkName: String,
    val sdkVersion: Int,
    val sdkVersionName: String,
    val flavour: String
)
