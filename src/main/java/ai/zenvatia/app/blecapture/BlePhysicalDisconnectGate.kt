package ai.zenvatia.app.blecapture

/**
 * Serialization for a physical disconnect. Identity is the transport object;
 * the gate therefore contains no service reference.
 *
 * A confirmed disconnect clears the slot immediately. An unconfirmed timeout
 * moves the transport to quarantine, so connections to its address stay
 * blocked until the quarantined transport is confirmed or the gate is reset.
 */
internal class BlePhysicalDisconnectGate<T : Any> {
    private data class Pending<T : Any>(
        val transport: T,
        val request: BlePhysicalDisconnectRequest,
    )

    private var pending: Pending<T>? = null
    private val quarantined = mutableListOf<BleQuarantinedTransport<T>>()

    val isDisconnecting: Boolean get() = pending != null

    fun begin(transport: T, request: BlePhysicalDisconnectRequest): Boolean {
        // A quarantined transport cannot start a second disconnect until confirmQuarantined
        // removes it.
        if (pending != null || isTransportQuarantined(transport)) return false
        pending = Pending(transport, request)
        return true
    }

    fun blocksConnection(address: String): Boolean {
        // Any pending disconnect blocks every address, not just the one being disconnected.
        return pending != null || isAddressQuarantined(address)
    }

    fun confirm(transport: T): BlePhysicalDisconnectRequest? {
        val current = pending ?: return null
        // Identity comparison, so a different but equal transport object never completes this
        // request.
        if (current.transport !== transport) return null
        pending = null
        return current.request
    }

    fun timeout(transport: T): BlePhysicalDisconnectRequest? {
        val current = pending ?: return null
        if (current.transport !== transport) return null
        pending = null
        // The address is kept with the transport so isAddressQuarantined can match it
        // case-insensitively.
        quarantined.add(BleQuarantinedTransport(
            transport = transport,
            address = current.request.address,
            request = current.request,
        ))
        return current.request
    }

    fun confirmQuarantined(transport: T): BleQuarantinedTransport<T>? {
        val index = quarantined.indexOfFirst { it.transport === transport }
        if (index < 0) return null
        // Removes only the first match; begin refuses quarantined transports, so each appears
        // once.
        return quarantined.removeAt(index)
    }

    fun isAddressQuarantined(address: String): Boolean {
        return quarantined.any { it.address.equals(address, ignoreCase = true) }
    }

    fun isTransportQuarantined(transport: T): Boolean {
        return quarantined.any { it.transport === transport }
    }

    /**
     * Returns the cleared quarantine entries so the caller can still handle their requests.
     */
    fun reset(): List<BleQuarantinedTransport<T>> {
        pending = null
        val remaining = quarantined.toList()
        quarantined.clear()
        return remaining
    }
}
