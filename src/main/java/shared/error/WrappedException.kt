/*
 * Wraps an IllegalAccessException as the cause of a plain Exception.
 */
package shared.error

class WrappedException(cause: IllegalAccessException): Exception(cause)
