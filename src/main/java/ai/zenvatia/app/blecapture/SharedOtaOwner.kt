/*
 * Owner claim record checked at construction; any failed check throws IllegalArgumentException, so
 * every instance meets all six conditions.
 */
package ai.zenvatia.app.blecapture

internal data class SharedOtaOwner(
    val schemaVersion: Int,
    val claimId: String,
    val processInstanceId: String,
    val runId: String,
    val runtimeKind: String,
    val ownerGeneration: Long,
    val originalPeripheral: String,
    val accountId: String,
    val accountEpoch: Long,
    val ota: SharedOtaIdentity,
) {
    init {
        require(schemaVersion == 1)
        require(runtimeKind == "shared-js")
        require(ownerGeneration in 1..MAX_SAFE_JS_INTEGER)
        require(accountEpoch in 1..MAX_SAFE_JS_INTEGER)
        // Fields repeated from ota must agree with it: runId equals updateId and
        // originalPeripheral equals targetId.
        require(runId == ota.updateId)
        require(originalPeripheral == ota.targetId)
    }
}
