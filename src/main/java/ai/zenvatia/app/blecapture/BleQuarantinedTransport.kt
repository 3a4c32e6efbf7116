/*
 * Record the gate keeps for each timed-out transport, with its address and original request.
 */
package ai.zenvatia.app.blecapture

internal data class BleQuarantinedTransport<T : Any>(
    val transport: T,
    val address: String,
    val request: BlePhysicalDisconnectRequest,
)
