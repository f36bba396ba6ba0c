/*
 * Drives the Bluetooth extension through one scripted session under Robolectric and prints each
 * return value and each async event the game receives. It builds a RunnerActivity, takes the
 * extension made in its onCreate, and shapes the shadow adapter with a name, an address, one
 * bonded device and one unbonded device. The session covers status calls, a toast, the enable
 * request, location-gated discovery, discoverability, a hosted link with traffic both ways, client
 * joins and a link broadcast. The player's answers go back through the activity's result and
 * permission callbacks, and printEvents drains the event queue after each step that produces
 * events.
 */
package com.mellerel.game;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.yoyogames.runner.RunnerJNILib;

import java.io.InputStream;
import java.util.Collections;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: plays the game runner and the player around the Bluetooth extension, with one paired
 * and one nearby device, and prints what each call returns and every async event the game gets.
 * Run it with: mvn -q test -Dtest=BluetoothExample
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothExample {

    /**
     * Service UUID given to both Server_create and Client_join, so the server and the joins use
     * the same service.
     */
    private static final String UUID = "8ce255c0-200a-11e0-ac64-0800200c9a66";

    @Test
    public void play() throws Exception {
        // setup() runs the activity through create, start and resume, so onCreate has already
        // built the extension read on the next lines.
        ActivityController<RunnerActivity> runner = Robolectric.buildActivity(RunnerActivity.class).setup();
        RunnerActivity activity = runner.get();
        Bluetooth bluetooth = activity.extension;

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.setName("Game Phone");
        shadowOf(adapter).setAddress("00:11:22:33:44:55");
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice paired = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        shadowOf(paired).setName("Paired Pad");
        // Only the first device is bonded; the second stays unbonded and reaches the game later
        // through a discovery broadcast.
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        BluetoothDevice nearby = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        shadowOf(nearby).setName("Nearby Phone");

        System.out.println("isSupported: " + bluetooth.Bluetooth_isSupported());
        System.out.println("isEnabled: " + bluetooth.Bluetooth_isEnabled());
        System.out.println("getName: " + bluetooth.Bluetooth_getName());
        System.out.println("getAddress: " + bluetooth.Bluetooth_getAddress());

        bluetooth.Bluetooth_userMessage("Hello from the game");
        // Idling the main looper runs tasks posted to it, such as showing the toast through a
        // handler, before the latest toast text is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("toast shown: " + ShadowToast.getTextOfLatestToast());

        System.out.println("pairedDevices: " + bluetooth.Bluetooth_pairedDevices());

        bluetooth.Bluetooth_requestEneable();
        // The enable request is started for a result; answering RESULT_OK through the shadow
        // reaches onActivityResult, which RunnerActivity forwards to the extension, and the
        // resulting event is printed next.
        ShadowActivity.IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("asked the player: " + enable.intent.getAction() + "; the player agrees");
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_OK, null);
        printEvents();

        bluetooth.Bluetooth_startDiscovery();
        // Discovery first asks for a permission, and it begins only once the grant reaches
        // onRequestPermissionsResult, which RunnerActivity forwards to the extension.
        ShadowActivity.PermissionsRequest location = shadowOf(activity).getLastRequestedPermission();
        System.out.println("asked the player for " + String.join(", ", location.requestedPermissions) + "; granted");
        activity.onRequestPermissionsResult(location.requestCode, location.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        System.out.println("isDiscovering: " + bluetooth.Bluetooth_isDiscovering());
        // Broadcasts are handled when the main looper idles, so these queue up and their events
        // come in the order they were sent.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, nearby));
        // The finished broadcast is sent by hand after cancelling, so the game still sees
        // ACTION_DISCOVERY_FINISHED.
        bluetooth.Bluetooth_cancelDiscovery();
        System.out.println("isDiscovering after cancelDiscovery: " + bluetooth.Bluetooth_isDiscovering());
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        printEvents();

        bluetooth.Bluetooth_enableDiscoverability();
        Intent discoverable = shadowOf(activity).getNextStartedActivity();
        // The discoverable time is read from EXTRA_DISCOVERABLE_DURATION; the default 0 prints
        // only if the extra is missing.
        System.out.println("asked the player: " + discoverable.getAction() + " for "
                + discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0) + " s");

        bluetooth.Bluetooth_Server_create("Game", UUID);
        // The extension keeps its listening socket in the private field mmServerSocket, and
        // reading it by reflection lets the shadow hand it a connection from the nearby device.
        BluetoothServerSocket server = ReflectionHelpers.getField(bluetooth, "mmServerSocket");
        // deviceConnected queues a socket for the server's accept and returns it, so the script
        // holds the other end of the link.
        BluetoothSocket link = shadowOf(server).deviceConnected(nearby);
        printEvents();
        System.out.println("Nearby Phone sends: Hello host");
        // Bytes written to the input feeder are what the extension reads from the link, and they
        // come back as a recv event.
        shadowOf(link).getInputStreamFeeder().write("Hello host".getBytes(UTF_8));
        printEvents();
        // The sink holds what the extension writes; reading only available() bytes takes what is
        // already there without blocking.
        InputStream read = shadowOf(link).getOutputStreamSink();
        bluetooth.Bluetooth_send("Hello guest");
        System.out.println("Nearby Phone reads: " + new String(read.readNBytes(read.available()), UTF_8));
        // 300.7 goes out as one byte, which the read below prints as 44, the low eight bits of 300
        // (300 − 256).
        bluetooth.Bluetooth_sendByte(300.7);
        System.out.println("Nearby Phone reads the byte: " + read.read());
        bluetooth.Bluetooth_socketClose();
        bluetooth.Bluetooth_Server_close();
        System.out.println("link connected after socketClose: " + link.isConnected());

        // With the server closed, the script switches to client calls against the bonded device's
        // address.
        bluetooth.Bluetooth_Client_join("AA:BB:CC:DD:EE:01", UUID);
        printEvents();
        bluetooth.Bluetooth_Device_connect("AA:BB:CC:DD:EE:01");
        printEvents();

        // This ACL broadcast carries no device; the game still gets an event named after the
        // action.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        printEvents();

        // Destroying the activity passes onDestroy on to the extension.
        runner.destroy();
    }

    /** Prints the events that the game gets, until none has come for half a second. */
    private static void printEvents() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // Each takeEvent waits up to 500 ms, so the loop ends once the queue stays empty that
        // long; TreeMap sorts the keys so the printed maps are stable.
        for (RunnerJNILib.AsyncEvent event; (event = RunnerJNILib.takeEvent(500)) != null; ) {
            System.out.println("async event " + event.id() + ": " + new TreeMap<>(event.map()));
        }
    }
}
