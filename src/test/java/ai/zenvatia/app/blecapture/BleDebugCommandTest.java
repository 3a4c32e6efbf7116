/*
 * Tests the BLE debug-command path in two ways. Through the capture module on a connected
 * recorder, the build under test refuses the command and writes nothing to the device. Called
 * directly, BleDebugCommandGate returns one code per case, which shows which check wins when
 * several could apply.
 */
package ai.zenvatia.app.blecapture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import ai.zenvatia.app.Js;

import android.bluetooth.BluetoothGatt;

import com.facebook.react.bridge.JavaOnlyArray;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleDebugCommandTest {
    private static final BleLeaseToken LEASE = new BleLeaseToken(1, 1);
    /**
     * Differs from LEASE only in its second value, which is enough for the gate to call LEASE
     * stale while NEWER is the active lease.
     */
    private static final BleLeaseToken NEWER = new BleLeaseToken(1, 2);

    @After
    public void endJsRuntime() {
        Js.context().destroy();
    }

    @Test
    public void theReleaseBuildRefusesDebugCommands() {
        Recorder.adapter();
        Recorder recorder = new Recorder();
        Recorder.call("connect", Recorder.ADDRESS, 1.0, 1.0, Recorder.profile(false));
        recorder.deliver();
        BluetoothGatt gatt = Recorder.accept(Recorder.ADDRESS);
        // The last bytes written during setup, kept so the final check can show the refused
        // command wrote nothing to the GATT.
        byte[] beforeCommand = shadowOf(gatt).getLatestWrittenBytes();

        Js.JsPromise command = Recorder.call("writeDebugCommand", Recorder.ADDRESS, 1.0, 1.0, JavaOnlyArray.of(1.0, 2.0));
        recorder.deliver();
        assertEquals("COMMAND_DISABLED_IN_RELEASE", command.code);
        assertArrayEquals(beforeCommand, shadowOf(gatt).getLatestWrittenBytes());
    }

    private static String code(String address, BleLeaseToken lease, int bytes, BleLeaseToken active,
                               String activeAddress, boolean ready, boolean ota) {
        // 20 is the size limit handed to the gate: 20 bytes passes and 21 fails as
        // INVALID_COMMAND. The active address and lease each fill both of their slots.
        BleDebugCommandRejection rejection = BleDebugCommandGate.INSTANCE.reject(new BleDebugCommandContext(
            true, address, lease, bytes, 20, activeAddress, active, active, activeAddress, ready, ota));
        return rejection == null ? null : rejection.getCode();
    }

    @Test
    public void theGateChecksInputBeforeState() {
        String a = Recorder.ADDRESS;
        // A lower-case address padded with spaces still passes, so the gate trims it and ignores
        // case before validating.
        assertNull(code(" aa:bb:cc:dd:ee:01 ", LEASE, 20, LEASE, a, true, false));
        assertEquals("INVALID_ADDRESS", code("AA:BB:CC", LEASE, 1, LEASE, a, true, false));
        assertEquals("INVALID_LEASE", code(a, null, 1, LEASE, a, true, false));
        assertEquals("INVALID_COMMAND", code(a, LEASE, 21, LEASE, a, true, false));
        assertEquals("COMMAND_BLOCKED_BY_OTA", code(a, LEASE, 1, LEASE, a, true, true));
        // Both the lease and the address are stale here, and the lease code is the one reported.
        assertEquals("COMMAND_LEASE_STALE", code(a, LEASE, 1, NEWER, "AA:BB:CC:DD:EE:02", true, false));
        assertEquals("COMMAND_TARGET_STALE", code(a, LEASE, 1, LEASE, "AA:BB:CC:DD:EE:02", true, false));
        assertEquals("COMMAND_NOT_READY", code(a, LEASE, 1, LEASE, a, false, false));
    }
}
