/*
 * Serializes OTA transport commands through one mutable owner record, so at most one owner and one
 * pending command exist at a time. A caller starts a command with beginPrepare or begin, which
 * checks the owner, lease and operation fence, stores the returned handle as pending and records
 * its fence. The caller then reports the outcome through complete or fail, and any other command
 * is rejected until then. Every public method is synchronized on the instance, and each rule
 * violation throws SharedOtaTransportException carrying a code and a recoverable flag.
 */
package ai.zenvatia.app.blecapture

/** Tracks the single active OTA transport owner and fences the commands it issues. */
internal class SharedOtaTransportGate {
    @Synchronized fun hasOwner(): Boolean = active != null
    /**
     * Returns null when no owner is active. The snapshot copies every tracked field except
     * lastWriteFence.
     */
    @Synchronized fun snapshot(): SharedOtaTransportSnapshot? =
        active?.let { SharedOtaTransportSnapshot(it.owner, it.lease, it.latestFence, it.subscriptionFence, it.linkState, it.pending) }

    /**
     * Starts a new ownership. The link is assumed CONNECTED, no subscription exists yet, and the
     * given fence becomes latestFence that later fences are compared against.
     */
    @Synchronized fun beginPrepare(
        commandId: String,
        owner: SharedOtaOwner,
        lease: SharedOtaPhysicalLease,
        fence: SharedOtaOperationFence,
    ): SharedOtaCommandHandle {
        validateEnvelope(commandId, owner, lease, fence)
        // Only one owner may exist, so a second prepare fails until FINISH completes, a PREPARE
        // fails, or forceClear runs.
        if (active != null) reject("OTA_SHARED_OWNER_ACTIVE", "A shared OTA transport owner is already active", false)
        val handle = newHandle(commandId, SharedOtaCommandKind.PREPARE, owner, lease, fence)
        active = Active(owner, lease, fence, null, null, SharedOtaLinkState.CONNECTED, handle)
        return handle
    }

