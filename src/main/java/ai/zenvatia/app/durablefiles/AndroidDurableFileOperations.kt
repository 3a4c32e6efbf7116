/*
 * Implements the durable file primitives with Android's POSIX calls and treats anything other than
 * a real directory or regular file as unsafe. Symbolic links are never followed: paths are
 * classified with lstat, and descriptors are opened with O_NOFOLLOW. Reads and writes check fstat
 * on the open descriptor, so a file that is replaced or resized during the operation raises a
 * changed error. New files are created exclusively and fsynced, and hard links publish a file
 * without replacing an existing target. Every failure is thrown as HearitDurableFilesException
 * with a fixed code and only the file name.
 */
package ai.zenvatia.app.durablefiles

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructStat
import java.io.File
import java.io.FileDescriptor

internal class AndroidDurableFileOperations : DurableFileOperations {
    /**
     * Uses lstat, so a link is reported as SYMBOLIC_LINK rather than as its target. A missing path
     * gives null, and any other errno becomes an I/O failure.
     */
    override fun pathKind(path: File): DurablePathKind? =
        try {
            pathKind(Os.lstat(path.absolutePath))
        } catch (error: ErrnoException) {
            if (error.errno == OsConstants.ENOENT) {
                null
            } else {
                ioFailure("inspect", path, error)
            }
        }

    override fun ensureDirectory(path: File) {
        val kind = pathKind(path)
        if (kind == DurablePathKind.DIRECTORY) return
        // A non-null kind here means something other than a directory already holds the name, so
        // the method throws instead of calling mkdir.
        kind?.let { unsafePath(path, it) }
        try {
            Os.mkdir(path.absolutePath, DIRECTORY_MODE)
        } catch (error: ErrnoException) {
            // EEXIST is tolerated because the entry may appear between the check and mkdir. The
            // recheck below decides whether that entry is acceptable.
            if (error.errno != OsConstants.EEXIST) {
                ioFailure("create directory", path, error)
            }
        }
        val recheckedKind = pathKind(path)
        if (recheckedKind != DurablePathKind.DIRECTORY) {
            unsafePath(path, recheckedKind)
        }
        // Syncs the parent so the new directory entry is durable. A single-name relative File has
        // no parent, and then no sync happens.
        path.parentFile?.let(::syncDirectory)
    }

    override fun listDirectory(path: File): List<DurableDirectoryEntry> {
        // Checks the directory both before and after listing, so a directory swapped for another
        // kind during iteration is rejected.
        requireDirectory(path)
        val names = path.list()
            ?: throw HearitDurableFilesException(
                "HEARIT_DURABLE_FILES_DIRECTORY_UNREADABLE",
                "OTA recovery directory cannot be listed: ${path.name}",
            )
        val entries = ArrayList<DurableDirectoryEntry>(names.size)
        for (name in names) {
            // Any name that could escape the directory fails the whole listing rather than being
            // skipped.
            if (name == "." || name == ".." || name.contains('/')) {
                throw HearitDurableFilesException(
                    "HEARIT_DURABLE_FILES_UNSAFE_ENTRY",
                    "OTA recovery directory contains an invalid entry name",
                )
            }
            val entryPath = File(path, name)
            // Null means the entry was removed between the listing and the lstat.
            val kind = pathKind(entryPath) ?: ioChanged("list", entryPath)
            entries += DurableDirectoryEntry(name = name, kind = kind)
        }
        requireDirectory(path)
        return entries
    }

