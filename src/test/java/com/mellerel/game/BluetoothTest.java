/*
 * Checks the Bluetooth extension's calls and async events under Robolectric, one behaviour per
 * test. setUp drains leftover events from the static queue, enables the shadow adapter, names one
 * unbonded remote device and builds a fresh RunnerActivity whose extension each test drives. The
 * player's answers go back through the activity's result and permission callbacks, broadcasts are
 * dispatched by idling the main looper, and nextEvent asserts that the next queued event is the
 * expected Bluetooth event. hostLink sets up the connected socket that several tests share, and
 * the ClosingServerSocket shadow lets closing the server end a blocked accept.
 */
package com.mellerel.game;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.yoyogames.runner.RunnerJNILib;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Config applies the ClosingServerSocket shadow to every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothTest.ClosingServerSocket.class)
public class BluetoothTest {

    private static final String UUID = "8ce255c0-200a-11e0-ac64-0800200c9a66";

    /**
     * These fields are rebuilt by setUp before each test.
     */
    private BluetoothAdapter adapter;
    private BluetoothDevice peer;
    private ActivityController<RunnerActivity> controller;
    private RunnerActivity activity;
    private Bluetooth bluetooth;

    @Before
    public void setUp() throws InterruptedException {
        // The event queue is static and outlives each test, so events left by an earlier test are
        // drained with a zero wait before they can reach this test's nextEvent checks.
        while (RunnerJNILib.takeEvent(0) != null) {
        }
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The peer is not bonded here; tests that need it bonded set that themselves.
        peer = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        shadowOf(peer).setName("Peer");
        controller = Robolectric.buildActivity(RunnerActivity.class).setup();
        activity = controller.get();
        bluetooth = activity.extension;
    }

    @Test
    public void reportsAdapterStatus() {
        adapter.setName("Phone");
        shadowOf(adapter).setAddress("00:11:22:33:44:55");
        // isSupported and isEnabled return doubles, 1 or 0, so they are compared with a delta of
        // 0.
        assertEquals(1, bluetooth.Bluetooth_isSupported(), 0);
        assertEquals(1, bluetooth.Bluetooth_isEnabled(), 0);
        assertEquals("Phone", bluetooth.Bluetooth_getName());
        assertEquals("00:11:22:33:44:55", bluetooth.Bluetooth_getAddress());
        // Turning the adapter off after setup still changes isEnabled, so the state is read on
        // each call rather than once.
        shadowOf(adapter).setEnabled(false);
        assertEquals(0, bluetooth.Bluetooth_isEnabled(), 0);
    }

