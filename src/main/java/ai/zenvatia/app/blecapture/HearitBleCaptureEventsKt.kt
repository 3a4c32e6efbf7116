@file:JvmName("HearitBleCaptureEventsKt")

package ai.zenvatia.app.blecapture

import android.os.Bundle

internal fun SharedOtaIdentity.toBundle(): Bundle = Bundle().apply {
  putString("updateId", updateId)
  putString("release", release)
  putString("firmwareSha256", firmwareSha256)
  putString("hardwareProfile", hardwareProfile)
  putString("systemId", systemId)
  putString("targetId", targetId)
}

internal fun SharedOtaOwner.toBundle(): Bundle = Bundle().apply {
  putInt("schemaVersion", schemaVersion)
  putString("claimId", claimId)
  putString("processInstanceId", processInstanceId)
  putString("runId", runId)
  putString("runtimeKind", runtimeKind)
  // Long counters are written as doubles, which stay exact only up to 2^53 - 1.
  putDouble("ownerGeneration", ownerGeneration.toDouble())
  putString("originalPeripheral", originalPeripheral)
  putString("accountId", accountId)
  putDouble("accountEpoch", accountEpoch.toDouble())
  putBundle("ota", ota.toBundle())
}

internal fun SharedOtaPhysicalLease.toBundle(): Bundle = Bundle().apply {
  putString("peripheral", peripheral)
  putString("accountId", accountId)
  putDouble("accountEpoch", accountEpoch.toDouble())
  putDouble("connectionEpoch", connectionEpoch.toDouble())
}

internal fun SharedOtaOperationFence.toBundle(): Bundle = Bundle().apply {
  putString("runId", runId)
  putDouble("generation", generation.toDouble())
  putDouble("connectionEpoch", connectionEpoch.toDouble())
  putDouble("operationId", operationId.toDouble())
}

internal fun SharedOtaReconnectDescriptor.toBundle(): Bundle = Bundle().apply {
  putString("profileId", profileId)
  putDouble("profileRevision", profileRevision.toDouble())
  putString("canonicalModel", canonicalModel)
  // Optional ids are left out entirely when null rather than written as null entries.
  originalDeviceId?.let { putString("originalDeviceId", it) }
  originalAddress?.let { putString("originalAddress", it) }
  putBoolean("useNewAdvertising", useNewAdvertising)
  putString("expectedSystemId", expectedSystemId)
  putString("expectedTargetId", expectedTargetId)
  putString("serviceUuid", serviceUuid)
  putString("writeCharacteristicUuid", writeCharacteristicUuid)
  putString("notifyCharacteristicUuid", notifyCharacteristicUuid)
}

internal fun SharedOtaExpectedIdentity.toBundle(): Bundle = Bundle().apply {
  putString("hardwareProfile", hardwareProfile)
  putString("systemId", systemId)
  putString("targetId", targetId)
}

/**
 * Receipt always says completed; the verification bundle is copied so later changes by the caller
 * don't alter the receipt.
 */
internal fun SharedOtaEventFence.toReceiptBundle(verification: Bundle? = null): Bundle = Bundle().apply {
  putBoolean("completed", true)
  putBundle("owner", owner.toBundle())
  putBundle("lease", lease.toBundle())
  putBundle("fence", fence.toBundle())
  verification?.let { putBundle("verification", Bundle(it)) }
}
