package com.mellerel.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    private BluetoothAdapter adapter;
    private Bluetooth bluetooth;

    @Before
    public void setUp() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        bluetooth = Robolectric.buildActivity(RunnerActivity.class).setup().get().extension;
    }

    @Test
    public void reportsAdapterStatus() {
        adapter.setName("Phone");
        shadowOf(adapter).setAddress("00:11:22:33:44:55");
        assertEquals(1, bluetooth.Bluetooth_isSupported(), 0);
        assertEquals(1, bluetooth.Bluetooth_isEnabled(), 0);
        assertEquals("Phone", bluetooth.Bluetooth_getName());
        assertEquals("00:11:22:33:44:55", bluetooth.Bluetooth_getAddress());
        shadowOf(adapter).setEnabled(false);
        assertEquals(0, bluetooth.Bluetooth_isEnabled(), 0);
    }
}
