/*
 * Plain data bundle with no checks: any strings are accepted, and originalDeviceId and
 * originalAddress may be null.
 */
package ai.zenvatia.app.blecapture

data class SharedOtaReconnectDescriptor(
    val profileId: String,
    val profileRevision: Long,
    val canonicalModel: String,
    val originalDeviceId: String?,
    val originalAddress: String?,
    val useNewAdvertising: Boolean,
    val expectedSystemId: String,
    val expectedTargetId: String,
    val serviceUuid: String,
    val writeCharacteristicUuid: String,
    val notifyCharacteristicUuid: String,
)
