/*
 * Keeps one OTA task manifest per run ID under a recovery directory and writes it durably: the
 * store creates an exclusive temporary file, reads it back, then links it into place without
 * replacing an existing manifest. Every public method is synchronized, validates the run ID and
 * inspects the run directory, sorting entries into the manifest, store-named temporaries and any
 * other artifacts. Publish and remove refuse to act when other artifacts exist or when a temporary
 * or manifest differs from the expected bytes. They delete matching temporaries and sync the
 * directory after a successful link or unlink, and failures throw HearitDurableFilesException with
 * a code.
 */
package ai.zenvatia.app.durablefiles

import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.UUID

internal const val OTA_RECOVERY_DIRECTORY_NAME = "hearit-ota-recovery"

internal const val OTA_TASK_MANIFEST_FILE_NAME = "task-manifest.json"

/**
 * 131072 bytes; used both as the limit when encoding new contents and as the read cap when loading
 * manifests and temporaries.
 */
internal const val OTA_TASK_MANIFEST_MAX_BYTES = 128 * 1024

/**
 * temporaryIdFactory must return lowercase, non-nil UUID text, otherwise createTemporary fails
 * with TEMP_ID_INVALID instead of retrying.
 */
internal class OtaRecoveryStore(
    filesDirectory: File,
    private val operations: DurableFileOperations,
    private val temporaryIdFactory: () -> String = { UUID.randomUUID().toString() },
) {

    // Created only by publish; the readers treat its absence as "no runs".
    private val recoveryRoot = File(filesDirectory, OTA_RECOVERY_DIRECTORY_NAME)

    @Synchronized
    fun listRuns(): List<String> {
        val kind = operations.pathKind(recoveryRoot) ?: return emptyList()
        if (kind != DurablePathKind.DIRECTORY) {
            unsafeEntry(recoveryRoot.name, kind)
        }
        return operations.listDirectory(recoveryRoot)
            .map { entry ->
                requireRunId(entry.name)
                if (entry.kind != DurablePathKind.DIRECTORY) {
                    unsafeEntry(entry.name, entry.kind)
                }
                entry.name
            }
            .sorted()
    }

    @Synchronized
    fun inspect(runIdValue: String): OtaRecoveryInspection =
        inspectExistingRun(requireRunId(runIdValue))

    @Synchronized
    fun publish(runIdValue: String, contents: String): OtaManifestPublication {
        val id = requireRunId(runIdValue)
        // Encoding happens before any directory is created, so oversized or non-round-trippable
        // input leaves the disk untouched.
        val expectedBytes = encodeContents(contents)
        operations.ensureDirectory(recoveryRoot)
        val runDirectory = File(recoveryRoot, id)
        operations.ensureDirectory(runDirectory)

        // Inspection runs after ensureDirectory, so the run directory always exists here.
        val inspection = inspectExistingRun(id)
        requireNoRecoveryArtifacts(inspection)
        val temporaryFiles = inspection.temporaries.map { File(runDirectory, it.name) }
        // Every leftover temporary must hold exactly these bytes; a temporary left by a different
        // contents value stops publication with TEMPORARY_CONFLICT.
        requireMatchingTemporaries(temporaryFiles, expectedBytes)
        val manifestFile = File(runDirectory, OTA_TASK_MANIFEST_FILE_NAME)

        inspection.manifest?.let { existing ->
            requireMatchingContents(existing, contents, "HEARIT_DURABLE_FILES_MANIFEST_CONFLICT")
            cleanupTemporaries(runDirectory, temporaryFiles)
            return OtaManifestPublication(
                status = if (temporaryFiles.isEmpty()) {
                    OtaManifestPublicationStatus.EXISTING
                } else {
                    OtaManifestPublicationStatus.RECOVERED
                },
                manifest = contents,
            )
        }

        if (temporaryFiles.isNotEmpty()) {
            // All temporaries were just verified identical, so the first (lowest name, since
            // inspection sorts entries) serves as the source.
            val result = publishNoReplace(temporaryFiles.first(), manifestFile, expectedBytes)
            if (result == DurableLinkResult.LINKED) {
                operations.syncDirectory(runDirectory)
            }
            // Reading the manifest back also covers TARGET_EXISTS: a manifest that appeared
            // meanwhile with different bytes fails with MANIFEST_CONFLICT.
            requirePublishedManifest(manifestFile, expectedBytes)
            cleanupTemporaries(runDirectory, temporaryFiles)
            return OtaManifestPublication(OtaManifestPublicationStatus.RECOVERED, contents)
        }

        val temporary = createTemporary(runDirectory, expectedBytes)
        // Readback before linking ensures a short or corrupted write never becomes the manifest.
        requireFileContents(
            temporary,
            expectedBytes,
            "HEARIT_DURABLE_FILES_TEMP_READBACK_MISMATCH",
        )
        val result = publishNoReplace(temporary, manifestFile, expectedBytes)
        if (result == DurableLinkResult.LINKED) {
            operations.syncDirectory(runDirectory)
        }
        requirePublishedManifest(manifestFile, expectedBytes)
        cleanupTemporaries(runDirectory, listOf(temporary))
        return OtaManifestPublication(
            status = if (result == DurableLinkResult.LINKED) {
                OtaManifestPublicationStatus.CREATED
            } else {
                OtaManifestPublicationStatus.EXISTING
            },
            manifest = contents,
        )
    }

    @Synchronized
    fun remove(runIdValue: String, expectedContents: String): Boolean {
        val id = requireRunId(runIdValue)
        val expectedBytes = encodeContents(expectedContents)
        val inspection = inspectExistingRun(id)
        requireNoRecoveryArtifacts(inspection)
        val runDirectory = File(recoveryRoot, id)
        val temporaryFiles = inspection.temporaries.map { File(runDirectory, it.name) }
        requireMatchingTemporaries(temporaryFiles, expectedBytes)
        val existing = inspection.manifest ?: run {
            cleanupTemporaries(runDirectory, temporaryFiles)
            return false
        }
        requireMatchingContents(existing, expectedContents, "HEARIT_DURABLE_FILES_MANIFEST_IDENTITY_MISMATCH")
        cleanupTemporaries(runDirectory, temporaryFiles)

        val manifestFile = File(runDirectory, OTA_TASK_MANIFEST_FILE_NAME)
        // The raw bytes are checked again immediately before unlinking, in addition to the decoded
        // comparison above.
        requireFileContents(manifestFile, expectedBytes, "HEARIT_DURABLE_FILES_MANIFEST_IDENTITY_MISMATCH")
        val removed = operations.unlinkRegularFile(manifestFile)
        if (removed) {
            operations.syncDirectory(runDirectory)
            // After the directory sync, the manifest path must no longer exist, otherwise the
            // removal is treated as failed.
            if (operations.pathKind(manifestFile) != null) {
                fail(
                    "HEARIT_DURABLE_FILES_REMOVE_FAILED",
                    "OTA task manifest remained after removal",
                )
            }
        }
        return removed
    }

    // Throws when the root or run path is not a directory, or when any entry in the run directory
    // is not a regular file; entries are visited in name order, so the temporaries list is sorted.
    private fun inspectExistingRun(runId: String): OtaRecoveryInspection {
        val rootKind = operations.pathKind(recoveryRoot) ?: return OtaRecoveryInspection(
            manifest = null,
            temporaries = emptyList(),
            recoveryArtifacts = emptyList(),
        )
        if (rootKind != DurablePathKind.DIRECTORY) {
            unsafeEntry(recoveryRoot.name, rootKind)
        }
        val runDirectory = File(recoveryRoot, runId)
        val runKind = operations.pathKind(runDirectory) ?: return OtaRecoveryInspection(
            manifest = null,
            temporaries = emptyList(),
            recoveryArtifacts = emptyList(),
        )
        if (runKind != DurablePathKind.DIRECTORY) {
            unsafeEntry(runId, runKind)
        }

        var manifest: String? = null
        val temporaries = mutableListOf<OtaRecoveryTemporary>()
        val artifacts = mutableListOf<String>()
        for (entry in operations.listDirectory(runDirectory).sortedBy { it.name }) {
            if (entry.kind != DurablePathKind.REGULAR_FILE) {
                unsafeEntry(entry.name, entry.kind)
            }
            when {
                entry.name == OTA_TASK_MANIFEST_FILE_NAME -> {
                    manifest = readContents(File(runDirectory, entry.name))
                }
                TEMPORARY_FILE_PATTERN.matches(entry.name) -> {
                    temporaries += OtaRecoveryTemporary(
                        name = entry.name,
                        contents = readContents(File(runDirectory, entry.name)),
                    )
                }
                else -> artifacts += entry.name
            }
        }
        return OtaRecoveryInspection(manifest, temporaries, artifacts)
    }

    private fun requireNoRecoveryArtifacts(inspection: OtaRecoveryInspection) {
        if (inspection.recoveryArtifacts.isNotEmpty()) {
            fail(
                "HEARIT_DURABLE_FILES_RECOVERY_ARTIFACTS_PRESENT",
                "OTA recovery artifacts require diagnosis before manifest mutation",
            )
        }
    }

    // An empty list passes trivially.
    private fun requireMatchingTemporaries(files: List<File>, expectedBytes: ByteArray) {
        for (file in files) {
            requireFileContents(file, expectedBytes, "HEARIT_DURABLE_FILES_TEMPORARY_CONFLICT")
        }
    }

    private fun requirePublishedManifest(file: File, expectedBytes: ByteArray) {
        requireFileContents(file, expectedBytes, "HEARIT_DURABLE_FILES_MANIFEST_CONFLICT")
    }

    private fun requireFileContents(file: File, expectedBytes: ByteArray, errorCode: String) {
        // Reads at most OTA_TASK_MANIFEST_MAX_BYTES, which matches the largest contents
        // encodeContents accepts.
        if (!operations.readRegularFile(file, OTA_TASK_MANIFEST_MAX_BYTES).contentEquals(expectedBytes)) {
            fail(errorCode, "Durable OTA file contents do not match the expected manifest")
        }
    }

    // A single directory sync covers all unlinks and is skipped when nothing was removed.
    private fun cleanupTemporaries(parent: File, files: List<File>) {
        var removedAny = false
        for (file in files) {
            if (operations.unlinkRegularFile(file)) removedAny = true
        }
        if (removedAny) {
            operations.syncDirectory(parent)
        }
    }

    // When linking is unsupported, the manifest is written directly with an exclusive create, and
    // an already-existing target maps to TARGET_EXISTS, so callers see the same two outcomes
    // either way.
    private fun publishNoReplace(
        temporary: File,
        manifestFile: File,
        expectedBytes: ByteArray,
    ): DurableLinkResult = when (val result = operations.linkNoReplace(temporary, manifestFile)) {
        DurableLinkResult.LINKED,
        DurableLinkResult.TARGET_EXISTS -> result

        DurableLinkResult.UNSUPPORTED -> try {
            operations.writeNewRegularFile(manifestFile, expectedBytes)
            DurableLinkResult.LINKED
        } catch (_: DurableFileAlreadyExistsException) {
            DurableLinkResult.TARGET_EXISTS
        }
    }

    private fun createTemporary(parent: File, contents: ByteArray): File {
        // Up to 16 names are tried; only DurableFileAlreadyExistsException triggers a retry, and
        // any other exception propagates at once.
        repeat(MAXIMUM_TEMPORARY_NAME_ATTEMPTS) {
            val temporaryId = requireTemporaryId(temporaryIdFactory())
            // Yields ".task-manifest.<uuid>.tmp", the shape TEMPORARY_FILE_PATTERN recognises, so
            // a crash leaves a temporary that later inspection can reuse.
            val temporary = File(parent, ".task-manifest.$temporaryId.tmp")
            try {
                operations.writeNewRegularFile(temporary, contents)
                return temporary
            } catch (_: DurableFileAlreadyExistsException) {
                // Try another opaque temporary name.
            }
        }
        fail(
            "HEARIT_DURABLE_FILES_TEMP_CREATE_FAILED",
            "Unable to allocate an exclusive OTA task manifest temporary file",
        )
    }

    private fun readContents(file: File): String =
        decodeContents(operations.readRegularFile(file, OTA_TASK_MANIFEST_MAX_BYTES))

    private fun encodeContents(contents: String): ByteArray {
        val bytes = contents.toByteArray(StandardCharsets.UTF_8)
        if (bytes.size > OTA_TASK_MANIFEST_MAX_BYTES) {
            fail("HEARIT_DURABLE_FILES_CONTENT_TOO_LARGE", "OTA task manifest exceeds the 128 KiB limit")
        }
        // Rejects strings that UTF-8 cannot represent; for example, a lone surrogate is encoded as
        // a replacement byte, so decoding gives a different string.
        if (decodeContents(bytes) != contents) {
            fail("HEARIT_DURABLE_FILES_CONTENT_INVALID", "OTA task manifest must be valid round-trippable UTF-8")
        }
        return bytes
    }

    // REPORT makes malformed bytes throw instead of becoming U+FFFD, and the failure is rethrown
    // as CONTENT_INVALID.
    private fun decodeContents(bytes: ByteArray): String = try {
        StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    } catch (error: Exception) {
        throw HearitDurableFilesException(
            "HEARIT_DURABLE_FILES_CONTENT_INVALID",
            "OTA task manifest is not valid UTF-8",
            error,
        )
    }

    private fun requireMatchingContents(actual: String, expected: String, errorCode: String) {
        if (actual != expected) {
            fail(errorCode, "OTA task manifest contents do not match")
        }
    }

    private fun requireRunId(value: String): String {
        // Only lowercase 8-4-4-4-12 hex passes, so an uppercase UUID is rejected.
        if (!RUN_ID_PATTERN.matches(value) || value == NIL_UUID) {
            fail(
                "HEARIT_DURABLE_FILES_RUN_ID_INVALID",
                "OTA recovery run ID must be a lowercase non-nil UUID",
            )
        }
        return value
    }

    // Same rules as requireRunId, but with its own error code so a faulty ID factory can be told
    // apart from a bad caller.
    private fun requireTemporaryId(value: String): String {
        if (!RUN_ID_PATTERN.matches(value) || value == NIL_UUID) {
            fail(
                "HEARIT_DURABLE_FILES_TEMP_ID_INVALID",
                "OTA manifest temporary ID must be a lowercase non-nil UUID",
            )
        }
        return value
    }

    private fun unsafeEntry(name: String, kind: DurablePathKind): Nothing {
        fail(
            "HEARIT_DURABLE_FILES_UNSAFE_ENTRY",
            "OTA recovery path is not a real directory or regular file: $name ($kind)",
        )
    }

    private fun fail(code: String, message: String): Nothing {
        throw HearitDurableFilesException(code, message)
    }

    private companion object {
        /**
         * This value matches RUN_ID_PATTERN, so it is excluded explicitly.
         */
        const val NIL_UUID = "00000000-0000-0000-0000-000000000000"

        // Opaque generated identifier alphabet: 36-character lowercase UUID text.
        val RUN_ID_PATTERN =
            Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

        // Matches only this store's generated dotted temporary names.
        val TEMPORARY_FILE_PATTERN = Regex(
            "^\\.task-manifest\\.[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.tmp$",
        )
        const val MAXIMUM_TEMPORARY_NAME_ATTEMPTS = 16
    }
}
