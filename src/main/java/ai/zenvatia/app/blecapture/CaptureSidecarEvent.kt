/*
 * Turns a sidecar record into a file event for its WAV segment. It returns null unless the sidecar
 * is READY, its WAV file exists, its frozen context validates for the same capture id, its
 * recorded PCM byte count matches the WAV and every completion field is set. The audio format
 * fields come from the writer's constants, not from the sidecar or its context.
 */
package ai.zenvatia.app.blecapture

import ai.zenvatia.app.blecapture.AtomicWavSegmentWriter.Companion.BYTES_PER_SAMPLE
import ai.zenvatia.app.blecapture.AtomicWavSegmentWriter.Companion.CHANNEL_COUNT
import ai.zenvatia.app.blecapture.AtomicWavSegmentWriter.Companion.SAMPLE_RATE_HZ

internal fun captureSidecarFileEvent(
    sidecar: CaptureSidecar,
    recovered: Boolean
): CaptureSidecarFileEvent? {
    if (sidecar.state != CaptureSidecarState.READY || !sidecar.wavFile.isFile) return null
    val context = CaptureContextJsonCodec.normalizeFrozen(
        sidecar.captureContextJson,
        sidecar.captureId
    ) ?: return null
    val actualPcmBytes = CaptureSidecarStore.completedWavPcmBytes(sidecar.wavFile) ?: return null
    // A mismatch, including a null recorded count, means the sidecar and the WAV disagree, so no
    // event is built.
    if (sidecar.pcmBytes != actualPcmBytes) return null
    val completionReason = sidecar.completionReason ?: return null
    val terminal = sidecar.terminal ?: return null
    val completedAt = sidecar.completedAt ?: return null
    // Bytes per second is the rate times the channels times the bytes per sample. Multiplying by
    // 1000 first keeps millisecond precision before the integer division truncates.
    val durationMillis = 1_000L * actualPcmBytes / (SAMPLE_RATE_HZ * CHANNEL_COUNT * BYTES_PER_SAMPLE)
    return CaptureSidecarFileEvent(
        eventId = sidecar.eventId,
        path = sidecar.wavFile.absolutePath,
        sizeBytes = sidecar.wavFile.length(),
        pcmBytes = actualPcmBytes,
        durationMs = durationMillis,
        recovered = recovered,
        reason = completionReason,
        terminal = terminal,
        captureId = sidecar.captureId,
        captureContextJson = context.json,
        captureIntent = context.captureIntent,
        sampleRateHz = SAMPLE_RATE_HZ,
        channels = CHANNEL_COUNT,
        bitsPerSample = BYTES_PER_SAMPLE * 8,
        timestamp = completedAt
    )
}
