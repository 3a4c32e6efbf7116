package ai.zenvatia.app.player;

/**
 * Decides when a played chunk has reached its end and when to check again.
 */
final class PlaybackChunkBoundaryPolicy {
    private PlaybackChunkBoundaryPolicy() {}

    static boolean reached(long positionMillis, long endMillis) {
        return positionMillis >= endMillis;
    }

    /**
     * The media distance left, in real time at the given rate, rounded up and at least 1 ms. For
     * example, 1000 ms left at rate 2.0 gives 500 ms.
     */
    static long nextDelayMillis(long positionMillis, long endMillis, float rate) {
        long remainingMillis = Math.max(0L, endMillis - positionMillis);
        // A zero, negative or NaN rate falls back to media time, so nothing is divided by zero.
        double realMillis = rate > 0f ? remainingMillis / (double) rate : remainingMillis;
        // At least 1 ms, so a reached or passed end still schedules a check; 1001 ms left at rate
        // 2.0 gives 501 ms.
        return Math.max(1L, (long) Math.ceil(realMillis));
    }
}
