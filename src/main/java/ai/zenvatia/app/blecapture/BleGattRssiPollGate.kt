/*
 * Permits an RSSI read only when the current GATT is the same non-null object as expected, by
 * reference identity. Services must also be ready, the adapter must be on and the generation must
 * be unchanged.
 */
package ai.zenvatia.app.blecapture

import android.bluetooth.BluetoothAdapter

internal object BleGattRssiPollGate {
    fun shouldRead(
        currentGatt: Any?,
        expectedGatt: Any?,
        servicesReady: Boolean,
        adapterState: Int,
        currentGeneration: Long,
        expectedGeneration: Long,
    ): Boolean = currentGatt != null &&
        currentGatt === expectedGatt &&
        servicesReady &&
        adapterState == BluetoothAdapter.STATE_ON &&
        currentGeneration == expectedGeneration
}
