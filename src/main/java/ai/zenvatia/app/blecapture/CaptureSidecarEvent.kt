package ai.zenvatia.app.blecapture

internal fun captureSidecarFileEvent(
    sidecar: CaptureSidecar,
    recovered: Boolean
): CaptureSidecarFileEvent? {
    // Only READY sidecars whose WAV file exists produce an event.
    if (sidecar.state != CaptureSidecarState.READY || !sidecar.wavFile.isFile) return null
    val context = CaptureContextJsonCodec.normalizeFrozen(
        sidecar.captureContextJson,
        sidecar.captureId
    ) ?: return null
    val actualPcmBytes = CaptureSidecarStore.completedWavPcmBytes(sidecar.wavFile) ?: return null
    // The recorded PCM size must match the WAV data; a mismatch drops the event.
    if (sidecar.pcmBytes != actualPcmBytes) return null
    val completionReason = sidecar.completionReason ?: return null
    val terminal = sidecar.terminal ?: return null
    val completedAt = sidecar.completedAt ?: return null
    // 16 kHz mono 16-bit is 32000 bytes per second, so 64000 PCM bytes give 2000 ms; integer
    // division truncates.
    val durationMillis = 1_000L * actualPcmBytes / (16_000 * 1 * 16 / 8).toLong()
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
        sampleRateHz = 16_000,
        channels = 1,
        bitsPerSample = 16,
        timestamp = completedAt
    )
}
