package app.trial

/** One file of the web bundle: its MIME type and content. */
class AssetEntry(@JvmField val mimeType: String, @JvmField val bytes: ByteArray)
