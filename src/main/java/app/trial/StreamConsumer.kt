/*
 * A callback handed an open InputStream to read; it may throw IOException.
 */
package app.trial

import java.io.IOException
import java.io.InputStream

fun interface StreamConsumer {
    @Throws(IOException::class)
    fun consume(stream: InputStream)
}
