/*
 * Keeps a record of playback cleanup leases and sends runtime events to registered listeners. A
 * lease becomes unresolved through markCleanupExhausted, and becomes resolved through
 * clearCleanupFailure or confirmCleanupResolved. Each such change raises one shared cleanup
 * revision, and cleanupSnapshot reports that revision together with the leases that are still
 * unresolved. Every mutator changes state and copies the listener set while holding the object's
 * monitor, then calls the listeners after releasing it, so callbacks run without the lock held.
 * Unexpected stops use the same listener path but carry a runtime generation instead of a
 * revision.
 */
package ai.zenvatia.app.player;

import ai.zenvatia.app.player.PlaybackServiceRuntimeEvents.CleanupSnapshot;
import ai.zenvatia.app.player.PlaybackServiceRuntimeEvents.Listener;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class PlaybackServiceRuntimeRegistry {
    /**
     * Upper bound for cleanup revisions: 2^53−1, the largest integer that a JavaScript number
     * holds exactly.
     */
    private static final long MAX_SAFE_JS_INTEGER = 9_007_199_254_740_991L;

    private long nextGeneration;
    private long cleanupRevision;
    private final Set<Listener> listeners = new LinkedHashSet<>();
    private final Set<String> unresolvedCleanupLeases = new LinkedHashSet<>();
    private final Set<String> resolvedCleanupLeases = new LinkedHashSet<>();

    /**
     * Returns 1 on the first call and one more on each later call. If the counter passes
     * Long.MAX_VALUE and wraps negative, it restarts at 1, so the result is always positive.
     */
    synchronized long nextGeneration() {
        nextGeneration += 1;
        if (nextGeneration <= 0) {
            nextGeneration = 1;
        }
        return nextGeneration;
    }

    synchronized void addListener(Listener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    synchronized void removeListener(Listener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    void markCleanupExhausted(String leaseId) {
        String normalizedLeaseId = requireLeaseId(leaseId);
        final long revision;
        final Listener[] listenerSnapshot;
        synchronized (this) {
            // A lease that is already unresolved or already resolved is ignored and uses up no
            // revision. So a lease is reported exhausted at most once and is never reopened after
            // it is resolved.
            if (unresolvedCleanupLeases.contains(normalizedLeaseId)
                    || resolvedCleanupLeases.contains(normalizedLeaseId)) {
                return;
            }
            // The revision is taken before the set changes, so if the revision range is exhausted
            // the exception leaves both lease sets untouched.
            revision = nextCleanupRevision();
            unresolvedCleanupLeases.add(normalizedLeaseId);
            listenerSnapshot = listeners.toArray(new Listener[0]);
        }
        notifyListeners(listenerSnapshot, normalizedLeaseId, 0L, revision, false);
    }

    boolean clearCleanupFailure(String leaseId) {
        String normalizedLeaseId = requireLeaseId(leaseId);
        final long revision;
        final Listener[] listenerSnapshot;
        synchronized (this) {
            // Only an unresolved lease can be cleared; false means nothing changed and no event
            // was sent.
            if (!unresolvedCleanupLeases.contains(normalizedLeaseId)) {
                return false;
            }
            revision = nextCleanupRevision();
            unresolvedCleanupLeases.remove(normalizedLeaseId);
            resolvedCleanupLeases.add(normalizedLeaseId);
            listenerSnapshot = listeners.toArray(new Listener[0]);
        }
        notifyListeners(
                listenerSnapshot,
                normalizedLeaseId,
                0L,
                revision,
                true);
        return true;
    }

    boolean confirmCleanupResolved(String leaseId) {
        String normalizedLeaseId = requireLeaseId(leaseId);
        final long revision;
        final Listener[] listenerSnapshot;
        synchronized (this) {
            // Unlike clearCleanupFailure, this also resolves a lease that was never marked
            // exhausted. For example, confirm of a on an empty registry yields revision 1 and
            // resolved {a}, and only a second confirm of a returns false.
            if (resolvedCleanupLeases.contains(normalizedLeaseId)) {
                return false;
            }
            revision = nextCleanupRevision();
            unresolvedCleanupLeases.remove(normalizedLeaseId);
            resolvedCleanupLeases.add(normalizedLeaseId);
            listenerSnapshot = listeners.toArray(new Listener[0]);
        }
        notifyListeners(
                listenerSnapshot,
                normalizedLeaseId,
                0L,
                revision,
                true);
        return true;
    }

    synchronized List<String> snapshot() {
        return cleanupSnapshot().leaseIds();
    }

    /**
     * Lists only the unresolved leases, in the order they were marked, with the latest revision;
     * an empty registry yields revision 0 and an empty list.
     */
    synchronized CleanupSnapshot cleanupSnapshot() {
        return new CleanupSnapshot(
                cleanupRevision,
                new ArrayList<>(unresolvedCleanupLeases));
    }

    /**
     * The lease id is passed on as given, without trimming or checks. Cleanup events always carry
     * a revision of at least 1 and generation 0, while this event carries revision 0 and the
     * runtime generation.
     */
    void publishUnexpectedStop(String leaseId, long generation) {
        final Listener[] listenerSnapshot;
        synchronized (this) {
            listenerSnapshot = listeners.toArray(new Listener[0]);
        }
        notifyListeners(listenerSnapshot, leaseId, generation, 0L, false);
    }

    private static void notifyListeners(
            Listener[] listeners,
            String leaseId,
            long generation,
            long cleanupRevision,
            boolean cleanupResolved) {
        // A RuntimeException from one listener is swallowed, so the remaining listeners still
        // receive the event.
        for (Listener listener : listeners) {
            try {
                listener.onRuntimeEvent(
                        leaseId,
                        generation,
                        cleanupRevision,
                        cleanupResolved);
            } catch (RuntimeException ignored) {
            }
        }
    }

    private long nextCleanupRevision() {
        if (cleanupRevision >= MAX_SAFE_JS_INTEGER) {
            throw new IllegalStateException(
                    "The playback cleanup revision range is exhausted.");
        }
        cleanupRevision += 1L;
        return cleanupRevision;
    }

    private static String requireLeaseId(String value) {
        // Surrounding whitespace is trimmed, so " a " and "a" name the same lease; null or blank
        // input throws.
        String leaseId = value == null ? "" : value.trim();
        if (leaseId.isEmpty()) {
            throw new IllegalArgumentException(
                    "A playback cleanup lease is required.");
        }
        return leaseId;
    }
}
