/*
 * Decides whether a BLE debug write may be dispatched by running a request context through an
 * ordered chain of checks. It returns the first rejection, or null to admit the command. Request,
 * active and GATT addresses are all normalized the same way before they are compared.
 */
package ai.zenvatia.app.blecapture

import java.util.Locale

const val MAX_BLE_DEBUG_COMMAND_BYTES = 512

/**
 * Debug-only command admission gate for BLE write APIs.
 *
 * Stale and not-ready rejections are recoverable.  Malformed, invalid, and
 * release-build-disabled requests are not.
 */
internal object BleDebugCommandGate {
    /**
     * Matches six colon-separated pairs of uppercase hex digits. normalizeAddress uppercases
     * first, so lowercase input still matches.
     */
    private val bluetoothAddressPattern = Regex("^[0-9A-F]{2}(?::[0-9A-F]{2}){5}$")

    fun normalizeAddress(value: String?): String? {
        // Trims and uppercases with Locale.US so that locale-specific case mapping cannot change
        // letters. Null input, or text that fails the pattern, yields null.
        val candidate = value?.trim()?.uppercase(Locale.US) ?: return null
        return candidate.takeIf(bluetoothAddressPattern::matches)
    }

    fun reject(context: BleDebugCommandContext): BleDebugCommandRejection? {
        if (!context.debugBuild) {
            return BleDebugCommandRejection(
                code = "COMMAND_DISABLED_IN_RELEASE",
                message = "The BLE debug command channel is disabled in release builds",
                recoverable = false,
            )
        }

        val requestedAddress = normalizeAddress(context.requestedAddress) ?: return BleDebugCommandRejection(
            code = "INVALID_ADDRESS",
            message = "A valid Bluetooth device address is required",
            recoverable = false,
        )
        val requestedLease = context.requestedLease ?: return BleDebugCommandRejection(
            code = "INVALID_LEASE",
            message = "A valid BLE connection lease is required",
            recoverable = false,
        )

        // A negotiated size above the cap is clamped to 512 and a negative one to 0. For example,
        // a max of 600 admits 1 to 512 bytes, and a max of 0 rejects every command.
        val maxWriteBytes = context.maxCommandByteCount.coerceIn(0, MAX_BLE_DEBUG_COMMAND_BYTES)
        if (context.commandByteCount <= 0 || context.commandByteCount > maxWriteBytes) {
            return BleDebugCommandRejection(
                code = "INVALID_COMMAND",
                message = "The BLE command is empty or exceeds the negotiated write size",
                recoverable = false,
            )
        }

        // OTA is checked before staleness, so during an update the blocked code is reported even
        // if the lease or target has also changed.
        if (context.otaOwnerActive) {
            return BleDebugCommandRejection(
                code = "COMMAND_BLOCKED_BY_OTA",
                message = "BLE commands are disabled while firmware is updating",
                recoverable = true,
            )
        }

        if (context.activeLease != requestedLease) {
            return BleDebugCommandRejection(
                code = "COMMAND_LEASE_STALE",
                message = "The BLE connection changed before the command was dispatched",
                recoverable = true,
            )
        }

        // A null or malformed active address normalizes to null, so it never equals the
        // already-validated requested address.
        val activeAddress = normalizeAddress(context.activeAddress)
        if (activeAddress != requestedAddress) {
            return BleDebugCommandRejection(
                code = "COMMAND_TARGET_STALE",
                message = "The BLE target changed before the command was dispatched",
                recoverable = true,
            )
        }

        val gattAddress = normalizeAddress(context.gattAddress)
        // Readiness needs discovered services plus a GATT lease and address that both match the
        // request.
        if (!context.servicesReady || context.gattLease != requestedLease || gattAddress != requestedAddress) {
            return BleDebugCommandRejection(
                code = "COMMAND_NOT_READY",
                message = "The BLE device is not ready for commands",
                recoverable = true,
            )
        }

        return null
    }
}
