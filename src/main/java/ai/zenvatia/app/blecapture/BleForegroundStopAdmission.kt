/*
 * Allows a stop only when no start commands are pending and no owner flag remains set.
 */
package ai.zenvatia.app.blecapture

internal object BleForegroundStopAdmission {
    fun shouldStop(pendingStartCommands: Int, owners: BleForegroundOwners): Boolean =
        pendingStartCommands == 0 && !BleForegroundOwnerPolicy.shouldRun(owners)
}
