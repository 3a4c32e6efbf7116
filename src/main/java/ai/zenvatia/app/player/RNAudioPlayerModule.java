/*
 * Plays one audio source through an Android MediaPlayer for React Native, moving every bridge call
 * onto the main looper and settling it through a promise wrapper that logs delivery exceptions
 * instead of throwing them. Each player is tagged with a positive playback epoch from the caller,
 * and commands, listener callbacks, timers and events check that the player and epoch they
 * captured are still current, so late callbacks from a released or replaced player are dropped.
 * Seeks wait for the seek-complete callback, and play and pause changes are polled through a
 * PlaybackStateProbe until the player reports the wanted state; their timeouts reject the promise.
 * While playing, a repeating runnable emits "rn-playback" position events and a chunk-boundary
 * runnable pauses at a chunk's end. Invalidation pauses and releases the player, retrying a failed
 * release with backoff a bounded number of times.
 */
package ai.zenvatia.app.player;

import ai.zenvatia.app.audio.AudioFocusRequestFence;
import ai.zenvatia.app.audio.PlaybackStateProbe;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RNAudioPlayerModule extends ReactContextBaseJavaModule {
  private static final String TAG = "RNAudioPlayer";
  /**
   * Largest integer a JavaScript number holds exactly (2^53 − 1). Epochs arrive as doubles, so
   * capping them here keeps epoch.longValue() exact and lets the epoch sent back in events compare
   * equal on the JS side.
   */
  private static final long MAX_SAFE_PLAYBACK_EPOCH = 9007199254740991L;
  /**
   * createPlayer's promise is rejected with player_prepare_timeout, and the player released, if
   * onPrepared has not arrived within 15 seconds.
   */
  private static final long PREPARATION_TIMEOUT_MILLIS = 15_000L;
  /**
   * A seek with no seek-complete callback within 10 seconds rejects its promise and releases the
   * whole player, so the caller must create a new one.
   */
  private static final long SEEK_TIMEOUT_MILLIS = 10_000L;
  /**
   * Passed to PlaybackStateProbe as its timeout and poll interval when confirming play, pause and
   * chunk-end states.
   */
  private static final long PLAYBACK_STATE_TIMEOUT_MILLIS = 2_000L;
  private static final long PLAYBACK_STATE_POLL_MILLIS = 25L;
  /**
   * After this many failed release attempts during invalidation the retained player is abandoned
   * and no further retry is scheduled.
   */
  private static final int MAX_INVALIDATION_RELEASE_ATTEMPTS = 4;

  private final ReactApplicationContext reactContext;
  /**
   * All mutable player state is read and written only on the main looper, which assertPlayerLooper
   * enforces. Only invalidated is read from other threads.
   */
  private final Handler playerHandler = new Handler(Looper.getMainLooper());
  private MediaPlayer mediaPlayer;
  private Runnable playerRunnable;
  /**
   * Gap in milliseconds between position events. setSubscriptionDuration keeps it within 100 to
   * 10000, and a change takes effect at the next repost of the periodic runnable.
   */
  private int subscriptionDurationMillis = 500;
  /**
   * Epoch of the current player, or 0 when there is none. Valid epochs are positive, so with no
   * player any command epoch fails the equality check.
   */
  private long playbackEpoch;
  /**
   * Set only by the onPrepared listener. Every command except create, stop and
   * setSubscriptionDuration requires it.
   */
  private boolean prepared;
  /**
   * The createPlayer promise, held until onPrepared, the timeout, an error or a release settles
   * it. resolvePreparation and rejectPreparation null it before settling, so it settles at most
   * once.
   */
  private Promise preparationPromise;
  private Runnable preparationTimeoutRunnable;
  private Runnable chunkBoundaryRunnable;
  /**
   * -1 means no chunk is active. A positive value is the position in milliseconds at which chunk
   * playback pauses and reports isChunkComplete.
   */
  private long chunkEndMillis = -1L;
  /**
   * At most one seek, one play/pause confirmation and one chunk-pause confirmation are in flight
   * at any time.
   */
  private PendingSeek pendingSeek;
  private PendingPlaybackState pendingPlaybackState;
  private PendingChunkPause pendingChunkPause;
  /**
   * volatile because invalidate() may run on a bridge thread while runOnPlayerThread reads the
   * flag on the calling thread and again on the main looper.
   */
  private volatile boolean invalidated;
  private AudioManager audioManager;
  private PlayerAudioFocusRequest audioFocusRequest;
  /**
   * Binds each focus request token to a player and epoch, so a focus-change callback from an older
   * request can be recognised as stale.
   */
  private final AudioFocusRequestFence<Long, MediaPlayer> audioFocusFence =
      new AudioFocusRequestFence<>();
  private final PlaybackRatePolicy playbackRatePolicy = new PlaybackRatePolicy();
  /**
   * Holds a player whose release failed during invalidation, so later retries release that exact
   * instance even after mediaPlayer has been cleared.
   */
  private final ExactReleaseRetrier<MediaPlayer> invalidationReleaseRetrier =
      new ExactReleaseRetrier<>(MediaPlayer::release);
  private int invalidationTeardownAttempts;
  private Runnable invalidationRetryRunnable;

  public RNAudioPlayerModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  /**
   * JS looks the module up by this string, which differs from the class name.
   */
  @Override
  public String getName() {
    return "RNAudioRecorderPlayer";
  }

  @Override
  public void initialize() {
    super.initialize();
    // audioManager stays null if the service is unavailable, and requestAudioFocus then treats
    // focus as granted.
    audioManager = (AudioManager) reactContext.getSystemService(Context.AUDIO_SERVICE);
  }

  @Override
  public void invalidate() {
    // A second invalidate is a no-op. Setting the flag before teardown makes runOnPlayerThread,
    // and any command already queued, reject with player_invalidated.
    if (invalidated) return;
    invalidated = true;
    Runnable teardown = this::releasePlayerForInvalidation;
    // releasePlayerForInvalidation asserts the main looper, so it runs inline when already there
    // and is posted otherwise.
    if (Looper.myLooper() == playerHandler.getLooper()) {
      teardown.run();
    } else {
      playerHandler.post(teardown);
    }
    super.invalidate();
  }

  @ReactMethod
  public void createPlayer(
      String dataSource, ReadableMap audioHeaders, Double epoch, final Promise rawPromise) {
    // Wrapped first so that no resolve or reject below can throw back into the bridge.
    Promise promise = nonThrowingPromise(rawPromise);
    Map<String, String> headers;
    // Headers are copied on the calling thread, before the hop, so the ReadableMap is not read
    // later. A non-string value rejects here without creating a player.
    try {
      headers = copyHttpHeaders(audioHeaders);
    } catch (RuntimeException exception) {
      promise.reject("player_headers_invalid", "Audio headers must be strings.", exception);
      return;
    }
    runOnPlayerThread(promise, () -> createPlayerOnPlayerThread(dataSource, headers, epoch, promise));
  }

  private void createPlayerOnPlayerThread(
      String dataSource, Map<String, String> headers, Double epoch, Promise promise) {
    // Only one player exists at a time. The caller must stopPlayer, which releases it, before
    // creating another.
    if (mediaPlayer != null) {
      promise.reject("player_active", "Stop the active player before creating another.");
      return;
    }
    String epochError = playbackEpochSyntaxError(epoch);
    if (epochError != null) {
      promise.reject("player_epoch_invalid", "A positive safe-integer playback epoch is required.");
      return;
    }

    // The epoch has passed the integer, positive and safe-range checks, so longValue is exact: 3.0
    // becomes 3.
    long ownerEpoch = epoch.longValue();
    MediaPlayer player = new MediaPlayer();
    // The fields are set before setDataSource so that, if anything in the try throws,
    // releasePlayer(false) finds and releases this player and resets the epoch to 0.
    mediaPlayer = player;
    playbackEpoch = ownerEpoch;
    playbackRatePolicy.reset();
    prepared = false;
    preparationPromise = promise;

    try {
      // "DEFAULT" plays sound.mp4 from the app cache directory. A non-null header map selects the
      // Context/Uri overload, which carries HTTP headers, and otherwise the string is used
      // directly as a path or URL.
      if ("DEFAULT".equals(dataSource)) {
        player.setDataSource(reactContext.getCacheDir() + "/sound.mp4");
      } else if (headers != null) {
        player.setDataSource(reactContext, Uri.parse(dataSource), headers);
      } else {
        player.setDataSource(dataSource);
      }

      // Each listener captures ownerEpoch, so a callback from a player that was later stopped and
      // replaced fails the epoch check in its handler.
      player.setOnCompletionListener(completedPlayer -> handleCompletion(completedPlayer, ownerEpoch));
      player.setOnErrorListener(
          (erroredPlayer, what, extra) ->
              handleError(erroredPlayer, what, extra, ownerEpoch));
      player.setOnPreparedListener(
          preparedPlayer -> {
            // The callback is dropped unless this exact player, epoch and promise are all still
            // current and the runtime is alive. For example, after a stop and a new createPlayer,
            // preparationPromise is the new promise, so the old player's onPrepared does nothing.
            if (
                preparedPlayer != mediaPlayer
                    || preparedPlayer != player
                    || playbackEpoch != ownerEpoch
                    || preparationPromise != promise
                    || invalidated
            ) {
              return;
            }
            prepared = true;
            Log.d(TAG, "Audio player prepared.");
            // Resolves with the dataSource string as given, so "DEFAULT" is returned literally
            // rather than as the cache path.
            resolvePreparation(dataSource);
          });
      // The timeout is posted before prepareAsync. If posting fails, schedulePreparationTimeout
      // throws into the catch below and the player is released.
      schedulePreparationTimeout(player, ownerEpoch);
      player.prepareAsync();
    } catch (IOException | RuntimeException exception) {
      // The promise is rejected before the release so it carries the original exception. Any
      // release failure is attached to that exception as suppressed and logged.
      rejectPreparation("create_player_failed", exception.getMessage(), exception);
      try {
        releasePlayer(false);
      } catch (RuntimeException releaseException) {
        exception.addSuppressed(releaseException);
        Log.w(TAG, "Unable to release failed player preparation.", releaseException);
      }
    }
  }

  @ReactMethod
  public void startPlayer(Double epoch, final Promise rawPromise) {
    Promise promise = nonThrowingPromise(rawPromise);
    runOnPlayerThread(promise, () -> startPlayerOnPlayerThread(epoch, promise));
  }

  private void startPlayerOnPlayerThread(Double epoch, Promise promise) {
    // With no player, playbackEpoch is 0, so any valid epoch fails as player_epoch_stale.
    if (rejectPlayerEpoch(epoch, false, promise)) return;
    if (!isPrepared()) {
      promise.reject("player_unavailable", "The audio player is unavailable.");
      return;
    }
    // This is the module's confirmed playing state from the rate policy, not a live
    // MediaPlayer.isPlaying() call.
    if (playbackRatePolicy.isPlaying()) {
      promise.resolve("already_started");
      return;
    }

    // Start always clears any chunk and seeks to 0, so it plays to the end. The seek's completion
    // starts the player, and the promise resolves "started" only after the probe sees it playing.
    chunkEndMillis = -1L;
    cancelChunkBoundary();
    beginSeek(0D, promise, "start_player_failed", player ->
        beginPlayingConfirmation(player, promise, "start_player_failed", "started"));
  }

  @ReactMethod
  public void pausePlayer(Double epoch, final Promise rawPromise) {
    Promise promise = nonThrowingPromise(rawPromise);
    runOnPlayerThread(promise, () -> pausePlayerOnPlayerThread(epoch, promise));
  }

  private void pausePlayerOnPlayerThread(Double epoch, Promise promise) {
    if (rejectPlayerEpoch(epoch, false, promise)) return;
    if (!isPrepared()) {
      promise.reject("player_unavailable", "The audio player is unavailable.");
      return;
    }
    if (!playbackRatePolicy.isPlaying()) {
      promise.resolve("already_paused");
      return;
    }

    // The pause is issued at once, but the promise settles only after the probe sees isPlaying()
    // false. A pending play/pause transition makes beginPlaybackStateConfirmation throw, and that
    // is rejected here as pause_player_failed.
    try {
      mediaPlayer.pause();
      beginPausedConfirmation(mediaPlayer, promise, "pause_player_failed", "paused");
    } catch (RuntimeException exception) {
      promise.reject("pause_player_failed", exception.getMessage(), exception);
    }
  }

  @ReactMethod
  public void resumePlayer(Double epoch, final Promise rawPromise) {
    Promise promise = nonThrowingPromise(rawPromise);
    runOnPlayerThread(promise, () -> resumePlayerOnPlayerThread(epoch, promise));
  }

  private void resumePlayerOnPlayerThread(Double epoch, Promise promise) {
    if (rejectPlayerEpoch(epoch, false, promise)) return;
    if (!isPrepared()) {
      promise.reject("player_unavailable", "The audio player is unavailable.");
      return;
    }
    if (playbackRatePolicy.isPlaying()) {
      promise.resolve("already_playing");
      return;
    }

    try {
      // Resumes from the current position without seeking. chunkEndMillis is left unchanged, so
      // resuming inside a chunk reschedules its boundary once playing is confirmed.
      beginPlayingConfirmation(mediaPlayer, promise, "resume_player_failed", "resumed");
    } catch (RuntimeException exception) {
      promise.reject("resume_player_failed", exception.getMessage(), exception);
    }
  }

  @ReactMethod
  public void stopPlayer(Double epoch, final Promise rawPromise) {
    Promise promise = nonThrowingPromise(rawPromise);
    runOnPlayerThread(promise, () -> stopPlayerOnPlayerThread(epoch, promise));
  }

  private void stopPlayerOnPlayerThread(Double epoch, Promise promise) {
    // Stop accepts a valid epoch when there is no player and resolves "already_stopped". When a
    // player exists, the epoch must match it.
    if (rejectPlayerEpoch(epoch, true, promise)) return;
    if (mediaPlayer == null) {
      promise.resolve("already_stopped");
      return;
    }

    try {
      // releasePlayer() also rejects any pending seek or preparation with player_stopped before
      // this resolves.
      releasePlayer();
      promise.resolve("stopped");
    } catch (RuntimeException exception) {
      promise.reject("stop_player_failed", exception.getMessage(), exception);
    }
  }

  @ReactMethod
  public void seekToPlayer(Double timeSeconds, Double epoch, final Promise rawPromise) {
    Promise promise = nonThrowingPromise(rawPromise);
    runOnPlayerThread(promise, () -> seekToPlayerOnPlayerThread(timeSeconds, epoch, promise));
  }

  private void seekToPlayerOnPlayerThread(Double timeSeconds, Double epoch, Promise promise) {
    if (rejectPlayerEpoch(epoch, false, promise)) return;
    if (!isPrepared()) {
      promise.reject("player_unavailable", "The audio player is unavailable.");
      return;
    }

    // A seek cancels any chunk, so playback afterwards runs to the end of the audio. The promise
    // resolves "seeked" on seek-complete without changing the playing state.
    chunkEndMillis = -1L;
    cancelChunkBoundary();
    beginSeek(timeSeconds, promise, "seek_player_failed", player -> promise.resolve("seeked"));
  }

  @ReactMethod
  public void playChunk(
      Double startTimeSeconds,
      Double endTimeSeconds,
      Double epoch,
      final Promise rawPromise) {
    Promise promise = nonThrowingPromise(rawPromise);
    runOnPlayerThread(
        promise,
        () -> playChunkOnPlayerThread(startTimeSeconds, endTimeSeconds, epoch, promise));
  }

  private void playChunkOnPlayerThread(
      Double startTimeSeconds, Double endTimeSeconds, Double epoch, Promise promise) {
    if (rejectPlayerEpoch(epoch, false, promise)) return;
    if (!isPrepared()) {
      promise.reject("player_unavailable", "The audio player is unavailable.");
      return;
    }
    // The end must exceed max(0, start). For example, start -2 and end 1 is valid and plays from
    // 0, while start 5 and end 5 is rejected.
    if (
        startTimeSeconds == null
            || endTimeSeconds == null
            || !Double.isFinite(startTimeSeconds)
            || !Double.isFinite(endTimeSeconds)
            || endTimeSeconds <= Math.max(0D, startTimeSeconds)
    ) {
      promise.reject("play_chunk_invalid", "A valid playback chunk is required.");
      return;
    }
    // Checked before pausing, so a busy player is not paused and stripped of focus only for
    // beginSeek to reject afterwards.
    if (pendingSeek != null) {
      promise.reject("player_busy", "Another player seek is still pending.");
      return;
    }
    try {
      int duration = mediaPlayer.getDuration();
      // A negative duration, meaning unknown, skips the bound. With a duration of 30000 ms, an end
      // of 30.5 s gives 30500 > 30000 and is rejected.
      if (duration >= 0 && endTimeSeconds * 1000D > duration) {
        promise.reject("play_chunk_invalid", "Playback chunk exceeds the audio duration.");
        return;
      }
    } catch (RuntimeException exception) {
      promise.reject("play_chunk_failed", exception.getMessage(), exception);
      return;
    }

    // Rounded to whole milliseconds: 1.2345 s gives Math.round(1234.5) = 1235.
    long endMillis =
        Math.round(endTimeSeconds * 1000D);
    // Current playback is stopped and its events, boundary and focus dropped before the seek.
    // chunkEndMillis stays -1 during the seek so neither runnable can act on the new end early.
    if (playbackRatePolicy.isPlaying()) {
      try {
        mediaPlayer.pause();
      } catch (RuntimeException exception) {
        promise.reject("play_chunk_failed", exception.getMessage(), exception);
        return;
      }
    }
    playbackRatePolicy.markPaused();
    removePeriodicTime();
    cancelChunkBoundary();
    chunkEndMillis = -1L;
    abandonAudioFocus();
    beginSeek(
        Math.max(0D, startTimeSeconds),
        promise,
        "play_chunk_failed",
        player -> {
          // The chunk end is set only once the seek is confirmed, then playback starts and is
          // confirmed. The promise resolves with true.
          chunkEndMillis = endMillis;
          beginPlayingConfirmation(player, promise, "play_chunk_failed", true);
        });
  }

  @ReactMethod
  public void setSpeed(Float speed, Double epoch, final Promise rawPromise) {
    Promise promise = nonThrowingPromise(rawPromise);
    runOnPlayerThread(promise, () -> setSpeedOnPlayerThread(speed, epoch, promise));
  }

  private void setSpeedOnPlayerThread(Float speed, Double epoch, Promise promise) {
    if (rejectPlayerEpoch(epoch, false, promise)) return;
    if (!isPrepared()) {
      promise.reject("player_unavailable", "The audio player is unavailable.");
      return;
    }
    // NaN and infinite speeds are rejected here. The range check is in updateRate, which throws
    // IllegalArgumentException with its own message.
    if (speed == null || !Float.isFinite(speed)) {
      promise.reject("player_speed_invalid", "Playback speed must be between 0.5 and 2.0.");
      return;
    }

    // Kept so a failed apply below can restore it.
    float previousSpeed = playbackRatePolicy.rate();
    final float selectedSpeed;
    try {
      selectedSpeed = playbackRatePolicy.updateRate(speed);
    } catch (IllegalArgumentException exception) {
      promise.reject("player_speed_invalid", exception.getMessage(), exception);
      return;
    }
    // When the policy does not apply the rate now, it is only stored, and beginPlayingConfirmation
    // applies it at the next start or resume.
    if (!playbackRatePolicy.shouldApplyRateImmediately()) {
      promise.resolve(selectedSpeed);
      return;
    }

    try {
      applyPlaybackRate(mediaPlayer);
      // The boundary delay depends on the rate, so the boundary is rescheduled. This returns early
      // when there is no chunk or playback is not confirmed.
      scheduleChunkBoundary(mediaPlayer, playbackEpoch);
      promise.resolve(selectedSpeed);
    } catch (RuntimeException exception) {
      // Restores the previous rate, or resets the policy if even that throws. If playing, playback
      // is rolled back (paused, chunk and events cleared, focus dropped) rather than left running
      // at an unknown speed.
      try {
        playbackRatePolicy.updateRate(previousSpeed);
      } catch (RuntimeException rollbackException) {
        playbackRatePolicy.reset();
      }
      if (playbackRatePolicy.isPlaying()) {
        rollbackStartedPlayback(mediaPlayer, exception);
      }
      promise.reject("set_speed_failed", exception.getMessage(), exception);
    }
  }

  @ReactMethod
  public void setVolume(Double volume, Double epoch, final Promise rawPromise) {
    Promise promise = nonThrowingPromise(rawPromise);
    runOnPlayerThread(promise, () -> setVolumeOnPlayerThread(volume, epoch, promise));
  }

  private void setVolumeOnPlayerThread(Double volume, Double epoch, Promise promise) {
    if (rejectPlayerEpoch(epoch, false, promise)) return;
    if (!isPrepared()) {
      promise.reject("player_unavailable", "The audio player is unavailable.");
      return;
    }
    // Both bounds are inclusive, and the same gain is applied to the left and right channels.
    if (volume == null || !Double.isFinite(volume) || volume < 0D || volume > 1D) {
      promise.reject("player_volume_invalid", "Volume must be between 0 and 1.");
      return;
    }

    try {
      float gain = volume.floatValue();
      mediaPlayer.setVolume(gain, gain);
      promise.resolve("volume_set");
    } catch (RuntimeException exception) {
      promise.reject("set_volume_failed", exception.getMessage(), exception);
    }
  }

  @ReactMethod
  public void setSubscriptionDuration(Double secondsValue, final Promise rawPromise) {
    Promise promise = nonThrowingPromise(rawPromise);
    runOnPlayerThread(promise, () -> setSubscriptionDurationOnPlayerThread(secondsValue, promise));
  }

  private void setSubscriptionDurationOnPlayerThread(Double secondsValue, Promise promise) {
    if (secondsValue == null || !Double.isFinite(secondsValue) || secondsValue <= 0D) {
      promise.reject(
          "subscription_duration_invalid",
          "Subscription duration must be finite and positive.");
      return;
    }
    // Converts seconds to milliseconds and clamps the result: 0.05 s gives 50, raised to 100; 2.5
    // s gives 2500; 30 s gives 10000. No epoch or player is needed.
    subscriptionDurationMillis =
        (int) Math.max(100D, Math.min(10_000D, secondsValue * 1_000D));
    promise.resolve("subscription_duration_set");
  }

  static Promise nonThrowingPromise(Promise promise) {
    // Idempotent, so a promise is never wrapped twice.
    return promise instanceof NonThrowingPromise
        ? promise
        : new NonThrowingPromise(promise);
  }

  /**
   * Used from promise delivery, so a logger that throws cannot turn a caught delivery failure into
   * a thrown one.
   */
  private static void safeLogWarning(String message, RuntimeException exception) {
    try {
      Log.w(TAG, message, exception);
    } catch (RuntimeException ignored) {
      // Promise delivery remains authoritative if Android logging fails.
    }
  }

  private static Map<String, String> copyHttpHeaders(ReadableMap headers) {
    // A null map returns null and selects the header-less setDataSource. An empty map is non-null
    // and still takes the Uri overload. The copy is unmodifiable.
    if (headers == null) return null;
    Map<String, String> values = new HashMap<>();
    ReadableMapKeySetIterator iterator = headers.keySetIterator();
    while (iterator.hasNextKey()) {
      String key = iterator.nextKey();
      // Null, number, boolean, map and array values all throw, which createPlayer turns into
      // player_headers_invalid.
      if (headers.isNull(key) || headers.getType(key) != ReadableType.String) {
        throw new IllegalArgumentException("Audio headers must be strings.");
      }
      String value = headers.getString(key);
      if (value == null) throw new IllegalArgumentException("Audio headers must be strings.");
      values.put(key, value);
    }
    return Collections.unmodifiableMap(values);
  }

  /**
   * Syntax is checked first, then the missing-player allowance, then equality. Epoch 7 against
   * active 7 gives null, against active 8 gives stale, and with no player while allowMissingPlayer
   * is set gives null.
   */
  static String playbackEpochValidationError(
      Double epoch, long activeEpoch, boolean playerExists, boolean allowMissingPlayer) {
    String epochError = playbackEpochSyntaxError(epoch);
    if (epochError != null) return epochError;
    if (!playerExists && allowMissingPlayer) return null;
    return epoch.longValue() == activeEpoch ? null : "player_epoch_stale";
  }

  static String playbackEpochSyntaxError(Double epoch) {
    // 1.5 fails because rint gives 2; 0, negatives, NaN, infinities and anything above 2^53 − 1
    // fail too.
    return epoch == null
        || !Double.isFinite(epoch)
        || epoch <= 0D
        || epoch > MAX_SAFE_PLAYBACK_EPOCH
        || epoch != Math.rint(epoch)
        ? "player_epoch_invalid"
        : null;
  }

  /**
   * Returns true after rejecting so the caller can return at once. It picks the message from which
   * of the two codes came back.
   */
  private boolean rejectPlayerEpoch(Double epoch, boolean allowMissingPlayer, Promise promise) {
    assertPlayerLooper();
    String code =
        playbackEpochValidationError(
            epoch, playbackEpoch, mediaPlayer != null, allowMissingPlayer);
    if (code == null) return false;
    promise.reject(
        code,
        "player_epoch_invalid".equals(code)
            ? "A positive safe-integer playback epoch is required."
            : "The audio player belongs to a newer playback epoch.");
    return true;
  }

  private void runOnPlayerThread(Promise promise, Runnable operation) {
    // Checked before posting, and again inside the task, because invalidate() can run between the
    // post and the task's turn on the looper.
    if (invalidated) {
      promise.reject("player_invalidated", "The audio player runtime is unavailable.");
      return;
    }
    boolean posted =
        playerHandler.post(
            () -> {
              if (invalidated) {
                promise.reject("player_invalidated", "The audio player runtime is unavailable.");
                return;
              }
              assertPlayerLooper();
              // Any RuntimeException from the operation, assertion failures included, rejects the
              // promise as player_command_failed instead of crashing the looper.
              try {
                operation.run();
              } catch (RuntimeException exception) {
                Log.e(TAG, "Audio player command failed.", exception);
                promise.reject(
                    "player_command_failed", exception.getMessage(), exception);
              }
            });
    // Handler.post returns false when the looper is quitting, so the promise is rejected here
    // instead of never settling.
    if (!posted) {
      promise.reject("player_dispatch_failed", "The audio player operation could not be scheduled.");
    }
  }

  private void assertPlayerLooper() {
    if (Looper.myLooper() != playerHandler.getLooper()) {
      throw new IllegalStateException("Audio player state must run on the main looper.");
    }
  }

  /**
   * Removes any earlier chain first so only one position poller runs. It captures the current
   * player and epoch, and the first run is posted immediately rather than delayed.
   */
  private void addPeriodicTime() {
    assertPlayerLooper();
    removePeriodicTime();
    MediaPlayer scheduledPlayer = mediaPlayer;
    long scheduledEpoch = playbackEpoch;
    playerRunnable = new Runnable() {
      @Override
      public void run() {
        assertPlayerLooper();
        // A replaced or unprepared player ends the chain silently, since nothing reposts it.
        if (!isPrepared() || mediaPlayer != scheduledPlayer || playbackEpoch != scheduledEpoch) {
          return;
        }

        double currentPosition;
        int duration;
        try {
          currentPosition = scheduledPlayer.getCurrentPosition();
          duration = scheduledPlayer.getDuration();
        } catch (RuntimeException exception) {
          handleRuntimePlaybackFailure(scheduledPlayer, scheduledEpoch, exception);
          return;
        }
        WritableMap event = Arguments.createMap();
        event.putDouble("duration", duration);
        event.putDouble("currentPosition", currentPosition);
        // The poller doubles as a chunk-boundary check. With an end of 5000 and a position of 5020
        // the chunk is completed, this event is not sent, and the chain stops because it is not
        // reposted.
        if (chunkEndMillis > 0L && currentPosition >= chunkEndMillis) {
          completeChunkBoundary(scheduledPlayer, scheduledEpoch, chunkEndMillis);
          return;
        }
        sendEvent(event, scheduledEpoch);
        // Reposts only while this runnable is still registered. removePeriodicTime nulls
        // playerRunnable, so a run already in progress does not restart the chain.
        if (!invalidated && playerRunnable == this) {
          playerHandler.postDelayed(this, subscriptionDurationMillis);
        }
      }
    };
    playerHandler.post(playerRunnable);
  }

  private void removePeriodicTime() {
    assertPlayerLooper();
    if (playerRunnable != null) {
      playerHandler.removeCallbacks(playerRunnable);
      playerRunnable = null;
    }
  }

  /**
   * Posts one delayed check whose delay PlaybackChunkBoundaryPolicy derives from position, chunk
   * end and rate. It returns without scheduling when there is no chunk, the player or epoch
   * changed, or playback is unconfirmed.
   */
  private void scheduleChunkBoundary(MediaPlayer player, long eventEpoch) {
    assertPlayerLooper();
    cancelChunkBoundary();
    long scheduledEndMillis = chunkEndMillis;
    if (
        scheduledEndMillis <= 0L
            || player != mediaPlayer
            || eventEpoch != playbackEpoch
            || !playbackRatePolicy.isPlaying()
    ) {
      return;
    }

    chunkBoundaryRunnable = new Runnable() {
      @Override
      public void run() {
        assertPlayerLooper();
        // Each run re-validates everything, so a new chunk end, a new player or a pause makes a
        // stale check return without reposting.
        if (
            chunkBoundaryRunnable != this
                || invalidated
                || player != mediaPlayer
                || eventEpoch != playbackEpoch
                || scheduledEndMillis != chunkEndMillis
                || !isPrepared()
                || !playbackRatePolicy.isPlaying()
        ) {
          return;
        }

        long currentPosition;
        try {
          currentPosition = player.getCurrentPosition();
        } catch (RuntimeException exception) {
          handleRuntimePlaybackFailure(player, eventEpoch, exception);
          return;
        }

        if (
            PlaybackChunkBoundaryPolicy.reached(currentPosition, scheduledEndMillis)
        ) {
          completeChunkBoundary(player, eventEpoch, scheduledEndMillis);
          return;
        }
        // Not yet at the end, so the check reposts itself with a delay recomputed from the current
        // position.
        long delay =
            PlaybackChunkBoundaryPolicy.nextDelayMillis(
                currentPosition,
                scheduledEndMillis,
                playbackRatePolicy.rate());
        playerHandler.postDelayed(this, delay);
      }
    };
    try {
      long delay =
          PlaybackChunkBoundaryPolicy.nextDelayMillis(
              player.getCurrentPosition(),
              scheduledEndMillis,
              playbackRatePolicy.rate());
      playerHandler.postDelayed(chunkBoundaryRunnable, delay);
    } catch (RuntimeException exception) {
      handleRuntimePlaybackFailure(player, eventEpoch, exception);
    }
  }

  /**
   * Also cancels a pending chunk-pause confirmation, so every reset path that calls this drops
   * that probe as well.
   */
  private void cancelChunkBoundary() {
    assertPlayerLooper();
    if (chunkBoundaryRunnable != null) {
      playerHandler.removeCallbacks(chunkBoundaryRunnable);
      chunkBoundaryRunnable = null;
    }
    cancelPendingChunkPause();
  }

  private void completeChunkBoundary(
      MediaPlayer player, long eventEpoch, long completedEndMillis) {
    assertPlayerLooper();
    // A boundary from a replaced chunk, player or epoch is ignored through the completedEndMillis
    // and identity checks.
    if (player != mediaPlayer || eventEpoch != playbackEpoch || completedEndMillis != chunkEndMillis) {
      return;
    }

    int duration;
    try {
      // Duration is read here for the chunk-complete event, which is sent only after the pause is
      // confirmed.
      player.pause();
      duration = player.getDuration();
    } catch (RuntimeException exception) {
      handleRuntimePlaybackFailure(player, eventEpoch, exception);
      return;
    }
    // Must come before beginChunkPauseConfirmation: cancelChunkBoundary clears pendingChunkPause,
    // so calling it afterwards would cancel the new probe.
    cancelChunkBoundary();
    beginChunkPauseConfirmation(player, eventEpoch, completedEndMillis, duration);
  }

  private void beginChunkPauseConfirmation(
      MediaPlayer player, long eventEpoch, long completedEndMillis, double duration) {
    assertPlayerLooper();
    PendingChunkPause pending =
        new PendingChunkPause(player, eventEpoch, completedEndMillis, duration);
    // Waits for isPlaying() false. isCurrent ties the probe to this pending record, player, epoch
    // and chunk end, so any reset that clears or changes these makes it no longer current.
    pending.probe =
        new PlaybackStateProbe<>(
            player,
            eventEpoch,
            false,
            PLAYBACK_STATE_TIMEOUT_MILLIS,
            PLAYBACK_STATE_POLL_MILLIS,
            new PlaybackStateProbe.State<MediaPlayer>() {
              @Override
              public boolean isCurrent(MediaPlayer candidate, long epoch) {
                return !invalidated
                    && pendingChunkPause == pending
                    && candidate == mediaPlayer
                    && epoch == playbackEpoch
                    && completedEndMillis == chunkEndMillis;
              }

              @Override
              public boolean isPlaying(MediaPlayer candidate) {
                return candidate.isPlaying();
              }
            },
            PlaybackStateProbe.handlerScheduler(playerHandler),
            (outcome, error) -> settleChunkPauseConfirmation(pending, outcome, error));
    // Assigned before start() because isCurrent compares against pendingChunkPause.
    pendingChunkPause = pending;
    pending.probe.start();
  }

  private void settleChunkPauseConfirmation(
      PendingChunkPause pending, PlaybackStateProbe.Outcome outcome, RuntimeException error) {
    assertPlayerLooper();
    if (pendingChunkPause != pending) return;
    pendingChunkPause = null;
    // On confirmation the module is marked paused and stops events, drops focus and clears the
    // chunk. The event reports the chunk end as currentPosition rather than the actual position.
    if (
        outcome == PlaybackStateProbe.Outcome.REACHED
            && !invalidated
            && pending.player == mediaPlayer
            && pending.playbackEpoch == playbackEpoch
            && pending.completedEndMillis == chunkEndMillis
    ) {
      playbackRatePolicy.markPaused();
      removePeriodicTime();
      abandonAudioFocus();
      chunkEndMillis = -1L;
      WritableMap event = Arguments.createMap();
      event.putDouble("duration", pending.durationMillis);
      event.putDouble("currentPosition", pending.completedEndMillis);
      event.putBoolean("isChunkComplete", true);
      sendEvent(event, pending.playbackEpoch);
      return;
    }
    // A timeout or failure on the same player is treated as a playback failure, which emits an
    // error event and releases the player. Other outcomes are dropped silently.
    if (
        (outcome == PlaybackStateProbe.Outcome.TIMED_OUT
                || outcome == PlaybackStateProbe.Outcome.FAILED)
            && pending.player == mediaPlayer
            && pending.playbackEpoch == playbackEpoch
    ) {
      RuntimeException failure = error != null ? error
          : new IllegalStateException("Chunk pause acknowledgement timed out.");
      handleRuntimePlaybackFailure(pending.player, pending.playbackEpoch, failure);
    }
  }

  private void cancelPendingChunkPause() {
    // Nulled before cancelling so the identity check in settleChunkPauseConfirmation ignores any
    // outcome that arrives afterwards.
    PendingChunkPause pending = pendingChunkPause;
    pendingChunkPause = null;
    if (pending != null && pending.probe != null) pending.probe.cancel();
  }

  private void handleCompletion(MediaPlayer completedPlayer, long eventEpoch) {
    assertPlayerLooper();
    // Completion from a stale player or epoch, or after invalidation, is ignored.
    if (invalidated || completedPlayer != mediaPlayer || eventEpoch != playbackEpoch) return;

    int duration;
    try {
      duration = completedPlayer.getDuration();
    } catch (RuntimeException exception) {
      handleRuntimePlaybackFailure(completedPlayer, eventEpoch, exception);
      return;
    }
    // The payload is computed before chunkEndMillis is reset below, because it needs the chunk
    // end.
    PlaybackCompletionPayload payload = playbackCompletionPayload(duration, chunkEndMillis);

    WritableMap event = Arguments.createMap();
    event.putDouble("duration", payload.durationMillis);
    event.putDouble("currentPosition", payload.currentPositionMillis);
    // Only one of isChunkComplete and isPlaybackComplete is put in the event.
    if (payload.chunkComplete) {
      event.putBoolean("isChunkComplete", payload.chunkComplete);
    } else {
      event.putBoolean("isPlaybackComplete", payload.playbackComplete);
    }
    removePeriodicTime();
    cancelChunkBoundary();
    abandonAudioFocus();
    chunkEndMillis = -1L;
    playbackRatePolicy.markPaused();
    sendEvent(event, eventEpoch);
  }

  static PlaybackCompletionPayload playbackCompletionPayload(
      double duration, long chunkEndMillis) {
    // Duration 30000 with chunk end 12000 gives currentPosition 12000 and chunkComplete true. With
    // chunk end -1 it gives currentPosition 30000 and playbackComplete true. A negative or
    // non-finite duration becomes 0.
    double safeDuration = Double.isFinite(duration) && duration >= 0D ? duration : 0D;
    boolean chunkComplete = chunkEndMillis > 0L;
    return new PlaybackCompletionPayload(
        safeDuration,
        chunkComplete ? chunkEndMillis : safeDuration,
        chunkComplete,
        !chunkComplete);
  }

  /**
   * Value carrier for the completion event; exactly one of the two flags is true.
   */
  static final class PlaybackCompletionPayload {
    final double durationMillis;
    final double currentPositionMillis;
    final boolean chunkComplete;
    final boolean playbackComplete;

    PlaybackCompletionPayload(
        double durationMillis,
        double currentPositionMillis,
        boolean chunkComplete,
        boolean playbackComplete) {
      this.durationMillis = durationMillis;
      this.currentPositionMillis = currentPositionMillis;
      this.chunkComplete = chunkComplete;
      this.playbackComplete = playbackComplete;
    }
  }

  /**
   * Returns true, even for stale players, which tells MediaPlayer the error is handled so it does
   * not go on to call the completion listener.
   */
  private boolean handleError(MediaPlayer erroredPlayer, int what, int extra, long eventEpoch) {
    assertPlayerLooper();
    if (erroredPlayer != mediaPlayer || eventEpoch != playbackEpoch) {
      return true;
    }

    Log.e(TAG, "Audio playback failed: " + what + "/" + extra);
    WritableMap event = Arguments.createMap();
    event.putDouble("duration", 0D);
    event.putDouble("currentPosition", 0D);
    event.putString("errorCode", "audio_playback_failed");
    // The event is sent with the failing epoch before release. Preparation is then rejected, and
    // the release still rejects any pending seek with player_stopped.
    sendEvent(event, eventEpoch);
    playbackRatePolicy.markPaused();
    rejectPreparation("player_error", "Audio playback failed: " + what + "/" + extra, null);
    try {
      releasePlayer(false);
    } catch (RuntimeException releaseException) {
      Log.w(TAG, "Unable to release the failed audio player.", releaseException);
    }
    return true;
  }

  /**
   * Both conditions are needed because prepared is cleared only during release.
   */
  private boolean isPrepared() {
    return mediaPlayer != null && prepared;
  }

  /**
   * The field is nulled before settling, and the timeout cancelled, so later calls find nothing to
   * settle.
   */
  private void resolvePreparation(Object result) {
    cancelPreparationTimeout();
    Promise promise = preparationPromise;
    preparationPromise = null;
    if (promise != null) promise.resolve(result);
  }

  private void rejectPreparation(String code, String message, Throwable error) {
    cancelPreparationTimeout();
    Promise promise = preparationPromise;
    preparationPromise = null;
    if (promise != null) promise.reject(code, message, error);
  }

  /**
   * Throws if the timeout cannot be posted, and createPlayerOnPlayerThread turns that into
   * create_player_failed.
   */
  private void schedulePreparationTimeout(MediaPlayer player, long eventEpoch) {
    cancelPreparationTimeout();
    Runnable timeout = () -> {
      assertPlayerLooper();
      if (
          preparationTimeoutRunnable == null
              || player != mediaPlayer
              || eventEpoch != playbackEpoch
              || preparationPromise == null
              || prepared
              || invalidated
      ) {
        return;
      }
      preparationTimeoutRunnable = null;
      rejectPreparation(
          "player_prepare_timeout",
          "Audio preparation acknowledgement timed out.",
          null);
      try {
        releasePlayer(false);
      } catch (RuntimeException exception) {
        Log.w(TAG, "Unable to release a timed out audio player.", exception);
      }
    };
    preparationTimeoutRunnable = timeout;
    if (!playerHandler.postDelayed(timeout, PREPARATION_TIMEOUT_MILLIS)) {
      preparationTimeoutRunnable = null;
      throw new IllegalStateException("Unable to schedule the player preparation timeout.");
    }
  }

  private void cancelPreparationTimeout() {
    Runnable timeout = preparationTimeoutRunnable;
    preparationTimeoutRunnable = null;
    if (timeout != null) playerHandler.removeCallbacks(timeout);
  }

  private interface SeekCompletion {
    void complete(MediaPlayer player);
  }

  /**
   * Validates the position, allows one seek at a time and bounds it by a known duration. The seek
   * listener and timeout are in place before seekTo, so a fast callback is not missed.
   */
  private void beginSeek(
      Double timeSeconds, Promise promise, String failureCode, SeekCompletion completion) {
    assertPlayerLooper();
    if (timeSeconds == null || !Double.isFinite(timeSeconds) || timeSeconds < 0D) {
      promise.reject("seek_position_invalid", "A finite non-negative seek position is required.");
      return;
    }
    if (pendingSeek != null) {
      promise.reject("player_busy", "Another player seek is still pending.");
      return;
    }
    MediaPlayer player = mediaPlayer;
    if (player == null || !prepared) {
      promise.reject("player_unavailable", "The audio player is unavailable.");
      return;
    }
    try {
      int duration = player.getDuration();
      if (duration >= 0 && timeSeconds * 1000D > duration) {
        promise.reject("seek_position_invalid", "Seek position exceeds the audio duration.");
        return;
      }
    } catch (RuntimeException exception) {
      promise.reject(failureCode, exception.getMessage(), exception);
      return;
    }

    PendingSeek pending =
        new PendingSeek(player, playbackEpoch, promise, failureCode, completion);
    pendingSeek = pending;
    try {
      // Installed per seek and cleared in clearPendingSeek, so seek callbacks outside a pending
      // seek are not handled.
      player.setOnSeekCompleteListener(this::handleSeekComplete);
      pending.timeoutRunnable = () -> handleSeekTimeout(pending);
      if (!playerHandler.postDelayed(pending.timeoutRunnable, SEEK_TIMEOUT_MILLIS)) {
        throw new IllegalStateException("Unable to schedule the player seek timeout.");
      }
      // Converts seconds to milliseconds and caps the result at Integer.MAX_VALUE: 2.5 s becomes
      // 2500.
      player.seekTo((int) Math.min(
          Integer.MAX_VALUE,
          Math.round(timeSeconds * 1000D)));
    } catch (RuntimeException exception) {
      // Removes the timeout and the listener before rejecting, so neither can fire for this seek
      // later.
      clearPendingSeek(pending);
      promise.reject(failureCode, exception.getMessage(), exception);
    }
  }

  private void handleSeekComplete(MediaPlayer player) {
    assertPlayerLooper();
    PendingSeek pending = pendingSeek;
    // Ignores callbacks from a different player or epoch, and seeks that were never registered or
    // were already cleared.
    if (
        pending == null
            || invalidated
            || pending.player != player
            || player != mediaPlayer
            || pending.playbackEpoch != playbackEpoch
    ) {
      return;
    }
    // Cleared before the completion runs, so the completion may start a play confirmation. If it
    // throws, for example because focus was not granted, the seek's promise is rejected with its
    // failure code.
    clearPendingSeek(pending);
    try {
      pending.completion.complete(player);
    } catch (RuntimeException exception) {
      pending.promise.reject(pending.failureCode, exception.getMessage(), exception);
    }
  }

  private void clearPendingSeek(PendingSeek pending) {
    // The identity check makes repeated clears of the same seek harmless.
    if (pendingSeek != pending) return;
    pendingSeek = null;
    if (pending.timeoutRunnable != null) {
      playerHandler.removeCallbacks(pending.timeoutRunnable);
      pending.timeoutRunnable = null;
    }
    try {
      pending.player.setOnSeekCompleteListener(null);
    } catch (RuntimeException exception) {
      Log.w(TAG, "Unable to clear the completed seek listener.", exception);
    }
  }

  private void handleSeekTimeout(PendingSeek pending) {
    assertPlayerLooper();
    if (pendingSeek != pending) return;
    clearPendingSeek(pending);
    pending.promise.reject(pending.failureCode, "Audio seek acknowledgement timed out.");
    // A seek that never acknowledges leaves the player state unknown, so the player is released,
    // not kept.
    try {
      releasePlayer(false);
    } catch (RuntimeException exception) {
      Log.w(TAG, "Unable to release a timed out seek player.", exception);
    }
  }

  /**
   * Used by releasePlayer to reject an in-flight seek with the given code.
   */
  private void rejectPendingSeek(String code, String message) {
    PendingSeek pending = pendingSeek;
    if (pending == null) return;
    clearPendingSeek(pending);
    pending.promise.reject(code, message);
  }

  /**
   * Requests focus, starts, applies the stored rate, then hands off to the probe. If start
   * succeeded the playback is rolled back, otherwise only focus is dropped, and the exception is
   * rethrown so the caller rejects.
   */
  private void beginPlayingConfirmation(
      MediaPlayer player, Promise promise, String failureCode, Object rawSuccessResult) {
    assertPlayerLooper();
    boolean started = false;
    try {
      if (!requestAudioFocus(player, playbackEpoch)) {
        throw new IllegalStateException("Audio focus was not granted.");
      }
      player.start();
      started = true;
      applyPlaybackRate(player);
      beginPlaybackStateConfirmation(player, true, promise, failureCode, rawSuccessResult);
    } catch (RuntimeException exception) {
      if (started) {
        rollbackStartedPlayback(player, exception);
      } else {
        abandonAudioFocus();
      }
      throw exception;
    }
  }

  private void beginPausedConfirmation(
      MediaPlayer player, Promise promise, String failureCode, Object rawSuccessResult) {
    assertPlayerLooper();
    beginPlaybackStateConfirmation(player, false, promise, failureCode, rawSuccessResult);
  }

  /**
   * Only one transition may be pending. A second one throws, and every caller catches that and
   * rejects its own promise.
   */
  private void beginPlaybackStateConfirmation(
      MediaPlayer player,
      boolean desiredPlaying,
      Promise promise,
      String failureCode,
      Object rawSuccessResult) {
    assertPlayerLooper();
    if (pendingPlaybackState != null) {
      throw new IllegalStateException("Another playback state transition is still pending.");
    }
    PendingPlaybackState pending =
        new PendingPlaybackState(
            player,
            playbackEpoch,
            promise,
            failureCode,
            desiredPlaying,
            rawSuccessResult);
    // The probe polls isPlaying() until it matches desiredPlaying. It stops being current once
    // this record is replaced, the player or epoch changes, or the runtime is invalidated.
    pending.probe =
        new PlaybackStateProbe<>(
            player,
            pending.playbackEpoch,
            desiredPlaying,
            PLAYBACK_STATE_TIMEOUT_MILLIS,
            PLAYBACK_STATE_POLL_MILLIS,
            new PlaybackStateProbe.State<MediaPlayer>() {
              @Override
              public boolean isCurrent(MediaPlayer candidate, long epoch) {
                return !invalidated
                    && pendingPlaybackState == pending
                    && candidate == mediaPlayer
                    && epoch == playbackEpoch;
              }

              @Override
              public boolean isPlaying(MediaPlayer candidate) {
                return candidate.isPlaying();
              }
            },
            PlaybackStateProbe.handlerScheduler(playerHandler),
            (outcome, error) -> settlePlaybackStateConfirmation(pending, outcome, error));
    pendingPlaybackState = pending;
    pending.probe.start();
  }

  private void settlePlaybackStateConfirmation(
      PendingPlaybackState pending,
      PlaybackStateProbe.Outcome outcome,
      RuntimeException error) {
    assertPlayerLooper();
    if (pendingPlaybackState != pending) return;
    pendingPlaybackState = null;
    // A confirmed start marks playing, starts position events and schedules any chunk boundary. A
    // confirmed pause clears all of these and drops focus. The promise then resolves with the
    // stored result.
    if (
        outcome == PlaybackStateProbe.Outcome.REACHED
            && !invalidated
            && pending.player == mediaPlayer
            && pending.playbackEpoch == playbackEpoch
    ) {
      if (pending.desiredPlaying) {
        playbackRatePolicy.markPlaying();
        addPeriodicTime();
        scheduleChunkBoundary(pending.player, pending.playbackEpoch);
      } else {
        playbackRatePolicy.markPaused();
        removePeriodicTime();
        cancelChunkBoundary();
        abandonAudioFocus();
      }
      pending.promise.resolve(pending.successResult);
      return;
    }

    // An unconfirmed start releases the player, since its real state is unknown. An unconfirmed
    // pause only rejects, and the player is kept.
    if (
        pending.desiredPlaying
            && (outcome == PlaybackStateProbe.Outcome.TIMED_OUT
                || outcome == PlaybackStateProbe.Outcome.FAILED)
    ) {
      quarantineUnconfirmedStart(pending.player, error);
    }
    String message =
        outcome == PlaybackStateProbe.Outcome.TIMED_OUT
            ? "Playback state acknowledgement timed out."
            : "Playback state transition was not acknowledged.";
    pending.promise.reject(pending.failureCode, message, error);
  }

  /**
   * Called by both release paths so the probe is stopped before the player is released.
   */
  private void cancelPendingPlaybackState() {
    PendingPlaybackState pending = pendingPlaybackState;
    if (pending != null && pending.probe != null) pending.probe.cancel();
  }

  /**
   * Resets playback state whatever the player, but releases only if it is still the current one. A
   * release failure is attached to the error passed to the rejection.
   */
  private void quarantineUnconfirmedStart(MediaPlayer player, RuntimeException error) {
    removePeriodicTime();
    cancelChunkBoundary();
    playbackRatePolicy.markPaused();
    chunkEndMillis = -1L;
    abandonAudioFocus();
    if (player != mediaPlayer) return;
    try {
      releasePlayer(false);
    } catch (RuntimeException releaseException) {
      if (error != null) error.addSuppressed(releaseException);
      Log.w(TAG, "Unable to quarantine an unconfirmed player start.", releaseException);
    }
  }

  /**
   * One in-flight seek. timeoutRunnable is mutable so clearPendingSeek can null it after removing
   * it from the handler.
   */
  private static final class PendingSeek {
    final MediaPlayer player;
    final long playbackEpoch;
    final Promise promise;
    final String failureCode;
    final SeekCompletion completion;
    Runnable timeoutRunnable;

    PendingSeek(
        MediaPlayer player,
        long playbackEpoch,
        Promise promise,
        String failureCode,
        SeekCompletion completion) {
      this.player = player;
      this.playbackEpoch = playbackEpoch;
      this.promise = promise;
      this.failureCode = failureCode;
      this.completion = completion;
    }
  }

  /**
   * The chunk end and duration captured at pause time, used in the chunk-complete event once the
   * pause is confirmed.
   */
  private static final class PendingChunkPause {
    final MediaPlayer player;
    final long playbackEpoch;
    final long completedEndMillis;
    final double durationMillis;
    PlaybackStateProbe<MediaPlayer> probe;

    PendingChunkPause(
        MediaPlayer player,
        long playbackEpoch,
        long completedEndMillis,
        double durationMillis) {
      this.player = player;
      this.playbackEpoch = playbackEpoch;
      this.completedEndMillis = completedEndMillis;
      this.durationMillis = durationMillis;
    }
  }

  /**
   * Routes every resolve and reject through deliver, which logs and suppresses RuntimeExceptions
   * from the delegate. A null delegate throws at construction, on the calling thread of the bridge
   * method.
   */
  private static final class NonThrowingPromise implements Promise {
    private final Promise delegate;

    NonThrowingPromise(Promise delegate) {
      if (delegate == null) throw new IllegalArgumentException("A Promise is required.");
      this.delegate = delegate;
    }

    private void deliver(Runnable operation) {
      try {
        operation.run();
      } catch (RuntimeException exception) {
        safeLogWarning("Unable to deliver an audio player Promise result.", exception);
      }
    }

    @Override
    public void resolve(Object value) {
      deliver(() -> delegate.resolve(value));
    }

    @Override
    public void reject(String code, String message) {
      deliver(() -> delegate.reject(code, message));
    }

    @Override
    public void reject(String code, Throwable throwable) {
      deliver(() -> delegate.reject(code, throwable));
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
      deliver(() -> delegate.reject(code, message, throwable));
    }

    @Override
    public void reject(Throwable throwable) {
      deliver(() -> delegate.reject(throwable));
    }

    @Override
    public void reject(Throwable throwable, WritableMap userInfo) {
      deliver(() -> delegate.reject(throwable, userInfo));
    }

    @Override
    public void reject(String code, WritableMap userInfo) {
      deliver(() -> delegate.reject(code, userInfo));
    }

    @Override
    public void reject(String code, Throwable throwable, WritableMap userInfo) {
      deliver(() -> delegate.reject(code, throwable, userInfo));
    }

    @Override
    public void reject(String code, String message, WritableMap userInfo) {
      deliver(() -> delegate.reject(code, message, userInfo));
    }

    @Override
    public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
      deliver(() -> delegate.reject(code, message, throwable, userInfo));
    }

    @Override
    public void reject(String code) {
      deliver(() -> delegate.reject(code));
    }
  }

  /**
   * successResult is what the promise resolves to, such as "started", "paused" or "resumed", or
   * true for a chunk.
   */
  private static final class PendingPlaybackState {
    final MediaPlayer player;
    final long playbackEpoch;
    final Promise promise;
    final String failureCode;
    final boolean desiredPlaying;
    final Object successResult;
    PlaybackStateProbe<MediaPlayer> probe;

    PendingPlaybackState(
        MediaPlayer player,
        long playbackEpoch,
        Promise promise,
        String failureCode,
        boolean desiredPlaying,
        Object successResult) {
      this.player = player;
      this.playbackEpoch = playbackEpoch;
      this.promise = promise;
      this.failureCode = failureCode;
      this.desiredPlaying = desiredPlaying;
      this.successResult = successResult;
    }
  }

  /**
   * Resets events, boundary, chunk and playing flag before pausing. If the pause throws and the
   * player is current it is released outright. Failures are added to the trigger as suppressed,
   * and focus is dropped last.
   */
  private void rollbackStartedPlayback(MediaPlayer player, RuntimeException trigger) {
    assertPlayerLooper();
    removePeriodicTime();
    cancelChunkBoundary();
    playbackRatePolicy.markPaused();
    chunkEndMillis = -1L;
    try {
      player.pause();
    } catch (RuntimeException pauseException) {
      trigger.addSuppressed(pauseException);
      if (player == mediaPlayer) {
        try {
          releasePlayer();
        } catch (RuntimeException releaseException) {
          trigger.addSuppressed(releaseException);
        }
      }
    }
    abandonAudioFocus();
  }

  private void handleRuntimePlaybackFailure(
      MediaPlayer player, long eventEpoch, RuntimeException exception) {
    // Routed through handleError with -1/-1, which emits audio_playback_failed, rejects any
    // pending preparation and releases the player.
    Log.e(TAG, "Audio playback polling failed.", exception);
    handleError(player, -1, -1, eventEpoch);
  }

  private void applyPlaybackRate(MediaPlayer player) {
    // Reads the current params and changes only the speed, so other playback parameters are kept.
    player.setPlaybackParams(player.getPlaybackParams().setSpeed(playbackRatePolicy.rate()));
  }

  private void releasePlayer() {
    releasePlayer(true);
  }

  /**
   * Cancels probes and timers and drops focus before touching the player, then rejects a pending
   * seek and, if asked, preparation. Listeners are cleared before release() so no callback from
   * the released instance reaches the handlers, and the epoch returns to 0.
   */
  private void releasePlayer(boolean rejectPendingPreparation) {
    assertPlayerLooper();
    cancelPendingPlaybackState();
    removePeriodicTime();
    cancelChunkBoundary();
    abandonAudioFocus();
    prepared = false;
    chunkEndMillis = -1L;
    playbackRatePolicy.reset();
    cancelPreparationTimeout();
    rejectPendingSeek("player_stopped", "Audio player was stopped before the seek completed.");
    if (rejectPendingPreparation && preparationPromise != null) {
      rejectPreparation(
          "player_stopped",
          "Audio player was stopped before preparation completed.",
          null);
    }

    MediaPlayer player = mediaPlayer;
    if (player == null) {
      playbackEpoch = 0L;
      return;
    }
    clearPlayerListeners(player);
    player.release();
    if (mediaPlayer != player) return;
    mediaPlayer = null;
    playbackEpoch = 0L;
  }

  private void releasePlayerForInvalidation() {
    assertPlayerLooper();
    cancelPendingPlaybackState();
    removePeriodicTime();
    cancelChunkBoundary();
    abandonAudioFocus();
    prepared = false;
    chunkEndMillis = -1L;
    playbackRatePolicy.reset();
    cancelPreparationTimeout();

    // Pending work is rejected with player_invalidated, not player_stopped, so JS can tell
    // teardown apart from a stop.
    PendingSeek pending = pendingSeek;
    if (pending != null) {
      clearPendingSeek(pending);
      pending.promise.reject(
          "player_invalidated",
          "The audio player runtime was invalidated during a seek.");
    }
    rejectPreparation("player_invalidated",
        "The audio player runtime was invalidated during preparation.", null);

    MediaPlayer player = mediaPlayer;
    playbackEpoch = 0L;
    // On a retry mediaPlayer may already be null, so the retained instance is used instead.
    if (player == null) {
      player = invalidationReleaseRetrier.pending();
    }
    if (player == null) return;
    // Listeners are cleared and the player retained only on the first attempt, so retries reuse
    // the same instance.
    if (invalidationReleaseRetrier.pending() == null) {
      clearPlayerListeners(player);
      invalidationReleaseRetrier.retain(player);
    }
    try {
      // Best effort: a failed pause is logged and the release is still attempted.
      if (player.isPlaying()) player.pause();
    } catch (RuntimeException exception) {
      Log.w(TAG, "Unable to pause player during runtime teardown.", exception);
    }
    boolean released = invalidationReleaseRetrier.releaseOnce();
    if (released) {
      if (mediaPlayer == player) mediaPlayer = null;
      invalidationTeardownAttempts = 0;
      cancelInvalidationRetry();
      return;
    }
    invalidationTeardownAttempts++;
    Log.w(TAG, "Unable to release player during runtime teardown.");
    // The fourth failure abandons the retained player and stops retrying.
    if (invalidationTeardownAttempts >= MAX_INVALIDATION_RELEASE_ATTEMPTS) {
      if (mediaPlayer == player) mediaPlayer = null;
      invalidationReleaseRetrier.abandon();
      cancelInvalidationRetry();
      Log.e(TAG, "Abandoning player teardown after bounded release attempts.");
      return;
    }
    scheduleInvalidationRetry();
  }

  private void scheduleInvalidationRetry() {
    if (invalidationRetryRunnable != null || invalidationReleaseRetrier.pending() == null) {
      return;
    }
    // Delay is 250 << min(4, attempts − 1), capped at 5000: one failure waits 250 ms, two 500 ms,
    // three 1000 ms. The fourth failure abandons before reaching here.
    long delay =
        Math.min(
            5_000L,
            250L << Math.min(4, Math.max(0, invalidationTeardownAttempts - 1)));
    // Clears its own field before rerunning teardown, which may schedule the next retry.
    invalidationRetryRunnable = () -> {
      invalidationRetryRunnable = null;
      releasePlayerForInvalidation();
    };
    if (!playerHandler.postDelayed(invalidationRetryRunnable, delay)) {
      invalidationRetryRunnable = null;
      Log.e(TAG, "Unable to schedule player teardown retry.");
    }
  }

  private void cancelInvalidationRetry() {
    Runnable retry = invalidationRetryRunnable;
    invalidationRetryRunnable = null;
    if (retry != null) playerHandler.removeCallbacks(retry);
  }

  /**
   * Each setter has its own try, so one failure does not leave the remaining listeners attached.
   */
  private void clearPlayerListeners(MediaPlayer player) {
    if (player == null) return;
    try {
      player.setOnPreparedListener(null);
    } catch (RuntimeException exception) {
      Log.w(TAG, "Unable to clear the prepared listener.", exception);
    }
    try {
      player.setOnCompletionListener(null);
    } catch (RuntimeException exception) {
      Log.w(TAG, "Unable to clear the completion listener.", exception);
    }
    try {
      player.setOnErrorListener(null);
    } catch (RuntimeException exception) {
      Log.w(TAG, "Unable to clear the error listener.", exception);
    }
    try {
      player.setOnSeekCompleteListener(null);
    } catch (RuntimeException exception) {
      Log.w(TAG, "Unable to clear the seek listener.", exception);
    }
  }

  /**
   * One listener object per request, and its identity marks the current request. Focus changes may
   * arrive off the main looper, so they are posted there.
   */
  private final class PlayerAudioFocusRequest
      implements AudioManager.OnAudioFocusChangeListener {
    final MediaPlayer player;
    final long epoch;
    final AudioFocusRequestFence.Token<Long, MediaPlayer> token;

    PlayerAudioFocusRequest(
        MediaPlayer player,
        long epoch,
        AudioFocusRequestFence.Token<Long, MediaPlayer> token) {
      this.player = player;
      this.epoch = epoch;
      this.token = token;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
      playerHandler.post(() -> handleAudioFocusChangeOnPlayerThread(this, focusChange));
    }
  }

  /**
   * Drops any earlier request, binds a new token and records the request before asking the system.
   * With no AudioManager it reports granted while still recording the request. Denial or a throw
   * clears it without abandoning the system stack.
   */
  private boolean requestAudioFocus(MediaPlayer player, long epoch) {
    assertPlayerLooper();
    abandonAudioFocus();
    AudioFocusRequestFence.Token<Long, MediaPlayer> token =
        audioFocusFence.bind(epoch, player, epoch);
    PlayerAudioFocusRequest request = new PlayerAudioFocusRequest(player, epoch, token);
    audioFocusRequest = request;
    if (audioManager == null) return true;

    try {
      boolean granted =
          audioManager.requestAudioFocus(
              request,
              AudioManager.STREAM_MUSIC,
              AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
              == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
      if (!granted) clearAudioFocusRequest(request, false);
      return granted;
    } catch (RuntimeException exception) {
      clearAudioFocusRequest(request, false);
      throw exception;
    }
  }

  private void abandonAudioFocus() {
    assertPlayerLooper();
    PlayerAudioFocusRequest request = audioFocusRequest;
    if (request == null) return;
    clearAudioFocusRequest(request, true);
  }

  private void clearAudioFocusRequest(
      PlayerAudioFocusRequest request, boolean abandonSystemStack) {
    // Only the current request is cleared. abandonSystemStack is false when the system never
    // granted focus.
    if (request == null || audioFocusRequest != request) return;
    audioFocusRequest = null;
    audioFocusFence.clear(request.token);
    if (abandonSystemStack && audioManager != null) {
      try {
        audioManager.abandonAudioFocus(request);
      } catch (RuntimeException exception) {
        Log.w(TAG, "Unable to abandon audio focus.", exception);
      }
    }
  }

  /**
   * Adds playbackEpoch so JS can discard events from older players. Nothing is sent after
   * invalidation or without an active context, and emission failures are only logged.
   */
  private void sendEvent(WritableMap event, long eventEpoch) {
    assertPlayerLooper();
    if (invalidated) return;
    ReactApplicationContext context = getReactApplicationContextIfActiveOrWarn();
    if (context == null) return;
    event.putDouble("playbackEpoch", eventEpoch);
    try {
      context
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit("rn-playback", event);
    } catch (RuntimeException exception) {
      Log.w(TAG, "Unable to emit an audio playback event.", exception);
    }
  }

  private void handleAudioFocusChangeOnPlayerThread(
      PlayerAudioFocusRequest request, int focusChange) {
    assertPlayerLooper();
    // Acts only on full or transient loss, not on "can duck" changes, and only for the current
    // request, player and epoch while playback is confirmed.
    if (
        invalidated
            || (focusChange != AudioManager.AUDIOFOCUS_LOSS
                && focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
            || request == null
            || audioFocusRequest != request
            || !audioFocusFence.isCurrent(
                request.token,
                request.epoch,
                request.player,
                request.epoch)
            || request.player != mediaPlayer
            || request.epoch != playbackEpoch
            || !isPrepared()
            || !playbackRatePolicy.isPlaying()
    ) {
      return;
    }
    try {
      request.player.pause();
    } catch (RuntimeException exception) {
      Log.w(TAG, "Unable to pause after audio focus loss.", exception);
      handleRuntimePlaybackFailure(request.player, request.epoch, exception);
      return;
    }
    // The chunk is cleared, so a later resume plays to the end. The error event carries zero
    // duration and position.
    playbackRatePolicy.markPaused();
    removePeriodicTime();
    cancelChunkBoundary();
    clearAudioFocusRequest(request, true);
    chunkEndMillis = -1L;
    WritableMap event = Arguments.createMap();
    event.putDouble("duration", 0D);
    event.putDouble("currentPosition", 0D);
    event.putString("errorCode", "audio_focus_lost");
    sendEvent(event, request.epoch);
  }

  @ReactMethod
  public void addListener(String eventName) {
    // Intentionally empty; events are emitted regardless of listener count.
  }

  @ReactMethod
  public void removeListeners(Integer count) {
    // Intentionally empty; events are emitted regardless of listener count.
  }
}
