package ai.zenvatia.app.player;

import java.util.function.Consumer;

/**
 * Keeps the exact resource whose release failed, so a retry releases that same instance rather
 * than whatever the caller holds by then.
 */
final class ExactReleaseRetrier<T> {
    private final Consumer<T> release;
    private T pending;

    ExactReleaseRetrier(Consumer<T> release) {
        this.release = release;
    }

    T pending() {
        return pending;
    }

    /**
     * Overwrites a still-pending resource without releasing it, so the earlier one is no longer
     * retried.
     */
    void retain(T resource) {
        pending = resource;
    }

    /**
     * Returns true once the retained resource is released, or when nothing is retained; a failed
     * release keeps it for the next attempt.
     */
    boolean releaseOnce() {
        T resource = pending;
        if (resource == null) return true;
        try {
            release.accept(resource);
        } catch (RuntimeException exception) {
            return false;
        }
        pending = null;
        return true;
    }

    /**
     * Gives up on the retained resource without releasing it.
     */
    void abandon() {
        pending = null;
    }
}
