/*
 * Moves a recording file into isolated/interrupted or isolated/unattributed under the recording
 * directory, picking a free name so no existing file is replaced. Both public methods share one
 * path. It returns false if the file's parent is not recordingDirectory, if the folder can't be
 * made, if no name is free, if the move fails, or on a RuntimeException. File.renameTo is the
 * default move.
 */
package ai.zenvatia.app.blecapture

import java.io.File

/** Moves recording recovery candidates into an isolated subdirectory of the recording directory. */
internal class RecordingRecoveryQuarantine(
    private val recordingDirectory: File,
    private val moveFile: (File, File) -> Boolean = { source, destination -> source.renameTo(destination) },
) {
    fun isolateInterruptedPart(file: File): Boolean = isolate(file, INTERRUPTED_DIRECTORY)

    fun isolateUnattributedWav(file: File): Boolean = isolate(file, UNATTRIBUTED_DIRECTORY)

    private fun isolate(file: File, category: String): Boolean = try {
        if (!file.isFile || file.parentFile != recordingDirectory) {
            false
        } else {
            val directory = File(File(recordingDirectory, ISOLATION_DIRECTORY), category)
            if (directory.exists() || directory.mkdirs()) {
                val destination = availableDestination(directory, file.name)
                    ?: return false
                moveFile(file, destination)
            } else {
                false
            }
        }
    } catch (e: RuntimeException) {
        false
    }

    private fun availableDestination(directory: File, filename: String): File? {
        val direct = File(directory, filename)
        if (!direct.exists()) return direct
        // A taken name gets a numeric suffix, from a.wav.1 up to a.wav.1000; if every one exists,
        // the result is null.
        for (suffix in 1..MAX_COLLISION_SUFFIX) {
            val candidate = File(directory, "$filename.$suffix")
            if (!candidate.exists()) return candidate
        }
        return null
    }

    companion object {
        private const val ISOLATION_DIRECTORY = "isolated"
        private const val INTERRUPTED_DIRECTORY = "interrupted"
        private const val UNATTRIBUTED_DIRECTORY = "unattributed"
        private const val MAX_COLLISION_SUFFIX = 1000
    }
}
