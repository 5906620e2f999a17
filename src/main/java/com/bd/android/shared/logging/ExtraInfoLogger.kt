package com.bd.android.shared.logging

/**
 * Container for log metadata including partner, app identification, device information, and SDK version data.
 *
 * This data class serves as a structured container for all contextual information
 * that accompanies log entries sent to the cloud service.
 *
 * Usage:
 * ```kotlin
 * val loggerInfo = ExtraInfoLogger(
 *     partner = "MyCompany",
 *     appId = "my-app",
 *     platform = "Android",
 *     epaasSDKVersion = "1.2.3",
 *     connectDeviceId = "device123",
 *     anonId = "anon456",
 *     deviceInfo = StringBuilder().appendLine("Model: Samsung Galaxy S21"),
 *     modulesInfo = StringBuilder().appendLine("Module list and versions")
 * )
 * logger.setDeviceAndModulesInfo(loggerInfo)
 * ```
 *
 * @param partner Name or identifier of the app's creator company
 * @param appId Identifier of the application
 * @param platform Operating system platform (e.g., "Android")
 * @param epaasSDKVersion Version of the EPaaS SDK being used
 * @param connectDeviceId Device identifier
 * @param anonId Anonymous identifier
 * @param deviceInfo String representation of device specifications and characteristics
 * @param modulesInfo String representation of installed modules and their versions
 */
data class ExtraInfoLogger(
    val partner: String? = null,
    val appId: String? = null,
    val platform: String? = null,
    val epaasSDKVersion: String? = null,
    val connectDeviceId: String? = null,
    val anonId: String? = null,
    val deviceInfo: StringBuilder,
    val modulesInfo: StringBuilder
)
