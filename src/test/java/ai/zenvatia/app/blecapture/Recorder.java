/*
 * Simulates the BLE recorder and Android's service delivery for the capture tests. Static helpers
 * turn on the shadow adapter, build the connection profile, and call the capture module with a
 * trailing JsPromise. Others shape frames, inject GATT and scan callbacks, and filter the capture
 * events JS received. An instance keeps one ServiceController, so tests call deliver after each
 * module call that starts the service. After each injected callback the helpers idle the main
 * looper so the service's posted work has run before the test looks.
 */
package ai.zenvatia.app.blecapture;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import ai.zenvatia.app.Js;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the BLE recorder with Robolectric's Bluetooth shadows, and Android's part of delivering the
 * module's intents to HearitBleCaptureService.
 */
final class Recorder {
    static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    static final UUID SERVICE = UUID.fromString("0000fe00-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fe01-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fe02-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final String CONTEXT =
        "{\"captureIntent\":1,\"accountId\":\"5f0c3a52-8a4e-4c1e-9d3b-2f6a1c7e9b10\"}";

    /**
     * Built lazily by deliver from the first intent and then reused, so every intent reaches one
     * service.
     */
    private ServiceController<HearitBleCaptureService> service;
    private int startId;

    static BluetoothAdapter adapter() {
        // Other helpers call this each time; it re-applies the enabled, on state and returns the
        // application's adapter.
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication()
            .getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        return adapter;
    }

    static ReadableMap profile(boolean packetSequence) {
        JavaOnlyMap profile = new JavaOnlyMap();
        profile.putString("serviceUuid", SERVICE.toString());
        profile.putString("notifyCharacteristicUuid", NOTIFY.toString());
        profile.putString("writeCharacteristicUuid", WRITE.toString());
        profile.putBoolean("packetSequence", packetSequence);
        return profile;
    }

    static Js.JsPromise call(String method, Object... args) {
        Js.JsPromise promise = new Js.JsPromise();
        // Appends the promise as the last argument, matching module methods that end in a Promise
        // parameter.
        Object[] withPromise = java.util.Arrays.copyOf(args, args.length + 1);
        withPromise[args.length] = promise;
        Js.call("HearitBleCapture", method, withPromise);
        return promise;
    }

    /** Hands every intent the module started to the one service instance, as Android does. */
    HearitBleCaptureService deliver() {
        Intent intent;
        // Drains every pending started-service intent, so several module calls are delivered
        // together in the order they were made.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // The first intent is also the one the service is built with.
            if (service == null) service = Robolectric.buildService(HearitBleCaptureService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
            // Idles after each start command so work posted by one command runs before the next
            // intent is delivered.
            Js.idle();
        }
        Js.idle();
        return service == null ? null : service.get();
    }

    ServiceController<HearitBleCaptureService> controller() {
        return service;
    }

    static BluetoothGatt latestGatt(String address) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The shadow device keeps every GATT opened to it in order; the last one is the newest, or
        // null if there is none.
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    static int gattCount(String address) {
        // Counting GATTs is how tests see whether the service opened a new connection.
        return shadowOf(adapter().getRemoteDevice(address)).getBluetoothGatts().size();
    }

    /** The recorder's GATT table: a notify characteristic with its CCCD and a write one. */
    static BluetoothGattService gattService() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
            NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The CCCD is the descriptor the service writes to enable notifications.
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(
            WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    /** The device accepts the connection the service opened: services, then notifications. */
    static BluetoothGatt accept(String address) {
        BluetoothGatt gatt = latestGatt(address);
        assertNotNull("no GATT was opened to " + address, gatt);
        BluetoothGattService service = gattService();
        // Set up before notifyConnection, so the GATT table and notification permission are in
        // place when the service reacts to the connection.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(service.getCharacteristic(NOTIFY));
        shadowOf(gatt).notifyConnection(address);
        Js.idle();
        Js.idle();
        return gatt;
    }

    static void notify(BluetoothGatt gatt, UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic target = gatt.getService(SERVICE).getCharacteristic(characteristic);
        // Calls the three-argument onCharacteristicChanged, which carries the value directly, on
        // whatever callback the service registered.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, target, value);
        Js.idle();
    }

    static void advertise(String address) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        // A result with no scan record, an RSSI of -48 and a timestamp of 0 is enough for the
        // service to report the device.
        ScanResult result = new ScanResult(device, null, -48, 0L);
        for (ScanCallback callback : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        Js.idle();
    }

    /** A 16 kHz IMA ADPCM frame: predicted sample, step index, length, payload, sequence. */
    static byte[] frame(int predicted, int index, byte[] payload, Integer sequence) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Layout: the predicted sample as two little-endian bytes, then the step index, the
        // payload length, the payload, and an optional little-endian sequence. For example,
        // frame(0, 0, PAYLOAD, 1) is {0, 0, 0, 2, 0x17, 0x89, 1, 0}.
        out.write(predicted & 0xff);
        out.write((predicted >> 8) & 0xff);
        out.write(index);
        // Only the low byte is written, so the length field is meaningful only for payloads of up
        // to 255 bytes.
        out.write(payload.length);
        out.write(payload, 0, payload.length);
        // A null sequence gives a frame without the trailing two bytes.
        if (sequence != null) {
            out.write(sequence & 0xff);
            out.write((sequence >> 8) & 0xff);
        }
        return out.toByteArray();
    }

    /** Every HearitBleCaptureEvent JS received, with this type. */
    static List<ReadableMap> events(String type) {
        List<ReadableMap> found = new ArrayList<>();
        for (Object event : Js.events(HearitBleCaptureEvents.EVENT_NAME)) {
            ReadableMap map = (ReadableMap) event;
            // Keeps the events whose type field matches; all capture events share one event name.
            if (type.equals(map.getString("type"))) found.add(map);
        }
        return found;
    }

    static ReadableMap lastState() {
        List<ReadableMap> states = events("state");
        // Throws if no state event has been received yet.
        return states.get(states.size() - 1);
    }

    static void publish(Bundle event) {
        HearitBleCaptureEvents.INSTANCE.publish(event, false);
    }
}