    @Synchronized fun begin(
        commandId: String,
        kind: SharedOtaCommandKind,
        owner: SharedOtaOwner,
        lease: SharedOtaPhysicalLease,
        fence: SharedOtaOperationFence,
    ): SharedOtaCommandHandle {
        // PREPARE is routed to beginPrepare, so it is never checked against the current owner or
        // its fences.
        if (kind == SharedOtaCommandKind.PREPARE) return beginPrepare(commandId, owner, lease, fence)
        validateEnvelope(commandId, owner, lease, fence)
        val state = requireActive(owner)
        // Commands are strictly one at a time: any pending handle blocks a new command until
        // complete, fail or an unsolicited disconnect clears it.
        state.pending?.let { reject("OTA_SHARED_OPERATION_OVERLAP", "Shared OTA command overlaps ${it.kind.name.lowercase()}", false) }
        val ordering = compareFence(fence, state.latestFence)
        // An equal fence is accepted only for the first subscribe and the first write after it.
        val initialSubscribe = ordering == 0 && kind == SharedOtaCommandKind.SUBSCRIBE && state.subscriptionFence == null
        val firstWrite = ordering == 0 && kind == SharedOtaCommandKind.WRITE && state.subscriptionFence == fence && state.lastWriteFence == null
        // Example: latestFence is (gen 1, epoch 1, op 5). A write at op 4 is stale, and a write at
        // op 5 is stale unless it is the first write on a subscription made with that exact fence.
        // FINISH may reuse an equal fence.
        if (ordering < 0 || (ordering == 0 && kind != SharedOtaCommandKind.FINISH && !initialSubscribe && !firstWrite)) {
            reject("OTA_SHARED_OPERATION_STALE", "Shared OTA operation fence is stale", true)
        }
        when (kind) {
            SharedOtaCommandKind.SUBSCRIBE -> {
                requireConnected(state)
                requireSameLease(state.lease, lease)
            }
            SharedOtaCommandKind.WRITE -> {
                requireConnected(state)
                requireSameLease(state.lease, lease)
                // reject returns Nothing, so the elvis either yields the subscription fence or
                // throws.
                val subscribed = state.subscriptionFence ?: reject("OTA_SHARED_SUBSCRIPTION_REQUIRED", "Shared OTA notifications must be subscribed before writing", false)
                // A write whose fence moved to a newer generation or epoch than its subscription
                // is refused, even though its ordering is ahead. Only promoteConnectionFence may
                // move the subscription forward.
                if (subscribed.runId != fence.runId || subscribed.generation != fence.generation || subscribed.connectionEpoch != fence.connectionEpoch) {
                    reject("OTA_SHARED_CONNECTION_STALE", "Shared OTA write does not match the subscribed runner connection", true)
                }
            }
            SharedOtaCommandKind.DISCONNECT -> {
                requireConnected(state)
                requireSameLease(state.lease, lease)
            }
            SharedOtaCommandKind.RECONNECT -> {
                // No requireSameLease check here. Reconnect instead demands a newer lease for the
                // same peripheral and account.
                if (state.linkState != SharedOtaLinkState.DISCONNECTED) reject("OTA_SHARED_LINK_ACTIVE", "Shared OTA reconnect requires a confirmed disconnect", false)
                requireReplacementLease(state.lease, lease)
            }
            SharedOtaCommandKind.FINISH -> {
                if (state.linkState != SharedOtaLinkState.DISCONNECTED) reject("OTA_SHARED_DISCONNECT_UNCONFIRMED", "Shared OTA owner cannot finish before physical disconnect confirmation", false)
                requireSameLease(state.lease, lease)
            }
            // Unreachable, because PREPARE returned at the top of begin.
            SharedOtaCommandKind.PREPARE -> error("handled above")
        }
        val handle = newHandle(commandId, kind, owner, lease, fence)
        // latestFence advances when a command begins, not when it completes, so a failed command
        // still uses up its fence.
        active = state.copy(latestFence = fence, pending = handle)
        return handle
    }

    /**
     * Throws unless the handle is the current pending one, so late callbacks after fail,
     * forceClear or an unsolicited disconnect are rejected.
     */
    @Synchronized fun complete(handle: SharedOtaCommandHandle): SharedOtaEventFence {
        val state = requirePending(handle)
        val eventFence = SharedOtaEventFence(handle.owner, handle.lease, handle.fence)
        active = when (handle.kind) {
            SharedOtaCommandKind.SUBSCRIBE -> state.copy(subscriptionFence = handle.fence, pending = null)
            SharedOtaCommandKind.WRITE -> state.copy(lastWriteFence = handle.fence, pending = null)
            // Disconnect drops the subscription and write history, so after a reconnect a new
            // subscribe is required before any write.
            SharedOtaCommandKind.DISCONNECT -> state.copy(
                linkState = SharedOtaLinkState.DISCONNECTED,
                pending = null,
                subscriptionFence = null,
                lastWriteFence = null,
            )
            SharedOtaCommandKind.RECONNECT -> state.copy(
                lease = handle.lease,
                linkState = SharedOtaLinkState.CONNECTED,
                pending = null,
                subscriptionFence = null,
                lastWriteFence = null,
            )
            // A completed FINISH releases ownership entirely, which allows a new beginPrepare.
            SharedOtaCommandKind.FINISH -> null
            SharedOtaCommandKind.PREPARE -> state.copy(pending = null)
        }
        return eventFence
    }

