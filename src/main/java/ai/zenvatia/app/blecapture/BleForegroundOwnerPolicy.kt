/*
 * Keeps the foreground work running while any one of the five owner flags is set.
 */
package ai.zenvatia.app.blecapture

internal object BleForegroundOwnerPolicy {
    fun shouldRun(owners: BleForegroundOwners): Boolean =
        owners.scanning || owners.claimedConnection || owners.reconnecting || owners.recording || owners.ota
}
