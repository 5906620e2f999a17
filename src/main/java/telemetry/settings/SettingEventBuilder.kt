/*
 * Assembles the parameter map for a setting-change telemetry event from three required values and
 * three optional ones.
 */
package telemetry.settings

/**
 * Builds the parameters of an m_setting_changed event; absent optional values are left out.
 */
class SettingEventBuilder {
    fun build(
        feature: String,
        settingName: String,
        settingNewValue: String,
        settingOldValue: String?,
        settingGlobalStatus: String?,
        settingSubFeature: String?
    ): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>(
            "feature" to feature,
            "setting_name" to settingName,
            "setting_new_value" to settingNewValue
        )
        // A null leaves the key out entirely rather than mapping it to null, so a call with no old
        // value, status or sub-feature gives a three-key map.
        settingOldValue?.let { map["setting_old_value"] = it }
        settingGlobalStatus?.let { map["setting_global_status"] = it }
        settingSubFeature?.let { map["setting_subfeature"] = it }
        return map
    }
}
