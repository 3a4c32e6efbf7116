/*
 * Runs a foreground service driven by intents from HearitBleCaptureModule. onStartCommand routes
 * each action to a handler, then afterChange publishes state, refreshes the notification and stops
 * the service once no owner remains. One GATT link at a time is opened under the claimed
 * connection lease. Scan and GATT callbacks are posted to the main handler, where connection,
 * service discovery, enabling notifications and RSSI polling follow in that order. Capture
 * notifications pass through the assembler and AdpcmFrameDecoder into the segment writer, whose
 * hooks keep sidecars so that each finished segment is published as a file event. Shared OTA
 * commands reuse the same link through SharedOtaTransportGate and answer through
 * HearitBleCaptureEvents.
 */
package ai.zenvatia.app.blecapture

import ai.zenvatia.app.BuildConfig
import ai.zenvatia.app.R
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ResultReceiver
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/** What JS's connect names: where the recorder's audio arrives and how its frames are laid out. */
internal data class CaptureProfile(
  val serviceUuid: UUID,
  val notifyCharacteristicUuid: UUID,
  val writeCharacteristicUuid: UUID,
  val packetSequence: Boolean,
  val sampleRateHz: Int?,
)

/**
 * Foreground service that scans for and connects to the BLE recorder under the leases JS hands
 * out, records its ADPCM notifications into WAV segments with sidecars, and lends its GATT link to
 * the JS firmware-update runner. Every command and GATT callback is handled on the main looper;
 * each rule lives in the class that holds it (leases, disconnect gate, OTA gate, writer, store).
 */
@SuppressLint("MissingPermission")
class HearitBleCaptureService : Service() {
  /**
   * Every scan and GATT callback posts here, so the fields below are read and written on the main
   * thread.
   */
  private val handler = Handler(Looper.getMainLooper())
  private val leases = BleLeaseProtocolState()
  private val disconnectGate = BlePhysicalDisconnectGate<BluetoothGatt>()
  private val otaGate = SharedOtaTransportGate()
  /**
   * Counts received and lost packets for the state event, and is reset at each capture start.
   */
  private val tracker = PacketSequenceTracker()
  /**
   * Set in onCreate, together with writer, because both need the service's files directory.
   */
  private lateinit var sidecars: CaptureSidecarStore
  private lateinit var writer: AtomicWavSegmentWriter
  /**
   * Stays true from onCreate until onDestroy. Once it is false, afterChange does nothing and phase
   * no longer reports recording.
   */
  private var running = false

  /**
   * This is the address the claimed lease wants, kept through link loss so a reconnect can target
   * it. gattAddress, by contrast, belongs to the link actually opened.
   */
  private var targetAddress: String? = null
  private var profile: CaptureProfile? = null
  private var gatt: BluetoothGatt? = null
  private var gattAddress: String? = null
  private var gattLease: BleLeaseToken? = null
  /**
   * Becomes true only after the capture characteristic's notification descriptor is written, so
   * "connected" means audio can flow. It is cleared whenever a link opens, fails or is lost.
   */
  private var servicesReady = false
  private var rssi: Int? = null
  private var negotiatedMtu: Int? = null
  /** Advances with every link, so an RSSI poll scheduled for an older link stops. */
  private var linkGeneration = 0L
  /**
   * Counts as a foreground owner and shows "connecting" while a lost link is being reopened
   * without an OTA owner.
   */
  private var reconnecting = false
  /**
   * The pending disconnect timer is kept so a confirmed disconnect can cancel it.
   */
  private var disconnectTimeout: Runnable? = null
  private var scannerActive = false
  /**
   * This is the last phase shown in the notification; afterChange reposts the notification only
   * when the phase differs.
   */
  private var notifiedPhase: String? = null

  private var captureId: String? = null
  /**
   * Holds the capture context JSON frozen at capture start. The writer hooks call checkNotNull on
   * it, so it must be set before writer.start and must stay set until the writer finishes.
   */
  private var frozenContext: String? = null
  /**
   * Non-null only during a capture, which handleNotification uses as one of its gates for writing
   * audio.
   */
  private var assembler: AdpcmNotificationAssembler? = null

  /**
   * address stays null while the scanner looks for the device. A matching scan result sets it, and
   * service discovery on the new link then completes the command with verification.
   */
  private class OtaReconnect(
    val handle: SharedOtaCommandHandle,
    val descriptor: SharedOtaReconnectDescriptor,
    val verification: Bundle,
    var address: String? = null,
  )

