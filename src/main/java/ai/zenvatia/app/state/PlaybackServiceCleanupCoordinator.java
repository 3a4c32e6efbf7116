/*
 * Schedules bounded retries of playback cleanup for each lease and decides what each attempt's
 * result means. A lease has at most one pending attempt, numbered from 1. A failed or unconfirmed
 * completion, or a timeout, starts the next number until maximumAttempts is reached, and then
 * reports EXHAUSTED. Timed-out attempts are kept as retired so that a late confirmation can still
 * resolve the lease, which also cancels any retry in flight.
 */
package ai.zenvatia.app.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PlaybackServiceCleanupCoordinator {
    private final int maximumAttempts;
    private final Map<Long, Attempt> pendingById = new LinkedHashMap<>();
    private final Map<String, Attempt> pendingByLease = new LinkedHashMap<>();
    private final Map<Long, Attempt> retiredById = new LinkedHashMap<>();
    private long nextAttemptId;

    PlaybackServiceCleanupCoordinator(int maximumAttempts) {
        // At least two attempts are required, so every lease gets its first attempt and at least
        // one retry.
        if (maximumAttempts < 2) {
            throw new IllegalArgumentException(
                    "Cleanup requires an initial attempt and at least one retry.");
        }
        this.maximumAttempts = maximumAttempts;
    }

    Attempt request(String leaseId) {
        String normalizedLeaseId = leaseId == null ? "" : leaseId.trim();
        if (normalizedLeaseId.isEmpty()) {
            throw new IllegalArgumentException("A playback cleanup lease is required.");
        }
        // If the lease already has a pending attempt, null is returned and that attempt is left
        // unchanged.
        if (pendingByLease.containsKey(normalizedLeaseId)) {
            return null;
        }
        return beginAttempt(normalizedLeaseId, 1);
    }

    Outcome complete(long attemptId, boolean confirmed, String runtimeLeaseId) {
        // The id is looked up first among pending attempts, then among retired (timed-out) ones;
        // an unknown or already settled id returns null.
        Attempt attempt = pendingById.remove(attemptId);
        boolean retired = false;
        if (attempt == null) {
            attempt = retiredById.remove(attemptId);
            retired = attempt != null;
        }
        if (attempt == null) {
            return null;
        }
        if (!retired) {
            // A pending attempt must still be the lease's current one before it is taken out of
            // pendingByLease.
            if (pendingByLease.get(attempt.leaseId()) != attempt) {
                return null;
            }
            pendingByLease.remove(attempt.leaseId());
        }
        String normalizedRuntimeLeaseId = runtimeLeaseId == null
                ? ""
                : runtimeLeaseId.trim();
        // Only a confirmation that names the attempt's own trimmed lease counts; a mismatched or
        // missing lease is treated like a failure. For a pending attempt, pendingByLease is
        // already cleared, so the cancelled list is empty. For a retired attempt, the list holds
        // the retry: attempt 1 (id 1) times out and retry id 2 starts, then complete(1, true,
        // lease) returns APPLIED with cancelled [2].
        if (confirmed && attempt.leaseId().equals(normalizedRuntimeLeaseId)) {
            List<Long> cancelled = resolveLeaseInternal(attempt.leaseId());
            return new Outcome(
                    Status.APPLIED,
                    attempt.leaseId(),
                    null,
                    cancelled);
        }
        // A retired attempt that did not confirm changes nothing, because its timeout already
        // started the retry or reported exhaustion.
        if (retired) {
            return null;
        }
        // With maximumAttempts 3, a failed attempt 2 starts attempt 3, and a failed attempt 3
        // yields EXHAUSTED. After that the lease has no pending attempt, so request starts again
        // at 1.
        if (attempt.number() < maximumAttempts) {
            Attempt next = beginAttempt(attempt.leaseId(), attempt.number() + 1);
            return new Outcome(
                    Status.RETRY,
                    attempt.leaseId(),
                    next,
                    Collections.emptyList());
        }
        return new Outcome(
                Status.EXHAUSTED,
                attempt.leaseId(),
                null,
                Collections.emptyList());
    }

    Outcome timeout(long attemptId) {
        Attempt attempt = pendingById.remove(attemptId);
        if (attempt == null || pendingByLease.get(attempt.leaseId()) != attempt) {
            return null;
        }
        pendingByLease.remove(attempt.leaseId());
        // The timed-out attempt moves to retired before the retry begins, so complete can still
        // apply its late confirmation.
        retiredById.put(attempt.id(), attempt);
        if (attempt.number() < maximumAttempts) {
            Attempt next = beginAttempt(attempt.leaseId(), attempt.number() + 1);
            return new Outcome(
                    Status.RETRY,
                    attempt.leaseId(),
                    next,
                    Collections.emptyList());
        }
        return new Outcome(
                Status.EXHAUSTED,
                attempt.leaseId(),
                null,
                Collections.emptyList());
    }

    List<Long> resolveLease(String leaseId) {
        String normalizedLeaseId = leaseId == null ? "" : leaseId.trim();
        if (normalizedLeaseId.isEmpty()) {
            throw new IllegalArgumentException("A playback cleanup lease is required.");
        }
        return resolveLeaseInternal(normalizedLeaseId);
    }

    int pendingCount() {
        return pendingByLease.size();
    }

    int retiredCount() {
        return retiredById.size();
    }

    private Attempt beginAttempt(String leaseId, int number) {
        // Ids start at 1 and increase across all leases. Each attempt is indexed both by id and by
        // lease, so complete can find it by id and request can find it by lease.
        Attempt attempt = new Attempt(++nextAttemptId, leaseId, number);
        pendingById.put(attempt.id(), attempt);
        pendingByLease.put(leaseId, attempt);
        return attempt;
    }

    /**
     * Removes the lease's pending attempt and reports its id as cancelled. It also drops every
     * retired attempt for that lease, so their late results return null.
     */
    private List<Long> resolveLeaseInternal(String leaseId) {
        List<Long> cancelled = new ArrayList<>();
        Attempt pending = pendingByLease.remove(leaseId);
        if (pending != null) {
            pendingById.remove(pending.id());
            cancelled.add(pending.id());
        }
        retiredById.entrySet().removeIf(entry -> entry.getValue()
                .leaseId()
                .equals(leaseId));
        return cancelled;
    }

    enum Status {
        APPLIED,
        RETRY,
        EXHAUSTED
    }

    static final class Attempt {
        private final long id;
        private final String leaseId;
        private final int number;

        Attempt(long id, String leaseId, int number) {
            this.id = id;
            this.leaseId = leaseId;
            this.number = number;
        }

        long id() {
            return id;
        }

        String leaseId() {
            return leaseId;
        }

        int number() {
            return number;
        }
    }

    static final class Outcome {
        private final Status status;
        private final String leaseId;
        private final Attempt nextAttempt;
        private final List<Long> cancelledAttemptIds;

        Outcome(
                Status status,
                String leaseId,
                Attempt nextAttempt,
                List<Long> cancelledAttemptIds) {
            this.status = status;
            this.leaseId = leaseId;
            this.nextAttempt = nextAttempt;
            // The cancelled ids are copied into a read-only list, so later changes to the caller's
            // list do not show here.
            this.cancelledAttemptIds =
                    Collections.unmodifiableList(new ArrayList<>(cancelledAttemptIds));
        }

        Status status() {
            return status;
        }

        String leaseId() {
            return leaseId;
        }

        Attempt nextAttempt() {
            return nextAttempt;
        }

        List<Long> cancelledAttemptIds() {
            return cancelledAttemptIds;
        }
    }
}
