/*
 * Groups static helpers reached through the companion object: skipping and reading stream data as
 * text or Base64, folding coroutine contexts, reusing cancellable callbacks, draining a channel
 * into a collector, finding parent activities for Up navigation, setting TextView baseline and
 * line height and text direction, and loading color state lists through a cache. The abstract
 * class itself only supplies defaults that do nothing or return false, for its own hooks and for
 * StartStopListener. readString and readChunks both call skipFully first and pass raw chunks to
 * decodeChunk. Both parent-intent builders go through getParentActivityName. The color cache is
 * shared across threads under ColorStateListCache.lock, and each thread reuses its own TypedValue
 * for lookups.
 */
package app.trial

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.InputType
import android.text.TextDirectionHeuristic
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.method.PasswordTransformationMethod
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import android.view.ActionMode
import android.view.View
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.math.abs

@Suppress("NewApi", "unused")
abstract class CompatUtils : StartStopListener {

    /**
     * Each Boolean hook returns false and each Unit hook does nothing unless a subclass overrides
     * it, so a subclass only overrides the ones it uses.
     */
    open fun casState(future: FutureState, expect: Any?, update: Any?): Boolean = false

    open fun tryAddNode(future: FutureState, listener: ListenerNode?): Boolean = false

    open fun onLoaded(metadata: EmojiMetadataHolder) {}

    open fun onFailed(cause: Throwable) {}

    open fun putNext(node: WaiterNode, next: WaiterNode?) {}

    open fun putThread(node: WaiterNode, thread: Thread?) {}

    open fun casWaiters(future: FutureState, expect: WaiterNode?, update: WaiterNode?): Boolean = false

    override fun onStart() {}

    override fun onStop() {}

