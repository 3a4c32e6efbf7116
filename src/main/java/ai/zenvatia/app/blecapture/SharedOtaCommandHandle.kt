/*
 * Ties one command's id and kind to its owner, lease, fence and sequence.
 */
package ai.zenvatia.app.blecapture

internal data class SharedOtaCommandHandle(
    val commandId: String,
    val kind: SharedOtaCommandKind,
    val owner: SharedOtaOwner,
    val lease: SharedOtaPhysicalLease,
    val fence: SharedOtaOperationFence,
    val sequence: Long,
)
