/*
 * Describes how read bytes are encoded and which byte range is read, either whole or in chunks.
 */
package app.trial

import java.nio.charset.Charset

/**
 * Sealed, so every encoding is either Base64Encoding or a CharsetEncoding.
 */
sealed class ReadOptionsEncoding

object Base64Encoding : ReadOptionsEncoding()

class CharsetEncoding(val charset: Charset) : ReadOptionsEncoding()

/** A length of Int.MAX_VALUE reads to the end. */
class ReadOptions(val encoding: ReadOptionsEncoding, val offset: Int = 0, val length: Int = Int.MAX_VALUE)

class ReadInChunksOptions(
    val encoding: ReadOptionsEncoding,
    val chunkSize: Int,
    val offset: Int = 0,
    val length: Int = Int.MAX_VALUE
)
