/*
 * Records a stream of 16 kHz mono 16-bit little-endian PCM into WAV segment files. Each segment is
 * written first as a ".wav.part" file with a zeroed 44-byte header, and is renamed to ".wav" only
 * after the real header is written and synced. Callers run start, then any number of append calls,
 * then finish. Append rolls over to a new segment whenever the per-segment byte limit is reached
 * and returns the segments it completed. All progress lives in the mutable fields below, so one
 * instance holds one capture at a time. The companion's recovery functions turn leftover ".part"
 * files into playable segments, or hand failing ones to a quarantine.
 */
package ai.zenvatia.app.blecapture

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

/**
 * The function parameters are called at fixed points: nowMs for file names and completion times,
 * beforeSegmentOpen just before a part file is created, and beforeSegmentFinalize after the part
 * is closed but before renamePart turns it into the final file; a false return from renamePart
 * fails finalization.
 */
class AtomicWavSegmentWriter(
    private val directory: File,
    private val segmentDurationMs: Long = DEFAULT_SEGMENT_DURATION_MS,
    private val nowMs: () -> Long = System::currentTimeMillis,
    private val renamePart: (File, File) -> Boolean = { source, destination -> source.renameTo(destination) },
    private val beforeSegmentOpen: (File, String, Int) -> Unit = { _, _, _ -> },
    private val beforeSegmentFinalize: (File, String, Int, Long, Long, String, Boolean) -> Unit = { _, _, _, _, _, _, _ -> },
) {
    // Null means no capture is active; start sets it to the sanitized id and finish clears it.
    private var captureId: String? = null
    // Zero-based index of the segment being written; it advances only after a successful rename.
    private var segmentIndex = 0
    // Can stay set while activeStream is null when finalizing failed, which finish treats as a
    // lost stream and leaves the part on disk.
    private var activeFile: File? = null
    private var activeStream: RandomAccessFile? = null
    // PCM bytes in the current segment, excluding the header.
    private var activePcmBytes = 0L
    private var lastSyncNs = 0L

    // With the default 300,000 ms and 32,000 bytes per second this is 300,000 * 32,000 / 1,000 =
    // 9,600,000 bytes per segment.
    private val maxPcmBytesPerSegment: Long
        get() = segmentDurationMs * (SAMPLE_RATE_HZ * CHANNEL_COUNT * BYTES_PER_SAMPLE) / 1_000L

    init {
        require(segmentDurationMs > 0L) { "segmentDurationMs must be positive" }
    }

    val isActive: Boolean get() = captureId != null

    // Fails if a capture is running, and resets the per-capture counters without opening a file,
    // so the first part appears only on the first non-empty append.
    fun start(requestedCaptureId: String) {
        check(!isActive) { "A capture is already active" }
        if (!directory.exists() && !directory.mkdirs()) {
            throw IOException("Cannot create recording directory: ${directory.absolutePath}")
        }
        captureId = sanitizeCaptureId(requestedCaptureId)
        segmentIndex = 0
        activePcmBytes = 0L
        lastSyncNs = 0L
    }

    // Requires an even byte count so every 16-bit sample lands whole, and a chunk may span
    // segments. Example: with 9,599,000 bytes already in the segment and 3,000 incoming, 1,000
    // bytes fill the segment, which is then finalized, and the remaining 2,000 go into a fresh
    // one.
    fun append(pcm16Le: ByteArray): List<CompletedWavSegment> {
        check(isActive) { "No active capture" }
        if (pcm16Le.isEmpty()) return emptyList()
        require(pcm16Le.size % 2 == 0) { "PCM byte count must be even" }

        val completed = mutableListOf<CompletedWavSegment>()
        var offset = 0
        while (offset < pcm16Le.size) {
            ensureSegment()
            val writable = minOf(
                maxPcmBytesPerSegment - activePcmBytes,
                (pcm16Le.size - offset).toLong(),
            ).toInt()
            activeStream!!.write(pcm16Le, offset, writable)
            activePcmBytes += writable
            offset += writable
            syncPeriodically()
            // Finalizing here rather than on the next call renames a full segment as soon as it
            // reaches the limit.
            if (activePcmBytes >= maxPcmBytesPerSegment) {
                completed += finalizeActiveSegment(
                    completionReason = SEGMENT_LIMIT_REASON,
                    terminal = false,
                )
            }
        }
        return completed
    }

    // Ends the capture: a segment holding data is finalized as terminal, and an empty part file is
    // deleted. The finally block clears the capture state even when finalizing throws.
    fun finish(completionReason: String = CAPTURE_STOP_REASON): CompletedWavSegment? {
        if (!isActive) return null
        require(completionReason.isNotBlank()) { "Completion reason is required" }
        return try {
            if (activePcmBytes > 0L) {
                // This happens when an earlier finalize failed after closing the stream; throwing
                // keeps the .part file for recovery instead of deleting it.
                if (activeStream == null) {
                    throw IOException("Active recording stream is unavailable; preserving its .part file")
                }
                finalizeActiveSegment(completionReason = completionReason, terminal = true)
            } else {
                closeAndDeleteEmptyPart()
                null
            }
        } finally {
            captureId = null
            closeActiveStreamQuietly()
            activeFile = null
            activePcmBytes = 0L
        }
    }

    // Opens a new part named from the capture id, a three-digit index and nowMs, for example
    // "abc_000_42.wav.part". Does nothing while a stream is open.
    private fun ensureSegment() {
        if (activeStream != null) return
        val currentCaptureId = checkNotNull(captureId)
        val currentIndex = segmentIndex
        val file = File(
            directory,
            String.format(
                Locale.US,
                "%s_%03d_%d.wav.part",
                currentCaptureId,
                currentIndex,
                nowMs(),
            ),
        )
        activeFile = file
        beforeSegmentOpen(file, currentCaptureId, currentIndex)
        val stream = RandomAccessFile(file, "rw")
        try {
            stream.setLength(0L)
            // Reserves the header space with zeros; the real header is written only once the final
            // PCM size is known.
            stream.write(ByteArray(WAV_HEADER_BYTES))
        } catch (failure: IOException) {
            stream.close()
            throw failure
        }
        activeStream = stream
        activePcmBytes = 0L
        lastSyncNs = System.nanoTime()
    }

    // Limits fd.sync to once per two seconds of System.nanoTime, so written PCM reaches storage
    // regularly without syncing on every append.
    private fun syncPeriodically() {
        val now = System.nanoTime()
        if (now - lastSyncNs >= SYNC_INTERVAL_NS) {
            activeStream?.fd?.sync()
            lastSyncNs = now
        }
    }

    // Writes the true header over the placeholder, syncs and closes, then renames the part to its
    // final name. The first I/O failure from writing or closing is rethrown before the hook and
    // rename run. That leaves activeFile and activePcmBytes set, so finish can keep the part.
    private fun finalizeActiveSegment(
        completionReason: String,
        terminal: Boolean,
    ): CompletedWavSegment {
        val stream = checkNotNull(activeStream)
        val source = checkNotNull(activeFile)
        val pcmBytes = activePcmBytes
        val currentCaptureId = checkNotNull(captureId)
        val currentIndex = segmentIndex
        val completedAt = nowMs()
        var closeFailure: IOException? = null
        try {
            stream.seek(0L)
            stream.write(wavHeader(pcmBytes))
            stream.fd.sync()
        } catch (failure: IOException) {
            closeFailure = failure
        } finally {
            try {
                stream.close()
            } catch (failure: IOException) {
                if (closeFailure == null) closeFailure = failure
            }
            // Cleared whether or not closing worked, so ensureSegment will not reuse a closed
            // stream.
            activeStream = null
        }

        val finalFile = File(source.parentFile, source.name.removeSuffix(".part"))
        if (closeFailure != null) throw closeFailure
        beforeSegmentFinalize(
            source,
            currentCaptureId,
            currentIndex,
            pcmBytes,
            completedAt,
            completionReason,
            terminal,
        )
        if (!renamePart(source, finalFile)) {
            throw IOException("Cannot atomically finalize recording: ${source.absolutePath}")
        }
        activeFile = null
        activePcmBytes = 0L
        segmentIndex += 1
        return CompletedWavSegment(
            file = finalFile,
            captureId = currentCaptureId,
            segmentIndex = currentIndex,
            pcmBytes = pcmBytes,
            durationMs = pcmBytes.durationMs(),
            completionReason = completionReason,
            terminal = terminal,
            completedAt = completedAt,
        )
    }

    // Used only when no PCM was written, so the part holds at most the zero header.
    private fun closeAndDeleteEmptyPart() {
        closeActiveStreamQuietly()
        activeFile?.delete()
        activeFile = null
        activePcmBytes = 0L
    }

    private fun closeActiveStreamQuietly() {
        try {
            activeStream?.close()
        } catch (_: IOException) {
            // Close failures are ignored; the .part file is left in place.
        } finally {
            activeStream = null
        }
    }

    companion object {
        const val SAMPLE_RATE_HZ = 16_000
        const val CHANNEL_COUNT = 1
        const val BYTES_PER_SAMPLE = 2
        const val DEFAULT_SEGMENT_DURATION_MS = 5L * 60L * 1_000L
        const val WAV_HEADER_BYTES = 44

        private const val SYNC_INTERVAL_NS = 2_000_000_000L
        private const val SEGMENT_LIMIT_REASON = "segment_limit"
        private const val CAPTURE_STOP_REASON = "capture_stop"
        private const val PROCESS_RECOVERY_REASON = "process_recovery"

        fun recoverInterruptedSegments(directory: File): List<CompletedWavSegment> =
            recoverInterruptedSegmentsIsolated(directory).recovered

        /**
         * Recovers every .wav.part in the directory in name order, which keeps one capture's
         * segments in index order because the index is zero-padded. A listing error counts as one
         * failure. Each part whose recovery throws is passed to the quarantine and counted as
         * isolated or failed from its boolean result.
         */
        fun recoverInterruptedSegmentsIsolated(
            directory: File,
        ): InterruptedWavRecoveryResult {
            if (!directory.exists()) {
                return InterruptedWavRecoveryResult(
                    recovered = emptyList(),
                    isolated = 0,
                    failed = 0,
                )
            }
            val parts = try {
                directory.listFiles { file -> file.isFile && file.name.endsWith(".wav.part") }
                    .orEmpty()
                    .sortedBy { it.name }
            } catch (_: RuntimeException) {
                return InterruptedWavRecoveryResult(
                    recovered = emptyList(),
                    isolated = 0,
                    failed = 1,
                )
            }
            val quarantine = RecordingRecoveryQuarantine(directory)
            val recovered = mutableListOf<CompletedWavSegment>()
            var isolatedCount = 0
            var failedCount = 0
            parts.forEach { part ->
                try {
                    recoverInterruptedSegment(part)?.let(recovered::add)
                } catch (_: Exception) {
                    if (quarantine.isolateInterruptedPart(part)) isolatedCount += 1
                    else failedCount += 1
                }
            }
            return InterruptedWavRecoveryResult(
                recovered = recovered,
                isolated = isolatedCount,
                failed = failedCount,
            )
        }

        /**
         * Returns null if the path is not a regular file. Example: a 1,045-byte part has 1,001 PCM
         * bytes, trimmed to 1,000 so no half sample remains; the file is truncated to 1,044 bytes,
         * given a matching header, synced and renamed. A part with no whole sample is deleted
         * instead.
         */
        fun recoverInterruptedSegment(partFile: File): CompletedWavSegment? {
            require(partFile.name.endsWith(".wav.part")) {
                "Interrupted recording must end with .wav.part"
            }
            if (!partFile.isFile) return null
            val identity = captureIdentityFromPartName(partFile.name)
            val pcmBytes = partFile.length() - WAV_HEADER_BYTES
            val evenPcmBytes = pcmBytes - pcmBytes.mod(BYTES_PER_SAMPLE)
            if (evenPcmBytes <= 0L) {
                partFile.delete()
                return null
            }
            RandomAccessFile(partFile, "rw").use { stream ->
                stream.setLength(WAV_HEADER_BYTES + evenPcmBytes)
                stream.seek(0L)
                stream.write(wavHeader(evenPcmBytes))
                stream.fd.sync()
            }
            val finalFile = File(partFile.parentFile, partFile.name.removeSuffix(".part"))
            if (!partFile.renameTo(finalFile)) {
                throw IOException("Cannot recover interrupted recording: ${partFile.absolutePath}")
            }
            // A lastModified of zero means the time could not be read, so the current time is
            // used.
            val completedAt = finalFile.lastModified().takeIf { it > 0L }
                ?: System.currentTimeMillis()
            // Names that do not match the part pattern yield an empty capture id and segment index
            // -1.
            return CompletedWavSegment(
                file = finalFile,
                captureId = identity?.first.orEmpty(),
                segmentIndex = identity?.second ?: -1,
                pcmBytes = evenPcmBytes,
                durationMs = evenPcmBytes.durationMs(),
                completionReason = PROCESS_RECOVERY_REASON,
                terminal = true,
                completedAt = completedAt,
                recovered = true,
            )
        }

        /**
         * The greedy first group lets capture ids contain underscores, since the index and
         * timestamp are anchored at the end: "my_cap_002_42.wav.part" gives ("my_cap", 2).
         */
        private fun captureIdentityFromPartName(name: String): Pair<String, Int>? {
            val match = CAPTURE_PART_PATTERN.matchEntire(name)
                ?: return null
            val index = match.groupValues[2].toIntOrNull() ?: return null
            return match.groupValues[1] to index
        }

        private val CAPTURE_PART_PATTERN =
            Regex("""^(.+)_([0-9]{3})_[0-9]+\.wav\.part$""")

        /**
         * Replaces each character outside letters, digits, dot, underscore and hyphen with an
         * underscore and keeps at most 80 characters, so "a b/c" becomes "a_b_c".
         */
        internal fun sanitizeCaptureId(value: String): String =
            value.replace(Regex("[^A-Za-z0-9._-]"), "_")
                .take(80)
                .ifBlank { "capture" }

        /**
         * At 32,000 bytes per second, 48,000 bytes gives 1,500 ms; integer division drops
         * fractions.
         */
        private fun Long.durationMs(): Long =
            this * 1_000L / (SAMPLE_RATE_HZ * CHANNEL_COUNT * BYTES_PER_SAMPLE)

        /**
         * Builds the standard 44-byte PCM WAV header. The RIFF size is 36 plus the data size
         * because it excludes the first 8 bytes, and the limit keeps that field within an unsigned
         * 32-bit value. Byte rate, block align and bit depth follow from the companion constants:
         * 32,000, 2 and 16.
         */
        private fun wavHeader(pcmBytes: Long): ByteArray {
            require(pcmBytes <= 0xFFFF_FFFFL - 36L) { "WAV segment is too large" }
            return ByteBuffer.allocate(WAV_HEADER_BYTES)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".toByteArray(Charsets.US_ASCII))
                .putInt((36L + pcmBytes).toInt())
                .put("WAVE".toByteArray(Charsets.US_ASCII))
                .put("fmt ".toByteArray(Charsets.US_ASCII))
                .putInt(16)
                .putShort(1)
                .putShort(CHANNEL_COUNT.toShort())
                .putInt(SAMPLE_RATE_HZ)
                .putInt(SAMPLE_RATE_HZ * CHANNEL_COUNT * BYTES_PER_SAMPLE)
                .putShort((CHANNEL_COUNT * BYTES_PER_SAMPLE).toShort())
                .putShort((BYTES_PER_SAMPLE * 8).toShort())
                .put("data".toByteArray(Charsets.US_ASCII))
                .putInt(pcmBytes.toInt())
                .array()
        }
    }
}
