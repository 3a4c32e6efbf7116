/*
 * Tests the HearitBleCapture module's JS-facing side without a device. An event published before
 * any capture context exists reaches JS once one is prepared. Each accepted prepare raises the
 * generation by one. A finished recording found on disk is published when the module is first
 * reached. Malformed commands are rejected before any service intent is sent.
 */
package ai.zenvatia.app.blecapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.zenvatia.app.Js;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HearitBleCaptureModuleTest {
    @After
    public void endJsRuntime() {
        Js.context().destroy();
    }

    @Test
    public void aPreparedContextEventsAndStateReachJs() {
        Bundle waiting = new Bundle();
        waiting.putString("type", "file");
        waiting.putString("eventId", "waiting-for-js");
        Recorder.publish(waiting);
        // clearCaptureContext resolves with the current generation as a Double, which the next
        // prepare must raise by exactly one.
        double generation = (Double) Recorder.call("clearCaptureContext").value;

        ReadableMap prepared = (ReadableMap) Recorder.call("prepareCaptureContext", Recorder.CONTEXT).value;
        assertEquals(generation + 1, prepared.getDouble("generation"), 0.0);
        // By now the event published before the prepare has reached JS as the first file event.
        assertEquals("waiting-for-js", Recorder.events("file").get(0).getString("eventId"));

        Bundle state = new Bundle();
        state.putString("type", "state");
        state.putString("phase", "scanning");
        // Published straight to the events object, bypassing the service; both getState and the
        // emitted state events then report it.
        HearitBleCaptureEvents.INSTANCE.publish(state, true);
        assertEquals("scanning", ((ReadableMap) Recorder.call("getState").value).getString("phase"));
        assertEquals("scanning", Recorder.lastState().getString("phase"));
    }

    @Test
    public void aReadyFileIsPublishedAtStartAndAcknowledged() throws Exception {
        File directory = HearitBleCaptureService.Companion.recordingDirectory(RuntimeEnvironment.getApplication());
        assertTrue(directory.mkdirs());
        File wav = new File(directory, "cap-1_000_1700000000000.wav");
        byte[] pcm = new byte[3200];
        // A 44-byte WAV header for 16 kHz mono 16-bit PCM: the byte rate is 16000 × 2 = 32000 and
        // the block align is 2, so the 3200 data bytes hold 1600 samples.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length)
            .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
            .putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length);
        Files.write(wav.toPath(), header.array());
        Files.write(wav.toPath(), pcm, java.nio.file.StandardOpenOption.APPEND);
        String context = "{\"captureIntent\":1,\"accountId\":\"5f0c3a52-8a4e-4c1e-9d3b-2f6a1c7e9b10\","
            + "\"captureId\":\"cap-1\",\"startedAt\":1700000000000,\"contextGeneration\":3}";
        java.util.Properties sidecar = new java.util.Properties();
        sidecar.setProperty("schemaVersion", "2");
        sidecar.setProperty("eventId", "event-ready");
        sidecar.setProperty("captureId", "cap-1");
        sidecar.setProperty("segmentIndex", "0");
        sidecar.setProperty("captureContextJson", context);
        sidecar.setProperty("state", "ready");
        sidecar.setProperty("completionReason", "capture_stop");
        sidecar.setProperty("terminal", "true");
        sidecar.setProperty("completedAt", "1700000001000");
        sidecar.setProperty("pcmBytes", String.valueOf(pcm.length));
        // The sidecar sits beside the WAV under its name plus ".capture.properties", and the
        // published event's eventId is taken from it.
        try (java.io.OutputStream out = Files.newOutputStream(new File(directory, wav.getName() + ".capture.properties").toPath())) {
            sidecar.store(out, null);
        }

        // Reaching the module for the first time is enough to publish the ready file; no method is
        // called.
        Js.module("HearitBleCapture");
        List<ReadableMap> files = Recorder.events("file");
        assertEquals(1, files.size());
        assertEquals("event-ready", files.get(0).getString("eventId"));
        // 3200 bytes at 32000 bytes per second is 0.1 s, so durationMs is 100.
        assertEquals(100.0, files.get(0).getDouble("durationMs"), 0.0);
        assertFalse(files.get(0).getBoolean("recovered"));

        assertEquals(true, Recorder.call("acknowledgeCaptureFile", "event-ready").value);
        Js.context().destroy();
        Js.module("HearitBleCapture");
        // After the runtime is destroyed and the module is reached again, the count is still one,
        // so the acknowledged file is not published again.
        assertEquals(1, Recorder.events("file").size());
    }

    @Test
    public void commandsAreValidatedBeforeTheyReachTheService() {
        double generation = (Double) Recorder.call("clearCaptureContext").value;
        // captureIntent 9 is rejected, and the generation check below shows the rejected prepare
        // did not advance the generation.
        assertEquals("CAPTURE_CONTEXT_INVALID", Recorder.call("prepareCaptureContext", "{\"captureIntent\":9}").code);
        assertEquals(generation + 1,
            ((ReadableMap) Recorder.call("prepareCaptureContext", Recorder.CONTEXT).value).getDouble("generation"), 0.0);

        // Zero, a fraction and 2^53 (past which doubles no longer hold every integer exactly) are
        // each refused as lease epochs.
        for (double epoch : new double[] {0, 1.5, 9_007_199_254_740_992.0}) {
            assertEquals("INVALID_LEASE", Recorder.call("startScan", epoch, 1.0).code);
        }
        assertEquals("INVALID_ADDRESS", Recorder.call("connect", "AA:BB:CC", 1.0, 1.0, Recorder.profile(false)).code);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() == null);

        // A lower-case address is accepted here, and the intent below carries it upper-cased.
        assertEquals(true, Recorder.call("connect", "aa:bb:cc:dd:ee:01", 2.0, 7.0, Recorder.profile(true)).value);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(intent);
        assertEquals(HearitBleCaptureService.ACTION_CONNECT, intent.getAction());
        assertEquals(Recorder.ADDRESS, intent.getStringExtra(HearitBleCaptureService.EXTRA_ADDRESS));
        // The third argument, 7.0, reaches the service as the long connection epoch.
        assertEquals(7L, intent.getLongExtra(HearitBleCaptureService.EXTRA_CONNECTION_EPOCH, 0));
    }
}
