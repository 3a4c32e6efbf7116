package ai.zenvatia.app.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The process-wide face of the one PlaybackServiceRuntimeRegistry: the playback service reports
 * runtime generations and unexpected stops to it, and RNAppStateEventModule subscribes to it and
 * records cleanup outcomes in it.
 */
public final class PlaybackServiceRuntimeEvents {
    public interface Listener {
        void onRuntimeEvent(
                String leaseId,
                long generation,
                long cleanupRevision,
                boolean cleanupResolved);
    }

    /**
     * Immutable view of the unresolved leases together with the revision they were read at.
     */
    public static final class CleanupSnapshot {
        private final long revision;
        private final List<String> leaseIds;

        CleanupSnapshot(long revision, List<String> leaseIds) {
            this.revision = revision;
            // Copied before wrapping, so later changes to the caller's list never show through the
            // snapshot.
            this.leaseIds = Collections.unmodifiableList(new ArrayList<>(leaseIds));
        }

        public long revision() {
            return revision;
        }

        public List<String> leaseIds() {
            return leaseIds;
        }
    }

    /**
     * One registry for the whole process, so the service and every subscriber see the same
     * generations and cleanup state.
     */
    private static final PlaybackServiceRuntimeRegistry REGISTRY =
            new PlaybackServiceRuntimeRegistry();

    private PlaybackServiceRuntimeEvents() {}

    static PlaybackServiceRuntimeRegistry registry() {
        return REGISTRY;
    }

    /**
     * Returns the action that removes the listener again.
     */
    public static Runnable subscribe(Listener listener) {
        REGISTRY.addListener(listener);
        // The returned action removes this same listener instance; keep it and run it when the
        // subscriber goes away.
        return () -> REGISTRY.removeListener(listener);
    }

    public static List<String> snapshot() {
        return REGISTRY.snapshot();
    }

    public static CleanupSnapshot cleanupSnapshot() {
        return REGISTRY.cleanupSnapshot();
    }

    public static void markCleanupExhausted(String leaseId) {
        REGISTRY.markCleanupExhausted(leaseId);
    }

    public static boolean confirmCleanupResolved(String leaseId) {
        return REGISTRY.confirmCleanupResolved(leaseId);
    }
}
