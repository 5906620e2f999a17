package app.json

/**
 * Extension function to check if `String` is a valid `JsonArray`.
 *
 * @return Whether `String` can be parsed by `JsonArrayWrapper`.
 */

fun String.isValidJsonArray(): Boolean {
    // Any exception during parsing yields false, and the parsed result is discarded.
    try {

        JsonArrayWrapper(this)

        return true
    } catch (e: Exception) {
        return false
    }
}
