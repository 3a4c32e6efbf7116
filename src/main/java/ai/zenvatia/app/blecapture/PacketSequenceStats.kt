package ai.zenvatia.app.blecapture

/**
 * Frames received and sequence numbers lost so far; lastSequence is null until a frame with a valid
 * sequence arrives.
 */
internal data class PacketSequenceStats(
    val received: Long,
    val lost: Long,
    val lastSequence: Int?,
    val sequenceSupport: Boolean,
)
