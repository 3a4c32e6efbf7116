package ai.zenvatia.stubs;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Stand-in for the device's media player where Robolectric's ShadowMediaPlayer stops short: it
 * keeps the playback params (speed and pitch) a player is given and answers them back, as the
 * device's player does. Everything else is ShadowMediaPlayer's; media content is registered with
 * ShadowMediaPlayer.addMediaInfo by whoever drives the player.
 */
@Implements(MediaPlayer.class)
public class ShadowPlaybackParamsMediaPlayer extends ShadowMediaPlayer {
    private float speed = 1f;
    private float pitch = 1f;

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return new PlaybackParams().setSpeed(speed).setPitch(pitch);
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        speed = params.getSpeed();
        pitch = params.getPitch();
    }
}
