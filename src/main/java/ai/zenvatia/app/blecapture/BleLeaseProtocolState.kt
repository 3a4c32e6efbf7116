/*
 * Holds at most one connection token and one scan token. Claims and beginScan replace the held
 * token outright, and the event helpers wrap it as a BleEventLease. The conditional terminate
 * calls clear a token only on an exact match and return null otherwise, so a caller holding an old
 * token cannot end a newer lease. Forced termination and process recovery clear the tokens
 * unconditionally.
 */
package ai.zenvatia.app.blecapture

/**
 * Tracks the current connection and scan lease tokens; termination is accepted
 * only for the token that is currently held.
 */
internal class BleLeaseProtocolState {
    private var connectionToken: BleLeaseToken? = null
    private var scanToken: BleLeaseToken? = null

    /**
     * Returns the displaced token, or null when none was held.
     */
    fun claimConnection(token: BleLeaseToken): BleLeaseToken? {
        val previous = connectionToken
        connectionToken = token
        return previous
    }

    fun connectionEvent(): BleEventLease =
        connectionToken?.let(BleEventLease::claimed) ?: BleEventLease.UNCLAIMED

    fun connectionForReconnect(): BleEventLease = connectionEvent()

    fun connectionMatches(expected: BleLeaseToken): Boolean = connectionToken == expected

    fun connectionToken(): BleLeaseToken? = connectionToken

    fun terminateConnection(expected: BleLeaseToken): BleEventLease? {
        if (connectionToken != expected) return null
        connectionToken = null
        return BleEventLease.claimed(expected)
    }

    /**
     * Reports the lease held before clearing, so the event is UNCLAIMED if nothing was held.
     */
    fun forceTerminateConnection(): BleEventLease {
        val event = connectionEvent()
        connectionToken = null
        return event
    }

    fun beginScan(eventLease: BleEventLease) {
        // An unclaimed event lease sets the scan token to null, which clears any scan already
        // held.
        scanToken = eventLease.token
    }

    fun scanEvent(): BleEventLease =
        scanToken?.let(BleEventLease::claimed) ?: BleEventLease.UNCLAIMED

    fun scanMatches(expected: BleLeaseToken): Boolean = scanToken == expected

    fun terminateScan(expected: BleLeaseToken): BleEventLease? {
        if (scanToken != expected) return null
        scanToken = null
        return BleEventLease.claimed(expected)
    }

    fun forceTerminateScan(): BleEventLease {
        val event = scanEvent()
        scanToken = null
        return event
    }

    fun resetForProcessRecovery() {
        connectionToken = null
        scanToken = null
    }
}
