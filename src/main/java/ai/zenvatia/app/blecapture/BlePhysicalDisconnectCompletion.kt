/*
 * Closed set of completions a disconnect request carries: none, stop the service for a start id,
 * or failure.
 */
package ai.zenvatia.app.blecapture

internal sealed interface BlePhysicalDisconnectCompletion {
    data object Idle : BlePhysicalDisconnectCompletion
    data class StopService(val startId: Int) : BlePhysicalDisconnectCompletion
    data class Failure(val reconnectAfterConfirmation: Boolean) : BlePhysicalDisconnectCompletion
}