    companion object {

        @JvmField
        val RESUME_TOKEN = CompletionState("RESUME_TOKEN", 1)

        @JvmField
        val CLOSED_EMPTY = CompletionState("CLOSED_EMPTY", 1)

        // Version tags: three ASCII digits followed by a NUL byte
        @JvmField
        val V015_S = byteArrayOf(0x30, 0x31, 0x35, 0x00)
        @JvmField
        val V010_P = byteArrayOf(0x30, 0x31, 0x30, 0x00)
        @JvmField
        val V009_O_MR1 = byteArrayOf(0x30, 0x30, 0x39, 0x00)
        @JvmField
        val V005_O = byteArrayOf(0x30, 0x30, 0x35, 0x00)
        @JvmField
        val V001_N = byteArrayOf(0x30, 0x30, 0x31, 0x00)
        /**
         * Holds the same bytes as V001_N but is a separate array, so writing into one does not
         * change the other.
         */
        @JvmField
        val METADATA_V001_N = byteArrayOf(0x30, 0x30, 0x31, 0x00)
        @JvmField
        val METADATA_V002 = byteArrayOf(0x30, 0x30, 0x32, 0x00)

        @JvmStatic
        fun skipFully(inputStream: InputStream, totalToSkip: Int) {
            // A zero or negative count skips nothing and returns without touching the stream.
            if (totalToSkip <= 0) return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                inputStream.skipNBytes(totalToSkip.toLong())
            else {
                // Before API 34, skip may return 0 even when the stream has not ended, so the loop
                // reads a single byte to tell a stall from end of stream. For example, with 5
                // left, skip returns 0, read returns a byte, and 4 remain.
                var remaining = totalToSkip.toLong()
                while (remaining > 0) {
                    val skipped = inputStream.skip(remaining)
                    if (skipped > 0) {
                        remaining -= skipped
                    } else {
                        // 0 bytes skipped, try reading a single byte instead
                        if (inputStream.read() == -1) {
                            // EOF reached before skipping all data
                            throw EOFException("Reached end of stream with $remaining bytes left to skip")
                        }
                        remaining--
                    }
                }
            }
        }

        @JvmStatic
        fun foldContexts(original: CoroutineContext, appended: CoroutineContext, isNewCoroutine: Boolean): CoroutineContext {
            // The first fold checks whether either context matches ContextFolder(0). If neither
            // does, the two are simply combined with plus.
            val originalMatches = original.fold<Any?>(false, ContextFolder(0)) as Boolean
            val appendedMatches = appended.fold<Any?>(false, ContextFolder(0)) as Boolean
            if (!originalMatches && !appendedMatches) {
                return original + appended
            }
            // Otherwise the original is rebuilt through ContextFolder(1), and the appended context
            // goes through ContextFolder(2) only when it matched itself. An appended context that
            // did not match is added as it is.
            val folded = original.fold<Any?>(EmptyCoroutineContext, ContextFolder(1)) as CoroutineContext
            return folded + (if (appendedMatches) appended.fold<Any?>(EmptyCoroutineContext, ContextFolder(2)) as CoroutineContext else appended)
        }

        @JvmStatic
        fun throwIfFailed(result: Any?) {
            // Any other value, including null, passes through without effect.
            if (result is ResultFailure) {
                throw result.exception
            }
        }

        @JvmStatic
        fun wrapCustomSelectionCallback(callback: ActionMode.Callback?, view: TextView): ActionMode.Callback? {
            val sdk = Build.VERSION.SDK_INT
            // Only API 26 and 27 get the wrapper, and only for a non-null callback. A callback
            // that is already a WrappedCallback is returned as it is, so repeated calls never nest
            // wrappers.
            if (sdk >= Build.VERSION_CODES.O && sdk <= Build.VERSION_CODES.O_MR1 && callback !is WrappedCallback && callback != null) {
                return WrappedCallback(callback, view)
            }
            return callback
        }

        @JvmStatic
        fun updateUndispatchedCompletion(continuation: Continuation<*>, context: CoroutineContext, state: Any?): UndispatchedCoroutine? {
            // Returns null when the continuation is not a CoroutineStackFrame or when the context
            // lacks UndispatchedFlag. No frame is touched in either case.
            if (continuation !is CoroutineStackFrame) return null
            var result: UndispatchedCoroutine? = null
            if (context[UndispatchedFlag] != null) {
                var frame: CoroutineStackFrame = continuation
                // Walks callerFrame links, stopping at a CoroutineFrame or the end of the chain.
                // Only the first UndispatchedCoroutine found is notified and returned, and the starting
                // frame itself is never tested.
                while (frame !is CoroutineFrame) {
                    frame = frame.callerFrame ?: break
                    if (frame is UndispatchedCoroutine) {
                        result = frame
                        break
                    }
                }
                // The thread context and state are saved on the found coroutine before it is
                // returned.
                result?.saveThreadContext(context, state)
                return result
            }
            return result
        }

        @JvmStatic
        fun unwrapCustomSelectionCallback(callback: ActionMode.Callback?): ActionMode.Callback? {
            // Unwraps only on API 26 or later, so on older versions even a WrappedCallback is
            // returned as it is.
            return if (callback is WrappedCallback && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) callback.delegate else callback
        }

        @JvmStatic
        fun toFailure(e: Throwable): ResultFailure = ResultFailure(e)

        @JvmStatic
        fun getDrawable(context: Context, resId: Int): Drawable? {
            return DrawableManager.get().getDrawable(context, resId)
        }

        @JvmStatic
        suspend fun emitChannel(collector: ValueCollector, channel: ChannelProducer, consume: Boolean) {
            // A FailedCollector rethrows its stored exception before any element is received.
            if (collector is FailedCollector) {
                throw collector.exception
            }
            try {
                val iterator = QueueIterator(channel.queue)
                while (iterator.hasNext()) {
                    // hasNext leaves the element in receiveResult. Resetting it to
                    // NO_RECEIVE_RESULT right after reading means each element is taken only once,
                    // and a missing hasNext call is caught on the next pass.
                    val element = iterator.receiveResult
                    if (element === ChannelSymbols.NO_RECEIVE_RESULT) {
                        throw IllegalStateException("`hasNext()` has not been invoked")
                    }
                    iterator.receiveResult = ChannelSymbols.NO_RECEIVE_RESULT
                    if (element === ChannelSymbols.CHANNEL_CLOSED) {
                        // The close cause is thrown when the channel has one. Otherwise a
                        // ClosedReceiveException is thrown.
                        throw iterator.queue.closeCause() ?: ClosedReceiveException("Channel was closed")
                    }
                    collector.emit(element)
                }
            } catch (e: Throwable) {
                // With consume set, any failure cancels the channel before it is rethrown. A
                // CancellationException is used as it is, and any other error is wrapped as the
                // cause of a new one.
                if (consume) {
                    val cancellation = e as? CancellationException
                        ?: CancellationException("Channel was consumed, consumer had failed").apply { initCause(e) }
                    channel.cancel(cancellation)
                }
                throw e
            }
            // After all elements are emitted without error, a consuming call cancels the channel
            // with a null cause.
            if (consume) {
                channel.cancel(null)
            }
        }

        @JvmStatic
        fun getOrCreateCancellableCallback(callback: ContinuationCallback): CancellableCallback {
            // A callback that is not a DispatchedCallback always gets a new CancellableCallback in
            // mode 1.
            if (callback !is DispatchedCallback) {
                return CancellableCallback(1, callback)
            }
            val updater = DispatchedCallback.reusableUpdater
            var claimed: CancellableCallback? = null
            // The loop claims the reusable slot. When the slot is empty it is marked CLAIMED and a
            // new callback is created below. When it holds a CancellableCallback, that callback is
            // taken by compare-and-set, and the loop retries if another thread changed the slot
            // first. Any state other than CLAIMED or a Throwable fails the check with
            // IllegalStateException.
            while (true) {
                val state = updater.get(callback)
                if (state == null) {
                    updater.set(callback, ReuseSymbols.CLAIMED)
                    break
                }
                if (state is CancellableCallback) {
                    if (updater.compareAndSet(callback, state, ReuseSymbols.CLAIMED)) {
                        claimed = state
                        break
                    }
                    continue
                }
                check(state === ReuseSymbols.CLAIMED || state is Throwable) {
                    "Inconsistent state $state"
                }
            }
            if (claimed != null) {
                val stateUpdater = CancellableCallback.stateUpdater
                val state = stateUpdater.get(claimed)
                var reusable: CancellableCallback? = null
                // A claimed callback whose state is a CompletedResult with an idempotent marker is
                // detached and not reused, so control falls through to a new mode 2 callback.
                if (state is CompletedResult && state.idempotentMarker != null) {
                    claimed.detach()
                } else {
                    // Reset decision and state so the claimed callback can be reused
                    CancellableCallback.decisionUpdater.set(claimed, 536870911)
                    stateUpdater.set(claimed, ActiveState.ACTIVE)
                    reusable = claimed
                }
                if (reusable != null) {
                    return reusable
                }
            }
            // Reached when the slot was empty or the claimed callback could not be reused.
            return CancellableCallback(2, callback)
        }

        @JvmStatic
        @Throws(PackageManager.NameNotFoundException::class)
        fun getParentActivityName(activity: Activity, componentName: ComponentName): String? {
            val pm = activity.packageManager
            val sdk = Build.VERSION.SDK_INT
            // Disabled components and meta-data are always matched. Direct-boot matching is added
            // from API 24, and MATCH_DIRECT_BOOT_AUTO from API 29.
            val flags = PackageManager.GET_META_DATA or PackageManager.MATCH_DISABLED_COMPONENTS
            val directBoot = PackageManager.MATCH_DIRECT_BOOT_AWARE or PackageManager.MATCH_DIRECT_BOOT_UNAWARE
            val info = pm.getActivityInfo(componentName, if (sdk >= Build.VERSION_CODES.Q) flags or directBoot or PackageManager.MATCH_DIRECT_BOOT_AUTO
                else if (sdk >= Build.VERSION_CODES.N) flags or directBoot else flags)
            // The manifest parentActivityName attribute wins. Only when it is absent is the
            // android.support.PARENT_ACTIVITY meta-data read.
            val parentActivity: String? = info.parentActivityName
            if (parentActivity != null) {
                return parentActivity
            }
            val metaData = info.metaData ?: return null
            val parentActivityName: String = metaData.getString("android.support.PARENT_ACTIVITY") ?: return null
            // A name starting with a dot is relative to the activity's package. For example,
            // ".Main" in package com.example becomes "com.example.Main".
            return if (parentActivityName[0] == '.') {
                activity.packageName + parentActivityName
            } else parentActivityName
        }

        @JvmStatic
        fun createParentIntent(sourceActivity: Activity): Intent? {
            // The framework's own parent intent is used first. The manifest lookup runs only when
            // that is null.
            val parentIntent = sourceActivity.parentActivityIntent
            if (parentIntent != null) {
                return parentIntent
            }
            // Not finding the source activity itself is a caller error, so it is rethrown as
            // IllegalArgumentException. A null name means there is no parent, and null is
            // returned.
            val parentActivity: String = try {
                getParentActivityName(sourceActivity, sourceActivity.componentName)
            } catch (e: PackageManager.NameNotFoundException) {
                throw IllegalArgumentException(e)
            } ?: return null
            val target = ComponentName(sourceActivity, parentActivity)
            return try {
                // A parent that declares no parent of its own gets a main-activity intent, and any
                // other parent gets a plain component intent. Not finding the parent is logged and
                // yields null and no exception.
                if (getParentActivityName(sourceActivity, target) == null) Intent.makeMainActivity(target)
                else Intent().setComponent(target)
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e(
                    "NavUtils",
                    "getParentActivityIntent: bad parentActivityName '$parentActivity' in manifest"
                )
                null
            }
        }

        @JvmStatic
        @Throws(PackageManager.NameNotFoundException::class)
        fun createParentIntentFor(sourceActivity: Activity, componentName: ComponentName): Intent? {
            val parentActivity = getParentActivityName(sourceActivity, componentName) ?: return null
            // The parent is resolved in the package of the given component, not of the source
            // activity. Lookup failures reach the caller as NameNotFoundException.
            val target = ComponentName(componentName.packageName, parentActivity)
            return if (getParentActivityName(sourceActivity, target) == null) Intent.makeMainActivity(target)
            else Intent().setComponent(target)
        }

        @JvmStatic
        @Throws(IOException::class)
        fun readString(inputStream: InputStream, options: ReadOptions): String {
            skipFully(inputStream, options.offset)

            val totalLength = options.length
            val encoding = options.encoding

            // A length from 1 to Int.MAX_VALUE - 1 reads in chunks up to that many bytes. Zero, a
            // negative value or Int.MAX_VALUE reads the whole stream instead.
            if (totalLength in 1..<Int.MAX_VALUE) {
                var totalRead = 0
                var result = ""
                // Text is decoded once from all the bytes read, so a character split between two
                // chunks stays whole.
                val bytes = ByteArrayOutputStream()
                do {
                    val remaining = totalLength - totalRead
                    // Base64 chunks are a multiple of 3 bytes so the encoded pieces join without padding
                    val chunkSize = minOf(if (encoding == Base64Encoding) 8193 else 8192, remaining)

                    // The inner loop fills the chunk until it is full or a read returns 0 or -1,
                    // so a short read from the stream does not end the chunk early.
                    val buffer = ByteArray(chunkSize)
                    var bytesRead = 0
                    do {
                        val read = inputStream.read(buffer, bytesRead, minOf(chunkSize - bytesRead, chunkSize))
                        if (read > 0) bytesRead += read
                    } while (read > 0 && bytesRead < chunkSize)

                    // decodeChunk returns null for an empty read, so nothing is counted and the
                    // outer loop stops because bytesRead is 0.
                    decodeChunk(buffer, bytesRead, encoding)?.let {
                        totalRead += bytesRead
                        if (encoding is CharsetEncoding) bytes.write(buffer, 0, bytesRead) else result += it
                    }
                } while (bytesRead > 0 && totalRead < totalLength)
                // Charset text is decoded once here from the gathered bytes, while Base64 pieces
                // are already joined in result.
                return if (encoding is CharsetEncoding) String(bytes.toByteArray(), encoding.charset) else result
            } else {
                return when (encoding) {
                    is CharsetEncoding -> {
                        InputStreamReader(inputStream, encoding.charset).use { it.readText() }
                    }
                    else -> {
                        Base64.encodeToString(inputStream.readBytes(), Base64.NO_WRAP)
                    }
                }
            }
        }

        @JvmStatic
        fun setLineHeight(view: TextView, lineHeight: Int) {
            // A negative height throws. Otherwise the difference from the font height becomes
            // extra spacing. For example, font height 19 and line height 24 add 5 pixels, and a
            // line height of 16 gives -3.
            if (lineHeight < 0) {
                throw IllegalArgumentException()
            }
            val fontHeight = view.paint.getFontMetricsInt(null)
            if (lineHeight != fontHeight) {
                view.setLineSpacing((lineHeight - fontHeight).toFloat(), 1.0f)
            }
        }

        @JvmStatic
        fun setFirstBaselineToTopHeight(view: TextView, height: Int) {
            if (height < 0) {
                throw IllegalArgumentException()
            }
            // From API 28 the platform call handles this directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Api28Helper.setFirstBaselineToTopHeight(view, height)
                return
            }
            val fontMetrics = view.paint.fontMetricsInt
            // Font-metric tops are negative, above the baseline, so height + top is the top
            // padding needed. For example, height 30 and top -22 give padding 8. A height that
            // does not exceed the font's top leaves the padding unchanged.
            val top = if (view.includeFontPadding) fontMetrics.top else fontMetrics.ascent
            if (height > abs(top)) {
                view.setPadding(view.paddingLeft, height + top, view.paddingRight, view.paddingBottom)
            }
        }

