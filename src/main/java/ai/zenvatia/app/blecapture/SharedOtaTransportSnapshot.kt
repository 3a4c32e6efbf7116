package ai.zenvatia.app.blecapture

/** Transport-lifecycle state snapshot. */
internal data class SharedOtaTransportSnapshot(
    val owner: SharedOtaOwner,
    val lease: SharedOtaPhysicalLease,
    val latestFence: SharedOtaOperationFence,
    val subscriptionFence: SharedOtaOperationFence?,
    val linkState: SharedOtaLinkState,
    val pending: SharedOtaCommandHandle?,
)
