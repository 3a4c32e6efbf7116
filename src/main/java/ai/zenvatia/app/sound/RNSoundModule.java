/*
 * Lets JS prepare, play, pause, stop, release and tune short sounds by numeric key, each key
 * holding its own MediaPlayer in a map touched only from main-looper posts. A play creates a Start
 * with a fresh epoch and fence token and exposes it through runningStart, so the gate's
 * argument-free step calls know which sound they act on. Confirmation comes from a
 * PlaybackStateProbe that polls the player and checks the fence, then answers the gate listener.
 * That listener settles the token and either installs completion and error listeners or answers
 * false. Audio focus is tracked per sound and given back when playback ends or is interrupted.
 */
package ai.zenvatia.app.sound;

import ai.zenvatia.app.audio.PlaybackStateProbe;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the app's short sounds, one MediaPlayer per JS key. Every command runs on the main looper,
 * and every start goes through SoundPlaybackStartGate with this module as its steps, fenced so that
 * a stop, pause or release of the key before playing is confirmed turns the start into a failure.
 */
public class RNSoundModule extends ReactContextBaseJavaModule
    implements SoundPlaybackStartGate.Steps {
    /**
     * Handed to PlaybackStateProbe as its timeout and poll interval arguments.
     */
    private static final long PLAYBACK_STATE_TIMEOUT_MILLIS = 2_000L;
    private static final long PLAYBACK_STATE_POLL_MILLIS = 25L;

    private final ReactApplicationContext reactContext;
    /**
     * Every command and probe callback is posted here, so the map, fence, epoch counter and
     * runningStart are all used from one thread without locks.
     */
    private final Handler soundHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by the JS key; a second prepare with the same key replaces and releases the older
     * Sound.
     */
    private final Map<Double, Sound> sounds = new HashMap<>();
    private final SoundPlaybackStartGate.TransitionFence<Double, MediaPlayer> startFence =
        new SoundPlaybackStartGate.TransitionFence<>();
    /**
     * Pre-incremented in play, so the first start gets epoch 1 and each later one a larger value.
     */
    private long nextStartEpoch;
    /** The start whose steps are running; set only during SoundPlaybackStartGate.start. */
    private Start runningStart;

    /**
     * Per-key state: the player, the speed and volumes to reapply at each start, the token of a
     * start not yet confirmed, and whether focus is held.
     */
    private static final class Sound {
        final MediaPlayer player;
        float speed = 1f;
        float leftVolume = 1f;
        float rightVolume = 1f;
        SoundPlaybackStartGate.TransitionFence.Token<Double, MediaPlayer> pendingStart;
        boolean ownsAudioFocus;
        /**
         * A single listener per sound, so abandonAudioFocus passes the same object that
         * requestAudioFocus registered; focus changes are ignored.
         */
        final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> { };

        Sound(MediaPlayer player) {
            this.player = player;
        }
    }

    /**
     * One play call's key, sound, epoch and token, captured so the probe's later checks still
     * refer to this start after runningStart is cleared.
     */
    private static final class Start {
        final Double key;
        final Sound sound;
        final long epoch;
        final SoundPlaybackStartGate.TransitionFence.Token<Double, MediaPlayer> token;

        Start(
            Double key,
            Sound sound,
            long epoch,
            SoundPlaybackStartGate.TransitionFence.Token<Double, MediaPlayer> token) {
            this.key = key;
            this.sound = sound;
            this.epoch = epoch;
            this.token = token;
        }
    }

    public RNSoundModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @NonNull
    @Override
    public String getName() {
        return "RNSound";
    }

    /** The JS instance is gone: every sound is released as release(key) releases one. */
    @Override
    public void invalidate() {
        // Posted so cleanup runs on the same looper as every other command, after those already
        // queued.
        soundHandler.post(() -> {
            for (Sound sound : sounds.values()) releaseSound(sound);
            sounds.clear();
            startFence.clear();
        });
        super.invalidate();
    }

    /**
     * A bundled sound is the raw resource named fileName; anything else is taken as a file path.
     * Answers (null, {duration}) in seconds, or ({code, message}, null).
     */
    @ReactMethod
    public void prepare(String fileName, Double key, ReadableMap options, Callback callback) {
        soundHandler.post(() -> {
            MediaPlayer player = createPlayer(fileName);
            if (player == null) {
                WritableMap error = Arguments.createMap();
                error.putInt("code", -1);
                error.putString("message", "resource not found");
                callback.invoke(error, null);
                return;
            }
            // The new sound is stored before the old one is released, which also cancels the old
            // start and returns its focus.
            Sound previous = sounds.put(key, new Sound(player));
            if (previous != null) releaseSound(previous);
            WritableMap props = Arguments.createMap();
            // getDuration is in milliseconds, so 1500 becomes 1.5 seconds.
            props.putDouble("duration", player.getDuration() * .001);
            callback.invoke(null, props);
        });
    }

    /**
     * Answers true when playback reaches its end, false when it cannot start or fails.
     */
    @ReactMethod
    public void play(Double key, Callback callback) {
        soundHandler.post(() -> {
            Sound sound = sounds.get(key);
            if (sound == null) {
                callback.invoke(false);
                return;
            }
            long epoch = ++nextStartEpoch;
            // The token is also kept on the sound so a later pause, stop or release of this key
            // can cancel it.
            Start start = new Start(key, sound, epoch, startFence.begin(key, sound.player, epoch));
            sound.pendingStart = start.token;
            runningStart = start;
            try {
                SoundPlaybackStartGate.start(true, this, new SoundPlaybackStartGate.Listener() {
                    @Override
                    public void onStarted() {
                        // If the fence refuses this token, the start is treated as superseded and
                        // answered through onFailure.
                        if (!startFence.settle(start.token, key, sound.player, epoch)) {
                            onFailure(new IllegalStateException("The sound start was superseded."));
                            return;
                        }
                        sound.pendingStart = null;
                        // Set only after confirmation; a later confirmed play replaces them, so
                        // the player's end answers the latest confirmed play's callback.
                        sound.player.setOnCompletionListener(player -> {
                            abandonAudioFocus(sound);
                            callback.invoke(true);
                        });
                        sound.player.setOnErrorListener((player, what, extra) -> {
                            abandonAudioFocus(sound);
                            callback.invoke(false);
                            // Returning true marks the error handled, so MediaPlayer does not also
                            // call the completion listener.
                            return true;
                        });
                    }

                    @Override
                    public void onFailure(RuntimeException error) {
                        // Only a start still holding its token clears pendingStart and focus; a
                        // cancelled start's fields were already handled by whatever cancelled it.
                        if (startFence.settle(start.token, key, sound.player, epoch)) {
                            sound.pendingStart = null;
                            abandonAudioFocus(sound);
                        }
                        callback.invoke(false);
                    }
                });
            } finally {
                // Cleared even if the gate throws, so runningStart is set only while the gate
                // runs.
                runningStart = null;
            }
        });
    }

    @ReactMethod
    public void pause(Double key, Callback callback) {
        soundHandler.post(() -> {
            Sound sound = sounds.get(key);
            if (sound != null) {
                // Cancelling first makes an unconfirmed start of this key fail at its next fence
                // check.
                cancelPendingStart(sound);
                // Only a playing player is paused; MediaPlayer accepts pause only in some states.
                if (sound.player.isPlaying()) sound.player.pause();
                abandonAudioFocus(sound);
            }
            if (callback != null) callback.invoke();
        });
    }

    @ReactMethod
    public void stop(Double key, Callback callback) {
        soundHandler.post(() -> {
            Sound sound = sounds.get(key);
            if (sound != null) {
                cancelPendingStart(sound);
                if (sound.player.isPlaying()) sound.player.pause();
                // Stop is a pause plus a rewind, so the player stays prepared and the next play
                // starts from the beginning without a new prepare.
                sound.player.seekTo(0);
                abandonAudioFocus(sound);
            }
            if (callback != null) callback.invoke();
        });
    }

    @ReactMethod
    public void release(Double key) {
        soundHandler.post(() -> {
            // Removed before release, so later commands for this key find no sound.
            Sound sound = sounds.remove(key);
            if (sound != null) releaseSound(sound);
        });
    }

    @ReactMethod
    public void setVolume(Double key, Float left, Float right) {
        soundHandler.post(() -> {
            Sound sound = sounds.get(key);
            if (sound == null) return;
            sound.leftVolume = left;
            sound.rightVolume = right;
            // The values are also stored so applyPlaybackParams restores them at each start.
            sound.player.setVolume(left, right);
        });
    }

    /**
     * A speed set while not playing is kept for the next start, since applying playback params to
     * a paused player would start it.
     */
    @ReactMethod
    public void setSpeed(Double key, Float speed) {
        soundHandler.post(() -> {
            Sound sound = sounds.get(key);
            if (sound == null) return;
            sound.speed = speed;
            if (sound.player.isPlaying()) applySpeed(sound);
        });
    }

    @Override
    public boolean requestAudioFocus() {
        AudioManager audioManager =
            (AudioManager) reactContext.getSystemService(Context.AUDIO_SERVICE);
        // A missing AudioManager counts as granted, so playback proceeds without focus.
        return audioManager == null
            || audioManager.requestAudioFocus(
                runningStart.sound.focusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void markAudioFocusOwned() {
        // Recorded so that only a sound that took focus gives it back in abandonAudioFocus.
        runningStart.sound.ownsAudioFocus = true;
    }

    @Override
    public void startPlayer() {
        runningStart.sound.player.start();
    }

    @Override
    public void applyPlaybackParams() {
        Sound sound = runningStart.sound;
        // Reapplied from stored values because a speed set while not playing was only stored.
        applySpeed(sound);
        sound.player.setVolume(sound.leftVolume, sound.rightVolume);
    }

    /**
     * The first check runs on the next turn of the looper, so a stop, pause or release already
     * queued behind this play settles the start first.
     */
    @Override
    public void confirmPlaying(SoundPlaybackStartGate.Listener listener) {
        // Captured locally because runningStart is cleared once the gate returns, before the
        // probe's checks run.
        Start start = runningStart;
        PlaybackStateProbe<MediaPlayer> probe = new PlaybackStateProbe<>(
            start.sound.player,
            start.epoch,
            true,
            PLAYBACK_STATE_TIMEOUT_MILLIS,
            PLAYBACK_STATE_POLL_MILLIS,
            new PlaybackStateProbe.State<MediaPlayer>() {
                @Override
                public boolean isCurrent(MediaPlayer player, long epoch) {
                    // Each probe check asks the fence whether this start's token still matches its
                    // key, player and epoch.
                    return startFence.isCurrent(start.token, start.key, player, epoch);
                }

                @Override
                public boolean isPlaying(MediaPlayer player) {
                    return player.isPlaying();
                }
            },
            PlaybackStateProbe.handlerScheduler(soundHandler),
            (outcome, error) -> {
                // Any outcome other than REACHED is a failure, carrying the probe's error when it
                // gave one.
                if (outcome == PlaybackStateProbe.Outcome.REACHED) {
                    listener.onStarted();
                } else {
                    listener.onFailure(error != null
                        ? error
                        : new IllegalStateException("Sound playback was not confirmed: " + outcome));
                }
            });
        soundHandler.post(probe::start);
    }

    private MediaPlayer createPlayer(String fileName) {
        if (fileName == null) return null;
        // getIdentifier returns 0 when no raw resource has this name, which falls through to the
        // file-path case.
        int resourceId = reactContext.getResources()
            .getIdentifier(fileName, "raw", reactContext.getPackageName());
        if (resourceId != 0) {
            // MediaPlayer.create returns an already prepared player, or null when creation fails.
            return MediaPlayer.create(reactContext, resourceId);
        }
        if (!new File(fileName).isFile()) return null;
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(fileName);
            player.prepare();
            return player;
        } catch (IOException | RuntimeException exception) {
            player.release();
            return null;
        }
    }

    private void applySpeed(Sound sound) {
        // Only the speed of the player's current params is changed; the other fields keep their
        // values.
        sound.player.setPlaybackParams(sound.player.getPlaybackParams().setSpeed(sound.speed));
    }

    private void cancelPendingStart(Sound sound) {
        startFence.cancel(sound.pendingStart);
        sound.pendingStart = null;
    }

    private void releaseSound(Sound sound) {
        cancelPendingStart(sound);
        abandonAudioFocus(sound);
        sound.player.release();
    }

    private void abandonAudioFocus(Sound sound) {
        // Sounds that never took focus or already returned it are skipped, so repeated pause or
        // stop calls abandon it only once.
        if (!sound.ownsAudioFocus) return;
        sound.ownsAudioFocus = false;
        AudioManager audioManager =
            (AudioManager) reactContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) audioManager.abandonAudioFocus(sound.focusListener);
    }
}
