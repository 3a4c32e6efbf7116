package ai.zenvatia.app.blecapture

/**
 * Segments recovered from interrupted .wav.part files, with counts of parts moved to quarantine and
 * of parts that could be neither recovered nor moved.
 */
data class InterruptedWavRecoveryResult(
    val recovered: List<CompletedWavSegment>,
    val isolated: Int,
    val failed: Int,
)
