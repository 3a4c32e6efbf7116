/*
 * Exposes HearitBleCaptureService to JS. Each command method validates its JS arguments, rejecting
 * the promise on the first bad one, then builds an Intent and starts the service in the
 * foreground, counting the command in pendingStartCommands first. Results flow back through
 * HearitBleCaptureEvents: initialize registers this module as a listener and onEvent re-emits
 * every bundle to JS. Shared OTA commands instead register a callback under their command ID,
 * which settles the JS promise later. The companion parsers turn JS bundles into profile and OTA
 * value types, and the service calls the same parsers on the intents it receives.
 */
package ai.zenvatia.app.blecapture

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import androidx.core.content.ContextCompat
import java.util.Locale
import java.util.UUID

/**
 * This is 2^53 − 1, the largest integer up to which every whole number is an exact double.
 * optionalWhole rejects magnitudes beyond it in either sign.
 */
internal const val MAX_SAFE_JS_INTEGER: Long = 9_007_199_254_740_991L

/**
 * JS face of the BLE capture service: forwards service events to JS, holds the prepared capture
 * context, acknowledges captured files, and sends validated commands to HearitBleCaptureService,
 * whose outcomes come back as events.
 */
internal class HearitBleCaptureModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext), HearitBleCaptureEvents.Listener {
  /** Identifies this module's shared OTA commands, so invalidation cancels only its own. */
  private val registrantId = UUID.randomUUID().toString()

  override fun getName(): String = NAME

  override fun initialize() {
    super.initialize()
    // The listener is added before the pending files are republished below, so those events are
    // published while this module is already registered.
    HearitBleCaptureEvents.addListener(this)
    // JS may have died before acknowledging a finished file, so each one is published again.
    CaptureSidecarStore(HearitBleCaptureService.recordingDirectory(reactContext))
      .pendingCompleted()
      .forEach { sidecar ->
        captureSidecarFileEvent(sidecar, recovered = false)
          ?.let { HearitBleCaptureEvents.publish(it.toBundle()) }
      }
  }

  override fun invalidate() {
    HearitBleCaptureEvents.removeListener(this)
    // Removing the listener first stops emits into the runtime being torn down; the commands this
    // instance registered are then cancelled with this code and message.
    HearitBleCaptureEvents.cancelSharedOtaCommands(
      registrantId,
      "OTA_SHARED_COMMAND_CANCELLED",
      "The JS runtime that sent the shared OTA command is gone",
    )
    super.invalidate()
  }

  override fun onEvent(event: Bundle) {
    // Every bundle the service publishes is converted to a map and emitted under the single
    // EVENT_NAME; JS tells the events apart by their "type" key.
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(HearitBleCaptureEvents.EVENT_NAME, Arguments.fromBundle(event))
  }

  /**
   * This no-op, like removeListeners, exists because React Native's NativeEventEmitter calls these
   * methods on Android; delivery really runs through the listener added in initialize.
   */
  @ReactMethod
  fun addListener(eventName: String) {
  }

  @ReactMethod
  fun removeListeners(count: Int) {
  }

  @ReactMethod
  fun getState(promise: Promise) {
    // Answers from HearitBleCaptureEvents.snapshot without starting or contacting the service.
    promise.resolve(Arguments.fromBundle(HearitBleCaptureEvents.snapshot()))
  }

  @ReactMethod
  fun prepareCaptureContext(contextJson: String?, promise: Promise) {
    // prepare returns null for a context it refuses, and the elvis turns that into a rejection.
    // The generation is sent as a double because the bridge carries numbers as doubles.
    val snapshot = PreparedCaptureContextStore.prepare(contextJson)
      ?: return promise.reject("CAPTURE_CONTEXT_INVALID", "The capture context is not valid")
    promise.resolve(Arguments.createMap().apply { putDouble("generation", snapshot.generation.toDouble()) })
  }

  @ReactMethod
  fun clearCaptureContext(promise: Promise) {
    // The Long that clear returns is resolved as a double for JS.
    promise.resolve(PreparedCaptureContextStore.clear().toDouble())
  }

