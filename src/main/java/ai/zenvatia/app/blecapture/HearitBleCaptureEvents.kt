/*
 * Brokers events from the BLE capture side to attached listeners and tracks pending shared OTA
 * commands until they settle. publish stamps each event, may replace the state snapshot, and sends
 * copies to the current listeners. File events published while no listener is attached wait in a
 * bounded queue, which the next addListener drains. Commands are registered by id and later
 * completed, failed, or cancelled per registrant. Each removal happens under the shared lock and
 * the callback runs after the lock is released, so a command settles at most once.
 */
package ai.zenvatia.app.blecapture

import android.os.Bundle
import java.util.concurrent.CopyOnWriteArraySet

internal object HearitBleCaptureEvents {
  interface Listener {
    fun onEvent(event: Bundle)
  }

  /**
   * At most one of these methods runs for each registered command.
   */
  interface SharedOtaCommandCallback {
    fun complete(receipt: Bundle)
    fun fail(code: String, message: String, recoverable: Boolean)
  }

  const val EVENT_NAME = "HearitBleCaptureEvent"

  private const val MAX_PENDING_FILE_EVENTS = 32

  private val listeners = CopyOnWriteArraySet<Listener>()
  private val lock = Any()
  private val pendingFileEvents = PendingEventQueue<Bundle>(MAX_PENDING_FILE_EVENTS)
  private data class PendingSharedOtaCommand(
      val registrantId: String,
      val callback: SharedOtaCommandCallback,
  )

  /**
   * Keyed by command id, in registration order, so cancelSharedOtaCommands fails a registrant's
   * commands in the order they were registered.
   */
  private val pendingSharedOtaCommands = linkedMapOf<String, PendingSharedOtaCommand>()

  /**
   * Only publish with updateState replaces this, under the lock, while snapshot reads it without
   * the lock.
   */
  @Volatile private var state: Bundle = Bundle().apply {
    putString("type", "state")
    putString("phase", "idle")
    putBoolean("serviceRunning", false)
  }

  fun registerSharedOtaCommand(
      commandId: String,
      registrantId: String,
      callback: SharedOtaCommandCallback,
  ): Boolean = synchronized(lock) {
    // A blank id, or one already pending, is rejected and the existing callback stays; registering
    // "a" twice returns true, then false.
    if (commandId.isBlank() || pendingSharedOtaCommands.containsKey(commandId)) {
      return false
    }
    pendingSharedOtaCommands[commandId] = PendingSharedOtaCommand(registrantId, callback)
    true
  }

  fun completeSharedOtaCommand(commandId: String, receipt: Bundle): Boolean {
    // Removal under the lock means a second complete or fail for the same id finds nothing and
    // returns false.
    val callback = synchronized(lock) { pendingSharedOtaCommands.remove(commandId)?.callback }
    if (callback == null) {
      return false
    }
    callback.complete(Bundle(receipt))
    return true
  }

  fun failSharedOtaCommand(
      commandId: String,
      code: String,
      message: String,
      recoverable: Boolean,
  ): Boolean {
    val callback = synchronized(lock) { pendingSharedOtaCommands.remove(commandId)?.callback }
    if (callback == null) {
      return false
    }
    callback.fail(code, message, recoverable)
    return true
  }

  fun cancelSharedOtaCommands(
      registrantId: String,
      code: String,
      message: String,
  ): Int {
    // filterValues builds a separate map, so removing entries from the live map inside onEach does
    // not disturb iteration.
    val callbacks = synchronized(lock) {
      pendingSharedOtaCommands.filterValues { it.registrantId == registrantId }
          .map { it.key to it.value.callback }
          .onEach { pendingSharedOtaCommands.remove(it.first) }
          .map { it.second }
    }
    // Failures run after the lock is released and are never marked recoverable; the result is the
    // number cancelled, 0 if the registrant has none.
    callbacks.forEach { it.fail(code, message, false) }
    return callbacks.size
  }

  internal fun pendingSharedOtaCommandCount(): Int = synchronized(lock) {
    pendingSharedOtaCommands.size
  }

  fun addListener(listener: Listener) {
    synchronized(lock) {
      listeners.add(listener)
      // Queued file events go only to the first listener attached after them, and holding the lock
      // delivers them before any later publish reaches it.
      pendingFileEvents.drain().forEach { listener.onEvent(Bundle(it)) }
    }
  }

  fun removeListener(listener: Listener) {
    synchronized(lock) {
      listeners.remove(listener)
    }
  }

  fun snapshot(): Bundle = Bundle(state)

  fun publish(event: Bundle, updateState: Boolean = false) {
    // This mutates the caller's Bundle, so the stored state and any queued copy also carry the
    // timestamp.
    event.putDouble("timestamp", System.currentTimeMillis().toDouble())
    val signals: List<Listener>
    synchronized(lock) {
      if (updateState) {
        state = Bundle(event)
      }
      // File events are held back until a listener attaches.
      if (listeners.isEmpty() && event.getString("type") == "file") {
        pendingFileEvents.add(Bundle(event))
      }
      // Listeners are copied under the lock and called after it is released, so adding or removing
      // a listener during delivery affects only later publishes.
      signals = listeners.toList()
    }
    signals.forEach { it.onEvent(Bundle(event)) }
  }
}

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
  // A null device id or address is left out rather than stored.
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
 * The receipt is always marked completed, and verification is copied in only when given.
 */
internal fun SharedOtaEventFence.toReceiptBundle(verification: Bundle? = null): Bundle = Bundle().apply {
  putBoolean("completed", true)
  putBundle("owner", owner.toBundle())
  putBundle("lease", lease.toBundle())
  putBundle("fence", fence.toBundle())
  verification?.let { putBundle("verification", Bundle(it)) }
}
