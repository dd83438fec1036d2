/*
 * Exceptions for a URI that can't be found or isn't supported.
 */
package app.trial

class UriNotFoundException(message: String, cause: Throwable) : Exception(message, cause)

class UriUnsupportedException(cause: Throwable) : Exception(cause)
