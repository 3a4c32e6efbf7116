/*
 * Orders GATT services by the string form of their UUIDs, so sorted lists do not depend on
 * discovery order.
 */
package ai.zenvatia.app.blecapture

import android.bluetooth.BluetoothGattService

internal class SharedOtaReconnectServiceUuidComparator : Comparator<BluetoothGattService> {
  override fun compare(left: BluetoothGattService, right: BluetoothGattService): Int {
    val leftUuid = left.uuid.toString()
    val rightUuid = right.uuid.toString()
    return compareValues(leftUuid, rightUuid)
  }
}
