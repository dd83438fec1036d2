/*
 * Each request class is a suspendable function value that does one file-system operation on string
 * paths when invoked, and none of them reads the scope argument. Most first pass the path through
 * existing, so a missing path or a file where a directory is wanted (or the reverse) fails with
 * the matching NIO exception before anything changes. Saving and both moves pass their create,
 * copy and delete steps to the ProfileInstallerHelper owner instead of doing them inline. The
 * option classes carry the per-call flags and the data to write.
 */
package app.trial

import android.util.Base64
import java.io.File
import java.io.FileOutputStream
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.NotDirectoryException
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import kotlinx.coroutines.CoroutineScope

/**
 * With recursive true, the create requests first build any missing parent directories.
 */
class CreateOptions(val recursive: Boolean)

class DeleteOptions(val recursive: Boolean)

/**
 * data is encoded text when encoding is a CharsetEncoding and Base64 otherwise. With append true
 * the bytes go after the file's current end; with false the file is truncated first.
 */
class SaveOptions(val data: String, val encoding: ReadOptionsEncoding, val append: Boolean)

/** The file (dir false) or directory (dir true) at path, or does-not-exist / file-directory mix. */
internal fun existing(path: String, dir: Boolean): Path {
    val p = Paths.get(path)
    if (!Files.exists(p)) throw NoSuchFileException(path)
    /**
     * For example, existing("/x", true) on a regular file throws NotDirectoryException, and
     * existing("/x", false) on a directory throws FileSystemException with the reason "Is a
     * directory".
     */
    if (Files.isDirectory(p) != dir) throw if (dir) NotDirectoryException(path) else FileSystemException(path, null, "Is a directory")
    return p
}

/** Reads a file. */
class ReadFileRequest(private val path: String, private val options: ReadOptions) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String =
        Files.newInputStream(existing(path, false)).use { CompatUtils.readString(it, options) }
}

/** Lists a directory's entry names. */
class ListDirectoryRequest(private val path: String) : suspend (CoroutineScope) -> List<String> {
    /**
     * The result holds entry names only, not full paths, and File.list gives no fixed order.
     */
    override suspend fun invoke(scope: CoroutineScope): List<String> = existing(path, true).toFile().list()!!.toList()
}

/** Gets a file's or directory's metadata. */
class GetMetadataRequest(private val path: String) : suspend (CoroutineScope) -> BasicFileAttributes {
    /**
     * This request skips existing, so both files and directories are accepted. A missing path
     * fails inside readAttributes with NoSuchFileException.
     */
    override suspend fun invoke(scope: CoroutineScope): BasicFileAttributes =
        Files.readAttributes(Paths.get(path), BasicFileAttributes::class.java)
}

/** Deletes a file. */
class DeleteFileRequest(private val path: String) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = Files.delete(existing(path, false))
}

/** Creates a file; recursive creates missing parents. */
class CreateFileRequest(private val path: String, private val options: CreateOptions) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val p = Paths.get(path)
        // createDirectories leaves parents that already exist alone. Without recursive, a missing
        // parent makes createFile throw NoSuchFileException, and an existing file makes it throw
        // FileAlreadyExistsException.
        if (options.recursive) Files.createDirectories(p.parent)
        Files.createFile(p)
    }
}

/** Creates a directory; recursive creates missing parents. */
class CreateDirectoryRequest(private val path: String, private val options: CreateOptions) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val p = Paths.get(path)
        if (options.recursive) Files.createDirectories(p.parent)
        // createDirectory throws FileAlreadyExistsException when anything already exists at the
        // path.
        Files.createDirectory(p)
    }
}

/** Deletes a directory; recursive deletes its contents too. */
class DeleteDirectoryRequest(private val path: String, private val options: DeleteOptions) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Without recursive, Files.delete throws DirectoryNotEmptyException if the directory still
        // has entries.
        val dir = existing(path, true)
        if (options.recursive) {
            // deleteRecursively returns false as soon as some entry can't be removed, and entries
            // already removed stay gone, so this exception can follow a partial delete.
            if (!dir.toFile().deleteRecursively()) throw FileSystemException(path, null, "Not all deleted")
        } else Files.delete(dir)
    }
}

/** Saves data to a file, creating the file first when missing. */
class SaveFileRequest(
    private val path: String,
    private val owner: ProfileInstallerHelper,
    private val options: SaveOptions
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The owner is asked to create the file with recursive false, so a missing parent
        // directory is not created.
        if (!File(path).exists()) owner.createFile(path, CreateOptions(false))
        val encoding = options.encoding
        // For example, "hi" with a UTF-8 CharsetEncoding gives two bytes. Base64 data that can't
        // be decoded makes Base64.decode throw IllegalArgumentException before the file is opened.
        val bytes = if (encoding is CharsetEncoding) options.data.toByteArray(encoding.charset)
        else Base64.decode(options.data, Base64.DEFAULT)
        // use closes the stream even when write throws.
        FileOutputStream(path, options.append).use { it.write(bytes) }
    }
}

/** Copies a file. */
class CopyFileRequest(private val source: String, private val destination: String) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // REPLACE_EXISTING overwrites a file at the destination, but a non-empty directory there
        // still makes the copy throw DirectoryNotEmptyException. The destination's parent must
        // already exist.
        Files.copy(existing(source, false), Paths.get(destination), StandardCopyOption.REPLACE_EXISTING)
    }
}

/** Copies a directory. */
class CopyDirectoryRequest(private val source: String, private val destination: String) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val dir = existing(source, true).toFile()
        // A copy onto itself or into itself would delete or endlessly nest what it reads.
        if (File(destination).canonicalFile.startsWith(dir.canonicalFile)) {
            throw FileSystemException(source, destination, "Destination is inside the source")
        }
        // overwrite true replaces destination files that clash with source entries. The default
        // error handler throws on the first failure, and anything copied before that stays.
        dir.copyRecursively(File(destination), true)
    }
}

/** Moves a file; when rename fails, copies then deletes. */
class MoveFileRequest(
    private val source: String,
    private val destination: String,
    private val owner: ProfileInstallerHelper
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // renameTo returns false instead of throwing, for example across file systems. The source
        // is deleted only after copyFile returns, so a failed copy keeps the source.
        if (!existing(source, false).toFile().renameTo(File(destination))) {
            owner.copyFile(source, destination)
            owner.deleteFile(source)
        }
    }
}

/** Moves a directory; when rename fails, copies then deletes. */
class MoveDirectoryRequest(
    private val source: String,
    private val destination: String,
    private val owner: ProfileInstallerHelper
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The recursive delete of the source runs only after copyDirectory returns without
        // throwing.
        if (!existing(source, true).toFile().renameTo(File(destination))) {
            owner.copyDirectory(source, destination)
            owner.deleteDirectory(source, DeleteOptions(true))
        }
    }
}
