/*
 * Value record naming one operation by run id and three counters.
 */
package ai.zenvatia.app.blecapture

data class SharedOtaOperationFence(
    val runId: String,
    val generation: Long,
    val connectionEpoch: Long,
    val operationId: Long,
) {
    /**
     * A zero, negative or above-MAX_SAFE_JS_INTEGER counter throws IllegalArgumentException, while
     * runId itself goes unchecked.
     */
    init {
        require(generation in 1..MAX_SAFE_JS_INTEGER)
        require(connectionEpoch in 1..MAX_SAFE_JS_INTEGER)
        require(operationId in 1..MAX_SAFE_JS_INTEGER)
    }
}
