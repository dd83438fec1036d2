/*
 * Kotlin Robolectric tests for reading content URIs through a ContentResolver wrapped in
 * CompatHolder, for chunked stream reading, and for the file operations on ProfileInstallerHelper.
 * A test provider answers from shared fields in the companion object, which holder() resets before
 * each use. Content results come back as Kotlin Result values, so failures are checked through
 * exceptionOrNull.
 */
package app.trial

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.EOFException
import java.io.File
import java.nio.file.DirectoryNotEmptyException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.FileSystemException
import java.nio.file.NoSuchFileException
import java.nio.file.NotDirectoryException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Content URIs over a registered provider, stream reading, and the file operations. */
@RunWith(RobolectricTestRunner::class)
class IoTest {
    @get:Rule val tmp = TemporaryFolder()
    private val uri = Uri.parse("content://io.test/x")
    private val utf8 = CharsetEncoding(Charsets.UTF_8)

    /**
     * Every answer comes from the companion fields. query and getType throw error when it is set,
     * and openFile opens file read-only.
     */
    class P : ContentProvider() {
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = error?.let { throw it } ?: rows
        override fun getType(u: Uri) = error?.let { throw it } ?: type
        override fun openFile(u: Uri, m: String) = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        override fun insert(u: Uri, v: ContentValues?) = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * Robolectric creates the provider instance, so tests steer it through these shared fields.
     */
    companion object {
        var rows: MatrixCursor? = null
        var type: String? = null
        var error: RuntimeException? = null
        var file: File? = null
    }

    private fun holder(text: String, vararg row: Pair<String, String?>): CompatHolder {
        Robolectric.setupContentProvider(P::class.java, "io.test")
        // The cursor has one column per pair and a single row only when pairs were given.
        // holder("") therefore gives a cursor with no columns and no rows.
        rows = MatrixCursor(row.map { it.first }.toTypedArray()).apply { if (row.isNotEmpty()) addRow(row.map { it.second }) }
        file = tmp.newFile().apply { writeText(text) }
        type = null
        error = null
        return CompatHolder(0, RuntimeEnvironment.getApplication().contentResolver)
    }

    @Test
    fun contentUriMetadata() = runBlocking<Unit> {
        val h = holder("hi", "_size" to "123", "datetaken" to "55", "date_added" to "9")
        type = "image/png"
        assertEquals(123L, h.readSize(uri).getOrThrow())
        // datetaken is preferred over date_added, so 55 wins over 9.
        assertEquals(55L, h.readDate(uri).getOrThrow())
        assertEquals("image/png", h.readType(uri, "x/y").getOrThrow())
        // Registers the stream on the resolver's shadow so that readStream reads "hi".
        shadowOf(h.target as ContentResolver).registerInputStream(uri, "hi".byteInputStream())
        var read = ""
        h.readStream(uri) { read = it.reader().readText() }.getOrThrow()
        assertEquals("hi", read)
    }

    @Test
    fun contentUriFallBacks() = runBlocking<Unit> {
        val h = holder("hello", "_size" to "abc", "date_added" to "7")
        // A non-numeric _size falls back to the opened file's length, 5 for "hello". Without
        // datetaken, date_added gives 7, and a null type gives the default "x/y".
        assertEquals(5L, h.readSize(uri).getOrThrow())
        assertEquals(7L, h.readDate(uri).getOrThrow())
        assertEquals("x/y", h.readType(uri, "x/y").getOrThrow())
        val nulls = holder("hello", "_size" to null, "datetaken" to null)
        assertEquals(5L, nulls.readSize(uri).getOrThrow())
        // Null column values give the file length for size and 0 for date. A cursor with no row
        // gives 0 for both.
        assertEquals(0L, nulls.readDate(uri).getOrThrow())
        val empty = holder("")
        assertEquals(0L, empty.readSize(uri).getOrThrow())
        assertEquals(0L, empty.readDate(uri).getOrThrow())
    }

    @Test
    fun contentUriErrorsRemapped() = runBlocking<Unit> {
        val h = holder("", "_size" to "abc")
        // Points the provider at a file that does not exist. Opening the stream then fails as
        // UriNotFoundException carrying the URI text, and so does the size lookup, since "abc"
        // forces a file read.
        file = File(tmp.root, "gone")
        val notFound = h.readStream(uri) {}.exceptionOrNull() as UriNotFoundException
        assertEquals(uri.toString(), notFound.message)
        assertTrue(h.readSize(uri).exceptionOrNull() is UriNotFoundException)
        error = UnsupportedOperationException()
        // An UnsupportedOperationException from the provider becomes UriUnsupportedException,
        // while any other exception is returned unchanged.
        assertTrue(h.readType(uri, "x/y").exceptionOrNull() is UriUnsupportedException)
        val other = IllegalStateException()
        error = other
        assertEquals(other, h.readDate(uri).exceptionOrNull())
    }

