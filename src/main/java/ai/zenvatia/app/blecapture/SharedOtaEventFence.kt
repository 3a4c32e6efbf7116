/*
 * Groups owner, lease and operation fence into one value with equality.
 */
package ai.zenvatia.app.blecapture

internal data class SharedOtaEventFence(
    val owner: SharedOtaOwner,
    val lease: SharedOtaPhysicalLease,
    val fence: SharedOtaOperationFence,
)
