/*
 * Tracks START and STOP commands sent to the playback service runtime. When each receipt arrives,
 * it decides whether the receipt changes the active lease and whether cleanup is still needed.
 * begin registers a pending command and completeReceipt consumes its receipt; cancel and timeout
 * move the command to retired maps so that a late receipt can still be matched to its exact lease.
 * A satisfied STOP leaves a per-lease fence that rejects older START receipts, and
 * latestAppliedStartCommandId rejects START receipts older than the last one applied. invalidate
 * runs once: it retires every pending command and returns the leases that may still have a
 * runtime, and begin refuses new commands afterwards.
 */
package ai.zenvatia.app.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class PlaybackServiceCommandCoordinator {
    enum Action {
        START,
        STOP
    }

    static final class Command {
        private final long id;
        private final Action action;
        private final String leaseId;

        Command(long id, Action action, String leaseId) {
            this.id = id;
            this.action = action;
            this.leaseId = leaseId;
        }

        long id() {
            return id;
        }

        Action action() {
            return action;
        }

        String leaseId() {
            return leaseId;
        }
    }

    /**
     * Result of one receipt. accepted means an on-time receipt updated the active lease state, and
     * cleanupRequired means a runtime may remain for the lease. lateReceipt means the command had
     * been retired, and exactLeaseResolved means a STOP was applied for its lease.
     */
    static final class Completion {
        private final Command command;
        private final boolean accepted;
        private final boolean cleanupRequired;
        private final boolean lateReceipt;
        private final boolean exactLeaseResolved;

        Completion(
                Command command,
                boolean accepted,
                boolean cleanupRequired,
                boolean lateReceipt,
                boolean exactLeaseResolved) {
            this.command = command;
            this.accepted = accepted;
            this.cleanupRequired = cleanupRequired;
            this.lateReceipt = lateReceipt;
            this.exactLeaseResolved = exactLeaseResolved;
        }

        Command command() {
            return command;
        }

        boolean accepted() {
            return accepted;
        }

        boolean cleanupRequired() {
            return cleanupRequired;
        }

        boolean lateReceipt() {
            return lateReceipt;
        }

        boolean exactLeaseResolved() {
            return exactLeaseResolved;
        }
    }

    private final Map<Long, Command> pendingCommands = new LinkedHashMap<>();
    private final Map<Long, Command> retiredStartCommands = new LinkedHashMap<>();
    private final Map<Long, Command> retiredStopCommands = new LinkedHashMap<>();
    /**
     * Caps how many leases keep a stop fence, dropping the least recently updated lease first.
     * Once a lease is dropped, only latestAppliedStartCommandId guards against its older starts.
     */
    private static final int MAX_EXACT_LEASE_FENCES = 256;
    private final Map<String, Long> latestSatisfiedStopByLease = new LinkedHashMap<>();
    private long nextCommandId;
    private long latestAppliedStartCommandId;
    private boolean invalidated;
    /**
     * An empty string means no active runtime, and activeRuntimeGeneration is 0 in that case.
     */
    private String activeLease = "";
    private long activeRuntimeGeneration;

    Command begin(Action action, String leaseId) {
        if (invalidated) {
            throw new IllegalStateException("The playback service runtime is invalidated.");
        }
        // Only null or empty is rejected. The lease is stored untrimmed, while receipt leases are
        // trimmed before they are compared.
        if (leaseId == null || leaseId.isEmpty()) {
            throw new IllegalArgumentException("A playback service lease is required.");
        }
        // Ids start at 1 and grow with every begin, so a larger id always means a later command;
        // both the start and stop fences rely on this order.
        Command command = new Command(++nextCommandId, action, leaseId);
        pendingCommands.put(command.id(), command);
        return command;
    }

    /**
     * Boolean-only callers cannot report an exactly missing lease, so a failed
     * STOP is never treated as satisfied here.
     */
    Command complete(long commandId, boolean success) {
        // The command's own lease is passed back, so only success decides the outcome. Success
        // maps to generation 1, so a successful START passes the positive-generation check.
        return complete(commandId, success, success ? 1L : 0L);
    }

    Command complete(long commandId, boolean success, long runtimeGeneration) {
        // A found command, pending or retired, supplies its own lease; an unknown id leads to a
        // null result.
        Command command = commandForReceipt(commandId);
        Completion completion = completeReceipt(
                commandId,
                success,
                command == null ? "" : command.leaseId(),
                runtimeGeneration);
        return completion == null ? null : completion.command();
    }

    static boolean resultSatisfiesExactLease(
            Action action,
            boolean success,
            boolean exactLeaseMissing) {
        // A STOP that found its lease already gone counts as done; a START counts only on success.
        return success || (action == Action.STOP && exactLeaseMissing);
    }

    Completion completeReceipt(
            long commandId,
            boolean success,
            String leaseId,
            long runtimeGeneration) {
        return completeReceipt(
                commandId,
                success,
                /*exactLeaseMissing=*/false,
                leaseId,
                runtimeGeneration);
    }

    Completion completeReceipt(
            long commandId,
            boolean success,
            boolean exactLeaseMissing,
            String leaseId,
            long runtimeGeneration) {
        // The lookup order is pending, then retired starts, then retired stops. A match in either
        // retired map marks the receipt late. Each id is consumed, so a repeated receipt returns
        // null.
        Command command = pendingCommands.remove(commandId);
        boolean lateReceipt = false;
        if (command == null) {
            command = retiredStartCommands.remove(commandId);
            lateReceipt = command != null;
        }
        if (command == null) {
            command = retiredStopCommands.remove(commandId);
            lateReceipt = command != null;
        }
        if (command == null) {
            return null;
        }

        String normalizedLeaseId = leaseId == null ? "" : leaseId.trim();
        boolean exactLeaseMatches = command.leaseId().equals(normalizedLeaseId);
        boolean satisfied = resultSatisfiesExactLease(
                command.action(),
                success,
                exactLeaseMissing);
        // A START also needs a positive runtime generation, because that generation is stored and
        // later matched by unexpectedStop.
        boolean semanticallyMatches = satisfied
                && exactLeaseMatches
                && (command.action() != Action.START || runtimeGeneration > 0L);

        // A late START is never applied to the active lease, even if it succeeded, so the runtime
        // it may have created is reported as needing cleanup.
        if (lateReceipt && command.action() == Action.START) {
            return new Completion(command, false, true, true, false);
        }
        if (lateReceipt) {
            if (!semanticallyMatches) {
                // This stop result reports a possible remaining runtime, so
                // cleanup is still required.
                return new Completion(command, false, true, true, false);
            }
            // A late but satisfied STOP still sets the fence and clears the active lease if it
            // matches, but it is not reported as accepted.
            applySatisfiedStop(command);
            return new Completion(command, false, false, true, true);
        }

        // An on-time receipt that fails or names another lease changes no state; only a START then
        // reports cleanupRequired.
        if (!semanticallyMatches) {
            return new Completion(
                    command,
                    false,
                    command.action() == Action.START,
                    false,
                    false);
        }

        if (command.action() == Action.START) {
            // Example: START id 5 and STOP id 6 are sent for lease A. If STOP 6 is satisfied
            // first, A's fence becomes 6, so START 5's later successful receipt is refused with
            // cleanupRequired.
            long latestSatisfiedStopId = latestSatisfiedStopByLease
                    .getOrDefault(command.leaseId(), 0L);
            if (command.id() < latestAppliedStartCommandId
                    || command.id() < latestSatisfiedStopId) {
                // A newer start has already been applied, or a newer satisfied
                // stop has reported the same lease as gone. Applying an older
                // completion would resurrect a removed player.
                return new Completion(command, false, true, false, false);
            }
            // Applying a START replaces any active lease and generation outright.
            latestAppliedStartCommandId = command.id();
            activeLease = command.leaseId();
            activeRuntimeGeneration = runtimeGeneration;
        } else {
            applySatisfiedStop(command);
        }
        return new Completion(command, true, false, false, command.action() == Action.STOP);
    }

    /**
     * Clears the active runtime only when both the lease and a positive generation match it. A
     * stop report from an earlier runtime of the same lease, such as generation 3 while 4 is
     * active, is ignored.
     */
    boolean unexpectedStop(String leaseId, long runtimeGeneration) {
        if (invalidated || leaseId == null || leaseId.isEmpty()
                || !leaseId.equals(activeLease)
                || runtimeGeneration <= 0L
                || runtimeGeneration != activeRuntimeGeneration) {
            return false;
        }
        activeLease = "";
        activeRuntimeGeneration = 0L;
        return true;
    }

    /**
     * cancel retires the command so its late receipt can still be judged, whereas
     * discardUndispatched drops it entirely, so any later receipt for it returns null.
     */
    Command cancel(long commandId) {
        return retireCommand(pendingCommands.remove(commandId));
    }

    Command discardUndispatched(long commandId) {
        return pendingCommands.remove(commandId);
    }

    Command timeout(long commandId) {
        // After invalidate no pending commands remain, so timeouts are ignored and return null.
        if (invalidated) {
            return null;
        }
        return retireCommand(pendingCommands.remove(commandId));
    }

    /**
     * Later calls return an empty list. The returned leases are the active one first, then those
     * of every pending START, without duplicates; pending STOPs are retired but add no lease.
     */
    List<String> invalidate() {
        if (invalidated) {
            return new ArrayList<>();
        }
        invalidated = true;
        Set<String> leases = new LinkedHashSet<>();
        if (!activeLease.isEmpty()) {
            leases.add(activeLease);
        }
        for (Command command : pendingCommands.values()) {
            if (command.action() == Action.START) {
                leases.add(command.leaseId());
            }
            retireCommand(command);
        }
        activeLease = "";
        activeRuntimeGeneration = 0L;
        // retireCommand has already copied each command to a retired map, so clearing the pending
        // map still leaves late receipts matchable.
        pendingCommands.clear();
        return new ArrayList<>(leases);
    }

    boolean isInvalidated() {
        return invalidated;
    }

    String activeLease() {
        return activeLease;
    }

    long activeRuntimeGeneration() {
        return activeRuntimeGeneration;
    }

    int retiredStartCount() {
        return retiredStartCommands.size();
    }

    int retiredStopCount() {
        return retiredStopCommands.size();
    }

    /**
     * Looks the command up without removing it, so completeReceipt can still consume it
     * afterwards.
     */
    private Command commandForReceipt(long commandId) {
        Command command = pendingCommands.get(commandId);
        if (command != null) {
            return command;
        }
        command = retiredStartCommands.get(commandId);
        return command != null ? command : retiredStopCommands.get(commandId);
    }

    private Command retireCommand(Command command) {
        if (command == null) {
            return null;
        }
        // Retired commands are kept so that a late receipt can still be
        // matched to its exact lease.
        if (command.action() == Action.START) {
            retiredStartCommands.put(command.id(), command);
        } else {
            retiredStopCommands.put(command.id(), command);
        }
        return command;
    }

    private void applySatisfiedStop(Command command) {
        rememberExactStopFence(command.leaseId(), command.id());
        // The fence rejects older start completions for this lease; retired
        // stops for the same lease are superseded by this applied stop.
        retiredStopCommands.entrySet().removeIf(
                entry -> entry.getValue().leaseId().equals(command.leaseId()));
        // The active runtime is cleared whatever its generation, as long as the lease matches.
        if (command.leaseId().equals(activeLease)) {
            activeLease = "";
            activeRuntimeGeneration = 0L;
        }
    }

    private void rememberExactStopFence(String leaseId, long commandId) {
        // Removing and then re-adding moves the lease to the newest position, and the fence only
        // rises: a lease fenced at 7 stays at 7 after a satisfied stop with id 5.
        Long current = latestSatisfiedStopByLease.remove(leaseId);
        long fence = Math.max(current == null ? 0L : current, commandId);
        latestSatisfiedStopByLease.put(leaseId, fence);
        while (latestSatisfiedStopByLease.size() > MAX_EXACT_LEASE_FENCES) {
            String oldestLease = latestSatisfiedStopByLease.keySet().iterator().next();
            latestSatisfiedStopByLease.remove(oldestLease);
        }
    }
}
