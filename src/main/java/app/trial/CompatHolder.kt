/*
 * Keeps one tagged value: the kind number set by each constructor says what target holds, and most
 * methods cast target to the type they expect, so calling a method on an instance built with
 * another kind fails with a ClassCastException. For example, 8 wraps a ContentInfo, 7 a
 * ContentInfo.Builder, 20 a collector block and 5 the entries read by fromAssets. The suspend read
 * methods run ContentResolver work on Dispatchers.IO and return a Result. Their failures pass
 * through remapFailure and mapError. The companion decrypts and parses a bundled asset into a map
 * of named entries.
 */
package app.trial

import android.content.ClipData
import android.content.ClipDescription
import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.ContentInfo
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.ActionMenuView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.profileinstaller.ProfileInstallReceiver
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.FileNotFoundException
import java.io.Serializable
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Objects
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CompatHolder(@JvmField val kind: Int, @JvmField var target: Any?) :
    MenuPresenterCallback,
    MenuCallback,
    MetadataLoader,
    MenuHoverListener,
    ContentInfoAccess,
    ContentInfoBuilderAccess,
    PageChangeListener,
    FlowSource,
    InsetsListener,
    DiagnosticsCallback {

    /**
     * Kind 21 starts with a null target. Every other kind gets an empty LinkedHashMap in access
     * order, so iteration runs from the least to the most recently accessed entry.
     */
    constructor(kind: Int) : this(kind, if (kind == 21) null else LinkedHashMap<Any?, Any?>(0, 0.75f, true))

    constructor(view: TextView) : this(12, TextViewHelper(view))

    constructor(text: EditText) : this(11, EditTextHelper(text, 5))

    constructor(context: Context) : this(10, context.applicationContext)

    constructor(contentUri: Uri, description: ClipDescription, linkUri: Uri?) : this(
        14,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            InputContentApi25(contentUri, description, linkUri)
        } else {
            InputContentBase(contentUri, description, linkUri)
        }
    )

    constructor(block: suspend ValueCollector.() -> Unit) : this(20, block)

    constructor(info: ContentInfo) : this(8, info)

    constructor(clip: ClipData, source: Int) : this(7, ContentInfoApi31.newBuilder(clip, source))

    /**
     * Reads _size as a string and parses it, so a missing column, a null cell or non-numeric text
     * all fall through to the descriptor length. A cell of "2048" returns 2048.
     */
    @Throws(FileNotFoundException::class)
    fun sizeOf(cursor: Cursor, uri: Uri): Long {
        val columnIndex = cursor.getColumnIndex("_size")
        val size: Long? = if (columnIndex >= 0) cursor.getString(columnIndex)?.toLongOrNull() else null
        if (size != null) {
            return size
        }
        // Fall back to the length of the opened descriptor
        val length = (target as ContentResolver).openAssetFileDescriptor(uri, "r")?.use { it.length }
        // A null descriptor gives 0, while an unknown length of -1 from AssetFileDescriptor is
        // returned as is.
        return length ?: 0L
    }

    /**
     * Leaves successes unchanged and rewrites only a failure's exception, so callers see the
     * URI-aware types from mapError.
     */
    fun <T> remapFailure(result: Result<T>, uri: Uri): Result<T> {
        val error = result.exceptionOrNull()
        return if (error != null) Result.failure(mapError(error, uri)) else result
    }

    override fun onResultReceived(code: Int, data: Serializable?) {
        val message = when (code) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        // Only codes 6, 7 and 8 are logged as errors, with data as the cause. Every code,
        // including unknown ones with an empty message, is still set as the receiver's result
        // code.
        if (code == 6 || code == 7 || code == 8) {
            Log.e("ProfileInstaller", message, data as Throwable?)
        }
        (target as ProfileInstallReceiver).setResultCode(code)
    }

    override fun load(callback: LoaderCallback) {
        val factory = NamedThreadFactory("EmojiCompatInitializer")
        // Zero core threads, at most one worker and a 15 second keep-alive. With
        // allowCoreThreadTimeOut the single thread ends once idle, so nothing lingers after
        // loading.
        val executor = ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS, LinkedBlockingDeque<Runnable>(), factory)
        executor.allowCoreThreadTimeOut(true)
        executor.execute(LoaderTask(this, callback, executor, 1))
    }

    override fun getFlags(): Int = (target as ContentInfo).flags

    override fun getClip(): ClipData = (target as ContentInfo).clip

    /**
     * A null stream is turned into FileNotFoundException so it maps to UriNotFoundException. use
     * closes the stream whether consume returns or throws.
     */
    suspend fun readStream(uri: Uri, consumer: StreamConsumer): Result<Unit> = withContext(Dispatchers.IO) {
        remapFailure(runCatching {
            val stream = (target as ContentResolver).openInputStream(uri)
                ?: throw FileNotFoundException(uri.toString())
            stream.use { consumer.consume(it) }
        }, uri)
    }

    override fun onItemHoverEnter(menu: MenuBuilder, item: MenuEntry) {
        val popup = target as CascadingPopup
        // All pending hover messages are cancelled first. Then the hovered menu is located among
        // the showing menus by identity, and if it is not shown nothing is posted.
        popup.hoverHandler.removeCallbacksAndMessages(null)
        val showingMenus = popup.showingMenus
        val size = showingMenus.size
        var index = 0
        while (true) {
            if (index >= size) {
                index = -1
                break
            }
            if (menu === (showingMenus[index] as ShownMenu).menu) {
                break
            }
            index++
        }
        if (index == -1) {
            return
        }
        index++
        val next = if (index < showingMenus.size) showingMenus[index] as ShownMenu else null
        val runnable = HoverRunnable(this, next, item, menu)
        val uptime = SystemClock.uptimeMillis() + 200L
        // Posted 200 ms ahead with menu as the token, so onItemHoverExit can cancel just this
        // menu's messages.
        popup.hoverHandler.postAtTime(runnable, menu, uptime)
    }

    override fun onItemHoverExit(menu: MenuBuilder, item: MenuEntry) {
        (target as CascadingPopup).hoverHandler.removeCallbacksAndMessages(menu)
    }

    /**
     * The built platform ContentInfo is wrapped in a new kind-8 holder, which is the kind the
     * ContentInfo getters expect.
     */
    override fun build(): ContentPayload = ContentPayload(CompatHolder((target as ContentInfo.Builder).build()))

    /**
     * Returns false for the presenter's own menu. Any other menu must be a SubMenuModel with a
     * non-null item, or checkNotNull throws, and it is then passed to the presenter callback,
     * giving false when none is set.
     */
    override fun onOpenSubMenu(menu: MenuBuilder): Boolean {
        val presenter = target as ActionMenuPresenter
        if (menu === presenter.menu) {
            return false
        }
        checkNotNull((menu as SubMenuModel).item)
        val callback = presenter.callback
        return callback?.onOpenSubMenu(menu) ?: false
    }

    override fun getWrapped(): ContentInfo = target as ContentInfo

    override fun onCloseMenu(menu: MenuBuilder, allMenusAreClosing: Boolean) {
        // For a submenu the root of its parent chain is closed before the presenter callback, if
        // any, is told.
        if (menu is SubMenuModel) {
            menu.parentMenu.getRootMenu().close(false)
        }
        (target as ActionMenuPresenter).callback?.onCloseMenu(menu, allMenusAreClosing)
    }

    override fun setExtras(extras: Bundle) {
        ContentInfoApi31.setExtras(target as ContentInfo.Builder, extras)
    }

    override fun getSource(): Int = (target as ContentInfo).source

    override fun onDiagnosticReceived(code: Int) {}

    override fun setLinkUri(uri: Uri) {
        ContentInfoApi31.setLinkUri(target as ContentInfo.Builder, uri)
    }

    /**
     * A null cursor or an empty result gives 0 rather than a failure. Only thrown exceptions
     * become failures.
     */
    suspend fun readSize(uri: Uri): Result<Long> = withContext(Dispatchers.IO) {
        remapFailure(runCatching {
            (target as ContentResolver).query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) sizeOf(cursor, uri) else 0L
            } ?: 0L
        }, uri)
    }

    /**
     * Same shape as readSize, with dateOf supplying the value for the first row.
     */
    suspend fun readDate(uri: Uri): Result<Long> = withContext(Dispatchers.IO) {
        remapFailure(runCatching {
            (target as ContentResolver).query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) dateOf(cursor) else 0L
            } ?: 0L
        }, uri)
    }

    override fun onPageSelected(position: Int) {}

    override fun onPageScrolled(position: Int, offset: Float) {}

    override suspend fun collect(collector: ValueCollector) {
        // The block sees the collector only through SafeValueCollector bound to this coroutine
        // context. The finally releases it even when the block throws or is cancelled.
        val safeCollector = SafeValueCollector(collector, coroutineContext)
        try {
            @Suppress("UNCHECKED_CAST")
            (target as suspend ValueCollector.() -> Unit).invoke(safeCollector)
        } finally {
            safeCollector.releaseIntercepted()
        }
    }

    override fun onMenuModeChange(menu: MenuBuilder) {
        (target as ActionMenuView).mMenuBuilderCallback?.onMenuModeChange(menu)
    }

    override fun onApplyWindowInsets(view: View, insets: InsetsCompat): InsetsCompat {
        val layout = target as CoordinatorLayout
        // Insets equal to the last ones seen skip the whole pass, so repeated identical insets
        // cause no new layout request.
        if (!Objects.equals(layout.mLastInsets, insets)) {
            layout.mLastInsets = insets
            // The status bar background is drawn only with a positive top inset. setWillNotDraw
            // turns drawing off only when there is neither that nor a view background.
            val drawBackground = insets.getSystemWindowInsetTop() > 0
            layout.mDrawStatusBarBackground = drawBackground
            layout.setWillNotDraw(!drawBackground && layout.background == null)
            if (!insets.impl.isConsumed()) {
                val childCount = layout.childCount
                for (i in 0 until childCount) {
                    val child = layout.getChildAt(i)
                    if (child.fitsSystemWindows) {
                        child.layoutParams as CoordinatorParams
                    }
                }
            }
            layout.requestLayout()
        }
        return insets
    }

    override fun setFlags(flags: Int) {
        ContentInfoApi31.setFlags(target as ContentInfo.Builder, flags)
    }

    suspend fun readType(uri: Uri, fallback: String): Result<String> = withContext(Dispatchers.IO) {
        remapFailure(runCatching {
            (target as ContentResolver).getType(uri) ?: fallback
        }, uri)
    }

    override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
        val listener = (target as ActionMenuView).mOnMenuItemClickListener
        var handled = false
        if (listener != null) {
            val toolbar = (listener as ToolbarItemClickBridge).toolbar
            // The toolbar's menu host helper is notified before the click listener is checked,
            // whether or not that listener exists.
            toolbar.mMenuHostHelper.onMenuItemSelected()
            val clickListener = toolbar.mOnMenuItemClickListener
            // Handled only when the toolbar listener exists and the window callback, given the
            // options panel's feature id, returns true.
            if (if (clickListener != null) (clickListener as ActionBarMenuClicker).actionBar.windowCallback.wrapped.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item) else false) {
                handled = true
            }
        }
        return handled
    }

    override fun toString(): String {
        return when (kind) {
            // Only kind 8 gets a custom form, embedding the wrapped ContentInfo's own string.
            8 -> "ContentInfoCompat{" + (target as ContentInfo) + "}"
            else -> super.toString()
        }
    }

    companion object {

        /**
         * Every Throwable is caught, so a missing or short asset, a wrong header, a wrong key, a
         * failed tag check or malformed data all give null. Success gives a kind-5 holder over the
         * parsed map.
         */
        @JvmStatic
        fun fromAssets(context: Context, seed: ByteArray): CompatHolder? {
            var secret: ByteArray? = null
            var digest: ByteArray? = null
            try {
                val data = context.assets.open(EncodedStrings.get(18)).use { it.readBytes() }
                // 48 bytes is the 32 bytes of header, salt and IV plus a 16-byte GCM tag, the
                // least a 128-bit tag allows.
                if (data.size < 48) {
                    return null
                }
                // Header "SBV1", then 16 bytes salt, 12 bytes IV and the encrypted payload
                if (data[0] != 83.toByte() || data[1] != 66.toByte() || data[2] != 86.toByte() || data[3] != 49.toByte()) {
                    return null
                }
                val salt = data.copyOfRange(4, 20)
                val iv = data.copyOfRange(20, 32)
                val payload = data.copyOfRange(32, data.size)
                secret = EncodedStrings.mix(EncodedStrings.partOne, EncodedStrings.partTwo)

                val packageBytes = context.packageName.toByteArray(StandardCharsets.UTF_8)
                // The key is the SHA-256 of seed, package name, mixed value and salt, in that
                // order. A different seed or package name derives a different 32-byte key, and
                // decryption then fails the tag check.
                val messageDigest = MessageDigest.getInstance("SHA-256")
                messageDigest.update(seed)
                messageDigest.update(packageBytes)
                messageDigest.update(secret)
                messageDigest.update(salt)
                digest = messageDigest.digest()
                val cipher = Cipher.getInstance(EncodedStrings.get(19))
                // With a 128-bit tag, doFinal throws if the payload or key does not match, and the
                // catch turns that into null.
                cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(digest, "AES"), GCMParameterSpec(128, iv))
                val plain = cipher.doFinal(payload)

                val entries = HashMap<String, AssetEntry>()
                // The plain bytes are gzip data holding a count, then that many length-prefixed
                // name, tag and content fields, each length a big-endian int.
                DataInputStream(GZIPInputStream(ByteArrayInputStream(plain))).use { input ->
                    val count = input.readInt()
                    // Counts outside 1 to 4096 reject the whole asset.
                    if (count <= 0 || count > 4096) {
                        return null
                    }
                    for (i in 0 until count) {
                        // A negative length makes ByteArray throw, and a length past the end makes
                        // readFully throw EOFException. Both end in null, and a repeated name
                        // keeps the last entry.
                        val nameBytes = ByteArray(input.readInt())
                        input.readFully(nameBytes)
                        val name = String(nameBytes, StandardCharsets.UTF_8)
                        val tagBytes = ByteArray(input.readInt())
                        input.readFully(tagBytes)
                        val tag = String(tagBytes, StandardCharsets.UTF_8)
                        val content = ByteArray(input.readInt())
                        input.readFully(content)
                        entries[name] = AssetEntry(tag, content)
                    }
                }
                return CompatHolder(5, entries)
            } catch (e: Throwable) {
                return null
            } finally {
                // Runs on every exit, early returns included, and zeroes the digest and mixed
                // bytes if they were created.
                secret?.fill(0.toByte())
                digest?.fill(0.toByte())
            }
        }

        /**
         * FileNotFoundException and UnsupportedOperationException get URI-aware wrappers, and any
         * other error passes through unchanged.
         */
        @JvmStatic
        fun mapError(error: Throwable, uri: Uri): Throwable {
            return when (error) {
                is FileNotFoundException -> UriNotFoundException(uri.toString(), error)
                is UnsupportedOperationException -> UriUnsupportedException(error)
                else -> error
            }
        }

        /**
         * Checks names in list order and returns the first column that exists, or null when none
         * do.
         */
        @JvmStatic
        fun firstColumnIndex(cursor: Cursor, columns: List<String>): Int? {
            for (column in columns) {
                val columnIndex = cursor.getColumnIndex(column)
                if (columnIndex >= 0) {
                    return columnIndex
                }
            }
            return null
        }

        /**
         * Prefers datetaken over date_added. If the chosen column's value is null or not numeric
         * it returns 0 without trying the other column.
         */
        @JvmStatic
        fun dateOf(cursor: Cursor): Long {
            val columnIndex = firstColumnIndex(cursor, listOf("datetaken", "date_added"))
            if (columnIndex != null) {
                val date = cursor.getString(columnIndex)?.toLongOrNull()
                if (date != null) {
                    return date
                }
            }
            return 0L
        }
    }
}