  @ReactMethod
  fun acknowledgeCaptureFile(eventId: String, promise: Promise) {
    // Acknowledges through a store on the same recording directory the service writes to, and
    // resolves with the store's result.
    promise.resolve(
      CaptureSidecarStore(HearitBleCaptureService.recordingDirectory(reactContext)).acknowledge(eventId),
    )
  }

  @ReactMethod
  fun startScan(accountEpoch: Double, connectionEpoch: Double, promise: Promise) {
    // lease rejects the promise itself and returns null, so the early return leaves the promise
    // settled once.
    val lease = lease(accountEpoch, connectionEpoch, promise) ?: return
    send(HearitBleCaptureService.ACTION_START_SCAN, promise) { putLease(lease) }
  }

  @ReactMethod
  fun stopScan(accountEpoch: Double, connectionEpoch: Double, promise: Promise) {
    val lease = lease(accountEpoch, connectionEpoch, promise) ?: return
    send(HearitBleCaptureService.ACTION_STOP_SCAN, promise) { putLease(lease) }
  }

  @ReactMethod
  fun connect(
    address: String?,
    accountEpoch: Double,
    connectionEpoch: Double,
    profile: ReadableMap?,
    promise: Promise,
  ) {
    // The checks run in a fixed order: address, then lease, then profile. When several arguments
    // are bad, JS sees the first failing check's code.
    val normalizedAddress = address(address, promise) ?: return
    val lease = lease(accountEpoch, connectionEpoch, promise) ?: return
    val profileBundle = profile?.let(Arguments::toBundle)
    // The profile is parsed here only to validate it. The Bundle itself travels in the intent, and
    // the service parses it again with captureProfile.
    if (profileBundle == null || runCatching { captureProfile(profileBundle) }.isFailure) {
      return promise.reject("INVALID_PROFILE", "The capture profile is not valid")
    }
    send(HearitBleCaptureService.ACTION_CONNECT, promise) {
      putExtra(HearitBleCaptureService.EXTRA_ADDRESS, normalizedAddress)
      putLease(lease)
      putExtra(HearitBleCaptureService.EXTRA_PROFILE, profileBundle)
    }
  }

  @ReactMethod
  fun disconnect(address: String?, accountEpoch: Double, connectionEpoch: Double, promise: Promise) {
    val normalizedAddress = address(address, promise) ?: return
    val lease = lease(accountEpoch, connectionEpoch, promise) ?: return
    send(HearitBleCaptureService.ACTION_DISCONNECT, promise) {
      putExtra(HearitBleCaptureService.EXTRA_ADDRESS, normalizedAddress)
      putLease(lease)
    }
  }

  @ReactMethod
  fun startCapture(captureId: String, promise: Promise) {
    // The promise resolves true once the intent is sent. The service still ignores the command
    // when no profile is set, services are not ready or a capture is already running.
    send(HearitBleCaptureService.ACTION_START_CAPTURE, promise) {
      putExtra(HearitBleCaptureService.EXTRA_CAPTURE_ID, captureId)
    }
  }

  @ReactMethod
  fun stopCapture(promise: Promise) {
    // The empty extras block still adds EXTRA_COUNTED_COMMAND in startService.
    send(HearitBleCaptureService.ACTION_STOP_CAPTURE, promise) {}
  }

