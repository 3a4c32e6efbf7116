/*
 * Allows a GATT connection only when the event lease is claimed and its non-null token equals the
 * given connection token.
 */
package ai.zenvatia.app.blecapture

internal object BleConnectionAdmission {
    fun permitsGattConnection(
        eventLease: BleEventLease,
        connectionToken: BleLeaseToken?,
    ): Boolean {
        val token = eventLease.token
        return eventLease.claimed && token != null && token == connectionToken
    }
}