    /**
     * Advances the generation by exactly one on the same connection epoch without resubscribing.
     * Example: from (run R, gen 3, epoch 2) to (run R, gen 4, epoch 2) works only if both
     * latestFence and subscriptionFence equal from and no write has completed since the subscribe.
     */
    @Synchronized fun promoteConnectionFence(
        owner: SharedOtaOwner,
        lease: SharedOtaPhysicalLease,
        from: SharedOtaOperationFence,
        to: SharedOtaOperationFence,
    ): SharedOtaEventFence {
        val state = requireActive(owner)
        requireSameLease(state.lease, lease)
        if (state.linkState != SharedOtaLinkState.CONNECTED) reject("OTA_SHARED_LINK_DISCONNECTED", "Shared OTA generation promotion requires a connected physical link", true)
        state.pending?.let { reject("OTA_SHARED_OPERATION_OVERLAP", "Shared OTA generation promotion overlaps ${it.kind.name.lowercase()}", false) }
        if (
            from.runId != owner.runId || to.runId != owner.runId ||
            to.generation != from.generation + 1 || to.connectionEpoch != from.connectionEpoch ||
            state.latestFence != from || state.subscriptionFence != from || state.lastWriteFence != null
        ) {
            reject("OTA_SHARED_CONNECTION_STALE", "Shared OTA generation promotion does not match the active subscription fence", true)
        }
        // Setting both fences to `to` lets the next write reuse `to` through the first-write rule
        // in begin.
        active = state.copy(latestFence = to, subscriptionFence = to)
        return SharedOtaEventFence(owner, lease, to)
    }

    /**
     * Returns false instead of throwing when the handle is not the pending one.
     */
    @Synchronized fun fail(handle: SharedOtaCommandHandle): Boolean {
        val state = active ?: return false
        if (state.pending != handle) return false
        active = when (handle.kind) {
            // A failed prepare leaves no owner behind.
            SharedOtaCommandKind.PREPARE -> null
            // A failed reconnect still adopts the attempted lease and fence, so the next reconnect
            // needs a connectionEpoch above the failed one.
            SharedOtaCommandKind.RECONNECT -> state.copy(
                lease = handle.lease,
                linkState = SharedOtaLinkState.DISCONNECTED,
                latestFence = handle.fence,
                pending = null,
                subscriptionFence = null,
                lastWriteFence = null,
            )
            else -> state.copy(pending = null)
        }
        return true
    }

    /**
     * Returns null when there is no owner, no completed subscription, or the link is down.
     */
    @Synchronized fun subscriptionEventFence(): SharedOtaEventFence? {
        val state = active ?: return null
        val fence = state.subscriptionFence ?: return null
        if (state.linkState != SharedOtaLinkState.CONNECTED) return null
        return SharedOtaEventFence(state.owner, state.lease, fence)
    }

    /**
     * Returns null when there is no owner or the disconnect was already recorded. Any pending
     * command is dropped silently, so its later complete throws and its fail returns false.
     */
    @Synchronized fun confirmUnsolicitedDisconnect(): SharedOtaEventFence? {
        val state = active ?: return null
        if (state.linkState == SharedOtaLinkState.DISCONNECTED) return null
        // Falls back to latestFence when nothing is subscribed.
        val eventFence = state.subscriptionFence ?: state.latestFence
        active = state.copy(linkState = SharedOtaLinkState.DISCONNECTED, pending = null, subscriptionFence = null, lastWriteFence = null)
        return SharedOtaEventFence(state.owner, state.lease, eventFence)
    }

    /**
     * Returns the pending handle only when it has the requested kind.
     */
    @Synchronized fun pending(kind: SharedOtaCommandKind): SharedOtaCommandHandle? = active?.pending?.takeIf { it.kind == kind }

    /** Drops the current owner and returns the command that was still pending, if any. */
    @Synchronized fun forceClear(): SharedOtaCommandHandle? = active?.pending.also { active = null }

    /**
     * Uses owner equality, so a token from an earlier ownership is reported as stale.
     */
    private fun requireActive(owner: SharedOtaOwner): Active {
        val state = active ?: reject("OTA_SHARED_OWNER_MISSING", "No shared OTA transport owner is active", true)
        if (state.owner != owner) reject("OTA_SHARED_OWNER_STALE", "Shared OTA owner token is stale", true)
        return state
    }