        @JvmStatic
        fun setLastBaselineToBottomHeight(view: TextView, height: Int) {
            if (height < 0) {
                throw IllegalArgumentException()
            }
            val fontMetrics = view.paint.fontMetricsInt
            // Bottom values are positive below the baseline, so the bottom padding is height -
            // bottom. For example, height 12 and bottom 5 give 7. A height at or below bottom
            // changes nothing.
            val bottom = if (view.includeFontPadding) fontMetrics.bottom else fontMetrics.descent
            if (height > abs(bottom)) {
                view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, height - bottom)
            }
        }

        /**
         * Returns the cached [ColorStateList] while the configuration and theme still match,
         * otherwise inflates it again and caches the result.
         */
        @JvmStatic
        fun getColorStateList(context: Context, id: Int): ColorStateList? {
            val res = context.resources
            val theme = context.theme

            // Entries are grouped by resources and theme, and each group maps resource ids to
            // cached entries.
            val key = CacheKey(res, theme)

            val cached: ColorStateList? = synchronized(ColorStateListCache.lock) {
                val cache = ColorStateListCache.cache[key]
                if (cache != null && cache.size() > 0) {
                    val entry = cache.get(id)
                    if (entry != null) {
                        // An entry is valid only when the configuration is equal and the stored
                        // theme hash matches: 0 when there is no theme, otherwise the theme's
                        // hashCode.
                        if (entry.configuration == res.configuration &&
                            (theme == null && entry.themeHash == 0 || theme != null && entry.themeHash == theme.hashCode())
                        ) {
                            return@synchronized entry.value
                        }
                        // Configuration or theme changed, drop the stale entry
                        cache.remove(id)
                    }
                }
                null
            }
            if (cached != null) {
                return cached
            }

            // Each thread reuses one TypedValue, created on first use, so lookups do not allocate
            // each time.
            val threadValue = ColorStateListCache.typedValue
            var value = threadValue.get()
            if (value == null) {
                value = TypedValue()
                threadValue.set(value)
            }
            res.getValue(id, value, true)
            var csl: ColorStateList? = null
            // Only values outside the color-int range are parsed as XML. Plain color ints and XML
            // that fails to parse go to the framework call, whose result is not stored in this
            // cache.
            if (value.type < TypedValue.TYPE_FIRST_COLOR_INT || value.type > TypedValue.TYPE_LAST_COLOR_INT) {
                val parser = res.getXml(id)
                try {
                    csl = ColorStateListInflater.createFromXml(res, parser, theme)
                } catch (e: Exception) {
                    // Falls back to the framework below
                }
            }
            return if (csl != null) {
                ColorStateListCache.put(key, id, csl, theme)
                csl
            } else {
                res.getColorStateList(id, theme)
            }
        }

        @JvmStatic
        fun getTextMetricsParams(textView: TextView): TextMetricsParams {
            val sdk = Build.VERSION.SDK_INT
            // From API 28 the view's own params are wrapped directly.
            if (sdk >= Build.VERSION_CODES.P) {
                return TextMetricsParams(Api28Helper.getTextMetricsParams(textView))
            }
            // Measurement uses a copy of the view's paint together with its break strategy and
            // hyphenation frequency.
            val paint = TextPaint(textView.paint)
            var heuristic: TextDirectionHeuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR
            val breakStrategy = textView.breakStrategy
            val hyphenationFrequency = textView.hyphenationFrequency
            // Password fields are always measured left to right.
            if (textView.transformationMethod is PasswordTransformationMethod) {
                heuristic = TextDirectionHeuristics.LTR
            } else {
                if (sdk >= Build.VERSION_CODES.P && (textView.inputType and InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_PHONE) {
                    val directionality = Character.getDirectionality(
                        Api28Helper.getDigitStrings(Api24Helper.getDecimalFormatSymbols(textView.textLocale))[0].codePointAt(0)
                    )
                    heuristic = if (directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT &&
                        directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
                    ) TextDirectionHeuristics.LTR else TextDirectionHeuristics.RTL
                } else {
                    val isRtl = textView.layoutDirection == View.LAYOUT_DIRECTION_RTL
                    // Inherit and first-strong fall back on the layout direction.
                    when (textView.textDirection) {
                        View.TEXT_DIRECTION_ANY_RTL -> heuristic = TextDirectionHeuristics.ANYRTL_LTR
                        View.TEXT_DIRECTION_LTR -> heuristic = TextDirectionHeuristics.LTR
                        View.TEXT_DIRECTION_RTL -> heuristic = TextDirectionHeuristics.RTL
                        View.TEXT_DIRECTION_LOCALE -> heuristic = TextDirectionHeuristics.LOCALE
                        // first strong LTR, already the default
                        View.TEXT_DIRECTION_FIRST_STRONG_LTR -> {}
                        View.TEXT_DIRECTION_FIRST_STRONG_RTL -> heuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL
                        else -> if (isRtl) heuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL
                    }
                }
            }
            return TextMetricsParams(paint, heuristic, breakStrategy, hyphenationFrequency)
        }

        @JvmStatic
        fun createLazy(initializer: () -> Any?): LockedLazy = LockedLazy(initializer)

        @JvmStatic
        fun decodeChunk(bytes: ByteArray, length: Int, encoding: ReadOptionsEncoding): String? {
            // A zero or negative length gives null, and callers treat null as the end of input.
            if (length <= 0) return null
            // Trimming to length keeps unused buffer bytes out of the result.
            val actualBytes = bytes.copyOf(length)
            return when (encoding) {
                is CharsetEncoding -> {
                    String(actualBytes, encoding.charset)
                }
                else -> {
                    Base64.encodeToString(actualBytes, Base64.NO_WRAP)
                }
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        suspend fun readChunks(
            inputStream: InputStream,
            options: ReadInChunksOptions,
            minimumBytesThreshold: Int,
            action: suspend (String) -> Unit
        ) {
            val chunkLimit = options.chunkSize
            val available = inputStream.available()
            val offset = options.offset
            // The chunk size is the smallest of the chunk limit, the bytes available after the
            // offset and the requested length, and then raised to at least minimumBytesThreshold.
            var bytesToRead = minOf(chunkLimit, minOf(available - offset, options.length))
            if (bytesToRead < minimumBytesThreshold) bytesToRead = minimumBytesThreshold
            // Base64 chunks are rounded to a multiple of 3 bytes
            bytesToRead =
                if (options.encoding == Base64Encoding) bytesToRead - (bytesToRead % 3) + 3 else bytesToRead
            skipFully(inputStream, offset)
            var lastRead = 0
            var totalRead = 0
            // Text keeps one decoder across chunks: the bytes of a character split between two
            // chunks are carried over and the character comes whole at the start of the later one.
            val decoder = (options.encoding as? CharsetEncoding)?.charset?.newDecoder()
                ?.onMalformedInput(CodingErrorAction.REPLACE)?.onUnmappableCharacter(CodingErrorAction.REPLACE)
            var carry = ByteArray(0)
            do {
                // The last chunk shrinks to what remains of options.length.
                val chunkSize = minOf(bytesToRead, options.length - totalRead)
                val buffer = ByteArray(chunkSize)
                var bytesRead = 0
                do {
                    // Each read asks for at most minimumBytesThreshold bytes. The loop repeats
                    // until the chunk is full or a read returns 0 or -1.
                    val read =
                        inputStream.read(buffer, bytesRead, minOf(chunkSize - bytesRead, minimumBytesThreshold))
                    if (read > 0) bytesRead += read
                } while (read > 0 && bytesRead < chunkSize)
                lastRead = bytesRead
                // Base64, and any chunk that read nothing, go through decodeChunk. An empty chunk
                // yields null, so action is not called and the loop ends.
                val string = if (decoder == null || bytesRead <= 0) decodeChunk(buffer, bytesRead, options.encoding)
                else {
                    val input = ByteBuffer.wrap(carry + buffer.copyOf(bytesRead))
                    val output = CharBuffer.allocate(input.remaining())
                    // With endOfInput false, the bytes of an unfinished character stay in input
                    // and are moved into carry for the next chunk.
                    decoder.decode(input, output, false)
                    carry = ByteArray(input.remaining()).also { input.get(it) }
                    output.flip().toString()
                }
                if (string != null) {
                    totalRead += lastRead
                    action(string)
                }
            } while (lastRead > 0 && totalRead < options.length)
            // Bytes still left in carry at the end are decoded once through decodeChunk and passed
            // as one last piece.
            if (carry.isNotEmpty()) action(decodeChunk(carry, carry.size, options.encoding)!!)
        }
    }
}
