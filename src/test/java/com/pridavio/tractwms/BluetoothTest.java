package com.pridavio.tractwms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class BluetoothTest extends AppTestBase {

    private ShadowBluetoothAdapter adapter;

    @Before
    public void pairDevices() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        Set<BluetoothDevice> devices = new LinkedHashSet<>();
        for (String name : new String[] { "Scanner-7", "Headset-3" }) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:5" + devices.size());
            shadowOf(device).setName(name);
            devices.add(device);
        }
        adapter.setBondedDevices(devices);
        LoginService.get().activate(app, "ABC123", null);
        idle();
    }

    private static List<String> items(Spinner spinner) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            names.add((String) spinner.getItemAtPosition(i));
        }
        return names;
    }

    private static void select(Spinner spinner, String name) {
        spinner.setSelection(items(spinner).indexOf(name));
        idle();
    }

    @Test
    public void pairedDevicesAreOfferedAndTheChoiceKept() throws Exception {
        adapter.setEnabled(true);
        ActivityBluetoothScanner activity = start(ActivityBluetoothScanner.class, null);
        Spinner scanner = activity.findViewById(R.id.spinScanner);
        Spinner headset = activity.findViewById(R.id.spinHeadset);
        assertEquals("(none)", items(scanner).get(0));
        assertEquals(Set.of("(none)", "Scanner-7", "Headset-3"), Set.copyOf(items(scanner)));
        assertEquals(items(scanner), items(headset));

        select(scanner, "Scanner-7");
        select(headset, "Headset-3");
        assertEquals("Scanner-7", LoginService.get().getClientValue(ActivityBluetoothScanner.KEY_BLUETOOTH_SCANNER));
        assertEquals("Headset-3", LoginService.get().getClientValue(ActivityBluetoothScanner.KEY_BLUETOOTH_HEADSET));

        resetSingletons();
        activity = start(ActivityBluetoothScanner.class, null);
        assertEquals("Scanner-7", ((Spinner) activity.findViewById(R.id.spinScanner)).getSelectedItem());
        assertEquals("Headset-3", ((Spinner) activity.findViewById(R.id.spinHeadset)).getSelectedItem());

        activity.onOpenSettingsClicked(null);
        assertEquals("android.settings.BLUETOOTH_SETTINGS", next(activity).getAction());
    }

    @Test
    public void bluetoothOffAsksToEnableAndFillsTheListsWhenOn() {
        adapter.setEnabled(false);
        ActivityBluetoothScanner activity = start(ActivityBluetoothScanner.class, null);
        Spinner scanner = activity.findViewById(R.id.spinScanner);
        assertNull(scanner.getAdapter());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, next(activity).getAction());

        adapter.setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertEquals(3, scanner.getCount());
    }
}
