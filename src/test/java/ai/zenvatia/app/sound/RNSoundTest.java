/*
 * Tests the callback-based RNSound module, which prepares a bundled raw sound under a numeric key,
 * then plays, stops and releases it through ShadowMediaPlayer. The play callback fires once, with
 * true when the sound reaches its end and false when a start cannot be confirmed: an unknown key,
 * a stop queued before the play runs, or refused audio focus. A third test shows that destroying
 * the JS context releases a playing sound and abandons its audio focus.
 */
package ai.zenvatia.app.sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.zenvatia.app.Js;
import ai.zenvatia.app.R;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RNSoundTest {
    /**
     * Filled by the shadow's create listener; index 0 is the first player the module created.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void registerBundledSound() {
        // The device's decoder is not rebuilt: the bundled sound's length is registered for it.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("android.resource://ai.zenvatia.app/" + R.raw.src_voice_heartbeat),
            new ShadowMediaPlayer.MediaInfo(1_500, 0));
        // Records every MediaPlayer the module creates so the tests can check its state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * Passes an empty options map; Js.idle runs the preparation so the callback has fired on
     * return.
     */
    private static Js.JsCallback prepare(String name, double key) {
        Js.JsCallback callback = new Js.JsCallback();
        Js.call("RNSound", "prepare", name, key, new JavaOnlyMap(), callback);
        Js.idle();
        return callback;
    }

    /**
     * Does not idle, so the caller decides when the module's work runs; the superseded-play case
     * relies on this to queue a stop behind the play.
     */
    private static Js.JsCallback call(String method, double key) {
        Js.JsCallback callback = new Js.JsCallback();
        Js.call("RNSound", method, key, callback);
        return callback;
    }

    @Test
    public void aBundledSoundPlaysToItsEnd() {
        Js.JsCallback prepared = prepare("src_voice_heartbeat", 1);
        // A null first argument means no error; the second carries the duration in seconds, so
        // 1,500 ms reads as 1.5.
        assertNull(prepared.calls.get(0)[0]);
        assertEquals(1.5, ((ReadableMap) prepared.calls.get(0)[1]).getDouble("duration"), 0.0);

        Js.JsCallback played = call("play", 1);
        Js.idle();
        assertTrue(players.get(0).isPlaying());
        // Play does not answer when it starts, only when the sound ends.
        assertTrue(played.calls.isEmpty());
        // 1,600 ms is past the 1,500 ms length, so the sound completes and play answers true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_600));
        assertArrayEquals(new Object[] {true}, played.calls.get(0));

        call("play", 1);
        Js.idle();
        Js.JsCallback stopped = call("stop", 1);
        Js.idle();
        // Stop answers once, leaves the player not playing and rewinds it to 0.
        assertEquals(1, stopped.calls.size());
        assertFalse(players.get(0).isPlaying());
        assertEquals(0, players.get(0).getCurrentPosition());
        // Release takes no callback; afterwards the shadow player is in END.
        Js.call("RNSound", "release", 1.0);
        Js.idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void aJsReloadReleasesThePlayingSound() {
        prepare("src_voice_heartbeat", 4);
        call("play", 4);
        Js.idle();
        AudioManager audioManager =
            (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        // Destroying the context ends the player and abandons the same focus listener that play
        // requested.
        Js.context().destroy();
        Js.idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertSame(focus, shadowOf(audioManager).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void startsThatCannotBeConfirmedAnswerFalse() {
        // A name with no bundled resource fails preparation with an error map whose code is -1.
        ReadableMap error = (ReadableMap) prepare("src_voice_missing", 2).calls.get(0)[0];
        assertEquals(-1, error.getInt("code"));

        // Key 99 was never prepared.
        Js.JsCallback unknownKey = call("play", 99);
        Js.idle();
        assertArrayEquals(new Object[] {false}, unknownKey.calls.get(0));

        prepare("src_voice_heartbeat", 3);
        // Play and stop are both queued before idling, so the stop overtakes the start and play
        // answers false.
        Js.JsCallback superseded = call("play", 3);
        call("stop", 3);
        Js.idle();
        assertArrayEquals(new Object[] {false}, superseded.calls.get(0));
        assertFalse(players.get(0).isPlaying());

        AudioManager audioManager =
            (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // With audio focus refused, play answers false and the player never starts.
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        Js.JsCallback refused = call("play", 3);
        Js.idle();
        assertArrayEquals(new Object[] {false}, refused.calls.get(0));
        assertFalse(players.get(0).isPlaying());
    }
}
