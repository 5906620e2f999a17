/*
 * Names the server environments, and NONE is the value used when none is stored.
 */
package app.settings

enum class EnvironmentType {
    PRODUCTION,
    BETA,
    NONE,
}