  /** A subscribe or write waiting for its GATT callback, with the characteristic it targets. */
  private var otaOperation: Pair<SharedOtaCommandHandle, BluetoothGattCharacteristic>? = null
  /**
   * Notifications on this characteristic are forwarded to JS as otaNotification events.
   */
  private var otaSubscription: BluetoothGattCharacteristic? = null
  /**
   * This OTA disconnect command completes when the link confirms it, or fails when the timeout
   * fires first.
   */
  private var otaDisconnect: SharedOtaCommandHandle? = null
  private var otaReconnect: OtaReconnect? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    running = true
    val directory = recordingDirectory(this)
    sidecars = CaptureSidecarStore(directory)
    // The writer calls these hooks around each segment. A sidecar is written before the segment
    // opens, and it is marked ready, with its size, end time and reason, before the segment is
    // finalized.
    writer = AtomicWavSegmentWriter(
      directory = directory,
      beforeSegmentOpen = { file, id, index ->
        sidecars.writeBeforeSegment(file, id, index, checkNotNull(frozenContext))
      },
      beforeSegmentFinalize = { file, id, index, pcmBytes, completedAt, reason, terminal ->
        sidecars.markReadyBeforeFinalize(
          file, id, index, checkNotNull(frozenContext), reason, terminal, pcmBytes, completedAt,
        )
      },
    )
    // A process that died mid-capture left OPEN sidecars and .wav.part files behind.
    leases.resetForProcessRecovery()
    // Recovered sidecars are published with recovered = true. Interrupted segments are then
    // recovered and WAVs without a sidecar are quarantined.
    sidecars.recoverPending().pending.forEach { publishFile(it, recovered = true) }
    AtomicWavSegmentWriter.recoverInterruptedSegmentsIsolated(directory)
    sidecars.quarantineUnattributedWavs()
    // Notification channels exist only from API 26, where a channel must be created before the
    // foreground notification can be shown.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = NotificationChannel(
        CHANNEL_ID,
        getString(R.string.ble_capture_channel_name),
        NotificationManager.IMPORTANCE_LOW,
      )
      channel.description = getString(R.string.ble_capture_channel_description)
      getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Every command enters the foreground first, even one that ends up doing nothing, because a
    // service started with startForegroundService must call startForeground promptly.
    ServiceCompat.startForeground(
      this,
      NOTIFICATION_ID,
      notification(),
      ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
    )
    if (intent?.getBooleanExtra(EXTRA_COUNTED_COMMAND, false) == true) {
      // Only counted intents decrement, and the count is floored at zero so it never goes
      // negative.
      pendingStartCommands.updateAndGet { (it - 1).coerceAtLeast(0) }
    }
    // A missing or invalid lease, address, profile or capture ID drops the command silently here;
    // the module has already resolved its promise true.
    when (intent?.action) {
      ACTION_START_SCAN -> lease(intent)?.let(::startScan)
      ACTION_STOP_SCAN -> lease(intent)?.let { if (leases.terminateScan(it) != null) syncScanner() }
      ACTION_CONNECT -> connect(intent)
      ACTION_DISCONNECT -> lease(intent)?.let { disconnect(intent.getStringExtra(EXTRA_ADDRESS), it, startId) }
      ACTION_START_CAPTURE -> intent.getStringExtra(EXTRA_CAPTURE_ID)?.let(::startCapture)
      ACTION_STOP_CAPTURE -> finishCapture()
      ACTION_SHARED_OTA_COMMAND -> sharedOtaCommand(intent)
      ACTION_WRITE_DEBUG_COMMAND -> debugCommand(intent)
      ACTION_STOP -> stopEverything()
    }
    // Runs after every command, including a null intent or an unknown action, so state and the
    // stop decision are always refreshed.
    afterChange()
    // The system does not restart the service on its own after its process dies; leftovers are
    // recovered in onCreate the next time it starts.
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    stopEverything()
    // running is cleared only after stopEverything, so the teardown above still sees the service
    // as running.
    running = false
    // This drops queued work, including RSSI polls, the disconnect timer and posted GATT or scan
    // callbacks.
    handler.removeCallbacksAndMessages(null)
    // The final state carries serviceRunning false. It is published directly because afterChange
    // returns early once running is false.
    publishState()
    super.onDestroy()
  }

  private fun startScan(token: BleLeaseToken) {
    leases.beginScan(BleEventLease.claimed(token))
    syncScanner()
  }

  /** One scanner serves both JS's scan lease and a shared OTA reconnect still looking for its device. */
  private fun syncScanner() {
    // For example, after JS ends its scan while an OTA reconnect still has no address, wanted
    // stays true and the scanner keeps running.
    val wanted = leases.scanEvent().claimed || otaReconnect?.let { it.address == null } == true
    val scanner = adapter()?.bluetoothLeScanner
    // No scanner exists while the adapter is off. scannerActive tracks this service's own start,
    // so stopScan is not called twice.
    if (wanted && !scannerActive && scanner != null) {
      scanner.startScan(scanCallback)
      scannerActive = true
    } else if (!wanted && scannerActive) {
      // The flag is cleared even when no scanner is available, since a scan cannot outlive the
      // adapter.
      scanner?.stopScan(scanCallback)
      scannerActive = false
    }
  }

  private fun handleScanResult(result: ScanResult) {
    // Results whose address does not normalize are dropped for both the OTA match and JS device
    // events.
    val address = BleDebugCommandGate.normalizeAddress(result.device.address) ?: return
    val reconnect = otaReconnect
    if (reconnect != null && reconnect.address == null && matches(reconnect.descriptor, result, address)) {
      reconnect.address = address
      targetAddress = address
      syncScanner()
      // The first matching result fixes the reconnect's address and stops its need to scan. A link
      // opens only if some lease holds the connection.
      leases.connectionToken()?.let(::openGatt)
    }
    // Device events go to JS only while its scan lease is claimed; scanning for an OTA reconnect
    // alone publishes nothing.
    if (leases.scanEvent().claimed) {
      HearitBleCaptureEvents.publish(
        Bundle().apply {
          putString("type", "device")
          putString("address", address)
          // The advertised name is used first, then the cached device name, which may be null when
          // permission is denied.
          putString("name", result.scanRecord?.deviceName ?: deviceName(result.device))
          putInt("rssi", result.rssi)
        },
      )
    }
  }

  private fun matches(descriptor: SharedOtaReconnectDescriptor, result: ScanResult, address: String): Boolean =
    if (descriptor.useNewAdvertising) {
      // With new advertising, any device advertising the descriptor's service UUID matches; the
      // UUID is compared as text, ignoring case.
      result.scanRecord?.serviceUuids.orEmpty().any { it.uuid.toString().equals(descriptor.serviceUuid, true) }
    } else {
      // Otherwise only the original address matches, also ignoring case.
      descriptor.originalAddress.equals(address, ignoreCase = true)
    }

  private fun connect(intent: Intent) {
    // A bad lease, a missing address or an unparsable profile drops the command before any state
    // changes.
    val token = lease(intent) ?: return
    val address = intent.getStringExtra(EXTRA_ADDRESS) ?: return
    val requestedProfile = intent.getBundleExtra(EXTRA_PROFILE)
      ?.let { runCatching { HearitBleCaptureModule.captureProfile(it) }.getOrNull() } ?: return
    // The lease claims the connection here, and the returned token is compared below to decide
    // whether the open link can be kept.
    val displaced = leases.claimConnection(token)
    targetAddress = address
    profile = requestedProfile
    val link = gatt
    // With no link, one opens at once. With a link of this same lease and address, nothing more is
    // done beyond the target and profile updated above.
    if (link == null) {
      openGatt(token)
    } else if (displaced != token || gattAddress != address) {
      // The link belongs to the displaced lease: it is closed first, then this lease connects.
      beginDisconnect(
        link,
        BlePhysicalDisconnectRequest(
          address = gattAddress ?: address,
          eventLease = displaced?.let(BleEventLease::claimed) ?: BleEventLease.UNCLAIMED,
          clearTarget = false,
          completion = BlePhysicalDisconnectCompletion.Failure(reconnectAfterConfirmation = true),
        ),
      )
    }
  }

  private fun openGatt(token: BleLeaseToken) {
    val address = targetAddress ?: return
    // Only one link exists at a time, and none opens to an address whose disconnect is still
    // unconfirmed.
    if (gatt != null || disconnectGate.blocksConnection(address)) return
    // The connection event must admit this token, so a stale lease cannot open a link.
    if (!BleConnectionAdmission.permitsGattConnection(leases.connectionEvent(), token)) return
    val device = adapter()?.getRemoteDevice(address) ?: return
    // Bumping the generation ends RSSI polls scheduled for an earlier link.
    linkGeneration += 1
    servicesReady = false
    rssi = null
    negotiatedMtu = null
    gattAddress = address
    gattLease = token
    // autoConnect false asks for a direct connection, and TRANSPORT_LE forces Bluetooth LE for
    // dual-mode devices.
    gatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
  }

  private fun disconnect(address: String?, token: BleLeaseToken, startId: Int) {
    // A stale lease ends nothing.
    val ended = leases.terminateConnection(token) ?: return
    // An explicit disconnect ends any reconnect attempt.
    reconnecting = false
    val link = gatt
    if (link == null) {
      // With no link open, ending the lease just forgets the target and profile.
      targetAddress = null
      profile = null
      return
    }
    // owners() is read after the lease ended, so claimedConnection is false here. If scanning,
    // recording or OTA still need the service, the disconnect completes idle; otherwise it carries
    // this startId to stop the service.
    val completion = if (BleForegroundOwnerPolicy.shouldRun(owners())) {
      BlePhysicalDisconnectCompletion.Idle
    } else {
      BlePhysicalDisconnectCompletion.StopService(startId)
    }
    // clearTarget is true so the target and profile are dropped unless another lease has claimed
    // the connection by then.
    beginDisconnect(link, BlePhysicalDisconnectRequest(gattAddress ?: address.orEmpty(), ended, true, completion))
  }

  private fun beginDisconnect(link: BluetoothGatt, request: BlePhysicalDisconnectRequest): Boolean {
    // Nothing is torn down when the gate refuses the request; disconnectOta reports that refusal
    // as busy.
    if (!disconnectGate.begin(link, request)) return false
    servicesReady = false
    // The link is not closed here. It closes when STATE_DISCONNECTED confirms the disconnect, or
    // it is quarantined when the timeout fires first.
    link.disconnect()
    val timeout = Runnable { onDisconnectTimeout(link) }
    disconnectTimeout = timeout
    // If no confirmation arrives within 5 seconds, onDisconnectTimeout runs.
    handler.postDelayed(timeout, DISCONNECT_TIMEOUT_MS)
    return true
  }

  /** An unconfirmed link is quarantined: its address stays blocked until it confirms. */
  private fun onDisconnectTimeout(link: BluetoothGatt) {
    disconnectTimeout = null
    disconnectGate.timeout(link) ?: return
    // The link is forgotten but not closed, so its late STATE_DISCONNECTED can still be matched by
    // confirmQuarantined.
    clearLink(link)
    otaDisconnect?.let {
      otaDisconnect = null
      // The OTA disconnect fails as recoverable, so the runner may retry.
      failOta(it, "OTA_SHARED_DISCONNECT_UNCONFIRMED", "The physical disconnect was not confirmed", true)
    }
    afterChange()
  }

  private fun handleConnectionStateChange(link: BluetoothGatt, newState: Int) {
    if (newState == BluetoothProfile.STATE_CONNECTED) {
      // Discovery starts only for the current link; a connected callback from a replaced link is
      // ignored.
      if (link === gatt) link.discoverServices()
      return
    }
    // Intermediate states such as connecting or disconnecting change nothing.
    if (newState != BluetoothProfile.STATE_DISCONNECTED) return
    // A non-null request means this disconnect was asked for and is now confirmed.
    val request = disconnectGate.confirm(link)
    if (request != null) {
      // Cancelling the timer keeps onDisconnectTimeout from also handling a link that is already
      // confirmed.
      disconnectTimeout?.let(handler::removeCallbacks)
      disconnectTimeout = null
      // close releases the GATT client; it is called on every disconnected link, whichever branch
      // runs.
      link.close()
      clearLink(link)
      otaDisconnect?.let {
        otaDisconnect = null
        // The OTA runner's disconnect completes only now, once the link is really down.
        completeOta(it)
      }
      applyCompletion(request)
    } else {
      // This is a late confirmation for a link that timed out. Its original completion runs now.
      val quarantined = disconnectGate.confirmQuarantined(link)
      link.close()
      if (quarantined != null) {
        applyCompletion(quarantined.request)
      } else if (link === gatt) {
        clearLink(link)
        onUnsolicitedLinkLoss()
      }
    }
    afterChange()
  }

  private fun applyCompletion(request: BlePhysicalDisconnectRequest) {
    // A lease that claimed the connection while this link went down keeps its target and connects.
    val held = leases.connectionToken()
    // The target is cleared only when asked and no lease holds the connection.
    if (request.clearTarget && held == null) {
      targetAddress = null
      profile = null
    }
    // Failure reopens the held lease only when asked, as in connect's displaced-link case. Idle
    // and StopService reopen only a lease other than the one this disconnect ended.
    when (val completion = request.completion) {
      is BlePhysicalDisconnectCompletion.Failure ->
        if (completion.reconnectAfterConfirmation) held?.let(::openGatt)
      else -> {
        if (held != null && held != request.eventLease.token) openGatt(held)
        // The service stops only when no counted command is pending and no owner remains.
        // stopForeground removes the notification before stopSelf(startId).
        if (completion is BlePhysicalDisconnectCompletion.StopService &&
          BleForegroundStopAdmission.shouldStop(pendingStartCommands.get(), owners())
        ) {
          ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
          stopSelf(completion.startId)
        }
      }
    }
  }

  private fun onUnsolicitedLinkLoss() {
    // The pending command is read before the gate is told of the loss, so it can still be failed
    // afterwards.
    val dropped = otaGate.snapshot()?.pending
    // A fence is returned only when an OTA owner held the link; JS then receives otaDisconnected
    // with its receipt.
    otaGate.confirmUnsolicitedDisconnect()?.let { fence ->
      HearitBleCaptureEvents.publish(
        Bundle().apply {
          putString("type", "otaDisconnected")
          putBundle("receipt", fence.toReceiptBundle())
        },
      )
      // The subscribe or write in flight loses its link and will get no GATT callback, so it is
      // failed below as recoverable.
      otaOperation = null
      dropped?.let {
        HearitBleCaptureEvents.failSharedOtaCommand(it.commandId, LINK_DISCONNECTED, "The physical link was lost", true)
      }
    }
    otaReconnect?.let {
      // A reconnect that had found its device goes back to scanning for it.
      it.address = null
      syncScanner()
    }
    // The JS update runner owns reconnecting while it holds the link.
    if (!otaGate.hasOwner()) {
      // The lease that still holds the connection reopens the link, marking the service as
      // reconnecting.
      leases.connectionForReconnect().token?.let {
        reconnecting = true
        openGatt(it)
      }
    }
  }

  private fun clearLink(link: BluetoothGatt) {
    // Only the current link is cleared; a stale reference leaves the current state untouched.
    if (gatt !== link) return
    gatt = null
    gattAddress = null
    gattLease = null
    servicesReady = false
    rssi = null
    negotiatedMtu = null
    // Bumping the generation stops the RSSI polls of the cleared link.
    linkGeneration += 1
    otaSubscription = null
    // The assembler is reset so the next link starts framing from empty.
    assembler?.reset()
  }

  private fun handleServicesDiscovered(link: BluetoothGatt, status: Int) {
    if (link !== gatt) return
    // A failed discovery closes the link without reconnecting.
    if (status != BluetoothGatt.GATT_SUCCESS) return failLink(link)
    // A reconnect that found its device completes here, after discovery. The verification bundle
    // lets the runner check the device.
    otaReconnect?.takeIf { it.address != null }?.let {
      otaReconnect = null
      completeOta(it.handle, it.verification)
    }
    val capture = profile
      ?.let { link.getService(it.serviceUuid)?.getCharacteristic(it.notifyCharacteristicUuid) }
    // A missing capture characteristic, or a refused subscribe, fails the link only when no OTA
    // owner holds it. Under an owner the link stays up for the runner's own characteristics.
    if ((capture == null || !enableNotifications(link, capture)) && !otaGate.hasOwner()) failLink(link)
  }

  private fun handleDescriptorWrite(link: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
    if (link !== gatt) return
    val characteristic = descriptor.characteristic
    val operation = otaOperation
    // A pending OTA subscribe on this characteristic takes the callback first, and capture setup
    // is not touched.
    if (operation != null && operation.first.kind == SharedOtaCommandKind.SUBSCRIBE && operation.second == characteristic) {
      otaOperation = null
      if (status == BluetoothGatt.GATT_SUCCESS) {
        otaSubscription = characteristic
        completeOta(operation.first)
      } else {
        failOta(operation.first, "OTA_SHARED_SUBSCRIBE_FAILED", "Notifications could not be enabled", true)
      }
      return
    }
    // Descriptor writes for any other characteristic are ignored.
    if (characteristic.uuid != profile?.notifyCharacteristicUuid) return
    if (status != BluetoothGatt.GATT_SUCCESS) return failLink(link)
    // The link counts as connected only from here. Any reconnect has succeeded, and RSSI polling
    // starts for this link's generation.
    servicesReady = true
    reconnecting = false
    scheduleRssiRead(link, linkGeneration)
    afterChange()
  }

  /** A link whose setup failed is closed and not reconnected; the lease stays with JS. */
  private fun failLink(link: BluetoothGatt) {
    // clearTarget false and no reconnect: the lease and target stay with JS until it disconnects
    // or connects again.
    beginDisconnect(
      link,
      BlePhysicalDisconnectRequest(
        address = gattAddress.orEmpty(),
        eventLease = leases.connectionEvent(),
        clearTarget = false,
        completion = BlePhysicalDisconnectCompletion.Failure(reconnectAfterConfirmation = false),
      ),
    )
    afterChange()
  }

  private fun scheduleRssiRead(link: BluetoothGatt, generation: Long) {
    handler.postDelayed({
      val adapterState = adapter()?.state ?: BluetoothAdapter.STATE_OFF
      // Each read schedules the next 5 seconds later, but only while shouldRead passes for this
      // link and generation. Once it fails, the chain ends.
      if (BleGattRssiPollGate.shouldRead(gatt, link, servicesReady, adapterState, linkGeneration, generation)) {
        link.readRemoteRssi()
        scheduleRssiRead(link, generation)
      }
    }, RSSI_POLL_MS)
  }

  private fun handleNotification(link: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
    if (link !== gatt) return
    // OTA notifications are forwarded only while the gate yields a fence. The same notification
    // can also feed capture below if it is on the capture characteristic.
    if (characteristic == otaSubscription) {
      otaGate.subscriptionEventFence()?.let { fence ->
        HearitBleCaptureEvents.publish(
          Bundle().apply {
            putString("type", "otaNotification")
            // Bytes are widened to 0..255 because JS has no byte type; for example, 0xF0 becomes
            // 240, not -16.
            putIntArray("value", IntArray(value.size) { value[it].toInt() and 0xff })
            putBundle("receipt", fence.toReceiptBundle())
          },
        )
      }
    }
    val capture = profile ?: return
    val frames = assembler ?: return
    // Audio is written only while a capture is running and only from the profile's notify
    // characteristic.
    if (!writer.isActive || characteristic.uuid != capture.notifyCharacteristicUuid) return
    try {
      // A notification can complete zero or more whole frames, and each frame is decoded and
      // appended in order.
      for (frame in frames.push(value).frames) {
        val decoded = AdpcmFrameDecoder.decode(frame, capture.packetSequence, capture.sampleRateHz)
        tracker.observe(decoded)
        // append returns the segments it finished, and each is published as a file event.
        writer.append(decoded.pcm16Le).forEach(::publishSegment)
      }
    } catch (_: IOException) {
      // A write failure ends the capture, so no later notifications are written.
      finishCapture()
    }
    afterChange()
  }

  private fun startCapture(requestedCaptureId: String) {
    val capture = profile ?: return
    // A capture needs a ready link and no capture already running; otherwise the command is
    // ignored.
    if (!servicesReady || writer.isActive) return
    // When freezing fails with null, the capture silently does not start.
    val frozen = CaptureContextJsonCodec.freezePrepared(
      PreparedCaptureContextStore.snapshot(),
      AtomicWavSegmentWriter.sanitizeCaptureId(requestedCaptureId),
      System.currentTimeMillis(),
      gattAddress,
      null,
      gatt?.device?.let(::deviceName),
    ) ?: return
    // frozenContext is set before writer.start because the writer's beforeSegmentOpen hook
    // requires it.
    frozenContext = frozen
    captureId = requestedCaptureId
    assembler = AdpcmNotificationAssembler(capture.packetSequence, capture.sampleRateHz)
    tracker.reset()
    try {
      writer.start(requestedCaptureId)
    } catch (_: IOException) {
      // When the writer cannot start, the capture state is cleared so no audio is routed to it.
      endCapture()
    }
  }

  private fun finishCapture() {
    if (!writer.isActive) return
    try {
      // finish may return the final partial segment, which is published like the others.
      writer.finish()?.let(::publishSegment)
    } catch (_: IOException) {
      // The .part file is kept and recovered on the next creation.
    } finally {
      // The capture state is cleared even when finishing failed.
      endCapture()
    }
  }

  private fun endCapture() {
    captureId = null
    frozenContext = null
    assembler = null
  }

  private fun publishSegment(segment: CompletedWavSegment) {
    // A segment is published only when a sidecar exists for its WAV.
    sidecars.readForWav(segment.file)?.let { publishFile(it, recovered = false) }
  }

  private fun publishFile(sidecar: CaptureSidecar, recovered: Boolean) {
    captureSidecarFileEvent(sidecar, recovered)?.let { HearitBleCaptureEvents.publish(it.toBundle()) }
  }

  private fun sharedOtaCommand(intent: Intent) {
    val commandId = intent.getStringExtra(EXTRA_COMMAND_ID) ?: return
    val handle = try {
      // A missing kind becomes an empty string, and valueOf("") throws IllegalArgumentException,
      // reported as OTA_INVALID. The parsers' requireNotNull throws the same type.
      otaGate.begin(
        commandId,
        SharedOtaCommandKind.valueOf(intent.getStringExtra(EXTRA_COMMAND_KIND).orEmpty()),
        HearitBleCaptureModule.sharedOtaOwner(requireNotNull(intent.getBundleExtra(EXTRA_OWNER))),
        HearitBleCaptureModule.sharedOtaLease(requireNotNull(intent.getBundleExtra(EXTRA_LEASE))),
        HearitBleCaptureModule.sharedOtaFence(requireNotNull(intent.getBundleExtra(EXTRA_FENCE))),
      )
    } catch (error: SharedOtaTransportException) {
      // The gate's own refusal keeps its code and recoverable flag.
      HearitBleCaptureEvents.failSharedOtaCommand(commandId, error.code, error.message, error.recoverable)
      return
    } catch (error: IllegalArgumentException) {
      HearitBleCaptureEvents.failSharedOtaCommand(commandId, OTA_INVALID, "The shared OTA command is not valid", false)
      return
    }
    val args = intent.getBundleExtra(EXTRA_ARGS) ?: Bundle()
    try {
      when (handle.kind) {
        // PREPARE succeeds at once when the capture link is ready to the lease's peripheral,
        // comparing addresses ignoring case.
        SharedOtaCommandKind.PREPARE ->
          if (servicesReady && gattAddress.equals(handle.lease.peripheral, ignoreCase = true)) {
            completeOta(handle)
          } else {
            failOta(handle, "OTA_SHARED_LINK_NOT_READY", "The recorder link is not ready", true)
          }
        // SUBSCRIBE, WRITE, DISCONNECT and RECONNECT complete later from GATT or scan callbacks,
        // while FINISH completes at once.
        SharedOtaCommandKind.SUBSCRIBE -> subscribeOta(handle, args)
        SharedOtaCommandKind.WRITE -> writeOta(handle, args)
        SharedOtaCommandKind.DISCONNECT -> disconnectOta(handle)
        SharedOtaCommandKind.RECONNECT -> reconnectOta(handle, args)
        SharedOtaCommandKind.FINISH -> completeOta(handle)
      }
    } catch (error: IllegalArgumentException) {
      // Bad arguments are not recoverable. Missing keys make requireNotNull throw, and malformed
      // UUIDs make UUID.fromString throw.
      failOta(handle, OTA_INVALID, "The shared OTA command arguments are not valid", false)
    }
  }

  private fun subscribeOta(handle: SharedOtaCommandHandle, args: Bundle) {
    val link = gatt ?: return failOta(handle, LINK_DISCONNECTED, "The physical link is down", true)
    val characteristic = otaCharacteristic(link, args, "notifyCharacteristicUuid")
      ?: return failOta(handle, CHARACTERISTIC_MISSING, "The characteristic was not found", false)
    // The pending subscribe is recorded before the write so handleDescriptorWrite can match it by
    // characteristic.
    otaOperation = handle to characteristic
    if (!enableNotifications(link, characteristic)) {
      otaOperation = null
      failOta(handle, "OTA_SHARED_SUBSCRIBE_FAILED", "Notifications could not be enabled", true)
    }
  }

  @Suppress("DEPRECATION")
  private fun writeOta(handle: SharedOtaCommandHandle, args: Bundle) {
    val link = gatt ?: return failOta(handle, LINK_DISCONNECTED, "The physical link is down", true)
    val characteristic = otaCharacteristic(link, args, "writeCharacteristicUuid")
      ?: return failOta(handle, CHARACTERISTIC_MISSING, "The characteristic was not found", false)
    // The value may arrive as ByteArray, IntArray or a list of numbers. Each element is truncated
    // to a byte, so 300 becomes 44.
    val value = when (val raw = args.get("value")) {
      is ByteArray -> raw
      is IntArray -> ByteArray(raw.size) { raw[it].toByte() }
      is List<*> -> ByteArray(raw.size) { requireNotNull(raw[it] as? Number).toInt().toByte() }
      else -> throw IllegalArgumentException("value is required")
    }
    otaOperation = handle to characteristic
    // A refused write leaves no pending operation, since no callback will come.
    if (!writeCharacteristic(link, characteristic, value)) {
      otaOperation = null
      failOta(handle, "OTA_SHARED_WRITE_FAILED", "The characteristic write was refused", true)
    }
  }

  private fun handleCharacteristicWrite(link: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
    val operation = otaOperation ?: return
    // Only a pending OTA WRITE to the same characteristic completes here; debug command writes get
    // no completion.
    if (link !== gatt || operation.first.kind != SharedOtaCommandKind.WRITE || operation.second != characteristic) return
    otaOperation = null
    if (status == BluetoothGatt.GATT_SUCCESS) {
      completeOta(operation.first)
    } else {
      failOta(operation.first, "OTA_SHARED_WRITE_FAILED", "The characteristic write failed", true)
    }
  }

  private fun disconnectOta(handle: SharedOtaCommandHandle) {
    val link = gatt ?: return failOta(handle, LINK_DISCONNECTED, "The physical link is down", true)
    otaDisconnect = handle
    // The Idle completion with clearTarget false keeps the lease and target, so the runner decides
    // whether to reconnect.
    val request = BlePhysicalDisconnectRequest(
      gattAddress.orEmpty(),
      leases.connectionEvent(),
      false,
      BlePhysicalDisconnectCompletion.Idle,
    )
    // A refused request means the gate already had a disconnect pending.
    if (!beginDisconnect(link, request)) {
      otaDisconnect = null
      failOta(handle, "OTA_SHARED_DISCONNECT_BUSY", "Another physical disconnect is pending", true)
    }
  }

  /** The runner's newer lease claims the connection; the device is found by scanning. */
  private fun reconnectOta(handle: SharedOtaCommandHandle, args: Bundle) {
    val descriptor = HearitBleCaptureModule.sharedOtaReconnectDescriptor(requireNotNull(args.getBundle("descriptor")))
    val expected = HearitBleCaptureModule.sharedOtaExpectedIdentity(requireNotNull(args.getBundle("expected")))
    // A lease that does not form a token throws IllegalArgumentException here, which the caller
    // reports as OTA_INVALID.
    val token = requireNotNull(BleLeaseToken.fromLongs(handle.lease.accountEpoch, handle.lease.connectionEpoch))
    leases.claimConnection(token)
    val verification = Bundle().apply {
      putBundle("descriptor", descriptor.toBundle())
      putBundle("expected", expected.toBundle())
    }
    // The address starts null, so syncScanner starts scanning; the command completes after
    // discovery on the found device.
    otaReconnect = OtaReconnect(handle, descriptor, verification)
    syncScanner()
  }

  private fun otaCharacteristic(link: BluetoothGatt, args: Bundle, key: String): BluetoothGattCharacteristic? {
    val serviceUuid = UUID.fromString(requireNotNull(args.getString("serviceUuid")))
    val characteristicUuid = UUID.fromString(requireNotNull(args.getString(key)))
    // Services and characteristics are sorted before filtering. When several share a UUID, the
    // first one in sorted order is picked.
    return link.services
      .sortedWith(SharedOtaReconnectServiceUuidComparator())
      .filter { it.uuid == serviceUuid }
      .flatMap { it.characteristics.sortedWith(SharedOtaReconnectCharacteristicUuidComparator()) }
      .firstOrNull { it.uuid == characteristicUuid }
  }

  private fun completeOta(handle: SharedOtaCommandHandle, verification: Bundle? = null) {
    val fence = try {
      // complete can refuse the handle; its exception's code and recoverable flag are then sent in
      // place of a receipt.
      otaGate.complete(handle)
    } catch (error: SharedOtaTransportException) {
      HearitBleCaptureEvents.failSharedOtaCommand(handle.commandId, error.code, error.message, error.recoverable)
      return
    }
    HearitBleCaptureEvents.completeSharedOtaCommand(handle.commandId, fence.toReceiptBundle(verification))
  }

  private fun failOta(handle: SharedOtaCommandHandle, code: String, message: String, recoverable: Boolean) {
    // The gate releases the command before JS learns of the failure.
    otaGate.fail(handle)
    HearitBleCaptureEvents.failSharedOtaCommand(handle.commandId, code, message, recoverable)
  }

  private fun debugCommand(intent: Intent) {
    val receiver = intent.resultReceiver()
    // Missing bytes become an empty array, and the gate judges the count.
    val command = intent.getByteArrayExtra(EXTRA_COMMAND_BYTES) ?: ByteArray(0)
    val rejection = BleDebugCommandGate.reject(
      BleDebugCommandContext(
        debugBuild = BuildConfig.DEBUG,
        requestedAddress = intent.getStringExtra(EXTRA_ADDRESS),
        requestedLease = lease(intent),
        commandByteCount = command.size,
        maxCommandByteCount = (negotiatedMtu ?: DEFAULT_ATT_MTU) - 3,
        activeAddress = targetAddress,
        activeLease = leases.connectionToken(),
        gattLease = gattLease,
        gattAddress = gattAddress,
        servicesReady = servicesReady,
        otaOwnerActive = otaGate.hasOwner(),
      ),
    )
    val link = gatt
    val characteristic = profile?.let { link?.getService(it.serviceUuid)?.getCharacteristic(it.writeCharacteristicUuid) }
    when {
      // A reply is sent only when a receiver came with the intent.
      rejection != null -> receiver?.send(RESULT_REJECTED, rejectionBundle(rejection.code, rejection.message))
      // Accepted means the write was started, not acknowledged; no write completion is reported
      // for debug commands.
      link == null || characteristic == null || !writeCharacteristic(link, characteristic, command) ->
        receiver?.send(RESULT_REJECTED, rejectionBundle("COMMAND_WRITE_FAILED", "The BLE command could not be written"))
      else -> receiver?.send(RESULT_ACCEPTED, Bundle())
    }
  }

  private fun rejectionBundle(code: String, message: String) = Bundle().apply {
    putString("code", code)
    putString("message", message)
  }

  @Suppress("DEPRECATION")
  private fun enableNotifications(link: BluetoothGatt, characteristic: BluetoothGattCharacteristic): Boolean {
    // Enabling notifications turns them on locally and writes the client configuration descriptor.
    // true means only that the write started; the outcome arrives in onDescriptorWrite.
    val descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION) ?: return false
    if (!link.setCharacteristicNotification(characteristic, true)) return false
    val value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
    // From API 33 writeDescriptor takes the value and returns a status code. Earlier, the value is
    // set on the descriptor and the call returns a boolean.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      link.writeDescriptor(descriptor, value) == BluetoothGatt.GATT_SUCCESS
    } else {
      descriptor.value = value
      link.writeDescriptor(descriptor)
    }
  }

  @Suppress("DEPRECATION")
  private fun writeCharacteristic(link: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray): Boolean {
    // The write type follows the properties: with response when PROPERTY_WRITE is set, and without
    // response otherwise.
    val writeType = if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0) {
      BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
    } else {
      BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
    }
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      link.writeCharacteristic(characteristic, value, writeType) == BluetoothGatt.GATT_SUCCESS
    } else {
      characteristic.writeType = writeType
      characteristic.value = value
      link.writeCharacteristic(characteristic)
    }
  }

  /** The notification's stop action, and the service's end: everything is released. */
  private fun stopEverything() {
    // The capture is finished before the link is dropped, so the final segment is written and
    // published.
    finishCapture()
    leases.forceTerminateScan()
    otaReconnect = null
    otaOperation = null
    otaDisconnect = null
    syncScanner()
    // A pending OTA command fails as not recoverable, since the service is going away.
    otaGate.forceClear()?.let {
      HearitBleCaptureEvents.failSharedOtaCommand(it.commandId, "OTA_SHARED_SERVICE_STOPPED", "The BLE capture service stopped", false)
    }
    leases.forceTerminateConnection()
    reconnecting = false
    // The link is closed at once instead of waiting for a callback, and the gate is reset below so
    // no quarantine remains.
    gatt?.let { link ->
      link.disconnect()
      link.close()
      clearLink(link)
    }
    disconnectTimeout?.let(handler::removeCallbacks)
    disconnectTimeout = null
    disconnectGate.reset()
    targetAddress = null
    profile = null
  }

  private fun afterChange() {
    // After onDestroy nothing is published or reposted.
    if (!running) return
    publishState()
    // The notification follows the phase; audio notifications must not repost it every time.
    val phase = phase()
    if (phase != notifiedPhase) {
      notifiedPhase = phase
      getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification())
    }
    // The service does not stop while a disconnect awaits confirmation; applyCompletion decides
    // then.
    if (!disconnectGate.isDisconnecting &&
      BleForegroundStopAdmission.shouldStop(pendingStartCommands.get(), owners())
    ) {
      ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
      stopSelf()
    }
  }

  /**
   * Each true flag is a reason to keep the service in the foreground.
   */
  private fun owners() = BleForegroundOwners(
    scanning = leases.scanEvent().claimed,
    claimedConnection = leases.connectionToken() != null,
    reconnecting = reconnecting,
    recording = writer.isActive,
    ota = otaGate.hasOwner(),
  )

  /**
   * The first matching case wins, so recording outranks connected and a reconnect shows as
   * connecting.
   */
  private fun phase(): String = when {
    running && writer.isActive -> "recording"
    servicesReady -> "connected"
    gatt != null || reconnecting -> "connecting"
    leases.scanEvent().claimed -> "scanning"
    else -> "idle"
  }

  private fun publishState() {
    val packets = tracker.snapshot()
    HearitBleCaptureEvents.publish(
      Bundle().apply {
        putString("type", "state")
        putString("phase", phase())
        putBoolean("serviceRunning", running)
        (gattAddress ?: targetAddress)?.let { putString("address", it) }
        rssi?.let { putInt("rssi", it) }
        leases.connectionToken()?.let {
          putBundle(
            "connectionLease",
            Bundle().apply {
              // The epochs are sent as doubles because that is how JS reads numbers.
              putDouble("accountEpoch", it.accountEpoch.toDouble())
              putDouble("connectionEpoch", it.connectionEpoch.toDouble())
            },
          )
        }
        captureId?.let { putString("captureId", it) }
        putBundle(
          "packets",
          Bundle().apply {
            putDouble("received", packets.received.toDouble())
            putDouble("lost", packets.lost.toDouble())
            packets.lastSequence?.let { putInt("lastSequence", it) }
            putBoolean("sequenceSupport", packets.sequenceSupport)
          },
        )
      },
      updateState = true,
    )
  }

  private fun notification(): Notification {
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent. The stop intent carries no
    // EXTRA_COUNTED_COMMAND, so it does not touch pendingStartCommands.
    val stop = PendingIntent.getService(
      this,
      0,
      Intent(this, HearitBleCaptureService::class.java).setAction(ACTION_STOP),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val text = when (phase()) {
      "recording" -> R.string.ble_capture_notification_recording
      "connected" -> R.string.ble_capture_notification_connected
      "connecting" -> R.string.ble_capture_notification_connecting
      "scanning" -> R.string.ble_capture_notification_scanning
      else -> R.string.ble_capture_notification_idle
    }
    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_ble_capture_notification)
      .setContentTitle(getString(R.string.ble_capture_notification_title))
      .setContentText(getString(text))
      .setOngoing(true)
      .addAction(0, getString(R.string.ble_capture_notification_stop), stop)
      .build()
  }

  private fun adapter(): BluetoothAdapter? = getSystemService(BluetoothManager::class.java)?.adapter

  /**
   * Reading the name throws SecurityException without the Bluetooth connect permission, and null
   * is used instead.
   */
  private fun deviceName(device: BluetoothDevice): String? =
    try {
      device.name
    } catch (_: SecurityException) {
      null
    }

  /**
   * The presence of the account epoch decides whether a lease was sent. A missing connection epoch
   * reads as 0, and fromLongs decides validity.
   */
  private fun lease(intent: Intent): BleLeaseToken? =
    if (intent.hasExtra(EXTRA_ACCOUNT_EPOCH)) {
      BleLeaseToken.fromLongs(
        intent.getLongExtra(EXTRA_ACCOUNT_EPOCH, 0L),
        intent.getLongExtra(EXTRA_CONNECTION_EPOCH, 0L),
      )
    } else {
      null
    }

  @Suppress("DEPRECATION")
  private fun Intent.resultReceiver(): ResultReceiver? = getParcelableExtra(EXTRA_RESULT_RECEIVER)

  private val scanCallback = object : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
      handler.post { handleScanResult(result) }
    }
  }

  /** GATT callbacks arrive on a binder thread; each is handled on the main looper. */
  private val gattCallback = object : BluetoothGattCallback() {
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
      handler.post { handleConnectionStateChange(gatt, newState) }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
      handler.post { handleServicesDiscovered(gatt, status) }
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
      handler.post { handleDescriptorWrite(gatt, descriptor, status) }
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
      handler.post { handleCharacteristicWrite(gatt, characteristic, status) }
    }

    override fun onCharacteristicChanged(
      gatt: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic,
      value: ByteArray,
    ) {
      // The value is copied before posting because the handler runs after this callback returns.
      val copy = value.copyOf()
      handler.post { handleNotification(gatt, characteristic, copy) }
    }

    @Deprecated("Called before Android 13")
    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
      // Before API 33 the value lives on the shared characteristic object, so it is copied at
      // once.
      val copy = characteristic.value?.copyOf() ?: return
      handler.post { handleNotification(gatt, characteristic, copy) }
    }

    override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
      handler.post {
        // Only a successful read on the current link updates RSSI and republishes state.
        if (gatt === this@HearitBleCaptureService.gatt && status == BluetoothGatt.GATT_SUCCESS) {
          this@HearitBleCaptureService.rssi = rssi
          afterChange()
        }
      }
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
      handler.post {
        // The MTU only sets the debug command size limit, so no state is published.
        if (gatt === this@HearitBleCaptureService.gatt && status == BluetoothGatt.GATT_SUCCESS) negotiatedMtu = mtu
      }
    }
  }

  companion object {
    const val ACTION_START_SCAN = "ai.zenvatia.app.blecapture.START_SCAN"
    const val ACTION_STOP_SCAN = "ai.zenvatia.app.blecapture.STOP_SCAN"
    const val ACTION_CONNECT = "ai.zenvatia.app.blecapture.CONNECT"
    const val ACTION_DISCONNECT = "ai.zenvatia.app.blecapture.DISCONNECT"
    const val ACTION_START_CAPTURE = "ai.zenvatia.app.blecapture.START_CAPTURE"
    const val ACTION_STOP_CAPTURE = "ai.zenvatia.app.blecapture.STOP_CAPTURE"
    const val ACTION_SHARED_OTA_COMMAND = "ai.zenvatia.app.blecapture.SHARED_OTA_COMMAND"
    const val ACTION_WRITE_DEBUG_COMMAND = "ai.zenvatia.app.blecapture.WRITE_DEBUG_COMMAND"
    const val ACTION_STOP = "ai.zenvatia.app.blecapture.STOP"
    const val EXTRA_COUNTED_COMMAND = "ai.zenvatia.app.blecapture.COUNTED_COMMAND"
    const val EXTRA_ADDRESS = "ai.zenvatia.app.blecapture.ADDRESS"
    const val EXTRA_ACCOUNT_EPOCH = "ai.zenvatia.app.blecapture.ACCOUNT_EPOCH"
    const val EXTRA_CONNECTION_EPOCH = "ai.zenvatia.app.blecapture.CONNECTION_EPOCH"
    const val EXTRA_PROFILE = "ai.zenvatia.app.blecapture.PROFILE"
    const val EXTRA_CAPTURE_ID = "ai.zenvatia.app.blecapture.CAPTURE_ID"
    const val EXTRA_COMMAND_ID = "ai.zenvatia.app.blecapture.COMMAND_ID"
    const val EXTRA_COMMAND_KIND = "ai.zenvatia.app.blecapture.COMMAND_KIND"
    const val EXTRA_OWNER = "ai.zenvatia.app.blecapture.OWNER"
    const val EXTRA_LEASE = "ai.zenvatia.app.blecapture.LEASE"
    const val EXTRA_FENCE = "ai.zenvatia.app.blecapture.FENCE"
    const val EXTRA_ARGS = "ai.zenvatia.app.blecapture.ARGS"
    const val EXTRA_COMMAND_BYTES = "ai.zenvatia.app.blecapture.COMMAND_BYTES"
    const val EXTRA_RESULT_RECEIVER = "ai.zenvatia.app.blecapture.RESULT_RECEIVER"
    const val RESULT_ACCEPTED = 1
    const val RESULT_REJECTED = 2

    /** Commands the module sent that the service has not handled yet; a pending one keeps it alive. */
    val pendingStartCommands = AtomicInteger()

    private const val CHANNEL_ID = "ble_capture"
    private const val NOTIFICATION_ID = 1002
    private const val RSSI_POLL_MS = 5_000L
    private const val DISCONNECT_TIMEOUT_MS = 5_000L
    private const val DEFAULT_ATT_MTU = 23
    private const val OTA_INVALID = "OTA_SHARED_COMMAND_INVALID"
    private const val LINK_DISCONNECTED = "OTA_SHARED_LINK_DISCONNECTED"
    private const val CHARACTERISTIC_MISSING = "OTA_SHARED_CHARACTERISTIC_MISSING"
    private val CLIENT_CHARACTERISTIC_CONFIGURATION: UUID =
      UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * The module and the service both use this directory in app-private storage, so sidecars
     * written by one are seen by the other.
     */
    fun recordingDirectory(context: Context): File = File(context.filesDir, "ble-recordings")
  }
}
