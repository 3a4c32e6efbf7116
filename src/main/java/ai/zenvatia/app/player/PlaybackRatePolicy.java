package ai.zenvatia.app.player;

/**
 * Holds the playback rate a player should run at and whether playing has been confirmed. A rate
 * chosen while paused is kept and applied by the next start.
 */
final class PlaybackRatePolicy {
    static final float MIN_RATE = 0.5f;
    static final float MAX_RATE = 2.0f;
    private static final float DEFAULT_RATE = 1.0f;

    private float rate = DEFAULT_RATE;
    private boolean playing;

    /**
     * Back to 1.0 and not playing, dropping any rate chosen before.
     */
    void reset() {
        rate = DEFAULT_RATE;
        playing = false;
    }

    float rate() {
        return rate;
    }

    /**
     * Returns the stored rate; a rate outside 0.5..2.0 (NaN included) is refused and the stored
     * rate is kept.
     */
    float updateRate(float requested) {
        // Written as a negated range test so NaN, which fails every comparison, is refused as
        // well.
        if (!(requested >= MIN_RATE && requested <= MAX_RATE)) {
            throw new IllegalArgumentException("Playback speed must be between 0.5 and 2.0.");
        }
        rate = requested;
        return rate;
    }

    boolean isPlaying() {
        return playing;
    }

    void markPlaying() {
        // Only after this does a rate change apply at once instead of waiting for the next start.
        playing = true;
    }

    void markPaused() {
        playing = false;
    }

    /**
     * Only a confirmed playing player takes a new rate at once; otherwise the next start applies it.
     */
    boolean shouldApplyRateImmediately() {
        return playing;
    }
}
