/*
 * Tests the VoiceVad module, which receives PCM16 audio chunks from JS through writeStreamChunk,
 * where an empty chunk closes the recording. Mode 2 resolves the closing promise with an MP3 path;
 * mode 1 reports through a successfulWriteFile event; the delete flag discards the recording. The
 * work finishes off the calling thread, so the tests poll with await instead of idling. The last
 * test covers writeFileToExternalStorage.
 */
package ai.zenvatia.app.vad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ai.zenvatia.app.Js;

import android.os.Environment;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoiceVadTest {
    /** A tone as 16 kHz mono PCM16 little-endian bytes, the way JS streams them. */
    private static JavaOnlyArray chunk(int samples) {
        // Each sample is written as two bytes, low byte first: -8000 is 0xE0C0 in 16 bits, so it
        // is pushed as 192 then 224.
        JavaOnlyArray bytes = new JavaOnlyArray();
        for (int i = 0; i < samples; i++) {
            int sample = (int) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            bytes.pushInt(sample & 0xff);
            bytes.pushInt((sample >> 8) & 0xff);
        }
        return bytes;
    }

    /**
     * Every call uses the same message id.
     */
    private static Js.JsPromise write(JavaOnlyArray data, boolean delete, int mode) {
        Js.JsPromise promise = new Js.JsPromise();
        Js.call("VoiceVad", "writeStreamChunk", data, delete, mode, "message-1", promise);
        return promise;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 times, 25 ms apart, so it waits about 5 s before failing.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(25);
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static File[] recordings() {
        // Lists both the raw .pcm working file and the encoded .mp3.
        return RuntimeEnvironment.getApplication().getFilesDir()
            .listFiles((dir, name) -> name.endsWith(".pcm") || name.endsWith(".mp3"));
    }

    @Test
    public void streamedChunksBecomeAnMp3() throws Exception {
        // Two chunks of 8,000 samples make 1 s of audio at 16 kHz; the empty chunk that follows
        // closes the recording.
        write(chunk(8000), false, 2);
        write(chunk(8000), false, 2);
        Js.JsPromise closed = write(new JavaOnlyArray(), false, 2);
        await(() -> closed.settlements > 0);

        File mp3 = new File((String) closed.value);
        assertTrue(mp3.getName().endsWith(".mp3"));
        byte[] bytes = Files.readAllBytes(mp3.toPath());
        // An MPEG audio frame starts with 11 set sync bits.
        assertTrue(bytes.length > 0 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xe0) == 0xe0);
        // The intermediate .pcm file has been removed once the MP3 exists.
        assertFalse(new File(mp3.getPath().replace(".mp3", ".pcm")).exists());

        // 16,000 samples at 16 kHz give the 1.0 s duration the event reports.
        write(chunk(16000), false, 1);
        write(new JavaOnlyArray(), false, 1);
        await(() -> !Js.events("successfulWriteFile").isEmpty());
        ReadableMap event = (ReadableMap) Js.events("successfulWriteFile").get(0);
        assertTrue(event.getBoolean("success"));
        assertTrue(new File(event.getString("path")).isFile());
        assertEquals(1.0, event.getDouble("duration"), 0.0);
        assertEquals(1, event.getInt("mode"));
    }

    @Test
    public void aDiscardedRecordingKeepsNothingAndSendsNothing() throws Exception {
        write(chunk(4000), true, 1);
        // While a discarded recording is open, its working file exists; closing it deletes that
        // file and sends no event.
        await(() -> recordings().length == 1);
        write(new JavaOnlyArray(), true, 1);
        await(() -> recordings().length == 0);
        assertTrue(Js.events("successfulWriteFile").isEmpty());

        write(chunk(4000), true, 2);
        Js.JsPromise discarded = write(new JavaOnlyArray(), true, 2);
        // A discarded mode-2 recording still settles its closing promise, and no file is left
        // behind.
        await(() -> discarded.settlements > 0);
        assertEquals("", discarded.value);
        assertEquals(0, recordings().length);
    }

    @Test
    public void aRecordingWhoseFolderCannotBeMadeFails() throws Exception {
        // Creates the module first, while the data folder still exists.
        Js.module("VoiceVad");
        File data = RuntimeEnvironment.getApplication().getFilesDir().getParentFile();
        // Moves the app's data folder aside and puts a plain file at its path, so no recording
        // folder can be created under it.
        assertTrue(data.renameTo(new File(data.getPath() + ".moved")) && data.createNewFile());

        write(chunk(4000), false, 2);
        Js.JsPromise closed = write(new JavaOnlyArray(), false, 2);
        await(() -> closed.settlements > 0);
        assertEquals("write file error", closed.message);
    }

    @Test
    public void writeFileToExternalStorageWritesUtf8UnderDocuments() throws Exception {
        Js.JsPromise promise = new Js.JsPromise();
        Js.call("VoiceVad", "writeFileToExternalStorage", "notes.txt", "你好 hello", promise);
        // Resolves before Js.call returns; the file goes to the app's external Documents folder as
        // UTF-8, and the non-ASCII characters survive the round trip.
        assertEquals(true, promise.value);
        File file = new File(RuntimeEnvironment.getApplication()
            .getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "notes.txt");
        assertEquals("你好 hello", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