  /**
   * The promise settles with the command's receipt, or rejects with the transport's code and
   * {recoverable} when the command fails.
   */
  @ReactMethod
  fun sendSharedOtaCommand(
    commandId: String,
    kind: String,
    owner: ReadableMap,
    lease: ReadableMap,
    fence: ReadableMap,
    args: ReadableMap?,
    promise: Promise,
  ) {
    val ownerBundle = Arguments.toBundle(owner)
    val leaseBundle = Arguments.toBundle(lease)
    val fenceBundle = Arguments.toBundle(fence)
    // Each parser throws on a missing key or bad value, and !! throws on a null bundle.
    // runCatching collapses all of these into one OTA_SHARED_COMMAND_INVALID rejection.
    val commandKind = runCatching {
      sharedOtaOwner(ownerBundle!!)
      sharedOtaLease(leaseBundle!!)
      sharedOtaFence(fenceBundle!!)
      // The kind must be the exact lowercase spelling of an enum constant. For example, "write"
      // maps to WRITE, while "Write" passes valueOf after uppercasing but fails the equality
      // check, so takeIf yields null and !! throws.
      SharedOtaCommandKind.valueOf(kind.uppercase(Locale.US)).takeIf { kind == it.name.lowercase(Locale.US) }!!
    }.getOrElse {
      return promise.reject("OTA_SHARED_COMMAND_INVALID", "The shared OTA command is not valid")
    }
    // This method never settles the promise itself on success; the outcome arrives later through
    // this callback via HearitBleCaptureEvents.
    val callback = object : HearitBleCaptureEvents.SharedOtaCommandCallback {
      override fun complete(receipt: Bundle) {
        promise.resolve(Arguments.fromBundle(receipt))
      }

      override fun fail(code: String, message: String, recoverable: Boolean) {
        // recoverable travels as the rejection's userInfo map, so JS can read it from the error.
        promise.reject(code, message, Arguments.createMap().apply { putBoolean("recoverable", recoverable) })
      }
    }
    // Registering before the service starts means the callback is in place whenever the service
    // answers. A commandId that is already pending is refused without contacting the service.
    if (!HearitBleCaptureEvents.registerSharedOtaCommand(commandId, registrantId, callback)) {
      return promise.reject("OTA_SHARED_COMMAND_DUPLICATE", "A shared OTA command with this ID is pending")
    }
    try {
      startService(HearitBleCaptureService.ACTION_SHARED_OTA_COMMAND) {
        putExtra(HearitBleCaptureService.EXTRA_COMMAND_ID, commandId)
        putExtra(HearitBleCaptureService.EXTRA_COMMAND_KIND, commandKind.name)
        putExtra(HearitBleCaptureService.EXTRA_OWNER, ownerBundle)
        putExtra(HearitBleCaptureService.EXTRA_LEASE, leaseBundle)
        putExtra(HearitBleCaptureService.EXTRA_FENCE, fenceBundle)
        putExtra(HearitBleCaptureService.EXTRA_ARGS, args?.let(Arguments::toBundle) ?: Bundle())
      }
    } catch (error: RuntimeException) {
      // The callback is already registered, so the start failure goes through failSharedOtaCommand
      // instead of rejecting the promise directly, marked recoverable.
      HearitBleCaptureEvents.failSharedOtaCommand(
        commandId,
        SERVICE_START_FAILED,
        error.message ?: "The BLE capture service could not be started",
        true,
      )
    }
  }

