/*
 * Tests the RNAppStateEvent module's background lease, which starts and stops
 * HearitAudioPlaybackService as a foreground service under a lease id. Robolectric does not run
 * the service itself, so startedService replays the module's start intent into a built service,
 * and the module's start promise settles only after that. The tests cover a requested stop, a
 * start that times out, cleanup of a lease that never finishes, an interruption event, names and
 * lease ids that are refused, and openSetting with and without a resumed activity.
 */
package ai.zenvatia.app.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.zenvatia.app.Js;
import ai.zenvatia.app.R;
import ai.zenvatia.app.player.HearitAudioPlaybackService;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class RNAppStateEventTest {
    /**
     * As the tests use it, action 1 starts a lease and action 0 stops it.
     */
    private static Js.JsPromise background(String name, int action, String leaseId) {
        Js.JsPromise promise = new Js.JsPromise();
        Js.call("RNAppStateEvent", "setBackgroundRunning", name, action, leaseId, promise);
        return promise;
    }

    private static Js.JsPromise call(String method) {
        Js.JsPromise promise = new Js.JsPromise();
        Js.call("RNAppStateEvent", method, promise);
        return promise;
    }

    /** Android's part: the service the module started receives the intent the module sent. */
    private static ServiceController<HearitAudioPlaybackService> startedService() {
        // Takes the intent the module passed to startService and feeds it to a service built with
        // startId 1; Js.idle then lets the module hear from the service.
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(application).getNextStartedService();
        assertNotNull("the module started no service", intent);
        ServiceController<HearitAudioPlaybackService> controller =
            Robolectric.buildService(HearitAudioPlaybackService.class, intent).create().startCommand(0, 1);
        Js.idle();
        return controller;
    }

    private static void advance(long millis) {
        // Advances the main looper so the module's timeouts and retries can fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void aLeaseRunsInTheForegroundUntilItIsStopped() {
        Js.JsPromise started = background("player", 1, "lease-run");
        ServiceController<HearitAudioPlaybackService> service = startedService();
        // The start promise resolves only once the service has handled its start command.
        assertEquals(true, started.value);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.background_playback_notification_text),
            shadowOf(notification).getContentText());

        Js.JsPromise stopped = background("player", 0, "lease-run");
        // The stop asks the service to stop itself; the stop promise resolves once the service has
        // been destroyed.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        Js.idle();
        assertEquals(true, stopped.value);
        // A requested stop is no interruption: only the lease's cleanup resolution is reported.
        List<Object> reported = Js.events(RNAppStateEventModule.PLAYBACK_SERVICE_INTERRUPTED_EVENT);
        assertEquals(1, reported.size());
        // Generation 0 here, whereas a real interruption reports a generation above 0.
        assertEquals(0.0, ((ReadableMap) reported.get(0)).getDouble("runtimeGeneration"), 0.0);

        // Stopping a lease that never started still resolves true.
        Js.JsPromise neverRan = background("player", 0, "lease-never-ran");
        Js.idle();
        assertEquals(true, neverRan.value);
    }

    @Test
    public void aStartThatNeverAnswersTimesOutAndIsCleanedUp() {
        Js.JsPromise start = background("player", 1, "lease-lost");
        // No service runs within 5,000 ms, so the start is rejected with a timeout.
        advance(5_000);
        assertEquals("background_playback_service_timeout", start.code);
        // The cleanup asked for this lease refuses its start when it finally arrives.
        ServiceController<HearitAudioPlaybackService> late = startedService();
        assertTrue(shadowOf(late.get()).isStoppedBySelf());

        // A running lease whose cleanup never completes: two attempts, then it is unresolved.
        background("player", 1, "lease-stuck");
        startedService();
        // The snapshot's revision is read before teardown so the test can check that cleanup moved
        // it forward.
        double revision = ((ReadableMap) call("getPlaybackServiceCleanupSnapshot").value).getDouble("revision");
        // Invalidating the module starts cleanup of the running lease, and the service is never
        // destroyed, so that cleanup cannot complete.
        Js.module("RNAppStateEvent").invalidate();
        // 4,100 ms lets both cleanup attempts run out.
        advance(4_100);
        ReadableArray unresolved = (ReadableArray) call("getUnresolvedPlaybackServiceLeases").value;
        assertTrue(unresolved.toArrayList().contains("lease-stuck"));
        ReadableMap snapshot = (ReadableMap) call("getPlaybackServiceCleanupSnapshot").value;
        assertTrue(snapshot.getDouble("revision") > revision);
        assertTrue(snapshot.getArray("leaseIds").toArrayList().contains("lease-stuck"));
    }

    @Test
    public void interruptionsLeasesAndSettings() {
        Js.JsPromise started = background("player", 1, "lease-interrupted");
        ServiceController<HearitAudioPlaybackService> service = startedService();
        assertEquals(true, started.value);
        // Destroying the service without a requested stop reports an interruption carrying the
        // lease id.
        service.destroy();
        Js.idle();
        ReadableMap interrupted =
            (ReadableMap) Js.events(RNAppStateEventModule.PLAYBACK_SERVICE_INTERRUPTED_EVENT).get(0);
        assertEquals("lease-interrupted", interrupted.getString("leaseId"));
        assertTrue(interrupted.getDouble("runtimeGeneration") > 0);

        // A lease id that is only whitespace is refused.
        assertEquals("background_playback_lease_required", background("player", 1, " ").code);
        // The name "recorder" resolves true without starting any service.
        assertEquals(true, background("recorder", 1, "any").value);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Answers false while no activity is resumed; after onHostResume it answers true and opens
        // the Bluetooth settings.
        assertEquals(false, call("openSetting").value);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Js.context().onHostResume(activity);
        assertEquals(true, call("openSetting").value);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS,
            shadowOf(activity).getNextStartedActivity().getAction());
    }
}
