/*
 * Turns profile-install result codes into named descriptors and logs the failing ones, and offers
 * text and lookup helpers through its companion object. onProfileResult maps a code to a name and
 * sends codes 6–8 to Log.e with the payload as the throwable. The companion holds preset instances
 * for modes 0 to 6. It also holds a letters-only alias normalizer that findByAlias uses to match
 * ProfileEntry names and aliases, and a routine that deletes SpanRange spans around a collapsed
 * cursor. The suspend instance methods each wrap their arguments in a request object and run it
 * through CoroutineRunner.withContext on IoContext.
 */
package app.trial

import android.content.pm.PackageManager
import android.content.pm.Signature
import android.text.Editable
import android.text.Selection
import android.util.Log
import android.view.inputmethod.InputConnection
import java.io.Serializable
import java.util.Locale

class ProfileInstallerHelper(
    val mode: Int
) : ProfileListener, ResultSink, NamedSource, SerializableTarget {

    override fun onProfileResult(resultCode: Int, payload: Serializable?) {
        // Mode 18 ends the call before any mapping or logging, so that instance never logs
        // results.
        if (mode == 18) return
        // Code 9 and any unlisted code map to an empty descriptor.
        val descriptor = when (resultCode) {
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
        // Only codes 6, 7 and 8 are logged; the payload must then be a Throwable or null,
        // otherwise the cast throws ClassCastException.
        if (resultCode == 6 ||
            resultCode == 7 ||
            resultCode == 8
        ) {
            Log.e("ProfileInstaller", descriptor, payload as Throwable?)
        }
    }

    private fun notifyResult(resultCode: Int, payload: Serializable) {}

    override fun onStateChanged(menu: MenuBuilder, focused: Boolean) {}

    /**
     * Returns false for any menu, so nothing is skipped.
     */
    override fun shouldSkip(menu: MenuBuilder): Boolean = false

    /**
     * Returns false for any input, including an empty sequence.
     */
    fun isEmptyInput(childView: CharSequence): Boolean = false

    fun getSignatures(packageManager: PackageManager, packageName: String): Array<Signature>? {
        // PackageManager.getPackageInfo throws NameNotFoundException when the package is not
        // installed.
        return packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
    }

    companion object {
        /**
         * The presets cover modes 0 to 6 only, so none of them has the silent mode 18.
         */
        val mode0 = ProfileInstallerHelper(0)
        val mode1 = ProfileInstallerHelper(1)
        val mode2 = ProfileInstallerHelper(2)
        val mode3 = ProfileInstallerHelper(3)
        val mode4 = ProfileInstallerHelper(4)
        val mode5 = ProfileInstallerHelper(5)
        val mode6 = ProfileInstallerHelper(6)

        var instance: ProfileInstallerHelper? = null
        /**
         * Keeps only letters and lowercases with Locale.ROOT so the result does not depend on the
         * device locale; "My-Alias 2" becomes "myalias", and input without letters becomes an
         * empty string.
         */
        fun normalizeAlias(alias: String): String {
            val sb = StringBuilder()
            for (ch in alias) {
                if (Character.isLetter(ch)) {
                    sb.append(ch)
                }
            }
            return sb.toString().lowercase(Locale.ROOT)
        }
        fun deleteSpansAroundSelection(
            editor: InputConnection,
            editable: Editable?,
            left: Int,
            right: Int,
            inCodePoints: Boolean
        ): Boolean {
            // Negative counts or a missing Editable end the call with false before anything is
            // deleted.
            if (editable == null || left < 0 || right < 0) return false
            var start = Selection.getSelectionStart(editable)
            var end = Selection.getSelectionEnd(editable)
            // A selection must exist and be collapsed to a single cursor; a selected range returns
            // false.
            if (start == -1 || end == -1 || start != end) return false
            if (inCodePoints) {
                // Step back over `left` code points; a broken surrogate pair yields -1
                var remaining = maxOf(left, 0)
                val lengthBefore = editable.length
                if (start < 0 || lengthBefore < start || remaining < 0) {
                    start = -1
                } else {
                    // After a low surrogate is met while walking backward, the character before it
                    // must be a high surrogate. Example: "a😀" with the cursor at 3 and left 1 goes
                    // to 2 (low), then 1 (high), so start is 1.
                    var expectingHigh = false
                    while (remaining != 0) {
                        start--
                        if (start < 0) {
                            // Reaching the text start is clamped to 0 unless it happens in the
                            // middle of a pair, which fails.
                            start = if (expectingHigh) -1 else 0
                            break
                        }
                        val ch = editable[start]
                        if (expectingHigh) {
                            if (!Character.isHighSurrogate(ch)) {
                                start = -1
                                break
                            }
                            remaining--
                            expectingHigh = false
                        } else if (!Character.isSurrogate(ch)) {
                            remaining--
                        } else if (Character.isHighSurrogate(ch)) {
                            // A high surrogate met first when walking backward has no low half
                            // after it, so the step fails.
                            start = -1
                            break
                        } else {
                            expectingHigh = true
                        }
                    }
                }
                // Step forward over `right` code points the same way
                var remainingForward = maxOf(right, 0)
                val lengthAfter = editable.length
                if (end < 0 || lengthAfter < end || remainingForward < 0) {
                    end = -1
                } else {
                    var expectingLow = false
                    while (remainingForward != 0) {
                        if (end >= lengthAfter) {
                            // Running past the end is clamped to the length unless a high
                            // surrogate is still waiting for its low half.
                            end = if (expectingLow) -1 else lengthAfter
                            break
                        }
                        val ch = editable[end]
                        if (expectingLow) {
                            if (!Character.isLowSurrogate(ch)) {
                                end = -1
                                break
                            }
                            remainingForward--
                            end++
                            expectingLow = false
                        } else if (!Character.isSurrogate(ch)) {
                            remainingForward--
                            end++
                        } else if (Character.isLowSurrogate(ch)) {
                            // A low surrogate met first when walking forward has no high half
                            // before it, so the step fails.
                            end = -1
                            break
                        } else {
                            end++
                            expectingLow = true
                        }
                    }
                }
                if (start == -1 || end == -1) return false
            } else {
                // The char-unit mode clamps to the text bounds without any surrogate checks; a
                // cursor at 5 with left 10 gives start 0.
                start = maxOf(start - left, 0)
                end = minOf(end + right, editable.length)
            }
            // Each overlapping SpanRange widens the range to its full extent, so a partly covered
            // span is deleted whole. Example: range [4,6] and span [2,8] delete [2,8].
            val spans = editable.getSpans(start, end, SpanRange::class.java)
            // If no span overlaps, nothing is deleted, even for a non-empty range.
            if (spans.isNullOrEmpty()) return false
            for (span in spans) {
                val spanStart = editable.getSpanStart(span)
                val spanEnd = editable.getSpanEnd(span)
                start = minOf(spanStart, start)
                end = maxOf(spanEnd, end)
            }
            val destStart = maxOf(start, 0)
            val destEnd = minOf(end, editable.length)
            // Wrapping the delete in a batch edit lets the editor see it as one change.
            editor.beginBatchEdit()
            editable.delete(destStart, destEnd)
            editor.endBatchEdit()
            return true
        }
        fun findByAlias(searchTitle: String?): ProfileEntry? {
            // A null or blank search returns null without scanning.
            if (searchTitle == null || TextUtils2.isBlank(searchTitle)) return null
            var result: ProfileEntry? = null
            val labelList = ProfileEntry.allEntries
            val iterator = Iterator2(0, labelList)
            // Entries are checked in allEntries order, the name before the aliases, and the first
            // match wins. Both sides are normalized again for every comparison, so "Foo_Bar"
            // matches an alias "foobar".
            outer@ while (iterator.hasNext()) {
                val entry = iterator.next() as ProfileEntry
                val internalTitle = entry.name
                if (ProfileInstallerHelper.normalizeAlias(searchTitle) == ProfileInstallerHelper.normalizeAlias(internalTitle)) {
                    result = entry
                    break@outer
                }
                val aliases = entry.aliases
                for (a in aliases) {
                    if (ProfileInstallerHelper.normalizeAlias(searchTitle) == ProfileInstallerHelper.normalizeAlias(a)) {
                        result = entry
                        break@outer
                    }
                }
            }
            return result
        }
    }

    /**
     * saveFile, moveFile and moveDirectory also pass this helper into their requests; the other
     * methods pass only their arguments.
     */
    suspend fun listDirectory(path: String) = CoroutineRunner.withContext(IoContext, ListDirectoryRequest(path))
    suspend fun createFile(path: String, options: CreateOptions) = CoroutineRunner.withContext(IoContext, CreateFileRequest(path, options))
    suspend fun copyFile(source: String, destination: String) = CoroutineRunner.withContext(IoContext, CopyFileRequest(source, destination))
    suspend fun copyDirectory(source: String, destination: String) = CoroutineRunner.withContext(IoContext, CopyDirectoryRequest(source, destination))
    suspend fun createDirectory(path: String, options: CreateOptions) = CoroutineRunner.withContext(IoContext, CreateDirectoryRequest(path, options))
    suspend fun getMetadata(path: String) = CoroutineRunner.withContext(IoContext, GetMetadataRequest(path))
    suspend fun deleteDirectory(path: String, options: DeleteOptions) = CoroutineRunner.withContext(IoContext, DeleteDirectoryRequest(path, options))
    suspend fun saveFile(path: String, options: SaveOptions) = CoroutineRunner.withContext(IoContext, SaveFileRequest(path, this, options))
    suspend fun deleteFile(path: String) = CoroutineRunner.withContext(IoContext, DeleteFileRequest(path))
    suspend fun moveFile(source: String, destination: String) = CoroutineRunner.withContext(IoContext, MoveFileRequest(source, destination, this))
    suspend fun moveDirectory(source: String, destination: String) = CoroutineRunner.withContext(IoContext, MoveDirectoryRequest(source, destination, this))
    suspend fun readFile(path: String, options: ReadOptions) = CoroutineRunner.withContext(IoContext, ReadFileRequest(path, options))
}
