/*
 * Connects the game runner to classic Bluetooth on Android over RFCOMM. Exported Bluetooth_*
 * methods query the adapter, run discovery, open a server or client link and send data, while
 * asynchronous results go back to the game as ds maps posted through RunnerJNILib, each with type
 * "Bluetooth" and an event name. The constructor registers one BroadcastReceiver, which records
 * discovered devices and forwards adapter and device broadcasts as events. Server accept, client
 * join and device connect each run on their own thread and, once a socket is up, call
 * handleSocket. handleSocket stores the streams in shared fields and starts a reader thread that
 * posts "recv" events, so Bluetooth_send, Bluetooth_sendByte and Bluetooth_socketClose need a
 * prior successful connection.
 */
package com.mellerel.game;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.yoyogames.runner.RunnerJNILib;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class Bluetooth extends RunnerSocial {

    /**
     * Every ds map this class posts is sent with this event code; the "event" key inside the map
     * is what separates one outcome from another.
     */
    int EVENT_OTHER_SOCIAL = 70;


    /**
     * Request codes that route answers back here: onActivityResult matches REQUEST_ENABLE_BT,
     * onRequestPermissionsResult matches REQUEST_ACCESS_COARSE_LOCATION, and any other code is
     * ignored.
     */
    private static final int REQUEST_ENABLE_BT = 2134;
    private static final int REQUEST_ACCESS_COARSE_LOCATION = 26543;

    /**
     * Set only by a successful Bluetooth_Server_create and closed by Bluetooth_Server_close; it
     * stays null until a server has been created.
     */
    private BluetoothServerSocket mmServerSocket = null;

    /**
     * The one current link, shared by the server, client and device paths; a later join or connect
     * overwrites it, and handleSocket and Bluetooth_socketClose act on whatever socket is stored
     * here.
     */
    private BluetoothSocket socket = null;
    /**
     * Assigned by handleSocket from the current socket; the reader thread reads mmInStream and the
     * send methods write to mmOutStream.
     */
    private InputStream mmInStream;
    private OutputStream mmOutStream;

    /**
     * Static, so each new instance overwrites it for all instances; it is used to register
     * receivers, start intents and show toasts.
     */
    private static Activity activity;
    /**
     * Null when the hardware has no Bluetooth adapter; only Bluetooth_isSupported and
     * Bluetooth_isEnabled test for that, so the other methods need Bluetooth_isSupported to have
     * returned 1 first.
     */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Devices seen during discovery, keyed by hardware address; finding the same device again
     * replaces its entry. getBluetoothDevice falls back to this map for devices that are not
     * bonded.
     */
    private HashMap<String, BluetoothDevice> discoveryDevices;

    public Bluetooth() {

        activity = RunnerActivity.CurrentActivity;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        discoveryDevices = new HashMap<String, BluetoothDevice>();

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver is registered once for each of seven actions, and onReceive branches
        // on the intent action.
        activity.registerReceiver(receiver, filter);

        filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        activity.registerReceiver(receiver, filter);

        filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        activity.registerReceiver(receiver, filter);

        filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        activity.registerReceiver(receiver, filter);

        filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        activity.registerReceiver(receiver, filter);

        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        activity.registerReceiver(receiver, filter);

        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        activity.registerReceiver(receiver, filter);

    }

    /**
     * These lifecycle hooks do no work, so the receiver stays registered through pause and stop
     * until onDestroy.
     */
    @Override
    public void onPause() {
    }


    @Override
    public void onStop() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // One call removes the receiver for all seven actions registered in the constructor.
        activity.unregisterReceiver(receiver);
    }


    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the enable request is handled: the result becomes a "requestEneable" event with
        // success 1.0 when the user accepted (RESULT_OK) and 0 for any other result, such as a
        // dismissed dialog.
        if (requestCode == REQUEST_ENABLE_BT) {

            double success = 0;

            // The request was successful
            if (resultCode == Activity.RESULT_OK) {
                success = 1.0;
            }

            // The int from jCreateDsMap identifies the new map; the next calls add keys to it by
            // that value, and CreateAsynEventWithDSMap posts it with EVENT_OTHER_SOCIAL.
            int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
            RunnerJNILib.DsMapAddString(dsMapIndex, "type", "Bluetooth");
            RunnerJNILib.DsMapAddString(dsMapIndex, "event", "requestEneable");
            RunnerJNILib.DsMapAddDouble(dsMapIndex, "success", success);
            RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);

        }
    }

    /**
     * Returns a double for the game: 0 when getDefaultAdapter found no adapter, otherwise 1.
     */
    public double Bluetooth_isSupported() {
        if (mBluetoothAdapter == null) {
            return 0;
        }
        return 1;
    }

    public String Bluetooth_getAddress() {
        return mBluetoothAdapter.getAddress();
    }

    public String Bluetooth_getName() {
        return mBluetoothAdapter.getName();
    }

    /**
     * Toast needs a thread with a Looper, so the call is posted through RunnerActivity.ViewHandler
     * and the method can return before the toast is shown.
     */
    public void Bluetooth_userMessage(final String message) {
        RunnerActivity.ViewHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns 1 only when an adapter exists and is switched on; a missing or switched-off adapter
     * gives 0.
     */
    public double Bluetooth_isEnabled() {

        if (mBluetoothAdapter == null) {
            return 0;
        }

        if (mBluetoothAdapter.isEnabled()) {
            return 1;
        }

        return 0;
    }

    /**
     * Opens the system dialog for turning Bluetooth on; the answer arrives later in
     * onActivityResult under REQUEST_ENABLE_BT, not as a return value.
     */
    public void Bluetooth_requestEneable() {

        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

    }

    /**
     * Builds a JSON array with one element per bonded device. Each element is a string that holds
     * that device's JSON object, not a nested object, so the game has to parse each element again.
     * With no bonded devices the result is "[]".
     */
    public String Bluetooth_pairedDevices() {

        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        List<String> deviceJSON = new ArrayList<String>();

        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                deviceJSON.add(bluetoothDeviceJSON(device));
            }
        }

        return new JSONArray(deviceJSON).toString();
    }

    /**
     * Produces an object with "name" and "address" keys; key order follows the HashMap and is not
     * fixed.
     */
    public String bluetoothDeviceJSON(BluetoothDevice bluetoothDevice) {

        HashMap<String, String> deviceMap = new HashMap<>();
        deviceMap.put("name", bluetoothDevice.getName());
        deviceMap.put("address", bluetoothDevice.getAddress());

        return new JSONObject(deviceMap).toString();
    }

    /**
     * On Android M and later, discovery starts only if coarse location is granted. If it is
     * denied, the permission is requested and discovery starts later from
     * onRequestPermissionsResult. Found devices arrive as ACTION_FOUND events through the
     * receiver.
     */
    public void Bluetooth_startDiscovery() {

        // Below Android M the location permission is granted at install, so discovery starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                case PackageManager.PERMISSION_DENIED:
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_ACCESS_COARSE_LOCATION);
                    break;
                case PackageManager.PERMISSION_GRANTED:
                    mBluetoothAdapter.startDiscovery();
                    break;
            }
        } else {
            mBluetoothAdapter.startDiscovery();
        }

    }

    /**
     * Returns 1 while the adapter is scanning and 0 otherwise.
     */
    public double Bluetooth_isDiscovering() {

        if (mBluetoothAdapter.isDiscovering()) {
            return 1;
        }

        return 0;
    }

    public void Bluetooth_cancelDiscovery() {

        // Devices already found stay in discoveryDevices, so Bluetooth_Client_join can still reach
        // them after the scan stops.
        mBluetoothAdapter.cancelDiscovery();

    }

    public void Bluetooth_enableDiscoverability() {

        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);

        // Asks the user to make this device visible for 300 seconds. startActivity is used rather
        // than startActivityForResult, so the user's answer is never reported back.
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
        activity.startActivity(discoverableIntent);

    }


    /**
     * Listens for RFCOMM connections under the given service name and UUID string, then waits on a
     * background thread for one peer. A malformed UUID string makes UUID.fromString throw, which
     * is reported the same way as a failed listen: a "Server_create" event with success 0.
     */
    public void Bluetooth_Server_create(final String name, final String uuid) {

        BluetoothServerSocket serverSocket;

        try {
            serverSocket = mBluetoothAdapter.listenUsingRfcommWithServiceRecord(name, UUID.fromString(uuid));
        } catch (Exception e) {
            int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
            RunnerJNILib.DsMapAddString(dsMapIndex, "type", "Bluetooth");
            RunnerJNILib.DsMapAddString(dsMapIndex, "event", "Server_create");
            RunnerJNILib.DsMapAddDouble(dsMapIndex, "success", 0);
            RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);

            return;
        }

        // Stored so that Bluetooth_Server_close can close it; closing it makes the blocked accept
        // throw, and the thread then reports success 0.
        mmServerSocket = serverSocket;

        new Thread(new Runnable() {
            public void run() {

                try {
                    // accept blocks until a peer connects and the loop repeats on a null result;
                    // the thread takes only the first connection and then moves on.
                    do {
                        socket = mmServerSocket.accept();
                    } while (socket == null);

                    // success 1 is posted before handleSocket runs, so the streams are set up just
                    // after this event goes out.
                    int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
                    RunnerJNILib.DsMapAddString(dsMapIndex, "type", "Bluetooth");
                    RunnerJNILib.DsMapAddString(dsMapIndex, "event", "Server_create");
                    RunnerJNILib.DsMapAddDouble(dsMapIndex, "success", 1);
                    RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);

                    handleSocket();

                } catch (Exception e) {
                    int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
                    RunnerJNILib.DsMapAddString(dsMapIndex, "type", "Bluetooth");
                    RunnerJNILib.DsMapAddString(dsMapIndex, "event", "Server_create");
                    RunnerJNILib.DsMapAddDouble(dsMapIndex, "success", 0);
                    RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);

                }
            }
        }).start();

    }

    /**
     * Called before any server exists, or after a failed close, it does nothing, because the
     * exception is caught and dropped; a socket that accept already returned is not touched.
     */
    public void Bluetooth_Server_close() {
        try {
            mmServerSocket.close();
        } catch (Exception e) {

        }
    }

    /**
     * Searches bonded devices first and then discovered ones, comparing addresses with an exact,
     * case-sensitive equals, so the address must match the platform's form exactly. Returns null
     * when neither source knows it.
     */
    public BluetoothDevice getBluetoothDevice(String address) {

        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            if (device.getAddress().equals(address)) {
                return device;
            }
        }

        if (discoveryDevices.containsKey(address)) {
            return discoveryDevices.get(address);
        }

        return null;
    }

    /**
     * Each case posts an event named after its action. ACTION_FOUND is the only case that also
     * records the device and sends its details.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {

                case BluetoothDevice.ACTION_FOUND: {
                    // Discovery has found a device. Get the BluetoothDevice
                    // object and its info from the Intent.
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Stored before the event is posted, so a Bluetooth_Client_join issued in
                    // response to this event can find the device.
                    discoveryDevices.put(device.getAddress(), device);

                    int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
                    RunnerJNILib.DsMapAddString(dsMapIndex, "type", "Bluetooth");
                    RunnerJNILib.DsMapAddString(dsMapIndex, "event", "ACTION_FOUND");
                    // Uses the same JSON object string that bluetoothDeviceJSON builds for bonded
                    // devices.
                    RunnerJNILib.DsMapAddString(dsMapIndex, "device", bluetoothDeviceJSON(device));
                    RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);

                    break;
                }
                // ACL link events are broadcast for any remote device, not only the one on the
                // current socket, and the event here carries no address.
                case BluetoothDevice.ACTION_ACL_CONNECTED: {

                    int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
                    RunnerJNILib.DsMapAddString(dsMapIndex, "type", "Bluetooth");
                    RunnerJNILib.DsMapAddString(dsMapIndex, "event", "ACTION_ACL_CONNECTED");
                    RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);

                    break;
                }

                case BluetoothDevice.ACTION_ACL_DISCONNECTED: {
                    int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
                    RunnerJNILib.DsMapAddString(dsMapIndex, "type", "Bluetooth");
                    RunnerJNILib.DsMapAddString(dsMapIndex, "event", "ACTION_ACL_DISCONNECTED");
                    RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);

                    break;
                }

                case BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED: {
                    int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
                    RunnerJNILib.DsMapAddString(dsMapIndex, "type", "Bluetooth");
                    RunnerJNILib.DsMapAddString(dsMapIndex, "event", "ACTION_ACL_DISCONNECT_REQUESTED");
                    RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);

                    break;
                }
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED: {
                    int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
                    RunnerJNILib.DsMapAddString(dsMapIndex, "type", "Bluetooth");
                    RunnerJNILib.DsMapAddString(dsMapIndex, "event", "ACTION_DISCOVERY_STARTED");
                    RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);

                    break;
                }
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED: {
                    int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
                    RunnerJNILib.DsMapAddString(dsMapIndex, "type", "Bluetooth");
                    RunnerJNILib.DsMapAddString(dsMapIndex, "event", "ACTION_DISCOVERY_FINISHED");
                    RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);

                    break;
                }
                // Only reported; the receiver gives no reply to the pairing request.
                case BluetoothDevice.ACTION_PAIRING_REQUEST: {
                    int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
                    RunnerJNILib.DsMapAddString(dsMapIndex, "type", "Bluetooth");
                    RunnerJNILib.DsMapAddString(dsMapIndex, "event", "ACTION_PAIRING_REQUEST");
                    RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);

                    break;
                }

                // Actions that were not registered do not normally reach this receiver and are
                // ignored if they do.
                default:
                    break;
            }
        }
    };

    /**
     * Connects as a client to a known address over a secure RFCOMM socket, using the caller's
     * UUID. An unknown address returns at once and posts no event at all. Other failures post
     * "Client_join" with success 0.
     */
    public void Bluetooth_Client_join(final String address, final String uuid) {

        BluetoothDevice device = getBluetoothDevice(address);

        if (device == null) {
            return;
        }

        BluetoothSocket tmpSocket;
        try {
            tmpSocket = device.createRfcommSocketToServiceRecord(UUID.fromString(uuid));
        } catch (Exception e) {
            int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
            RunnerJNILib.DsMapAddString(dsMapIndex, "type", "Bluetooth");
            RunnerJNILib.DsMapAddString(dsMapIndex, "event", "Client_join");
            RunnerJNILib.DsMapAddDouble(dsMapIndex, "success", 0);
            RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);

            return;
        }
        // Stored in the shared field that the thread below, handleSocket and Bluetooth_socketClose
        // all use.
        socket = tmpSocket;

        new Thread(new Runnable() {
            public void run() {

                try {
                    // connect blocks until the link is up or fails, so it runs off the caller's
                    // thread; on failure the socket is closed and success 0 is posted.
                    socket.connect();
                } catch (Exception e) {
                    int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
                    RunnerJNILib.DsMapAddString(dsMapIndex, "type", "Bluetooth");
                    RunnerJNILib.DsMapAddString(dsMapIndex, "event", "Client_join");
                    RunnerJNILib.DsMapAddDouble(dsMapIndex, "success", 0);
                    RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);

                    try {
                        socket.close();
                    } catch (Exception ee) {

                    }

                    return;
                }

                // Here the streams are set up before success 1 is posted, which is the reverse of
                // the order on the server path.
                handleSocket();

                int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
                RunnerJNILib.DsMapAddString(dsMapIndex, "type", "Bluetooth");
                RunnerJNILib.DsMapAddString(dsMapIndex, "event", "Client_join");
                RunnerJNILib.DsMapAddDouble(dsMapIndex, "success", 1);
                RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);

            }
        }).start();

    }

    /**
     * Works like Bluetooth_Client_join, but uses a fixed service UUID and an insecure RFCOMM
     * socket, and reports under "Device_connect". An unknown address leaves device null, so the
     * create call throws and the catch posts success 0.
     */
    public void Bluetooth_Device_connect(final String address) {

        BluetoothDevice device = getBluetoothDevice(address);

        BluetoothSocket tmpSocket = null;
        try {
            tmpSocket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        } catch (Exception e) {
            int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
            RunnerJNILib.DsMapAddString(dsMapIndex, "type", "Bluetooth");
            RunnerJNILib.DsMapAddString(dsMapIndex, "event", "Device_connect");
            RunnerJNILib.DsMapAddDouble(dsMapIndex, "success", 0);
            RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);

            // Only a socket made here is closed; a link that is already up stays open.
            try {
                tmpSocket.close();
            } catch (Exception ee) {

            }

            return;
        }
        socket = tmpSocket;
        new Thread(new Runnable() {
            public void run() {

                try {
                    socket.connect();
                } catch (Exception e) {
                    int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
                    RunnerJNILib.DsMapAddString(dsMapIndex, "type", "Bluetooth");
                    RunnerJNILib.DsMapAddString(dsMapIndex, "event", "Device_connect");
                    RunnerJNILib.DsMapAddDouble(dsMapIndex, "success", 0);
                    RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);

                    try {
                        socket.close();
                    } catch (Exception ee) {

                    }

                    return;
                }

                handleSocket();

                int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
                RunnerJNILib.DsMapAddString(dsMapIndex, "type", "Bluetooth");
                RunnerJNILib.DsMapAddString(dsMapIndex, "event", "Device_connect");
                RunnerJNILib.DsMapAddDouble(dsMapIndex, "success", 1);
                RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);

            }

        }).start();
    }

    /**
     * Takes both streams from the current socket and starts a reader thread. Failing to get the
     * input stream is silent, while failing to get the output stream posts "socketError"; either
     * failure leaves that field null.
     */
    private void handleSocket() {

        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        try {
            tmpIn = socket.getInputStream();
        } catch (Exception e) {

        }

        try {
            tmpOut = socket.getOutputStream();
        } catch (Exception e) {

            int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
            RunnerJNILib.DsMapAddString(dsMapIndex, "type", "Bluetooth");
            RunnerJNILib.DsMapAddString(dsMapIndex, "event", "socketError");
            RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);

        }

        mmInStream = tmpIn;
        mmOutStream = tmpOut;


        new Thread(new Runnable() {
            public void run() {

                // Each read delivers at most 1024 bytes, so one sent message may arrive over
                // several "recv" events, or several messages in one, and the game has to
                // reassemble them.
                byte[] buffer = new byte[1024];
                int bytes;

                while (true) {
                    try {
                        // When the peer closes the stream, read returns -1 and the String
                        // constructor throws. The loop then ends with a "socketError" event, so to
                        // the game a normal close looks the same as a failure.
                        bytes = mmInStream.read(buffer);

                        String readMessage = new String(buffer, 0, bytes, "UTF-8");

                        int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
                        RunnerJNILib.DsMapAddString(dsMapIndex, "type", "Bluetooth");
                        RunnerJNILib.DsMapAddString(dsMapIndex, "event", "recv");
                        RunnerJNILib.DsMapAddString(dsMapIndex, "data", readMessage);
                        RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);

                    } catch (Exception e) {

                        int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
                        RunnerJNILib.DsMapAddString(dsMapIndex, "type", "Bluetooth");
                        RunnerJNILib.DsMapAddString(dsMapIndex, "event", "socketError");
                        RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);

                        return;
                    }
                }
            }
        }).start();
    }

    /**
     * Writes the text's UTF-8 bytes in one call; before any link is up mmOutStream is null, and a
     * "socketError" event is posted instead.
     */
    public void Bluetooth_send(String data) {
        try {
            mmOutStream.write(data.getBytes("UTF-8"));
        } catch (Exception e) {

            int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
            RunnerJNILib.DsMapAddString(dsMapIndex, "type", "Bluetooth");
            RunnerJNILib.DsMapAddString(dsMapIndex, "event", "socketError");
            RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);

        }
    }

    public void Bluetooth_sendByte(double data) {
        try {
            // The double is truncated to an int and then cut to its low 8 bits: for example 300.7
            // becomes 300 and then 44, and -1 goes out as 255.
            mmOutStream.write((byte) (int) data);
        } catch (Exception e) {

            int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
            RunnerJNILib.DsMapAddString(dsMapIndex, "type", "Bluetooth");
            RunnerJNILib.DsMapAddString(dsMapIndex, "event", "socketError");
            RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);

        }
    }

    /**
     * Closing the link also makes the reader thread's blocked read throw, and that thread posts
     * its own "socketError". A missing socket or a failed close posts "socketError" here as well.
     */
    public void Bluetooth_socketClose() {
        try {
            socket.close();
        } catch (Exception e) {

            int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
            RunnerJNILib.DsMapAddString(dsMapIndex, "type", "Bluetooth");
            RunnerJNILib.DsMapAddString(dsMapIndex, "event", "socketError");
            RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ACCESS_COARSE_LOCATION: {
                // Discovery starts only if the first result is a grant. A denial, or an empty
                // result from an interrupted request, starts nothing and posts no event.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mBluetoothAdapter.startDiscovery();
                }
                return;
            }
        }
    }

}
