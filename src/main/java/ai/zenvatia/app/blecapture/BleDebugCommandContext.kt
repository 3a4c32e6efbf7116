/*
 * Carries one BLE debug command request together with a snapshot of connection, GATT and OTA
 * state, as the input that BleDebugCommandGate.reject checks.
 */
package ai.zenvatia.app.blecapture

internal data class BleDebugCommandContext(
    val debugBuild: Boolean,
    val requestedAddress: String?,
    val requestedLease: BleLeaseToken?,
    val commandByteCount: Int,
    val maxCommandByteCount: Int,
    val activeAddress: String?,
    val activeLease: BleLeaseToken?,
    val gattLease: BleLeaseToken?,
    val gattAddress: String?,
    val servicesReady: Boolean,
    val otaOwnerActive: Boolean,
)
