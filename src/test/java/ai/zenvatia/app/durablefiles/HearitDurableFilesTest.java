/*
 * Tests the HearitDurableFiles bridge module, which keeps one OTA task manifest per run id in
 * files/hearit-ota-recovery/<runId>. The first test publishes a manifest, inspects it, lists runs,
 * republishes it and removes it. The second test covers refusals and repairs: bad run ids, a
 * leftover temporary file, an unknown file, a symbolic link and oversized content. The promises
 * are read straight after each call, so these methods settle before Js.call returns.
 */
package ai.zenvatia.app.durablefiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ai.zenvatia.app.Js;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HearitDurableFilesTest {
    /**
     * The bridge methods take their promise as the last argument, so the array is widened by one
     * and the promise put at the end.
     */
    private static Js.JsPromise call(String method, Object... args) {
        Js.JsPromise promise = new Js.JsPromise();
        Object[] withPromise = java.util.Arrays.copyOf(args, args.length + 1);
        withPromise[args.length] = promise;
        Js.call("HearitDurableFiles", method, withPromise);
        return promise;
    }

    /**
     * Rebuilds the store's on-disk layout so the tests can plant files in a run's folder.
     */
    private static File runDirectory(String runId) {
        return new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "hearit-ota-recovery"), runId);
    }

    @Test
    public void publishInspectListAndRemoveAManifest() {
        String runId = UUID.randomUUID().toString();
        String manifest = "{\"task\":\"update\",\"size\":42}";

        ReadableMap published = (ReadableMap) call("publishOtaTaskManifest", runId, manifest).value;
        // The first publish reports "created"; publishing identical contents again reports
        // "existing", and different contents are a conflict.
        assertEquals("created", published.getString("status"));
        assertEquals(manifest, published.getString("manifest"));

        ReadableMap inspection = (ReadableMap) call("inspectOtaRecoveryRun", runId).value;
        assertEquals(manifest, inspection.getString("manifest"));
        assertEquals(0, inspection.getArray("temporaries").size());
        assertEquals(0, inspection.getArray("recoveryArtifacts").size());
        ReadableArray runs = (ReadableArray) call("listOtaRecoveryRuns").value;
        // The listing holds exactly this one run id.
        assertEquals(1, runs.size());
        assertEquals(runId, runs.getString(0));

        assertEquals("existing",
            ((ReadableMap) call("publishOtaTaskManifest", runId, manifest).value).getString("status"));
        assertEquals("HEARIT_DURABLE_FILES_MANIFEST_CONFLICT",
            call("publishOtaTaskManifest", runId, "{\"task\":\"other\"}").code);

        // Removal is given the expected manifest contents and resolves true. Afterwards,
        // inspecting the run reports a null manifest instead of rejecting.
        assertEquals(true, call("removeOtaRecoveryRun", runId, manifest).value);
        assertTrue(((ReadableMap) call("inspectOtaRecoveryRun", runId).value).isNull("manifest"));
    }

    @Test
    public void theStoreRefusesWhatItCannotTrust() throws Exception {
        // A run id that walks up a directory is refused.
        assertEquals("HEARIT_DURABLE_FILES_RUN_ID_INVALID",
            call("publishOtaTaskManifest", "../escape", "{}").code);
        assertEquals("HEARIT_DURABLE_FILES_RUN_ID_INVALID",
            call("inspectOtaRecoveryRun", "00000000-0000-0000-0000-000000000000").code);

        // An interrupted publish left its temporary behind: publishing the same contents finishes it.
        String interrupted = UUID.randomUUID().toString();
        File directory = runDirectory(interrupted);
        assertTrue(directory.mkdirs());
        // A temporary file named like the store's own, holding the same bytes, lets the publish
        // finish the earlier attempt: the status is "recovered", the temporary is gone and
        // task-manifest.json holds the contents.
        File temporary = new File(directory, ".task-manifest." + UUID.randomUUID() + ".tmp");
        Files.write(temporary.toPath(), "{\"a\":1}".getBytes(StandardCharsets.UTF_8));
        assertEquals("recovered",
            ((ReadableMap) call("publishOtaTaskManifest", interrupted, "{\"a\":1}").value).getString("status"));
        assertFalse(temporary.exists());
        assertEquals("{\"a\":1}", new String(
            Files.readAllBytes(new File(directory, "task-manifest.json").toPath()), StandardCharsets.UTF_8));

        // A file the store does not recognise in a run folder blocks publishing.
        String unknownFile = UUID.randomUUID().toString();
        assertTrue(runDirectory(unknownFile).mkdirs());
        Files.write(new File(runDirectory(unknownFile), "notes.txt").toPath(), new byte[] {1});
        assertEquals("HEARIT_DURABLE_FILES_RECOVERY_ARTIFACTS_PRESENT",
            call("publishOtaTaskManifest", unknownFile, "{}").code);

        String linked = UUID.randomUUID().toString();
        assertTrue(runDirectory(linked).mkdirs());
        // The link's target is the temporary file deleted by the recovery above, so the link
        // dangles; inspection still refuses the entry itself.
        Files.createSymbolicLink(new File(runDirectory(linked), "task-manifest.json").toPath(), temporary.toPath());
        assertEquals("HEARIT_DURABLE_FILES_UNSAFE_ENTRY", call("inspectOtaRecoveryRun", linked).code);

        // 131,073 ASCII characters, one more than 128 KiB (131,072), and one UTF-8 byte each.
        char[] large = new char[128 * 1024 + 1];
        java.util.Arrays.fill(large, 'x');
        Js.JsPromise tooLarge = call("publishOtaTaskManifest", UUID.randomUUID().toString(), new String(large));
        assertEquals("HEARIT_DURABLE_FILES_CONTENT_TOO_LARGE", tooLarge.code);
        // A rejected publish carries no value.
        assertNull(tooLarge.value);
    }
}
