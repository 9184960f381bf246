/*
 * Bundles the parameters of a configuration request as a data class, with a hand-written hashCode
 * and toString; position is hashed through EnumHash and printed by name through PositionNames.
 */
package app.config

import com.pollfish.builder.Platform
import position.PositionNames

data class ConfigRequestParams(
    val apiKey: String,
    @JvmField val deviceSpecs: DeviceSpecs,
    @JvmField val baseParams: BaseParams,
    @JvmField val offerwall: Boolean,
    @JvmField val rewardMode: Boolean,
    @JvmField val platform: Platform,
    val flavour: String,
    @JvmField val position: Int
) {

    /**
     * Folds the fields in declaration order, multiplying the running value by 31 at each step;
     * each boolean adds 1 when true and 0 when false.
     */
    override fun hashCode(): Int {
        var result = apiKey.hashCode()
        result = result * 31 + deviceSpecs.hashCode()
        result = result * 31 + baseParams.hashCode()
        result = result * 31 + (if (offerwall) 1 else 0)
        result = result * 31 + (if (rewardMode) 1 else 0)
        result = result * 31 + platform.hashCode()
        result = result * 31 + flavour.hashCode()
        result = result * 31 + EnumHash.hashOf(position)
        // rewardInfo and userProperties are always null
        result = result * 31 + 0
        result = result * 31 + 0
        return result
    }

    /**
     * Position is shown as its name rather than its integer.
     */
    override fun toString(): String =
        "PollfishConfigurationRequestParams(apiKey=$apiKey, deviceSpecs=$deviceSpecs, baseParams=$baseParams, " +
            "offerwall=$offerwall, rewardMode=$rewardMode, platform=$platform, flavour=$flavour, " +
            "position=${PositionNames.nameOf(position)}, rewardInfo=null, userProperties=null)"
}
