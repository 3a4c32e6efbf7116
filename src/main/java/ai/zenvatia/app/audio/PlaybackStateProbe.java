/*
 * Polls a State until the resource's playing flag matches the wanted value, then reports exactly
 * one Outcome to the Listener. start sets a deadline and polls at once. Each poll that is not
 * stale, not reached, not failed and not past the deadline reposts itself through the Scheduler
 * after intervalMillis. settle is the single exit: it marks the probe settled, removes any pending
 * poll and calls the listener, so a later poll, cancel or start does nothing.
 */
package ai.zenvatia.app.audio;

import android.os.Handler;
import android.os.SystemClock;

/** Confirms an async Android media command with a resource/epoch-bound bounded retry probe. */
public final class PlaybackStateProbe<Resource> {
  public enum Outcome {
    REACHED,
    TIMED_OUT,
    STALE,
    CANCELLED,
    FAILED
  }

  public interface Scheduler {
    boolean postDelayed(Runnable action, long delayMillis);

    void removeCallbacks(Runnable action);

    long nowMillis();
  }

  /** Schedules a probe's polls on an Android handler. */
  public static Scheduler handlerScheduler(Handler handler) {
    return new Scheduler() {
      @Override
      public long nowMillis() {
        return SystemClock.uptimeMillis();
      }

      @Override
      public boolean postDelayed(Runnable runnable, long delayMillis) {
        return handler.postDelayed(runnable, delayMillis);
      }

      @Override
      public void removeCallbacks(Runnable runnable) {
        handler.removeCallbacks(runnable);
      }
    };
  }

  public interface State<Resource> {
    boolean isCurrent(Resource resource, long epoch);

    boolean isPlaying(Resource resource);
  }

  public interface Listener {
    void onSettled(Outcome outcome, RuntimeException error);
  }

  private final Resource resource;
  private final long epoch;
  private final boolean desiredPlaying;
  private final long timeoutMillis;
  private final long intervalMillis;
  private final State<Resource> state;
  private final Scheduler scheduler;
  private final Listener listener;
  /**
   * One Runnable instance is kept so that removeCallbacks in settle removes exactly the poll that
   * postDelayed queued.
   */
  private final Runnable poll = this::poll;
  private boolean started;
  private boolean settled;
  private long deadlineMillis;

  public PlaybackStateProbe(
      Resource resource,
      long epoch,
      boolean desiredPlaying,
      long timeoutMillis,
      long intervalMillis,
      State<Resource> state,
      Scheduler scheduler,
      Listener listener) {
    if (resource == null) throw new IllegalArgumentException("A playback resource is required.");
    if (timeoutMillis < 0) throw new IllegalArgumentException("A non-negative timeout is required.");
    if (intervalMillis <= 0) {
      throw new IllegalArgumentException("A positive interval is required.");
    }
    if (state == null || scheduler == null || listener == null) {
      throw new IllegalArgumentException("Playback probe collaborators are required.");
    }
    this.resource = resource;
    this.epoch = epoch;
    this.desiredPlaying = desiredPlaying;
    this.timeoutMillis = timeoutMillis;
    this.intervalMillis = intervalMillis;
    this.state = state;
    this.scheduler = scheduler;
    this.listener = listener;
  }

  public void start() {
    if (started || settled) return;
    started = true;
    long now = scheduler.nowMillis();
    // Clamps instead of adding when now + timeout would overflow; for example, now near
    // Long.MAX_VALUE with a timeout of 1000 gives a deadline of Long.MAX_VALUE.
    deadlineMillis = now <= Long.MAX_VALUE - timeoutMillis ? now + timeoutMillis : Long.MAX_VALUE;
    // The first check runs synchronously, so a state that is already reached, or a zero timeout,
    // can settle before start returns.
    poll();
  }

  public void cancel() {
    settle(Outcome.CANCELLED, null);
  }

  public boolean isSettled() {
    return settled;
  }

  private void poll() {
    if (settled) return;
    try {
      // Staleness is checked before the playing flag, so a superseded resource yields STALE even
      // if it happens to be in the desired state.
      if (!state.isCurrent(resource, epoch)) {
        settle(Outcome.STALE, null);
        return;
      }
      if (state.isPlaying(resource) == desiredPlaying) {
        settle(Outcome.REACHED, null);
        return;
      }
    } catch (RuntimeException error) {
      settle(Outcome.FAILED, error);
      return;
    }
    // The deadline is checked only after the state checks, so a match found on the last poll still
    // counts as REACHED.
    if (scheduler.nowMillis() >= deadlineMillis) {
      settle(Outcome.TIMED_OUT, null);
      return;
    }
    if (!scheduler.postDelayed(poll, intervalMillis)) {
      settle(Outcome.FAILED, new IllegalStateException("Unable to schedule playback state confirmation."));
    }
  }

  private void settle(Outcome outcome, RuntimeException error) {
    if (settled) return;
    settled = true;
    scheduler.removeCallbacks(poll);
    listener.onSettled(outcome, error);
  }
}
