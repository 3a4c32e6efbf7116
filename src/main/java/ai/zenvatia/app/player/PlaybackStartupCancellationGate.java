/*
 * Remembers a bounded set of cancelled startup leases, each ordered by its latest remember, so
 * that consume can report each one as cancelled once.
 */
package ai.zenvatia.app.player;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

final class PlaybackStartupCancellationGate {
    private final int capacity;
    private final Set<String> cancelledLeases = new LinkedHashSet<>();

    PlaybackStartupCancellationGate(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("A positive capacity is required.");
        }
        this.capacity = capacity;
    }

    synchronized void remember(String leaseId) {
        if (leaseId == null || leaseId.isEmpty()) {
            return;
        }
        // Removing before adding moves a repeated lease to the newest position. With capacity 2,
        // remembering a, b, a, c evicts b and leaves a and c.
        cancelledLeases.remove(leaseId);
        cancelledLeases.add(leaseId);
        while (cancelledLeases.size() > capacity) {
            Iterator<String> oldest = cancelledLeases.iterator();
            if (!oldest.hasNext()) {
                return;
            }
            oldest.next();
            oldest.remove();
        }
    }

    synchronized boolean consume(String leaseId) {
        // Returns true only for a remembered lease and removes it, so a second consume of the same
        // id returns false.
        return leaseId != null && cancelledLeases.remove(leaseId);
    }

    synchronized int size() {
        return cancelledLeases.size();
    }
}
