package com.brivaza.bfcommon

/**
 * Which app config URL of bootstrapConfig.json BootStrapConfig.getAppConfigURL returns.
 */
enum class ConfigType {
    Release,
    Debug,
    Redirect
}
