/*
 * Orders GATT characteristics by the string form of their UUIDs, giving the same order regardless
 * of discovery order.
 */
package ai.zenvatia.app.blecapture

import android.bluetooth.BluetoothGattCharacteristic

internal class SharedOtaReconnectCharacteristicUuidComparator : Comparator<BluetoothGattCharacteristic> {
  override fun compare(
      left: BluetoothGattCharacteristic,
      right: BluetoothGattCharacteristic,
  ): Int {
    val leftUuid = left.uuid.toString()
    val rightUuid = right.uuid.toString()
    return compareValues(leftUuid, rightUuid)
  }
}
