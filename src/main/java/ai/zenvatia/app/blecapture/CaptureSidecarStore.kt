/*
 * Keeps a small properties-file sidecar next to each WAV capture segment, so a segment can move
 * from OPEN to READY to ACKED and its state survives a process restart. A writer calls
 * writeBeforeSegment when a .wav.part file starts and markReadyBeforeFinalize once the PCM length
 * is known. A consumer lists segments with pendingCompleted or recoverPending, then calls
 * acknowledge with an event ID. That call writes an .acked tombstone and deletes the active
 * sidecar. Every public method holds one lock shared by all instances, and every write goes
 * through writeAtomic, which syncs a temp file and then renames it.
 */
package ai.zenvatia.app.blecapture

import ai.zenvatia.app.blecapture.AtomicWavSegmentWriter.Companion.WAV_HEADER_BYTES
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.Properties
import java.util.UUID

/**
 * The event ID source, the rename step and the clock are constructor parameters, so the defaults
 * can be replaced. renameTemp must return false when the move fails, because writeAtomic turns
 * false into an IOException.
 */
internal class CaptureSidecarStore(
    private val directory: File,
    private val newEventId: () -> String = { UUID.randomUUID().toString() },
    private val renameTemp: (File, File) -> Boolean = { source, target ->
        source.renameTo(target)
    },
    private val nowMs: () -> Long = System::currentTimeMillis
) {
    // Calling this again is harmless: if a sidecar already exists for the segment, it is returned
    // after an identity check and no new event ID is created. For example, part "s.wav.part" maps
    // to WAV "s.wav" and to sidecar "s.wav.capture.properties".
    fun writeBeforeSegment(
        wavPartFile: File,
        captureId: String,
        segmentIndex: Int,
        captureContextJson: String
    ): CaptureSidecar = synchronized(FILE_LOCK) {
        // These checks throw IllegalArgumentException, while a conflict with an existing file
        // throws IOException.
        require(captureId.isNotBlank()) { "Capture ID is required" }
        require(segmentIndex >= 0) { "Segment index must not be negative" }
        require(captureContextJson.isNotBlank()) { "Capture context is required" }
        ensureDirectory()
        // Rejects any name that does not end in .wav.part before a path is derived from it.
        val wavFile = completedWavForPart(wavPartFile)
        val sidecarFile = sidecarForWav(wavFile)
        if (sidecarFile.exists()) {
            // read returns null for a file it cannot parse, and that case throws rather than
            // overwriting the file with a new event ID.
            return read(sidecarFile)
                ?.also {
                    requireSameIdentity(
                        sidecar = it,
                        captureId = captureId,
                        segmentIndex = segmentIndex,
                        captureContextJson = captureContextJson
                    )
                }
                ?: throw IOException("Existing capture sidecar is invalid: ${sidecarFile.absolutePath}")
        }
        // The trimmed ID must be unique across both active sidecars and acked tombstones, which
        // takes a scan of the directory on each new segment.
        val eventId = newEventId().trim()
        if (eventId.isEmpty() || eventId.length > MAX_EVENT_ID_LENGTH || eventIdExists(eventId)) {
            throw IOException("Capture sidecar event ID is invalid or duplicated")
        }
        val sidecar = CaptureSidecar(
            eventId = eventId,
            captureId = captureId,
            segmentIndex = segmentIndex,
            captureContextJson = captureContextJson,
            state = CaptureSidecarState.OPEN,
            completionReason = null,
            terminal = null,
            completedAt = null,
            pcmBytes = null,
            sidecarFile = sidecarFile,
            wavFile = wavFile
        )
        writeAtomic(sidecar)
        sidecar
    }

    // Moves an OPEN sidecar to READY with its completion facts. A repeat call with the same facts
    // returns the stored sidecar, while different facts or an ACKED sidecar throw IOException.
    // pcmBytes must be positive and even, so 32000 passes and 32001 is rejected.
    fun markReadyBeforeFinalize(
        wavPartFile: File,
        captureId: String,
        segmentIndex: Int,
        captureContextJson: String,
        completionReason: String,
        terminal: Boolean,
        pcmBytes: Long,
        completedAt: Long
    ): CaptureSidecar = synchronized(FILE_LOCK) {
        // The trimmed reason is what gets stored, so a retry that differs only in surrounding
        // spaces still compares equal.
        val normalizedReason = completionReason.trim()
        require(normalizedReason.isNotEmpty() && normalizedReason.length <= MAX_COMPLETION_REASON_LENGTH) {
            "A valid completion reason is required"
        }
        require(pcmBytes > 0L && pcmBytes % 2L == 0L) {
            "PCM byte count must be a positive whole sample"
        }
        require(completedAt > 0L) { "Completion time must be positive" }
        val wavFile = completedWavForPart(wavPartFile)
        val sidecarFile = sidecarForWav(wavFile)
        // Unlike writeBeforeSegment, this never creates a sidecar, so writeBeforeSegment must have
        // run for the same part file first.
        val existing = read(sidecarFile)
            ?: throw IOException("Capture sidecar is unavailable: ${sidecarFile.absolutePath}")
        requireSameIdentity(existing, captureId, segmentIndex, captureContextJson)
        if (existing.state == CaptureSidecarState.ACKED) {
            throw IOException("An acknowledged capture sidecar cannot become ready")
        }
        // The copy keeps the event ID and both file paths; only the state and the four completion
        // facts change.
        val ready = existing.copy(
            state = CaptureSidecarState.READY,
            completionReason = normalizedReason,
            terminal = terminal,
            completedAt = completedAt,
            pcmBytes = pcmBytes
        )
        when (existing.state) {
            CaptureSidecarState.OPEN -> {
                writeAtomic(ready)
                ready
            }

            CaptureSidecarState.READY -> {
                // ready was copied from existing with new completion facts, so a mismatch means a
                // retry tried to record different facts.
                if (existing != ready) {
                    throw IOException("Ready capture sidecar metadata cannot be changed")
                }
                existing
            }

            CaptureSidecarState.ACKED -> {
                throw IOException("An acknowledged capture sidecar cannot become ready")
            }
        }
    }

    // Takes the finished WAV path, not the part path, and returns null when the sidecar is missing
    // or invalid.
    fun readForWav(wavFile: File): CaptureSidecar? = synchronized(FILE_LOCK) {
        read(sidecarForWav(wavFile))
    }

    // Unlike recoverPending, this never turns OPEN sidecars into READY ones, and it skips
    // unreadable files without counting them. Its only writes are the tombstone cleanup.
    fun pendingCompleted(): List<CaptureSidecar> = synchronized(FILE_LOCK) {
        cleanupAcknowledgedFiles()
        if (!directory.exists()) {
            return emptyList()
        }
        val acknowledgedEventIds = acknowledgedEventIds()
        val activeSidecars = activeSidecarFiles().mapNotNull(::read)
        // Every file that shares an event ID with another is left out entirely, not just the later
        // copies.
        val duplicateEventIds = activeSidecars
            .groupingBy { sidecar -> sidecar.eventId }
            .eachCount()
            .filterValues { count -> count > 1 }
            .keys
        activeSidecars.filter { sidecar ->
            sidecar.state == CaptureSidecarState.READY &&
                sidecar.eventId !in acknowledgedEventIds &&
                sidecar.eventId !in duplicateEventIds &&
                validReadyPair(sidecar)
        }
    }

    // Sorts every active sidecar into three groups: valid READY pending, failed, or incomplete.
    // Failed covers unreadable files, every file with a duplicate ID, and pairs whose audio does
    // not match. Incomplete covers OPEN sidecars with no usable audio and READY ones with no WAV
    // yet. OPEN sidecars that do have audio are rewritten as READY.
    fun recoverPending(): CaptureRecoveryResult = synchronized(FILE_LOCK) {
        cleanupAcknowledgedFiles()
        if (!directory.exists()) {
            return CaptureRecoveryResult(
                pending = emptyList(),
                failedCount = 0,
                incompleteCount = 0
            )
        }
        val acknowledgedEventIds = acknowledgedEventIds()
        val activeSidecars = activeSidecarFiles().map { sidecarFile ->
            sidecarFile to read(sidecarFile)
        }
        val corruptCount = activeSidecars.count { (_, sidecar) -> sidecar == null }
        val duplicateEventIds = activeSidecars
            .mapNotNull { (_, sidecar) -> sidecar }
            .groupingBy { sidecar -> sidecar.eventId }
            .eachCount()
            .filterValues { count -> count > 1 }
            .keys
        // Counts files, not IDs: two files that share one event ID add 2. An unreadable file gives
        // a null ID, which is never in the set.
        val duplicateCount = activeSidecars.count { (_, sidecar) ->
            sidecar?.eventId in duplicateEventIds
        }
        var mutableCorrupt = corruptCount + duplicateCount
        var mutableDeferred = 0
        val validSidecars = mutableListOf<CaptureSidecar>()
        for ((_, sidecar) in activeSidecars) {
            sidecar ?: continue
            // Acknowledged or ACKED entries are skipped without being counted as pending, failed
            // or incomplete.
            if (
                sidecar.eventId in acknowledgedEventIds ||
                sidecar.eventId in duplicateEventIds ||
                sidecar.state == CaptureSidecarState.ACKED
            ) {
                continue
            }
            try {
                var effectiveSidecar = sidecar
                // The part path is the finished WAV path with .part appended, which is the reverse
                // of completedWavForPart.
                val partFile = File("${sidecar.wavFile.absolutePath}.part")
                if (sidecar.state == CaptureSidecarState.OPEN) {
                    // recoverOpenSidecar can write the sidecar as READY, and if that write fails,
                    // the IOException is counted as failed below.
                    val repaired = recoverOpenSidecar(sidecar, partFile)
                    if (repaired == null) {
                        mutableDeferred += 1
                        continue
                    }
                    effectiveSidecar = repaired
                }
                // Only when the WAV is absent and a part exists: the segment details returned by
                // AtomicWavSegmentWriter must name the same capture, segment and PCM length, or
                // the sidecar counts as failed.
                if (!effectiveSidecar.wavFile.isFile && partFile.isFile) {
                    val recoveredPart = AtomicWavSegmentWriter.recoverInterruptedSegment(partFile)
                    if (
                        recoveredPart == null ||
                        recoveredPart.captureId != effectiveSidecar.captureId ||
                        recoveredPart.segmentIndex != effectiveSidecar.segmentIndex ||
                        recoveredPart.pcmBytes != effectiveSidecar.pcmBytes
                    ) {
                        mutableCorrupt += 1
                        continue
                    }
                }
                // If there is still no finished WAV after that step, the segment is counted as
                // incomplete, not failed.
                if (!effectiveSidecar.wavFile.isFile) {
                    mutableDeferred += 1
                    continue
                }
                // The WAV header's data size must equal the pcmBytes stored in the sidecar.
                if (validReadyPair(effectiveSidecar)) {
                    validSidecars += effectiveSidecar
                } else {
                    mutableCorrupt += 1
                }
            } catch (_: IOException) {
                mutableCorrupt += 1
            } catch (_: IllegalArgumentException) {
                mutableCorrupt += 1
            }
        }
        // Sorting by sidecar file name gives a stable order across runs.
        CaptureRecoveryResult(
            pending = validSidecars.sortedBy { it.sidecarFile.name },
            failedCount = mutableCorrupt,
            incompleteCount = mutableDeferred
        )
    }

    // Hands every .wav file that has no sidecar in any form to RecordingRecoveryQuarantine. A
    // failed directory listing is reported as one failure. Unlike the other readers, this does not
    // run the tombstone cleanup first.
    fun quarantineUnattributedWavs(): UnattributedWavQuarantineResult = synchronized(FILE_LOCK) {
        if (!directory.exists()) {
            return UnattributedWavQuarantineResult(quarantinedCount = 0, failedCount = 0)
        }
        // RuntimeException covers a SecurityException from listFiles, and orEmpty covers a null
        // result.
        val wavFiles = try {
            directory.listFiles { file -> file.isFile && file.name.endsWith(WAV_SUFFIX) }
                .orEmpty()
                .sortedBy { it.name }
        } catch (_: RuntimeException) {
            return UnattributedWavQuarantineResult(quarantinedCount = 0, failedCount = 1)
        }
        val quarantine = RecordingRecoveryQuarantine(directory)
        var quarantinedCount = 0
        var failedCount = 0
        wavFiles
            .filterNot(::hasPersistedSidecarState)
            .forEach { wavFile ->
                if (quarantine.isolateUnattributedWav(wavFile)) {
                    quarantinedCount += 1
                } else {
                    failedCount += 1
                }
            }
        UnattributedWavQuarantineResult(
            quarantinedCount = quarantinedCount,
            failedCount = failedCount
        )
    }

    // Returns true when the ID is acknowledged now or was already acknowledged. It returns false
    // for a blank ID, a missing directory, an unknown ID, or a sidecar that is not READY with a
    // matching WAV.
    fun acknowledge(eventId: String): Boolean = synchronized(FILE_LOCK) {
        val normalizedEventId = eventId.trim()
        if (normalizedEventId.isEmpty() || !directory.exists()) {
            return false
        }
        cleanupAcknowledgedFiles()
        if (normalizedEventId in acknowledgedEventIds()) {
            return true
        }
        val sidecar = activeSidecarFiles()
            .asSequence()
            .mapNotNull(::read)
            .firstOrNull { sidecar -> sidecar.eventId == normalizedEventId }
            ?: return false
        if (sidecar.state != CaptureSidecarState.READY || !validReadyPair(sidecar)) {
            return false
        }
        val acknowledgedFile = acknowledgedForSidecar(sidecar.sidecarFile)
        // The tombstone is written before the active file is deleted. If the process stops in
        // between, cleanupAcknowledgedFiles finds the matching ID and deletes the active file on a
        // later call.
        writeAtomic(sidecar.copy(state = CaptureSidecarState.ACKED, sidecarFile = acknowledgedFile))
        // The delete result is ignored, because a leftover active file is removed by the same
        // cleanup later.
        sidecar.sidecarFile.delete()
        true
    }

    // Completes an OPEN sidecar left by an interrupted process. PCM bytes come from the finished
    // WAV header or, failing that, from the part file length. The completion time is the file's
    // modification time, or the clock when that time is 0. It returns null when no usable audio
    // exists.
    private fun recoverOpenSidecar(
        sidecar: CaptureSidecar,
        partFile: File
    ): CaptureSidecar? {
        val pcmBytes = when {
            // When the WAV exists but its header is invalid, the result is null even if a part
            // file also exists, so the segment is counted as incomplete.
            sidecar.wavFile.isFile -> completedWavPcmBytes(sidecar.wavFile)
            partFile.isFile -> pendingPartPcmBytes(partFile)
            else -> null
        } ?: return null
        val lastModified = (if (sidecar.wavFile.isFile) sidecar.wavFile else partFile)
            .lastModified()
            .takeIf { timestamp -> timestamp > 0L }
        // This re-enters the public synchronized method, which is allowed because the same thread
        // already holds FILE_LOCK. Passing the part file maps back to the same WAV and sidecar.
        return markReadyBeforeFinalize(
            wavPartFile = partFile,
            captureId = sidecar.captureId,
            segmentIndex = sidecar.segmentIndex,
            captureContextJson = sidecar.captureContextJson,
            completionReason = PROCESS_RECOVERY_REASON,
            terminal = true,
            pcmBytes = pcmBytes,
            completedAt = lastModified ?: nowMs()
        )
    }

    private fun requireSameIdentity(
        sidecar: CaptureSidecar,
        captureId: String,
        segmentIndex: Int,
        captureContextJson: String
    ) {
        if (
            // A read sidecar holds these two trimmed, so the arguments are trimmed to match.
            sidecar.captureId != captureId.trim() ||
            sidecar.segmentIndex != segmentIndex ||
            sidecar.captureContextJson != captureContextJson.trim()
        ) {
            throw IOException("Existing capture sidecar belongs to a different segment")
        }
    }

    // A missing WAV or a bad header makes completedWavPcmBytes return null, which never equals a
    // non-null pcmBytes, so such a pair is invalid.
    private fun validReadyPair(sidecar: CaptureSidecar): Boolean =
        sidecar.state == CaptureSidecarState.READY &&
            sidecar.completionReason != null &&
            sidecar.terminal != null &&
            sidecar.completedAt != null &&
            sidecar.pcmBytes != null &&
            completedWavPcmBytes(sidecar.wavFile) == sidecar.pcmBytes

    // The temp file is synced before the rename, so the sidecar name never points at partly
    // written contents. If the rename fails, the temp file is left in place.
    private fun writeAtomic(sidecar: CaptureSidecar) {
        ensureDirectory()
        val tmpFile = File("${sidecar.sidecarFile.absolutePath}$TMP_SUFFIX")
        tmpFile.outputStream().use { output ->
            propertiesFor(sidecar).store(output, null)
            output.fd.sync()
        }
        if (!renameTemp(tmpFile, sidecar.sidecarFile)) {
            throw IOException("Cannot atomically finalize capture sidecar: ${tmpFile.absolutePath}")
        }
    }

    private fun propertiesFor(sidecar: CaptureSidecar): Properties = Properties().apply {
        setProperty(KEY_SCHEMA_VERSION, SCHEMA_VERSION.toString())
        setProperty(KEY_EVENT_ID, sidecar.eventId)
        setProperty(KEY_CAPTURE_ID, sidecar.captureId)
        setProperty(KEY_SEGMENT_INDEX, sidecar.segmentIndex.toString())
        setProperty(KEY_CAPTURE_CONTEXT, sidecar.captureContextJson)
        // The state is stored in lowercase, and parseSidecar turns it back to uppercase before
        // valueOf.
        setProperty(KEY_STATE, sidecar.state.name.lowercase(Locale.US))
        // Null facts are left out, because parseSidecar rejects an OPEN sidecar that has any
        // completion key.
        sidecar.completionReason?.let { setProperty(KEY_COMPLETION_REASON, it) }
        sidecar.terminal?.let { setProperty(KEY_TERMINAL, it.toString()) }
        sidecar.completedAt?.let { setProperty(KEY_COMPLETED_AT, it.toString()) }
        sidecar.pcmBytes?.let { setProperty(KEY_PCM_BYTES, it.toString()) }
    }

    // Returns null for a missing file, a read error, or malformed content such as a bad unicode
    // escape that makes Properties.load throw. Callers treat null as corrupt or absent.
    private fun read(sidecarFile: File): CaptureSidecar? {
        if (!sidecarFile.isFile) {
            return null
        }
        return try {
            val properties = Properties()
            sidecarFile.inputStream().use(properties::load)
            parseSidecar(properties, sidecarFile)
        } catch (_: IOException) {
            null
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    private fun parseSidecar(properties: Properties, sidecarFile: File): CaptureSidecar? {
        // A missing, non-numeric or different schema version makes the whole file unreadable.
        val schemaVersion = properties.getProperty(KEY_SCHEMA_VERSION)?.toIntOrNull()
        if (schemaVersion != SCHEMA_VERSION) {
            return null
        }
        val eventId = properties.getProperty(KEY_EVENT_ID)?.trim().orEmpty()
        val captureId = properties.getProperty(KEY_CAPTURE_ID)?.trim().orEmpty()
        val segmentIndex = properties.getProperty(KEY_SEGMENT_INDEX)?.toIntOrNull()
        val captureContext = properties.getProperty(KEY_CAPTURE_CONTEXT)?.trim().orEmpty()
        // An unknown state name becomes null through runCatching instead of throwing from valueOf.
        val state = properties.getProperty(KEY_STATE)
            ?.trim()
            ?.uppercase(Locale.US)
            ?.let { name -> runCatching { CaptureSidecarState.valueOf(name) }.getOrNull() }
        if (
            eventId.isEmpty() ||
            captureId.isEmpty() ||
            segmentIndex == null ||
            segmentIndex < 0 ||
            captureContext.isEmpty() ||
            state == null
        ) {
            return null
        }
        val completionReason = properties.getProperty(KEY_COMPLETION_REASON)?.trim()
        // Only the words true and false, in any case, are accepted; any other value parses as
        // null.
        val terminal = properties.getProperty(KEY_TERMINAL)?.let(::strictBoolean)
        val completedAt = properties.getProperty(KEY_COMPLETED_AT)?.toLongOrNull()
        val pcmBytes = properties.getProperty(KEY_PCM_BYTES)?.toLongOrNull()
        val hasCompletionFacts =
            completionReason != null ||
                terminal != null ||
                completedAt != null ||
                pcmBytes != null
        // An OPEN sidecar must not carry any completion fact, even a partial one.
        if (state == CaptureSidecarState.OPEN && hasCompletionFacts) {
            return null
        }
        // READY and ACKED sidecars must hold all four facts within the same limits that
        // markReadyBeforeFinalize enforces.
        if (
            state != CaptureSidecarState.OPEN &&
            (
                completionReason.isNullOrEmpty() ||
                    completionReason.length > MAX_COMPLETION_REASON_LENGTH ||
                    terminal == null ||
                    completedAt == null ||
                    completedAt <= 0L ||
                    pcmBytes == null ||
                    pcmBytes <= 0L ||
                    pcmBytes % 2L != 0L
                )
        ) {
            return null
        }
        // The WAV path is always derived from the sidecar's own file name, never from a stored
        // value.
        return CaptureSidecar(
            eventId = eventId,
            captureId = captureId,
            segmentIndex = segmentIndex,
            captureContextJson = captureContext,
            state = state,
            completionReason = completionReason,
            terminal = terminal,
            completedAt = completedAt,
            pcmBytes = pcmBytes,
            sidecarFile = sidecarFile,
            wavFile = wavForSidecar(sidecarFile)
        )
    }

    // This differs from String.toBoolean, which treats every value other than true as false.
    private fun strictBoolean(value: String): Boolean? =
        when (value.trim().lowercase(Locale.US)) {
            "true" -> true
            "false" -> false
            else -> null
        }

    // First deletes active sidecars whose IDs already have tombstones, which finishes an
    // interrupted acknowledge. Then it deletes tombstones older than one day. After a tombstone is
    // deleted, its ID is no longer reserved by eventIdExists.
    private fun cleanupAcknowledgedFiles() {
        if (!directory.exists()) {
            return
        }
        val acknowledged = acknowledgedSidecarFiles()
            .mapNotNull(::read)
            .filter { sidecar -> sidecar.state == CaptureSidecarState.ACKED }
        val acknowledgedEventIds = acknowledged.mapTo(mutableSetOf()) { sidecar -> sidecar.eventId }
        if (acknowledgedEventIds.isNotEmpty()) {
            activeSidecarFiles()
                .mapNotNull(::read)
                .filter { sidecar -> sidecar.eventId in acknowledgedEventIds }
                .forEach { sidecar -> sidecar.sidecarFile.delete() }
        }
        // For example, now = 100_000_000 gives a cutoff of 13_600_000, so a tombstone modified at
        // 13_000_000 is deleted. A modification time of 0 (unknown) is never in range.
        val retentionCutoff = nowMs() - ACK_TOMBSTONE_RETENTION_MS
        acknowledged
            .filter { sidecar ->
                val lastModified = sidecar.sidecarFile.lastModified()
                lastModified in 1L..retentionCutoff
            }
            .forEach { sidecar -> sidecar.sidecarFile.delete() }
    }

    private fun acknowledgedEventIds(): Set<String> =
        acknowledgedSidecarFiles()
            .mapNotNull(::read)
            .filter { sidecar -> sidecar.state == CaptureSidecarState.ACKED }
            .mapTo(mutableSetOf()) { sidecar -> sidecar.eventId }

    // Unreadable files are ignored, so their IDs do not count as taken.
    private fun eventIdExists(eventId: String): Boolean =
        (activeSidecarFiles() + acknowledgedSidecarFiles())
            .asSequence()
            .mapNotNull(::read)
            .any { sidecar -> sidecar.eventId == eventId }

    // Tombstones end in .acked and so never match this suffix. Sorting by name makes every scan
    // visit files in the same order.
    private fun activeSidecarFiles(): List<File> =
        directory.listFiles { file ->
            file.isFile && file.name.endsWith(SIDECAR_SUFFIX)
        }.orEmpty().sortedBy { it.name }

    // A WAV counts as attributed if any sidecar form (active, acknowledged or temporary) exists for it.
    private fun hasPersistedSidecarState(wavFile: File): Boolean {
        val sidecarFile = sidecarForWav(wavFile)
        return sidecarFile.exists() ||
            File("${sidecarFile.absolutePath}$ACKED_FILE_SUFFIX").exists() ||
            File("${sidecarFile.absolutePath}$TMP_SUFFIX").exists()
    }

    private fun acknowledgedSidecarFiles(): List<File> =
        directory.listFiles { file ->
            file.isFile && file.name.endsWith(ACKNOWLEDGED_SUFFIX)
        }.orEmpty().sortedBy { it.name }

    private fun ensureDirectory() {
        if (!directory.exists() && !directory.mkdirs()) {
            throw IOException("Cannot create recording directory: ${directory.absolutePath}")
        }
    }

    // For example, "a.wav.part" becomes "a.wav"; the .part suffix is removed only once.
    private fun completedWavForPart(partFile: File): File {
        require(partFile.name.endsWith(WAV_PART_SUFFIX)) { "Capture part file must end with $WAV_PART_SUFFIX" }
        return File(partFile.parentFile, partFile.name.removeSuffix(PART_SUFFIX))
    }

    private fun sidecarForWav(wavFile: File): File =
        File(wavFile.parentFile, wavFile.name + SIDECAR_SUFFIX)

    private fun acknowledgedForSidecar(sidecarFile: File): File =
        File("${sidecarFile.absolutePath}$ACKED_FILE_SUFFIX")

    // Handles both forms: "a.wav.capture.properties" and "a.wav.capture.properties.acked" both
    // become "a.wav".
    private fun wavForSidecar(sidecarFile: File): File {
        val name = sidecarFile.name.removeSuffix(ACKED_FILE_SUFFIX).removeSuffix(SIDECAR_SUFFIX)
        return File(sidecarFile.parentFile, name)
    }

    companion object {
        /**
         * Any file with a different version is ignored by read and counted as failed by
         * recoverPending.
         */
        private const val SCHEMA_VERSION = 2
        private const val MAX_EVENT_ID_LENGTH = 256
        private const val MAX_COMPLETION_REASON_LENGTH = 128
        /**
         * 24 hours: 24 × 60 × 60_000 = 86_400_000 ms.
         */
        private const val ACK_TOMBSTONE_RETENTION_MS = 24L * 60L * 60_000L
        private const val PROCESS_RECOVERY_REASON = "process_recovery"
        private const val SIDECAR_SUFFIX = ".capture.properties"
        private const val ACKNOWLEDGED_SUFFIX = ".capture.properties.acked"
        /**
         * Has the same value as PART_SUFFIX but names the sidecar temp file, such as
         * "a.wav.capture.properties.part".
         */
        private const val TMP_SUFFIX = ".part"
        private const val PART_SUFFIX = ".part"
        private const val WAV_PART_SUFFIX = ".wav.part"
        private const val WAV_SUFFIX = ".wav"
        /**
         * Because the lock lives in the companion object, all instances share it, even those using
         * different directories.
         */
        private val FILE_LOCK = Any()
        private const val ACKED_FILE_SUFFIX = ".acked"
        private const val KEY_SCHEMA_VERSION = "schemaVersion"
        private const val KEY_EVENT_ID = "eventId"
        private const val KEY_CAPTURE_ID = "captureId"
        private const val KEY_SEGMENT_INDEX = "segmentIndex"
        private const val KEY_CAPTURE_CONTEXT = "captureContextJson"
        private const val KEY_STATE = "state"
        private const val KEY_COMPLETION_REASON = "completionReason"
        private const val KEY_TERMINAL = "terminal"
        private const val KEY_COMPLETED_AT = "completedAt"
        private const val KEY_PCM_BYTES = "pcmBytes"

        // Estimates PCM bytes of an unfinished part file by dropping the 44-byte WAV header.
        private fun pendingPartPcmBytes(partFile: File): Long? {
            if (!partFile.isFile) {
                return null
            }
            // For example, a part 1045 bytes long gives 1001, which rounds down to 1000 even
            // bytes. A file no longer than the header gives null.
            val pcmBytes = partFile.length() - WAV_HEADER_BYTES
            val wholePcmBytes = pcmBytes - pcmBytes % 2L
            return wholePcmBytes.takeIf { it > 0L }
        }

        /**
         * Returns the data size only for the single-chunk layout: the data chunk follows the
         * format chunk, the RIFF size equals length − 8, and the data size equals length minus the
         * header.
         */
        internal fun completedWavPcmBytes(wavFile: File): Long? {
            if (!wavFile.isFile || wavFile.length() < WAV_HEADER_BYTES) {
                return null
            }
            val header = ByteArray(WAV_HEADER_BYTES)
            try {
                RandomAccessFile(wavFile, "r").use { randomAccess ->
                    randomAccess.readFully(header)
                }
            } catch (_: IOException) {
                return null
            }
            // Checking the tags at fixed offsets rejects any file that has an extra chunk before
            // the data chunk.
            if (
                header.decodeToString(0, 4) != "RIFF" ||
                header.decodeToString(8, 12) != "WAVE" ||
                header.decodeToString(36, 40) != "data"
            ) {
                return null
            }
            // The size is read as unsigned little-endian; the mask keeps values above
            // Int.MAX_VALUE positive.
            val riffChunkSize = ByteBuffer
                .wrap(header, 4, 4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .int
                .toLong() and 0xffff_ffffL
            val dataChunkSize = ByteBuffer
                .wrap(header, 40, 4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .int
                .toLong() and 0xffff_ffffL
            // For example, a 32044-byte file with a RIFF size of 32036 and a data size of 32000
            // returns 32000; any size mismatch returns null.
            return dataChunkSize.takeIf {
                it > 0L &&
                    it % 2L == 0L &&
                    riffChunkSize == wavFile.length() - 8L &&
                    dataChunkSize == wavFile.length() - WAV_HEADER_BYTES
            }
        }
    }
}
