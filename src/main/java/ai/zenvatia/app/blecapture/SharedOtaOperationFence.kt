package ai.zenvatia.app.blecapture

/**
 * Tags one operation; construction fails unless all three counters are positive and below 2^53.
 */
data class SharedOtaOperationFence(
    val runId: String,
    val generation: Long,
    val connectionEpoch: Long,
    val operationId: Long,
) {
    init {
        // Upper bound is 2^53, the largest exact integer in a JS number.
        require(generation in 1 until 9007199254740992L)
        require(connectionEpoch in 1 until 9007199254740992L)
        require(operationId in 1 until 9007199254740992L)
    }
}