    private fun requirePending(handle: SharedOtaCommandHandle): Active {
        val state = active ?: reject("OTA_SHARED_OPERATION_STALE", "Shared OTA callback has no active owner", true)
        if (state.pending != handle) reject("OTA_SHARED_OPERATION_STALE", "Shared OTA callback fence is stale", true)
        return state
    }

    private fun validateEnvelope(
        commandId: String,
        owner: SharedOtaOwner,
        lease: SharedOtaPhysicalLease,
        fence: SharedOtaOperationFence,
    ) {
        // The command ID must be non-blank and at most 128 characters.
        if (commandId.isBlank() || commandId.length > 128) reject("OTA_SHARED_COMMAND_INVALID", "Shared OTA command ID is invalid", false)
        // The fence's run, the lease's peripheral and the lease's account must all match the
        // owner.
        if (fence.runId != owner.runId || lease.peripheral != owner.originalPeripheral || lease.accountId != owner.accountId || lease.accountEpoch != owner.accountEpoch) {
            reject("OTA_SHARED_FENCE_INVALID", "Shared OTA owner, lease and runner fence disagree", true)
        }
    }

    private fun requireConnected(state: Active) {
        if (state.linkState != SharedOtaLinkState.CONNECTED) reject("OTA_SHARED_LINK_DISCONNECTED", "Shared OTA physical link is disconnected", true)
    }

    private fun requireSameLease(expected: SharedOtaPhysicalLease, actual: SharedOtaPhysicalLease) {
        if (expected != actual) reject("OTA_SHARED_LEASE_STALE", "Shared OTA physical lease is stale", true)
    }

    /**
     * Example: a previous lease at connectionEpoch 4 accepts only epoch 5 or higher, on the same
     * peripheral, accountId and accountEpoch.
     */
    private fun requireReplacementLease(previous: SharedOtaPhysicalLease, replacement: SharedOtaPhysicalLease) {
        if (
            replacement.peripheral != previous.peripheral ||
            replacement.accountId != previous.accountId ||
            replacement.accountEpoch != previous.accountEpoch ||
            replacement.connectionEpoch <= previous.connectionEpoch
        ) {
            reject("OTA_SHARED_LEASE_STALE", "Shared OTA reconnect requires a newer physical lease", true)
        }
    }

    private fun newHandle(
        commandId: String,
        kind: SharedOtaCommandKind,
        owner: SharedOtaOwner,
        lease: SharedOtaPhysicalLease,
        fence: SharedOtaOperationFence,
    ): SharedOtaCommandHandle {
        // The counter is never reset, including by forceClear, so each handle gets a distinct
        // sequence number across owners.
        sequence += 1
        return SharedOtaCommandHandle(commandId, kind, owner, lease, fence, sequence)
    }

    /**
     * Orders by generation, then connectionEpoch, then operationId. runId is not compared because
     * validateEnvelope already ties it to the owner.
     */
    private fun compareFence(left: SharedOtaOperationFence, right: SharedOtaOperationFence): Int {
        if (left.generation != right.generation) return left.generation.compareTo(right.generation)
        if (left.connectionEpoch != right.connectionEpoch) return left.connectionEpoch.compareTo(right.connectionEpoch)
        return left.operationId.compareTo(right.operationId)
    }

    private fun reject(code: String, message: String, recoverable: Boolean): Nothing =
        throw SharedOtaTransportException(code, message, recoverable)

    /**
     * Immutable owner record that is replaced through copy on every transition. pending holds the
     * single outstanding handle.
     */
    private data class Active(
        val owner: SharedOtaOwner,
        val lease: SharedOtaPhysicalLease,
        val latestFence: SharedOtaOperationFence,
        val subscriptionFence: SharedOtaOperationFence?,
        val lastWriteFence: SharedOtaOperationFence?,
        val linkState: SharedOtaLinkState,
        val pending: SharedOtaCommandHandle?,
    )

    /**
     * Null means no owner. All reads and writes happen inside synchronized methods.
     */
    private var active: Active? = null
    private var sequence = 0L
}