    @Test
    public void requestEnableReportsThePlayersAnswer() throws InterruptedException {
        bluetooth.Bluetooth_requestEneable();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        // The answer arrives as a requestEneable event whose success is a double: 1.0 for
        // RESULT_OK and 0.0 for RESULT_CANCELED.
        assertEquals(1.0, nextEvent("requestEneable").get("success"));

        bluetooth.Bluetooth_requestEneable();
        request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0.0, nextEvent("requestEneable").get("success"));
    }

    @Test
    public void userMessageShowsAToast() {
        bluetooth.Bluetooth_userMessage("Ready");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ready", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pairedDevicesAreJsonStrings() throws Exception {
        // With nothing bonded, the result is an empty JSON array.
        assertEquals("[]", bluetooth.Bluetooth_pairedDevices());

        shadowOf(adapter).setBondedDevices(Collections.singleton(peer));
        JSONArray paired = new JSONArray(bluetooth.Bluetooth_pairedDevices());
        assertEquals(1, paired.length());
        // Each array entry is itself a JSON string, so it is parsed a second time to reach name
        // and address.
        JSONObject device = new JSONObject(paired.getString(0));
        assertEquals("Peer", device.getString("name"));
        assertEquals("AA:BB:CC:DD:EE:01", device.getString("address"));
    }

    @Test
    public void discoveryAsksForLocationAndReportsFoundDevices() throws Exception {
        bluetooth.Bluetooth_startDiscovery();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Discovery waits for ACCESS_COARSE_LOCATION, and nothing is discovering until the grant
        // reaches onRequestPermissionsResult.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        assertEquals(0, bluetooth.Bluetooth_isDiscovering(), 0);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, bluetooth.Bluetooth_isDiscovering(), 0);

        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        nextEvent("ACTION_DISCOVERY_STARTED");
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, peer));
        // The found device arrives as a JSON string under the event's device key, in the same
        // shape as a paired entry.
        JSONObject found = new JSONObject((String) nextEvent("ACTION_FOUND").get("device"));
        assertEquals("Peer", found.getString("name"));
        assertEquals("AA:BB:CC:DD:EE:01", found.getString("address"));

        // Cancelling stops discovery at once, but the finished event only comes from the broadcast
        // that follows.
        bluetooth.Bluetooth_cancelDiscovery();
        assertEquals(0, bluetooth.Bluetooth_isDiscovering(), 0);
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        nextEvent("ACTION_DISCOVERY_FINISHED");

        // The found device, though not paired, can be joined.
        bluetooth.Bluetooth_Client_join("AA:BB:CC:DD:EE:01", UUID);
        assertEquals(1.0, nextEvent("Client_join").get("success"));
    }

    @Test
    public void discoveryStartsOnlyOnceLocationIsGranted() {
        bluetooth.Bluetooth_startDiscovery();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A denied permission leaves discovery off; once the permission is already held, a second
        // startDiscovery begins at once without feeding another result.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, bluetooth.Bluetooth_isDiscovering(), 0);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        bluetooth.Bluetooth_startDiscovery();
        assertEquals(1, bluetooth.Bluetooth_isDiscovering(), 0);
    }

    @Test
    public void enableDiscoverabilityAsksForFiveMinutes() {
        bluetooth.Bluetooth_enableDiscoverability();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, intent.getAction());
        // The expected 300 is in seconds, which is five minutes.
        assertEquals(300, intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
    }

    @Test
    public void serverReportsThePeerThatJoins() throws InterruptedException {
        hostLink();
    }

    @Test
    public void serverFailsOnABadUuidOrWhenClosedFirst() throws InterruptedException {
        // A string that does not parse as a UUID yields a Server_create event with success 0.0.
        bluetooth.Bluetooth_Server_create("Game", "not-a-uuid");
        assertEquals(0.0, nextEvent("Server_create").get("success"));

        bluetooth.Bluetooth_Server_create("Game", UUID);
        // Closing before any peer joins ends the waiting accept, which the ClosingServerSocket
        // shadow turns into an interrupt, and the game gets a failed Server_create.
        bluetooth.Bluetooth_Server_close();
        assertEquals(0.0, nextEvent("Server_create").get("success"));
    }

    @Test
    public void clientJoinsAPairedDevice() throws InterruptedException {
        shadowOf(adapter).setBondedDevices(Collections.singleton(peer));
        // For a bonded address, Client_join reports success 1.0.
        bluetooth.Bluetooth_Client_join("AA:BB:CC:DD:EE:01", UUID);
        assertEquals(1.0, nextEvent("Client_join").get("success"));
    }

    @Test
    public void deviceConnectsToAPairedDevice() throws InterruptedException {
        shadowOf(adapter).setBondedDevices(Collections.singleton(peer));
        // For a bonded address, Device_connect reports success 1.0 in the same way.
        bluetooth.Bluetooth_Device_connect("AA:BB:CC:DD:EE:01");
        assertEquals(1.0, nextEvent("Device_connect").get("success"));
    }

    @Test
    public void unknownAddressesAreNotJoinedAndLeaveTheLinkUp() throws InterruptedException {
        BluetoothSocket link = hostLink();
        // For an address that is neither bonded nor found, Client_join sends no event at all,
        // which the 300 ms wait checks, while Device_connect reports failure; in both cases the
        // hosted link stays connected.
        bluetooth.Bluetooth_Client_join("AA:BB:CC:DD:EE:02", UUID);
        assertNull(RunnerJNILib.takeEvent(300));
        bluetooth.Bluetooth_Device_connect("AA:BB:CC:DD:EE:02");
        assertEquals(0.0, nextEvent("Device_connect").get("success"));
        assertTrue(link.isConnected());
    }

    @Test
    public void talksOverTheLink() throws Exception {
        BluetoothSocket link = hostLink();
        // Non-ASCII text checks that bytes are decoded as UTF-8 on receive and encoded as UTF-8 on
        // send.
        shadowOf(link).getInputStreamFeeder().write("héllo".getBytes(UTF_8));
        assertEquals("héllo", nextEvent("recv").get("data"));

        InputStream sent = shadowOf(link).getOutputStreamSink();
        bluetooth.Bluetooth_send("ça va");
        assertEquals("ça va", new String(sent.readNBytes(sent.available()), UTF_8));
        bluetooth.Bluetooth_sendByte(300.7);
        bluetooth.Bluetooth_sendByte(-1);
        // sendByte keeps the low eight bits: 300.7 gives 300 and then 44, and -1 gives 255, which
        // is the signed byte -1 in the expected array.
        assertArrayEquals(new byte[]{44, (byte) 255}, sent.readNBytes(sent.available()));

        bluetooth.Bluetooth_socketClose();
        // socketClose leaves the socket the test holds disconnected.
        assertFalse(link.isConnected());
    }

    @Test
    public void socketErrorsWithoutALinkOrWhenThePeerEndsIt() throws Exception {
        // With no link yet, both send and socketClose report a socketError event.
        bluetooth.Bluetooth_send("lost");
        nextEvent("socketError");
        bluetooth.Bluetooth_socketClose();
        nextEvent("socketError");

        // Closing the input feeder ends the stream the extension reads from, which it reports as a
        // socketError.
        shadowOf(hostLink()).getInputStreamFeeder().close();
        nextEvent("socketError");
    }

    @Test
    public void linkBroadcastsBecomeEventsUntilDestroyed() throws InterruptedException {
        // Each pair maps a broadcast action to the event name the game receives for it.
        String[][] actions = {
                {BluetoothDevice.ACTION_ACL_CONNECTED, "ACTION_ACL_CONNECTED"},
                {BluetoothDevice.ACTION_ACL_DISCONNECTED, "ACTION_ACL_DISCONNECTED"},
                {BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED, "ACTION_ACL_DISCONNECT_REQUESTED"},
                {BluetoothDevice.ACTION_PAIRING_REQUEST, "ACTION_PAIRING_REQUEST"}};
        for (String[] action : actions) {
            broadcast(new Intent(action[0]));
            nextEvent(action[1]);
        }

        // After destroy, broadcasts no longer become events; the 300 ms wait confirms that none
        // arrives.
        controller.destroy();
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        assertNull(RunnerJNILib.takeEvent(300));
    }

    @Test
    public void noAdapterIsNeitherSupportedNorEnabled() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // A fresh activity and extension are built after support is switched off, and both status
        // calls then report 0.
        Bluetooth without = Robolectric.buildActivity(RunnerActivity.class).setup().get().extension;
        assertEquals(0, without.Bluetooth_isSupported(), 0);
        assertEquals(0, without.Bluetooth_isEnabled(), 0);
    }

    /** Hosts a server that the peer joins, and returns the link's socket. */
    private BluetoothSocket hostLink() throws InterruptedException {
        // The success event is awaited only after the peer has been connected through the shadow,
        // since that event reports the peer that joins.
        bluetooth.Bluetooth_Server_create("Game", UUID);
        // mmServerSocket is private to the extension, so it is read by reflection to reach its
        // shadow.
        BluetoothServerSocket server = ReflectionHelpers.getField(bluetooth, "mmServerSocket");
        BluetoothSocket link = shadowOf(server).deviceConnected(peer);
        assertEquals(1.0, nextEvent("Server_create").get("success"));
        return link;
    }

    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        // Broadcast receivers run on the main looper, so idling it makes them handle the intent
        // before the caller checks for events.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes the next event, which must be the named Bluetooth event, and returns its map. */
    private static Map<String, Object> nextEvent(String name) throws InterruptedException {
        // The 5000 ms wait allows for events queued from other threads; every Bluetooth event is
        // expected to carry id 70 and type Bluetooth.
        RunnerJNILib.AsyncEvent event = RunnerJNILib.takeEvent(5000);
        assertNotNull("no " + name + " event", event);
        assertEquals(70, event.id());
        assertEquals("Bluetooth", event.map().get("type"));
        assertEquals(name, event.map().get("event"));
        return event.map();
    }

    /**
     * On a device, closing a server socket makes a blocked accept throw; Robolectric's shadow only
     * marks it closed, so this one also interrupts the accepting thread.
     */
    @Implements(BluetoothServerSocket.class)
    public static class ClosingServerSocket extends ShadowBluetoothServerSocket {
        /**
         * This field is written by the thread in accept and read by close on another thread, so
         * both accesses go through the shadow's lock.
         */
        private Thread acceptThread;

        @Implementation
        protected BluetoothSocket accept(int timeout) throws IOException {
            synchronized (this) {
                // The thread is recorded before it blocks in super.accept, so a later close can
                // find it and interrupt it.
                acceptThread = Thread.currentThread();
            }
            return super.accept(timeout);
        }

        @Implementation
        protected void close() throws IOException {
            // If no accept has started yet, acceptThread is null and close only marks the socket
            // closed.
            super.close();
            synchronized (this) {
                if (acceptThread != null) {
                    acceptThread.interrupt();
                }
            }
        }
    }
}