  /**
   * Address and lease go to the service as JS sent them: BleDebugCommandGate decides.
   */
  @ReactMethod
  fun writeDebugCommand(
    address: String?,
    accountEpoch: Double,
    connectionEpoch: Double,
    bytes: ReadableArray,
    promise: Promise,
  ) {
    // Each JS number is truncated to a byte, so 255 becomes -1 and 256 becomes 0.
    val command = ByteArray(bytes.size()) { bytes.getInt(it).toByte() }
    // The promise settles only when the service answers through this receiver, on the main looper,
    // not when the intent is sent.
    val receiver = object : ResultReceiver(Handler(Looper.getMainLooper())) {
      override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        if (resultCode == HearitBleCaptureService.RESULT_ACCEPTED) {
          promise.resolve(true)
        } else {
          // A reply without a bundle, or without these keys, rejects with the generic code and
          // message.
          promise.reject(
            resultData?.getString("code") ?: "COMMAND_FAILED",
            resultData?.getString("message") ?: "The BLE command was not written",
          )
        }
      }
    }
    try {
      startService(HearitBleCaptureService.ACTION_WRITE_DEBUG_COMMAND) {
        putExtra(HearitBleCaptureService.EXTRA_ADDRESS, address)
        // An invalid lease is not rejected here. When fromJsNumbers returns null no epoch extras
        // are added, and the service's lease(intent) reads null because EXTRA_ACCOUNT_EPOCH is
        // absent.
        BleLeaseToken.fromJsNumbers(accountEpoch, connectionEpoch)?.let { putLease(it) }
        putExtra(HearitBleCaptureService.EXTRA_COMMAND_BYTES, command)
        putExtra(HearitBleCaptureService.EXTRA_RESULT_RECEIVER, receiver)
      }
    } catch (error: RuntimeException) {
      // When the service cannot start, the receiver never fires, so the promise is rejected here
      // instead.
      promise.reject(SERVICE_START_FAILED, "The BLE capture service could not be started", error)
    }
  }

  /**
   * null.also runs the rejection and yields null, which lets callers write ?: return with the
   * promise already settled.
   */
  private fun lease(accountEpoch: Double, connectionEpoch: Double, promise: Promise): BleLeaseToken? =
    BleLeaseToken.fromJsNumbers(accountEpoch, connectionEpoch)
      ?: null.also { promise.reject("INVALID_LEASE", "A valid BLE connection lease is required") }

  /**
   * The normalized address is the one sent to the service, so the service compares addresses in a
   * single form.
   */
  private fun address(address: String?, promise: Promise): String? =
    BleDebugCommandGate.normalizeAddress(address)
      ?: null.also { promise.reject("INVALID_ADDRESS", "A valid Bluetooth device address is required") }

  /**
   * Both epochs go as Long extras. The service's lease(intent) treats the presence of
   * EXTRA_ACCOUNT_EPOCH as meaning a lease was sent.
   */
  private fun Intent.putLease(lease: BleLeaseToken) {
    putExtra(HearitBleCaptureService.EXTRA_ACCOUNT_EPOCH, lease.accountEpoch)
    putExtra(HearitBleCaptureService.EXTRA_CONNECTION_EPOCH, lease.connectionEpoch)
  }

  /** Resolves true once the command is sent to the service. */
  private fun send(action: String, promise: Promise, extras: Intent.() -> Unit) {
    try {
      startService(action, extras)
      // true means only that the intent was handed to Android; what the service does with it is
      // reported later as events.
      promise.resolve(true)
    } catch (error: RuntimeException) {
      promise.reject(SERVICE_START_FAILED, "The BLE capture service could not be started", error)
    }
  }

  private fun startService(action: String, extras: Intent.() -> Unit) {
    // The flag tells onStartCommand to decrement pendingStartCommands. Intents without it, such as
    // the notification's stop action, leave the count untouched.
    val intent = Intent(reactContext, HearitBleCaptureService::class.java)
      .setAction(action)
      .putExtra(HearitBleCaptureService.EXTRA_COUNTED_COMMAND, true)
      .apply(extras)
    // Counted before sending, so the service cannot stop while this command is on its way.
    HearitBleCaptureService.pendingStartCommands.incrementAndGet()
    try {
      ContextCompat.startForegroundService(reactContext, intent)
    } catch (error: RuntimeException) {
      // The count is undone when the start throws, so no phantom command keeps the service from
      // stopping; the error then reaches the caller's catch.
      HearitBleCaptureService.pendingStartCommands.decrementAndGet()
      throw error
    }
  }

  companion object {
    const val NAME = "HearitBleCapture"
    private const val SERVICE_START_FAILED = "SERVICE_START_FAILED"

    /** Profile keys as JS sends them; sampleRateHz is 8000, 16000 or absent. */
    fun captureProfile(bundle: Bundle): CaptureProfile {
      val sampleRate = bundle.optionalWhole("sampleRateHz")?.toInt()
      // require throws IllegalArgumentException, which the callers' runCatching catches. A
      // fractional value such as 8000.5 has already failed in optionalWhole.
      require(sampleRate == null || sampleRate == 8000 || sampleRate == 16000)
      // UUID.fromString throws IllegalArgumentException on malformed text, and a missing
      // packetSequence counts as false.
      return CaptureProfile(
        serviceUuid = UUID.fromString(bundle.requireText("serviceUuid")),
        notifyCharacteristicUuid = UUID.fromString(bundle.requireText("notifyCharacteristicUuid")),
        writeCharacteristicUuid = UUID.fromString(bundle.requireText("writeCharacteristicUuid")),
        packetSequence = bundle.getBoolean("packetSequence", false),
        sampleRateHz = sampleRate,
      )
    }

    /** Keys as SharedOtaOwner.toBundle writes them; the data class refuses invalid values. */
    fun sharedOtaOwner(bundle: Bundle): SharedOtaOwner {
      // The OTA identity is a nested bundle under "ota", and it is required.
      val ota = requireNotNull(bundle.getBundle("ota"))
      return SharedOtaOwner(
        schemaVersion = bundle.requireWhole("schemaVersion").toInt(),
        claimId = bundle.requireText("claimId"),
        processInstanceId = bundle.requireText("processInstanceId"),
        runId = bundle.requireText("runId"),
        runtimeKind = bundle.requireText("runtimeKind"),
        ownerGeneration = bundle.requireWhole("ownerGeneration"),
        originalPeripheral = bundle.requireText("originalPeripheral"),
        accountId = bundle.requireText("accountId"),
        accountEpoch = bundle.requireWhole("accountEpoch"),
        ota = SharedOtaIdentity(
          updateId = ota.requireText("updateId"),
          release = ota.requireText("release"),
          firmwareSha256 = ota.requireText("firmwareSha256"),
          hardwareProfile = ota.requireText("hardwareProfile"),
          systemId = ota.requireText("systemId"),
          targetId = ota.requireText("targetId"),
        ),
      )
    }

    fun sharedOtaLease(bundle: Bundle): SharedOtaPhysicalLease =
      SharedOtaPhysicalLease(
        peripheral = bundle.requireText("peripheral"),
        accountId = bundle.requireText("accountId"),
        accountEpoch = bundle.requireWhole("accountEpoch"),
        connectionEpoch = bundle.requireWhole("connectionEpoch"),
      )

    fun sharedOtaFence(bundle: Bundle): SharedOtaOperationFence =
      SharedOtaOperationFence(
        runId = bundle.requireText("runId"),
        generation = bundle.requireWhole("generation"),
        connectionEpoch = bundle.requireWhole("connectionEpoch"),
        operationId = bundle.requireWhole("operationId"),
      )

    /**
     * originalDeviceId and originalAddress may be absent and stay null; a missing
     * useNewAdvertising reads as false.
     */
    fun sharedOtaReconnectDescriptor(bundle: Bundle): SharedOtaReconnectDescriptor =
      SharedOtaReconnectDescriptor(
        profileId = bundle.requireText("profileId"),
        profileRevision = bundle.requireWhole("profileRevision"),
        canonicalModel = bundle.requireText("canonicalModel"),
        originalDeviceId = bundle.getString("originalDeviceId"),
        originalAddress = bundle.getString("originalAddress"),
        useNewAdvertising = bundle.getBoolean("useNewAdvertising"),
        expectedSystemId = bundle.requireText("expectedSystemId"),
        expectedTargetId = bundle.requireText("expectedTargetId"),
        serviceUuid = bundle.requireText("serviceUuid"),
        writeCharacteristicUuid = bundle.requireText("writeCharacteristicUuid"),
        notifyCharacteristicUuid = bundle.requireText("notifyCharacteristicUuid"),
      )

    fun sharedOtaExpectedIdentity(bundle: Bundle): SharedOtaExpectedIdentity =
      SharedOtaExpectedIdentity(
        hardwareProfile = bundle.requireText("hardwareProfile"),
        systemId = bundle.requireText("systemId"),
        targetId = bundle.requireText("targetId"),
      )

    /**
     * The IllegalArgumentException names the key. Both the module's runCatching and the service's
     * IllegalArgumentException handlers depend on this exception type.
     */
    private fun Bundle.requireText(key: String): String = requireNotNull(getString(key)) { "$key is required" }

    /** JS numbers: whole and within the range a double holds exactly. */
    @Suppress("DEPRECATION")
    private fun Bundle.optionalWhole(key: String): Long? {
      // Any Number type is accepted. A value that is not a number reads as null, exactly as if the
      // key were absent.
      val value = (get(key) as? Number)?.toDouble() ?: return null
      // For example, 3.0 passes, 2.5 fails the remainder test, and 9007199254740992.0 fails the
      // range although it is whole.
      require(value % 1.0 == 0.0 && value in -MAX_SAFE_JS_INTEGER.toDouble()..MAX_SAFE_JS_INTEGER.toDouble())
      return value.toLong()
    }

    /**
     * This is the same check as optionalWhole, but absence throws instead of returning null.
     */
    private fun Bundle.requireWhole(key: String): Long = requireNotNull(optionalWhole(key)) { "$key is required" }
  }
}