    override fun readRegularFile(path: File, maximumBytes: Int): ByteArray {
        var descriptor: FileDescriptor? = null
        try {
            descriptor = Os.open(
                path.absolutePath,
                OsConstants.O_RDONLY or OsConstants.O_CLOEXEC or OsConstants.O_NOFOLLOW,
                0,
            )
            // Measure the opened descriptor rather than the path.
            val before = Os.fstat(descriptor)
            if (pathKind(before) != DurablePathKind.REGULAR_FILE) {
                unsafePath(path, pathKind(before))
            }
            // The size is bounded before allocating. For example, maximumBytes 131072 with st_size
            // 131073 throws CONTENT_TOO_LARGE. A zero size yields an empty array, skips the loop
            // and still makes the EOF check.
            if (before.st_size < 0L || before.st_size > maximumBytes.toLong()) {
                throw HearitDurableFilesException(
                    "HEARIT_DURABLE_FILES_CONTENT_TOO_LARGE",
                    "OTA durable file exceeds the 128 KiB limit: ${path.name}",
                )
            }
            val bytes = ByteArray(before.st_size.toInt())
            var offset = 0
            while (offset < bytes.size) {
                // Short reads are looped over. A zero return means the file shrank after fstat.
                val read = Os.read(descriptor, bytes, offset, bytes.size - offset)
                if (read <= 0) ioChanged("read", path)
                offset += read
            }
            // A one-byte probe must hit EOF; any extra data means the file grew.
            if (Os.read(descriptor, ByteArray(1), 0, 1) != 0) ioChanged("read", path)
            val after = Os.fstat(descriptor)
            // The device, inode and size must match the first fstat, or the read is reported as
            // changed.
            if (
                pathKind(after) != DurablePathKind.REGULAR_FILE ||
                after.st_dev != before.st_dev ||
                after.st_ino != before.st_ino ||
                after.st_size != before.st_size
            ) {
                ioChanged("read", path)
            }
            return bytes
        } catch (error: ErrnoException) {
            // O_NOFOLLOW on a final link fails with ELOOP, which is reported as an unsafe link.
            // Exceptions thrown by the helpers inside the try are not ErrnoException, so they pass
            // through this catch unchanged.
            if (error.errno == OsConstants.ELOOP) {
                unsafePath(path, DurablePathKind.SYMBOLIC_LINK)
            }
            ioFailure("read", path, error)
        } finally {
            // The descriptor stays null if open failed, so close only runs on a descriptor that
            // was opened.
            descriptor?.let(::closeQuietly)
        }
    }

    @Throws(DurableFileAlreadyExistsException::class)
    override fun writeNewRegularFile(path: File, contents: ByteArray) {
        var descriptor: FileDescriptor? = null
        try {
            // O_CREAT with O_EXCL never overwrites: an existing name fails with EEXIST and is
            // mapped below to DurableFileAlreadyExistsException. The parent directory entry is not
            // synced here.
            descriptor = Os.open(
                path.absolutePath,
                OsConstants.O_WRONLY or OsConstants.O_CREAT or OsConstants.O_EXCL or
                    OsConstants.O_CLOEXEC or OsConstants.O_NOFOLLOW,
                FILE_MODE,
            )
            var offset = 0
            // Partial writes are looped over until every byte is written.
            while (offset < contents.size) {
                val written = Os.write(descriptor, contents, offset, contents.size - offset)
                if (written <= 0) ioChanged("write", path)
                offset += written
            }
            // File data is flushed before the size check, so a successful return means the
            // contents reached storage.
            Os.fsync(descriptor)
            val stat = Os.fstat(descriptor)
            if (
                pathKind(stat) != DurablePathKind.REGULAR_FILE ||
                stat.st_size != contents.size.toLong()
            ) {
                ioChanged("write", path)
            }
        } catch (error: ErrnoException) {
            if (error.errno == OsConstants.EEXIST) {
                throw DurableFileAlreadyExistsException(path)
            }
            if (error.errno == OsConstants.ELOOP) {
                unsafePath(path, DurablePathKind.SYMBOLIC_LINK)
            }
            ioFailure("write", path, error)
        } finally {
            descriptor?.let(::closeQuietly)
        }
    }

    override fun linkNoReplace(source: File, target: File): DurableLinkResult {
        val before = requireRegularFile(source)
        return try {
            // link fails with EEXIST instead of replacing, so an existing target is reported as
            // TARGET_EXISTS and left untouched.
            Os.link(source.absolutePath, target.absolutePath)
            val after = requireRegularFile(target)
            // The target must be the same device and inode as the source, or the name now refers
            // to some other file.
            if (before.st_dev != after.st_dev || before.st_ino != after.st_ino) {
                ioChanged("publish", target)
            }
            DurableLinkResult.LINKED
        } catch (error: ErrnoException) {
            when (error.errno) {
                OsConstants.EEXIST -> DurableLinkResult.TARGET_EXISTS
                // Permission, cross-device and unsupported-operation errors return UNSUPPORTED
                // rather than throwing. Every other errno is an I/O failure.
                OsConstants.EACCES,
                OsConstants.EPERM,
                OsConstants.EXDEV,
                OsConstants.ENOTSUP,
                OsConstants.EOPNOTSUPP -> DurableLinkResult.UNSUPPORTED
                else -> ioFailure("publish", target, error)
            }
        }
    }

