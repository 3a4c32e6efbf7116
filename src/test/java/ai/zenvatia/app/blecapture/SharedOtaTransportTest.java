/*
 * Tests the sendSharedOtaCommand bridge method, through which a JS-side update runner borrows an
 * already connected recorder link on Robolectric's shadow GATT. Every command carries an owner
 * claim, a connection lease and a fence (runId, generation, connectionEpoch, operationId). The
 * first test walks one run through prepare, subscribe, write, disconnect, reconnect, a second
 * subscribe and write, and finish. The second test checks the error codes for commands that clash
 * with the current owner, subscription, fence, command id or JS lifetime. After each command, the
 * recorder's deliver() runs before the promise is read.
 */
package ai.zenvatia.app.blecapture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.zenvatia.app.Js;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattDescriptor;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharedOtaTransportTest {
    /**
     * Used only for deliver(), which runs the queued GATT work so a command's promise can settle.
     */
    private final Recorder recorder = new Recorder();
    /**
     * Counts commands so that every call through send gets its own id ("command-1", "command-2",
     * …); the second test shows that a reused id is refused as OTA_SHARED_COMMAND_DUPLICATE.
     */
    private int commands;

    @Before
    public void bluetoothOn() {
        Recorder.adapter();
    }

    @After
    public void endJsRuntime() {
        // Destroying the JS context after each test stops one test's runtime from carrying into
        // the next; the second test relies on this, because destroy rejects still-pending commands
        // as OTA_SHARED_COMMAND_CANCELLED.
        Js.context().destroy();
    }

    /**
     * The claim id is derived from the run id, so "run-1" gives "claim-run-1". runtimeKind
     * "shared-js" is accepted, and the second test shows that "native" is refused as
     * OTA_SHARED_COMMAND_INVALID.
     */
    private static JavaOnlyMap owner(String runId, String runtimeKind) {
        JavaOnlyMap ota = JavaOnlyMap.of("updateId", runId, "release", "2.1.0", "firmwareSha256", "ab12",
            "hardwareProfile", "rec-1", "systemId", "sys-1", "targetId", Recorder.ADDRESS);
        JavaOnlyMap owner = JavaOnlyMap.of("schemaVersion", 1.0, "claimId", "claim-" + runId,
            "processInstanceId", "process-1", "runId", runId, "runtimeKind", runtimeKind,
            "ownerGeneration", 1.0, "originalPeripheral", Recorder.ADDRESS, "accountId", "account-1",
            "accountEpoch", 1.0);
        owner.putMap("ota", ota);
        return owner;
    }

    /**
     * Only connectionEpoch varies: it is 1 before the reconnect and 2 after it.
     */
    private static JavaOnlyMap lease(double connectionEpoch) {
        return JavaOnlyMap.of("peripheral", Recorder.ADDRESS, "accountId", "account-1",
            "accountEpoch", 1.0, "connectionEpoch", connectionEpoch);
    }

    private static JavaOnlyMap fence(String runId, double connectionEpoch, double operationId) {
        return JavaOnlyMap.of("runId", runId, "generation", 1.0, "connectionEpoch", connectionEpoch,
            "operationId", operationId);
    }

    /**
     * The fence's runId is read from the owner so the two always agree. The promise is returned
     * even when it has not settled yet, which the reconnect step needs.
     */
    private Js.JsPromise send(String kind, JavaOnlyMap owner, double connectionEpoch, double operationId, JavaOnlyMap args) {
        Js.JsPromise promise = Recorder.call("sendSharedOtaCommand", "command-" + (++commands), kind, owner,
            lease(connectionEpoch), fence(owner.getString("runId"), connectionEpoch, operationId), args);
        recorder.deliver();
        return promise;
    }

    private static JavaOnlyMap characteristic(String key, Object uuid) {
        return JavaOnlyMap.of("serviceUuid", Recorder.SERVICE.toString(), key, uuid.toString());
    }

    private static ReadableMap receipt(Js.JsPromise promise) {
        // A resolved promise has a null code; if it was rejected, the assertion message shows the
        // code and the message.
        assertEquals(promise.code + ": " + promise.message, null, promise.code);
        ReadableMap receipt = (ReadableMap) promise.value;
        assertTrue(receipt.getBoolean("completed"));
        return receipt;
    }

    /**
     * Opens the link that the OTA commands borrow and returns its BluetoothGatt, so the tests can
     * inspect writes and inject notifications and disconnections.
     */
    private BluetoothGatt connected() {
        Recorder.call("connect", Recorder.ADDRESS, 1.0, 1.0, Recorder.profile(false));
        recorder.deliver();
        return Recorder.accept(Recorder.ADDRESS);
    }

    @Test
    public void aWholeUpdateBorrowsTheLink() {
        BluetoothGatt gatt = connected();
        JavaOnlyMap owner = owner("run-1", "shared-js");
        receipt(send("prepare", owner, 1, 1, null));
        receipt(send("subscribe", owner, 1, 1, characteristic("notifyCharacteristicUuid", Recorder.NOTIFY)));
        JavaOnlyMap write = characteristic("writeCharacteristicUuid", Recorder.WRITE);
        write.putArray("value", JavaOnlyArray.of(1.0, 2.0, 254.0));
        ReadableMap written = receipt(send("write", owner, 1, 1, write));
        // The receipt echoes back the fence it was accepted under, including the operationId that
        // was sent.
        assertEquals(1.0, written.getMap("fence").getDouble("operationId"), 0.0);
        // Values arrive from JS as doubles and reach the peripheral as bytes: 254.0 becomes (byte)
        // 254, which is -2 as a signed Java byte.
        assertArrayEquals(new byte[] {1, 2, (byte) 254}, shadowOf(gatt).getLatestWrittenBytes());

        // Once the characteristic is subscribed, a notification reaches JS as an otaNotification
        // event whose receipt carries the run's fence.
        Recorder.notify(gatt, Recorder.NOTIFY, new byte[] {9, 8});
        ReadableMap notification = Recorder.events("otaNotification").get(0);
        assertEquals(9, notification.getArray("value").getInt(0));
        assertEquals("run-1", notification.getMap("receipt").getMap("fence").getString("runId"));

        // The disconnect uses operationId 2, higher than the writes' 1, because a lower
        // operationId is refused as stale; the link's GATT ends up closed.
        receipt(send("disconnect", owner, 1, 2, null));
        assertTrue(shadowOf(gatt).isClosed());
        JavaOnlyMap descriptor = JavaOnlyMap.of("profileId", "rec", "profileRevision", 3.0, "canonicalModel", "R1",
            "originalAddress", Recorder.ADDRESS, "useNewAdvertising", false, "expectedSystemId", "sys-1",
            "expectedTargetId", Recorder.ADDRESS, "serviceUuid", Recorder.SERVICE.toString(),
            "writeCharacteristicUuid", Recorder.WRITE.toString(), "notifyCharacteristicUuid", Recorder.NOTIFY.toString());
        JavaOnlyMap reconnectArgs = new JavaOnlyMap();
        reconnectArgs.putMap("descriptor", descriptor);
        reconnectArgs.putMap("expected", JavaOnlyMap.of("hardwareProfile", "rec-1", "systemId", "sys-1", "targetId", Recorder.ADDRESS));
        // The reconnect moves to connectionEpoch 2 and operationId 3. Its promise is only read
        // after the recorder advertises and its connection is accepted.
        Js.JsPromise reconnect = send("reconnect", owner, 2, 3, reconnectArgs);
        Recorder.advertise(Recorder.ADDRESS);
        BluetoothGatt again = Recorder.accept(Recorder.ADDRESS);
        // The verification echoes the descriptor and the expected identity that the reconnect was
        // given.
        ReadableMap verification = receipt(reconnect).getMap("verification");
        assertEquals("R1", verification.getMap("descriptor").getString("canonicalModel"));
        assertEquals("sys-1", verification.getMap("expected").getString("systemId"));

        // The new link is subscribed again before anything is written to it.
        receipt(send("subscribe", owner, 2, 4, characteristic("notifyCharacteristicUuid", Recorder.NOTIFY)));
        write.putArray("value", JavaOnlyArray.of(7.0));
        receipt(send("write", owner, 2, 4, write));
        assertArrayEquals(new byte[] {7}, shadowOf(again).getLatestWrittenBytes());
        // The updated recorder reboots, then the runner lets go.
        shadowOf(again).notifyDisconnection(Recorder.ADDRESS);
        // Lets the disconnection reach JS as an otaDisconnected event before it is counted.
        Js.idle();
        assertEquals(1, Recorder.events("otaDisconnected").size());
        receipt(send("finish", owner, 2, 5, null));
        // Two GATT connections in total, the original and the reconnect; finish does not open
        // another.
        assertEquals(2, Recorder.gattCount(Recorder.ADDRESS));
    }

    @Test
    public void theGateAndTheModuleRefuseWhatDoesNotFit() {
        BluetoothGatt gatt = connected();
        JavaOnlyMap owner = owner("run-2", "shared-js");
        receipt(send("prepare", owner, 1, 1, null));
        // While run-2 holds the link, a prepare from run-3 is refused even though its fence
        // numbers are the same.
        assertEquals("OTA_SHARED_OWNER_ACTIVE", send("prepare", owner("run-3", "shared-js"), 1, 1, null).code);
        JavaOnlyMap write = characteristic("writeCharacteristicUuid", Recorder.WRITE);
        write.putArray("value", JavaOnlyArray.of(1.0));
        // A write is refused until a notify characteristic has been subscribed.
        assertEquals("OTA_SHARED_SUBSCRIPTION_REQUIRED", send("write", owner, 1, 2, write).code);
        JavaOnlyMap noService = JavaOnlyMap.of("notifyCharacteristicUuid", Recorder.NOTIFY.toString());
        // A characteristic without serviceUuid is refused.
        assertEquals("OTA_SHARED_COMMAND_INVALID", send("subscribe", owner, 1, 2, noService).code);
        receipt(send("subscribe", owner, 1, 2, characteristic("notifyCharacteristicUuid", Recorder.NOTIFY)));
        // operationId 2 has already been used, so 1 is stale; the rejection marks itself as
        // recoverable.
        Js.JsPromise stale = send("write", owner, 1, 1, write);
        assertEquals("OTA_SHARED_OPERATION_STALE", stale.code);
        assertTrue(stale.userInfo.getBoolean("recoverable"));
        assertEquals("OTA_SHARED_COMMAND_INVALID", send("prepare", owner("run-4", "native"), 1, 1, null).code);

        // Called directly rather than through send, so no deliver() runs and the subscribe stays
        // pending. The second call reuses "same-id" with another kind and is refused as a
        // duplicate.
        Js.JsPromise first = Recorder.call("sendSharedOtaCommand", "same-id", "subscribe", owner, lease(1),
            fence("run-2", 1, 3), characteristic("notifyCharacteristicUuid", Recorder.NOTIFY));
        Js.JsPromise second = Recorder.call("sendSharedOtaCommand", "same-id", "finish", owner, lease(1),
            fence("run-2", 1, 4), null);
        assertEquals("OTA_SHARED_COMMAND_DUPLICATE", second.code);

        // The recorder never acknowledges the subscription, then drops the link.
        BluetoothGattCallback service = shadowOf(gatt).getGattCallback();
        // The wrapper forwards connection changes to the module's callback but swallows
        // onDescriptorWrite, so the pending subscribe never completes.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                service.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            }
        });
        recorder.deliver();
        assertEquals(0, first.settlements);
        // Dropping the link rejects the pending subscribe with OTA_SHARED_LINK_DISCONNECTED and
        // emits otaDisconnected naming the owning run.
        shadowOf(gatt).notifyDisconnection(Recorder.ADDRESS);
        Js.idle();
        List<ReadableMap> lost = Recorder.events("otaDisconnected");
        assertEquals("run-2", lost.get(0).getMap("receipt").getMap("owner").getString("runId"));
        assertEquals("OTA_SHARED_LINK_DISCONNECTED", first.code);

        // This finish is left pending, so destroying the JS context must reject it.
        Js.JsPromise abandoned = Recorder.call("sendSharedOtaCommand", "left-behind", "finish", owner, lease(1),
            fence("run-2", 1, 5), null);
        Js.context().destroy();
        assertEquals("OTA_SHARED_COMMAND_CANCELLED", abandoned.code);
        // Runs any work still queued after the runtime is gone; the test only needs this not to
        // throw.
        recorder.deliver();
    }
}
