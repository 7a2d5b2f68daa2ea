/*
 * An Exception subclass whose message is null when none is given.
 */
package errors

class UnsupportedFormatException(message: String? = null) : Exception(message)
