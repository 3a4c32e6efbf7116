/*
 * Flags for each activity that BleForegroundOwnerPolicy counts as a reason to keep running.
 */
package ai.zenvatia.app.blecapture

internal data class BleForegroundOwners(
    val scanning: Boolean,
    val claimedConnection: Boolean,
    val reconnecting: Boolean,
    val recording: Boolean,
    val ota: Boolean,
)
