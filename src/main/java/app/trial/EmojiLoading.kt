package app.trial

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Typeface
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor

/** CompatUtils in its emoji-metadata loader callback role. */
typealias LoaderCallback = CompatUtils

interface MetadataLoader {
    fun load(callback: LoaderCallback)
}

class NamedThreadFactory(private val name: String) : ThreadFactory {
    override fun newThread(r: Runnable): Thread = Thread(r, name)
}

/**
 * Mode 1: asks the system emoji font provider for its font, loads it through TaskRunnable case 3
 * and shuts the executor down either way.
 */
class LoaderTask(
    private val holder: CompatHolder,
    private val callback: LoaderCallback,
    private val executor: ThreadPoolExecutor,
    private val mode: Int
) : Runnable {
    override fun run() {
        try {
            val context = holder.target as Context
            val provider = context.packageManager
                .queryIntentContentProviders(Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)
                .firstOrNull { it.providerInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0 }
                ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
            val base = Uri.parse("content://" + provider.providerInfo.authority)
            val fileId = context.contentResolver
                .query(base, arrayOf("file_id"), "query = ?", arrayOf("emojicompat-emoji-font"), null)
                ?.use { if (it.moveToFirst()) it.getLong(0) else null }
                ?: throw RuntimeException("fetchFonts failed (empty result)")
            val uri = ContentUris.withAppendedId(Uri.withAppendedPath(base, "file"), fileId)
            TaskRunnable(3, FontLoadTask(context, uri, callback)).run()
        } catch (e: Throwable) {
            callback.onFailed(e)
        } finally {
            executor.shutdown()
        }
    }
}

/** Result code 0 when the font at [uri] opens, 1 (not found) when it does not. */
class FontInfo(@JvmField val uri: Uri, @JvmField val resultCode: Int)

/** One emoji font load (TaskRunnable case 3); [callback] is cleared by [cleanUp]. */
class FontLoadTask(@JvmField val context: Context, private val uri: Uri, @JvmField var callback: CompatUtils?) {
    @JvmField
    val lock = Any()

    fun retrieveFontInfo(): FontInfo {
        val code = try {
            context.contentResolver.openInputStream(uri)?.use { 0 } ?: 1
        } catch (e: FileNotFoundException) {
            1
        }
        return FontInfo(uri, code)
    }

    fun cleanUp() {
        synchronized(lock) {
            callback = null
        }
    }
}

class TypefaceLoader {
    /** Copies the first font to a cache file and makes a Typeface of it; null when that fails. */
    fun createFromFontInfo(context: Context, fonts: Array<FontInfo>, style: Int): Typeface? {
        val file = File.createTempFile("font", ".ttf", context.cacheDir)
        return try {
            context.contentResolver.openInputStream(fonts[0].uri)!!.use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
            Typeface.createFromFile(file)
        } catch (e: RuntimeException) {
            null
        } finally {
            file.delete()
        }
    }

    companion object {
        @JvmField
        val impl = TypefaceLoader()
    }
}

object TypefaceCompatUtil {
    /** Maps the whole file behind [uri] read-only; null when it cannot be opened. */
    @JvmStatic
    fun mmap(context: Context, uri: Uri): MappedByteBuffer? = try {
        (context.contentResolver.openInputStream(uri) as FileInputStream?)?.use {
            it.channel.map(FileChannel.MapMode.READ_ONLY, 0, it.channel.size())
        }
    } catch (e: IOException) {
        null
    }
}

/** The emoji font and its metadata list (the 'Emji' entry of the font's meta table). */
class EmojiMetadataHolder(val typeface: Typeface, val metadataList: ByteBuffer)
