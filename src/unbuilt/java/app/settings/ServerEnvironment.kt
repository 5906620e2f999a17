/*
 * Pairs an environment type with its URL, which AppSettings.saveServerEnvironment stores.
 */
package app.settings

data class ServerEnvironment(val environment: EnvironmentType, val url: String)
