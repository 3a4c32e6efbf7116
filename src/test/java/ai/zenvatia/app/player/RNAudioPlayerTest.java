/*
 * Tests the playback methods of the RNAudioRecorderPlayer module on ShadowMediaPlayer, with one
 * registered source lasting 10,000 ms. Every call passes a playback epoch last before the promise,
 * and the module checks it against the current player. The main looper is advanced to drive both
 * the shadow player's position and the module's progress events on "rn-playback". The tests cover
 * start, seek, pause, resume, stop, chunk playback, argument rules, the loss of audio focus and
 * natural completion.
 */
package ai.zenvatia.app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.zenvatia.app.Js;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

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
public class RNAudioPlayerTest {
    /**
     * Registered with the shadow player in registerMedia; no network is involved.
     */
    private static final String SOURCE = "https://media.example/episode.mp3";
    /**
     * Filled by the shadow's create listener, so index 0 is the player the module created.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void registerMedia() {
        // MediaInfo gives a duration of 10,000 ms and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SOURCE), new ShadowMediaPlayer.MediaInfo(10_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * Js.idle runs whatever the module posted, so the promise has settled when it is returned.
     */
    private static Js.JsPromise call(String method, Object... args) {
        Js.JsPromise promise = new Js.JsPromise();
        Object[] withPromise = java.util.Arrays.copyOf(args, args.length + 1);
        withPromise[args.length] = promise;
        Js.call("RNAudioRecorderPlayer", method, withPromise);
        Js.idle();
        return promise;
    }

    private static void advance(long millis) {
        // Moves the main looper's clock forward, which plays the shadow player and fires the
        // module's progress timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static List<ReadableMap> playback() {
        List<ReadableMap> events = new ArrayList<>();
        for (Object event : Js.events("rn-playback")) events.add((ReadableMap) event);
        return events;
    }

    private static ReadableMap lastEvent() {
        List<ReadableMap> events = playback();
        return events.get(events.size() - 1);
    }

    @Test
    public void playsPausesSeeksAndStopsWithProgressEvents() {
        assertEquals(SOURCE, call("createPlayer", SOURCE, null, 1.0).value);
        assertEquals("started", call("startPlayer", 1.0).value);
        // 1,100 ms of playback gives at least two progress events; the first one already reports
        // the 10,000 ms duration and the epoch.
        advance(1_100);
        List<ReadableMap> progress = playback();
        assertTrue(progress.size() >= 2);
        assertEquals(10_000.0, progress.get(0).getDouble("duration"), 0.0);
        assertEquals(1.0, progress.get(0).getDouble("playbackEpoch"), 0.0);
        assertTrue(progress.get(progress.size() - 1).getDouble("currentPosition")
            > progress.get(0).getDouble("currentPosition"));

        // The seek is given in seconds: 4.0 puts the player at 4,000 ms.
        assertEquals("seeked", call("seekToPlayer", 4.0, 1.0).value);
        assertEquals(4_000, players.get(0).getCurrentPosition());
        assertEquals("paused", call("pausePlayer", 1.0).value);
        assertFalse(players.get(0).isPlaying());
        int eventsWhilePaused = playback().size();
        // While paused, 2,000 ms pass without any new progress event.
        advance(2_000);
        assertEquals(eventsWhilePaused, playback().size());
        assertEquals("resumed", call("resumePlayer", 1.0).value);
        assertTrue(players.get(0).isPlaying());
        assertEquals("stopped", call("stopPlayer", 1.0).value);
        // A second stop answers "already_stopped" instead of rejecting.
        assertEquals("already_stopped", call("stopPlayer", 1.0).value);
    }

    @Test
    public void aChunkPausesAtItsEndAndReportsIt() {
        call("createPlayer", SOURCE, null, 2.0);
        call("startPlayer", 2.0);
        // The chunk runs from 1.0 s to 2.0 s under epoch 2. After 1,200 ms, the last event marks
        // the chunk complete at exactly 2,000 ms and the player is paused, possibly a little past
        // 2,000.
        assertEquals(true, call("playChunk", 1.0, 2.0, 2.0).value);
        advance(1_200);
        ReadableMap complete = lastEvent();
        assertTrue(complete.getBoolean("isChunkComplete"));
        assertEquals(2_000.0, complete.getDouble("currentPosition"), 0.0);
        assertFalse(players.get(0).isPlaying());
        assertTrue(players.get(0).getCurrentPosition() >= 2_000);
    }

    @Test
    public void theRulesPlayersRestOn() {
        // A fractional epoch such as 1.5 is invalid.
        assertEquals("player_epoch_invalid", call("createPlayer", SOURCE, null, 1.5).code);
        call("createPlayer", SOURCE, null, 3.0);
        // While a player exists, a new create is refused even with a newer epoch.
        assertEquals("player_active", call("createPlayer", SOURCE, null, 4.0).code);
        // Epoch 2 is older than the current player's 3.
        assertEquals("player_epoch_stale", call("startPlayer", 2.0).code);
        // Speeds outside 0.5–2.0 are refused: 2.5 by its code, 0.25 shown through its message.
        assertEquals("player_speed_invalid", call("setSpeed", 2.5f, 3.0).code);
        assertEquals("Playback speed must be between 0.5 and 2.0.", call("setSpeed", 0.25f, 3.0).message);
        // A volume of 1.5 is refused.
        assertEquals("player_volume_invalid", call("setVolume", 1.5, 3.0).code);
        // A chunk reaching 12 s of a 10 s source is refused.
        assertEquals("play_chunk_invalid", call("playChunk", 9.0, 12.0, 3.0).code);

        // A rate chosen while paused waits for the next start.
        assertEquals(1.5f, call("setSpeed", 1.5f, 3.0).value);
        // The shadow player keeps 1.0 until the start; only then does it pick up 1.5.
        assertEquals(1.0f, players.get(0).getPlaybackParams().getSpeed(), 0f);
        call("startPlayer", 3.0);
        assertEquals(1.5f, players.get(0).getPlaybackParams().getSpeed(), 0f);

        // Losing audio focus pauses and says why.
        AudioManager audioManager =
            (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audioManager).getLastAudioFocusRequest().listener
            .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // Runs the module's reaction to the focus loss before the last event is read.
        Js.idle();
        assertEquals("audio_focus_lost", lastEvent().getString("errorCode"));
        assertFalse(players.get(0).isPlaying());

        // Natural completion.
        call("resumePlayer", 3.0);
        // 11,000 ms is enough to play past the 10,000 ms end; the last event marks completion at
        // the full duration.
        advance(11_000);
        assertTrue(lastEvent().getBoolean("isPlaybackComplete"));
        assertEquals(10_000.0, lastEvent().getDouble("currentPosition"), 0.0);
    }
}
