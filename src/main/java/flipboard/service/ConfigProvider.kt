package flipboard.service

import flipboard.model.ConfigSetting

/**
 * App Configuration surface area
 */
object ConfigProvider {
    /**
     * @return the current ConfigSetting
     */
    @JvmStatic
    fun getConfigSetting(): ConfigSetting {
        // Goes through ConfigManager.getConfig, which may parse files on first call.
        return ConfigManager.getConfig()
    }

    /** getConfigSetting() under the names some callers use. */
    @JvmStatic
    fun current(): ConfigSetting = getConfigSetting()

    @JvmStatic
    fun getConfig(): ConfigSetting = getConfigSetting()
}