    override fun unlinkRegularFile(path: File): Boolean {
        // A missing path returns false, and a path of any other kind throws before removal is
        // tried.
        val kind = pathKind(path) ?: return false
        if (kind != DurablePathKind.REGULAR_FILE) {
            unsafePath(path, kind)
        }
        return try {
            Os.remove(path.absolutePath)
            true
        } catch (error: ErrnoException) {
            // ENOENT here means the file vanished after the kind check; it is reported as false,
            // not as an error.
            if (error.errno == OsConstants.ENOENT) false else ioFailure("remove", path, error)
        }
    }

    override fun syncDirectory(path: File) {
        var descriptor: FileDescriptor? = null
        try {
            descriptor = Os.open(
                path.absolutePath,
                OsConstants.O_RDONLY or OsConstants.O_CLOEXEC or OsConstants.O_NOFOLLOW,
                0,
            )
            // Require the opened descriptor itself to be a directory.
            if (pathKind(Os.fstat(descriptor)) != DurablePathKind.DIRECTORY) {
                // Reports the kind from a fresh lstat, which may be null if the path has since
                // disappeared.
                unsafePath(path, pathKind(path))
            }
            Os.fsync(descriptor)
        } catch (error: ErrnoException) {
            if (error.errno == OsConstants.ELOOP) {
                unsafePath(path, DurablePathKind.SYMBOLIC_LINK)
            }
            ioFailure("sync directory", path, error)
        } finally {
            descriptor?.let(::closeQuietly)
        }
    }

    private fun requireDirectory(path: File) {
        val kind = pathKind(path)
        if (kind != DurablePathKind.DIRECTORY) {
            unsafePath(path, kind)
        }
    }

    /**
     * Returns the lstat result so that linkNoReplace can compare inode identity. Any errno,
     * including ENOENT, is treated as an I/O failure.
     */
    private fun requireRegularFile(path: File): StructStat {
        val stat = try {
            Os.lstat(path.absolutePath)
        } catch (error: ErrnoException) {
            ioFailure("inspect", path, error)
        }
        if (pathKind(stat) != DurablePathKind.REGULAR_FILE) {
            unsafePath(path, pathKind(stat))
        }
        return stat
    }

    /**
     * Sockets, FIFOs and device nodes all fall into OTHER, which every caller treats as unsafe.
     */
    private fun pathKind(stat: StructStat): DurablePathKind =
        when {
            OsConstants.S_ISREG(stat.st_mode) -> DurablePathKind.REGULAR_FILE
            OsConstants.S_ISDIR(stat.st_mode) -> DurablePathKind.DIRECTORY
            OsConstants.S_ISLNK(stat.st_mode) -> DurablePathKind.SYMBOLIC_LINK
            else -> DurablePathKind.OTHER
        }

    /**
     * The Nothing return type lets callers use these helpers in expressions, such as the elvis in
     * listDirectory.
     */
    private fun unsafePath(path: File, kind: DurablePathKind?): Nothing {
        throw HearitDurableFilesException(
            "HEARIT_DURABLE_FILES_UNSAFE_ENTRY",
            "OTA recovery path is not a real directory or regular file: ${path.name} ($kind)",
        )
    }

    private fun ioChanged(operation: String, path: File): Nothing {
        throw HearitDurableFilesException(
            "HEARIT_DURABLE_FILES_FILE_CHANGED",
            "OTA durable file changed during $operation: ${path.name}",
        )
    }

    private fun ioFailure(operation: String, path: File, cause: Throwable): Nothing {
        throw HearitDurableFilesException(
            "HEARIT_DURABLE_FILES_IO_FAILED",
            "Unable to $operation OTA durable path: ${path.name}",
            cause,
        )
    }

    /**
     * Close errors are swallowed so they cannot replace the result or the exception already in
     * flight.
     */
    private fun closeQuietly(descriptor: FileDescriptor) {
        try {
            Os.close(descriptor)
        } catch (_: ErrnoException) {
            // Close failures are ignored.
        }
    }

    private companion object {
        const val DIRECTORY_MODE = 0x1c0 // 0700
        const val FILE_MODE = 0x180 // 0600
    }
}
