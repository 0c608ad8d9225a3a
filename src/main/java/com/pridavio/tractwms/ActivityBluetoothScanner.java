/*
 * Lets the user pick which paired Bluetooth devices act as scanner and headset. The Bluetooth
 * helper is created in onCreate, started and stopped with the activity, and reports state changes
 * through this activity. Both spinners are filled in onStart when Bluetooth is already on, or from
 * onBluetoothOn after the enable dialog. Each spinner reads and writes its choice as a device name
 * stored through LoginService under its own key.
 */
package com.pridavio.tractwms;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import me.aflak.bluetooth.Bluetooth;
import me.aflak.bluetooth.interfaces.BluetoothCallback;

public class ActivityBluetoothScanner extends AppCompatActivity {

    static final String KEY_BLUETOOTH_SCANNER = "btScanner";
    static final String KEY_BLUETOOTH_HEADSET = "btHeadset";

    private static final String LOG_TAG = "ActivityBTScanner";

    private Bluetooth mBluetooth;

    /**
     * Only onBluetoothOn acts, building the spinners once the adapter is up; the other callbacks
     * just log.
     */
    private BluetoothCallback mBluetoothCallback = new BluetoothCallback() {
        @Override
        public void onBluetoothTurningOn() { Log.d(LOG_TAG, "onBluetoothTurningOn: ");
        }

        @Override
        public void onBluetoothOn() {
            Log.d(LOG_TAG, "onBluetoothOn: ");
            createSpinners();
        }

        @Override
        public void onBluetoothTurningOff() { Log.d(LOG_TAG, "onBluetoothTurningOff: ");
        }

        @Override
        public void onBluetoothOff() { Log.d(LOG_TAG, "onBluetoothOff: ");
        }

        @Override
        public void onUserDeniedActivation() { Log.d(LOG_TAG, "onUserDeniedActivation: ");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetoothscanner);
        mBluetooth = new Bluetooth(this);
        mBluetooth.setCallbackOnUI(this);
        mBluetooth.setBluetoothCallback(mBluetoothCallback);
    }


    @Override
    protected void onStart() {
        super.onStart();
        mBluetooth.onStart();
        // If Bluetooth is off, the spinners stay empty until the user accepts the enable dialog
        // and onBluetoothOn fires; a refusal only reaches onUserDeniedActivation, which logs and
        // fills nothing.
        if (mBluetooth.isEnabled()) {
            createSpinners();
        } else {
            mBluetooth.showEnableDialog(this);
        }

        // Warn if BLE is not supported on the device
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "Bluetooth LE not supported", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mBluetooth.onStop();
    }

    /**
     * Binds one spinner to the shared name list and preselects the stored device. When the stored
     * name is absent, because it was never set or the device is no longer paired, indexOf returns
     * -1 and the selection falls back to index 0, "(none)".
     */
    private void createSpinner(int spin_id, final ArrayList<String> deviceNames, final String devPrefKey) {
        final String sel = LoginService.get().getClientValue(devPrefKey);

        Spinner sp = findViewById(spin_id);
        ArrayAdapter<String> spinner_adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, deviceNames);
        spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(spinner_adapter);
        int i = deviceNames.indexOf(sel);
        if (i < 0) {
            i = 0;
        }
        sp.setSelection(i);
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Choosing "(none)" stores that literal placeholder text, which matches index 0
                // again when the spinner is rebuilt.
                String deviceName = deviceNames.get(position);
                // Store the selected device name under the preference key
                LoginService.get().set(devPrefKey, deviceName).store();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // required by implementing the interface
            }
        });
    }

    public void onOpenSettingsClicked(View view) {

        // Opens the system Bluetooth settings so the user can pair devices; coming back runs
        // onStart again, which rebuilds both spinners from the updated paired list.
        Intent intent = new Intent();
        intent.setAction("android.settings.BLUETOOTH_SETTINGS");
        startActivity(intent);
    }

    private void createSpinners() {

        final ArrayList<String> deviceNames = new ArrayList<>();
        // Add an entry so the user can select none
        deviceNames.add("(none)");
        // Both spinners share this one list, so they always offer the same devices; two devices
        // with the same name appear twice, and indexOf preselects the first.
        for (BluetoothDevice device : mBluetooth.getPairedDevices()) {
            deviceNames.add(device.getName());
        }

        createSpinner(R.id.spinScanner, deviceNames, KEY_BLUETOOTH_SCANNER);
        createSpinner(R.id.spinHeadset, deviceNames, KEY_BLUETOOTH_HEADSET);
    }
}
