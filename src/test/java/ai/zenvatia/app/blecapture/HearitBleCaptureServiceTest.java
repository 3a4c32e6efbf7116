/*
 * Drives HearitBleCaptureService end to end, with Recorder playing the device and delivering the
 * module's intents to one service instance. Results are read back from the state and file events
 * JS received and from files on disk. The tests cover four things: a full scan, connect, record
 * and disconnect; how connection leases decide which stop, disconnect and connect requests take
 * effect; reconnection after an unrequested link loss; and recovery of a recording left behind by
 * a dead process.
 */
package ai.zenvatia.app.blecapture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.zenvatia.app.Js;

import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HearitBleCaptureServiceTest {
    /** Two bytes of IMA ADPCM from predicted 0 at step index 0: samples 11, 17, 13, 12. */
    private static final byte[] PAYLOAD = {0x17, (byte) 0x89};
    /**
     * JUnit makes a new instance for each test, so each test starts with no service built.
     */
    private final Recorder recorder = new Recorder();

    @Before
    public void bluetoothOn() {
        Recorder.adapter();
    }

    @After
    public void endJsRuntime() {
        Js.context().destroy();
    }

    private static File recordingDirectory() {
        return HearitBleCaptureService.Companion.recordingDirectory(RuntimeEnvironment.getApplication());
    }

    private BluetoothGatt connect(double connectionEpoch) {
        // The value after the address is fixed at 1.0 and connectionEpoch comes next; the profile
        // asks for packet sequence numbers.
        assertEquals(true, Recorder.call("connect", Recorder.ADDRESS, 1.0, connectionEpoch, Recorder.profile(true)).value);
        recorder.deliver();
        return Recorder.accept(Recorder.ADDRESS);
    }

    private static void advance(long millis) {
        // Unlike Js.idle, this advances the main looper's clock, so tasks posted with a delay of
        // up to millis also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void scanConnectRecordAndDisconnect() throws Exception {
        Recorder.call("startScan", 1.0, 1.0);
        recorder.deliver();
        assertEquals("scanning", Recorder.lastState().getString("phase"));
        Recorder.advertise(Recorder.ADDRESS);
        assertEquals(Recorder.ADDRESS, Recorder.events("device").get(0).getString("address"));
        Recorder.call("stopScan", 1.0, 1.0);

        BluetoothGatt gatt = connect(1);
        // {1, 0} is the standard CCCD value for enabling notifications, so the service subscribed
        // to the notify characteristic while connecting.
        assertArrayEquals(new byte[] {1, 0}, shadowOf(gatt).getLatestWrittenBytes());
        ReadableMap connected = Recorder.lastState();
        assertEquals("connected", connected.getString("phase"));
        assertEquals(1.0, connected.getMap("connectionLease").getDouble("connectionEpoch"), 0.0);

        Recorder.call("prepareCaptureContext", Recorder.CONTEXT);
        // The writer cleans this id; the frozen context carries the cleaned one.
        Recorder.call("startCapture", "visit 2024-05-01T09:30");
        recorder.deliver();
        assertEquals("recording", Recorder.lastState().getString("phase"));
        Recorder.notify(gatt, Recorder.NOTIFY, Recorder.frame(0, 0, PAYLOAD, 1));
        // Sequence 2 is skipped on purpose, so the loss count below is 1.
        Recorder.notify(gatt, Recorder.NOTIFY, Recorder.frame(0, 0, PAYLOAD, 3));
        // An "8K" frame is doubled to 16 kHz.
        byte[] untagged = Recorder.frame(0, 0, PAYLOAD, 4);
        byte[] tagged = new byte[untagged.length + 2];
        tagged[0] = '8';
        tagged[1] = 'K';
        System.arraycopy(untagged, 0, tagged, 2, untagged.length);
        Recorder.notify(gatt, Recorder.NOTIFY, tagged);
        ReadableMap packets = Recorder.lastState().getMap("packets");
        // Sequences 1, 3 and 4 arrived: three received, one lost between 1 and 3, and 4 as the
        // last sequence.
        assertEquals(3.0, packets.getDouble("received"), 0.0);
        assertEquals(1.0, packets.getDouble("lost"), 0.0);
        assertEquals(4, packets.getInt("lastSequence"));

        Recorder.call("stopCapture");
        recorder.deliver();
        ReadableMap file = Recorder.events("file").get(0);
        byte[] wav = Files.readAllBytes(new File(file.getString("path")).toPath());
        // Skips the 44-byte WAV header; the rest is little-endian 16-bit samples.
        ByteBuffer pcm = ByteBuffer.wrap(wav, 44, wav.length - 44).order(ByteOrder.LITTLE_ENDIAN);
        short[] samples = new short[pcm.remaining() / 2];
        pcm.asShortBuffer().get(samples);
        // Each plain frame decodes to 11, 17, 13, 12, and the 8K frame repeats each of its four
        // samples, giving 4 + 4 + 8 = 16 samples.
        assertArrayEquals(new short[] {11, 17, 13, 12, 11, 17, 13, 12, 11, 11, 17, 17, 13, 13, 12, 12}, samples);
        Properties sidecar = new Properties();
        try (java.io.InputStream in = Files.newInputStream(new File(file.getString("path") + ".capture.properties").toPath())) {
            sidecar.load(in);
        }
        assertEquals("ready", sidecar.getProperty("state"));
        JSONObject frozen = new JSONObject(file.getString("captureContextJson"));
        assertEquals("visit_2024-05-01T09_30", frozen.getString("captureId"));
        assertEquals(Recorder.ADDRESS, frozen.getString("peripheralId"));
        assertEquals(sidecar.getProperty("captureContextJson"), file.getString("captureContextJson"));
        assertEquals(true, Recorder.call("acknowledgeCaptureFile", file.getString("eventId")).value);

        Recorder.call("disconnect", Recorder.ADDRESS, 1.0, 1.0);
        recorder.deliver();
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(shadowOf(recorder.controller().get()).isStoppedBySelf());
    }

    @Test
    public void leasesDecideWhatALinkDoes() {
        // A stale lease ends nothing: not a running scan, not a link.
        Recorder.call("startScan", 1.0, 1.0);
        recorder.deliver();
        // A stopScan under epoch 9, not the active 1, must leave the one scan callback registered
        // and the phase at scanning.
        Recorder.call("stopScan", 1.0, 9.0);
        recorder.deliver();
        assertEquals(1, shadowOf(Recorder.adapter().getBluetoothLeScanner()).getScanCallbacks().size());
        assertEquals("scanning", Recorder.lastState().getString("phase"));
        Recorder.call("stopScan", 1.0, 1.0);
        BluetoothGatt first = connect(1);
        // This disconnect carries a lease that is not the active one, so the first GATT stays
        // open.
        Recorder.call("disconnect", Recorder.ADDRESS, 1.0, 9.0);
        recorder.deliver();
        assertFalse(shadowOf(first).isClosed());
        assertEquals("connected", Recorder.lastState().getString("phase"));

        // A link lost without a request reconnects under the same lease.
        shadowOf(first).notifyDisconnection(Recorder.ADDRESS);
        // Runs what the service posted after the unrequested disconnection, which leaves a second
        // GATT to the same address.
        Js.idle();
        assertEquals(2, Recorder.gattCount(Recorder.ADDRESS));
        BluetoothGatt second = Recorder.accept(Recorder.ADDRESS);
        assertEquals("connected", Recorder.lastState().getString("phase"));

        // A newer lease displaces the link of the older one, then connects.
        Recorder.call("connect", Recorder.ADDRESS, 1.0, 2.0, Recorder.profile(true));
        recorder.deliver();
        // The older lease's link is closed, and a third GATT is opened for the new lease.
        assertTrue(shadowOf(second).isClosed());
        BluetoothGatt third = Recorder.accept(Recorder.ADDRESS);
        assertEquals(2.0, Recorder.lastState().getMap("connectionLease").getDouble("connectionEpoch"), 0.0);

        // A disconnect the device never confirms quarantines the link and blocks its address.
        shadowOf(third).setGattCallback(null);
        // With the GATT callback cleared just before, the device's disconnection never reaches the
        // service.
        Recorder.call("disconnect", Recorder.ADDRESS, 1.0, 2.0);
        recorder.deliver();
        // Five seconds of main-looper time let delayed work the service posted for the unconfirmed
        // disconnect run.
        advance(5_000);
        Recorder.call("connect", Recorder.ADDRESS, 1.0, 3.0, Recorder.profile(true));
        recorder.deliver();
        // No fourth GATT was opened for the newer lease, and the phase is idle.
        assertEquals(3, Recorder.gattCount(Recorder.ADDRESS));
        assertEquals("idle", Recorder.lastState().getString("phase"));
    }

    @Test
    public void aRecordingCutByProcessDeathIsRecovered() throws Exception {
        BluetoothGatt gatt = connect(1);
        Recorder.call("prepareCaptureContext", Recorder.CONTEXT);
        Recorder.call("startCapture", "cap-cut");
        recorder.deliver();
        Recorder.notify(gatt, Recorder.NOTIFY, Recorder.frame(0, 0, PAYLOAD, 1));
        File stray = new File(recordingDirectory(), "stray.wav");
        // A WAV with no sidecar, 64 zero bytes, to see how recovery handles a file it cannot
        // attribute.
        Files.write(stray.toPath(), new byte[64]);

        // The process dies; the next service created finds what it left.
        Robolectric.buildService(HearitBleCaptureService.class).create();
        // The second service was created just before without destroying the first; idling runs
        // what its creation posted.
        Js.idle();
        List<ReadableMap> files = Recorder.events("file");
        assertEquals(1, files.size());
        assertTrue(files.get(0).getBoolean("recovered"));
        assertEquals("process_recovery", files.get(0).getString("reason"));
        // One frame of four 16-bit samples is 8 bytes of PCM.
        assertEquals(8.0, files.get(0).getDouble("pcmBytes"), 0.0);
        assertFalse(stray.exists());
        // The file that could not be attributed is moved under isolated/unattributed and is not
        // published as a file event.
        assertTrue(new File(recordingDirectory(), "isolated/unattributed/stray.wav").exists());
    }
}
