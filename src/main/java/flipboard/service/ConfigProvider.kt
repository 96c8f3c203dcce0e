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
}
