package ai.zenvatia.app.blecapture

/**
 * Physical disconnect request: the address to disconnect, the event lease,
 * whether the target is cleared, and the typed completion to apply.
 */
internal data class BlePhysicalDisconnectRequest(
    val address: String,
    val eventLease: BleEventLease,
    val clearTarget: Boolean,
    val completion: BlePhysicalDisconnectCompletion,
)
