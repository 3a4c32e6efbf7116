/*
 * Defines the file primitives for durable OTA recovery storage, implemented above with Android
 * system calls. Writes create only new files, and linking publishes without replacing an existing
 * target.
 */
package ai.zenvatia.app.durablefiles

import java.io.File

internal interface DurableFileOperations {
    fun pathKind(path: File): DurablePathKind?
    fun ensureDirectory(path: File)
    fun listDirectory(path: File): List<DurableDirectoryEntry>
    fun readRegularFile(path: File, maximumBytes: Int): ByteArray
    @Throws(DurableFileAlreadyExistsException::class)
    fun writeNewRegularFile(path: File, contents: ByteArray)
    fun linkNoReplace(source: File, target: File): DurableLinkResult
    fun unlinkRegularFile(path: File): Boolean
    fun syncDirectory(path: File)
}
