package app.trial

/**
 * The app's hidden strings (bundle asset name, cipher, secret parts). They are not part of this
 * source and are not decoded here, so every lookup is empty and the bundle cannot be opened.
 */
object EncodedStrings {
    @JvmField
    val partOne = ByteArray(0)

    @JvmField
    val partTwo = ByteArray(0)

    @JvmStatic
    fun get(id: Int): String = ""

    /** Joins the two parts into a new array, which the caller may wipe. */
    @JvmStatic
    fun mix(first: ByteArray, second: ByteArray): ByteArray = first + second
}