    @Test
    fun readString() = runBlocking<Unit> {
        val p = ProfileInstallerHelper(0)
        val f = tmp.newFile().apply { writeText("hello world") }.path
        // From offset 6 of "hello world", length 5 and length 0 both give "world". Offset 0 with
        // length 5 in Base64 encodes "hello".
        assertEquals("world", p.readFile(f, ReadOptions(utf8, 6, 5)))
        assertEquals("world", p.readFile(f, ReadOptions(utf8, 6, 0)))
        assertEquals("aGVsbG8=", p.readFile(f, ReadOptions(Base64Encoding, 0, 5)))
        // Offset 20 lies past the 11-byte file, so EOFException.
        assertThrows(EOFException::class.java) { runBlocking { p.readFile(f, ReadOptions(utf8, 20)) } }
        val zh = "中".repeat(3000)
        // Each 中 is 3 UTF-8 bytes, so 9000 bytes covers all 3000 characters.
        assertEquals(zh, p.readFile(tmp.newFile().apply { writeText(zh) }.path, ReadOptions(utf8, 0, 9000)))
    }

    @Test
    fun readChunks() = runBlocking<Unit> {
        val out = mutableListOf<String>()
        for (e in listOf(utf8, Base64Encoding)) {
            CompatUtils.readChunks("abcdefghij".byteInputStream(), ReadInChunksOptions(e, 4), 4) { out += it }
        }
        // With chunk size 4, UTF-8 gives "abcd", "efgh" and "ij". The Base64 chunks encode 6 and 4
        // source bytes, so only the last one needs padding.
        assertEquals(listOf("abcd", "efgh", "ij", "YWJjZGVm", "Z2hpag=="), out)
        var zh = ""
        // The 9 bytes of "中中中" split into chunks of 4, and the pieces must still join back into
        // whole characters.
        CompatUtils.readChunks("中中中".byteInputStream(), ReadInChunksOptions(utf8, 4), 4) { zh += it }
        assertEquals("中中中", zh)
    }

    @Test
    fun fileOperations() = runBlocking<Unit> {
        val p = ProfileInstallerHelper(0)
        val d = tmp.root.path
        p.createDirectory("$d/a/b", CreateOptions(true))
        p.createFile("$d/a/b/f", CreateOptions(false))
        p.saveFile("$d/a/b/f", SaveOptions("aGk=", Base64Encoding, false))
        p.saveFile("$d/a/b/f", SaveOptions("!", utf8, true))
        p.saveFile("$d/a/g", SaveOptions("new", utf8, false))
        // "aGk=" decodes to "hi", and the appended "!" makes the file 3 bytes.
        assertEquals(3L, p.getMetadata("$d/a/b/f").size())
        p.copyFile("$d/a/b/f", "$d/a/c")
        p.moveFile("$d/a/c", "$d/a/m")
        assertEquals("hi!", File("$d/a/m").readText())
        p.deleteFile("$d/a/m")
        assertEquals(listOf("f"), p.listDirectory("$d/a/b"))
        p.copyDirectory("$d/a/b", "$d/b2")
        p.moveDirectory("$d/b2", "$d/x/y")
        assertEquals("hi!", File("$d/x/y/f").readText())
        p.deleteDirectory("$d/a", DeleteOptions(true))
        // a was deleted recursively and b2 was moved to x/y, so x is the only entry left.
        assertEquals(listOf("x"), p.listDirectory(d))
    }

    @Test
    fun fileErrors() = runBlocking<Unit> {
        val p = ProfileInstallerHelper(0)
        val d = tmp.root.path
        val f = tmp.newFile("f").path
        // Runs the suspending block inside runBlocking so that assertThrows sees the exception it
        // throws.
        val fails = { e: Class<out Throwable>, block: suspend () -> Unit -> assertThrows(e) { runBlocking { block() } } }
        fails(NoSuchFileException::class.java) { p.readFile("$d/none", ReadOptions(utf8)) }
        fails(FileAlreadyExistsException::class.java) { p.createFile(f, CreateOptions(true)) }
        fails(NoSuchFileException::class.java) { p.createDirectory("$d/no/dir", CreateOptions(false)) }
        fails(NotDirectoryException::class.java) { p.listDirectory(f) }
        fails(FileSystemException::class.java) { p.deleteFile(d) }
        fails(DirectoryNotEmptyException::class.java) { p.deleteDirectory(d, DeleteOptions(false)) }
        // Moving into a directory that does not exist fails, and the source file must survive.
        fails(NoSuchFileException::class.java) { p.moveFile(f, "$d/no/f") }
        // Copying a directory onto itself is refused.
        fails(FileSystemException::class.java) { p.copyDirectory(d, d) }
        assertTrue(File(f).exists())
    }
}
