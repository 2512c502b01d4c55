// Stand-in written for strukpom: replaces com.dantsu.escposprinter.connection.bluetooth.BluetoothPrintersConnections
// of the ESC/POS thermal printer library: the paired Bluetooth devices, and the first paired printer.
package com.dantsu.escposprinter.connection.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressLint("MissingPermission")
public class BluetoothPrintersConnections {

    /**
     * Every paired device, printers first: many thermal printers announce no printer class, so
     * the user picks by name. Null when Bluetooth is missing, off or not permitted.
     */
    public BluetoothConnection[] getList() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return null;
        }
        Set<BluetoothDevice> bonded;
        try {
            bonded = adapter.getBondedDevices();
        } catch (SecurityException e) {
            return null;
        }
        if (bonded == null) {
            return null;
        }
        List<BluetoothConnection> printers = new ArrayList<>();
        List<BluetoothConnection> others = new ArrayList<>();
        for (BluetoothDevice device : bonded) {
            if (isPrinter(device)) {
                printers.add(new BluetoothConnection(device));
            } else {
                others.add(new BluetoothConnection(device));
            }
        }
        printers.addAll(others);
        return printers.toArray(new BluetoothConnection[0]);
    }

    /**
     * The first paired device, in getList order, that accepts a connection; it is returned
     * connected. Null when none does.
     */
    public static BluetoothConnection selectFirstPaired() {
        BluetoothConnection[] list = new BluetoothPrintersConnections().getList();
        if (list == null) {
            return null;
        }
        for (BluetoothConnection connection : list) {
            try {
                return connection.connect();
            } catch (EscPosConnectionException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private static boolean isPrinter(BluetoothDevice device) {
        BluetoothClass bluetoothClass;
        try {
            bluetoothClass = device.getBluetoothClass();
        } catch (SecurityException e) {
            return false;
        }
        // Major class imaging (0x0600) with the printer bit (0x80) of the minor class.
        return bluetoothClass != null
                && bluetoothClass.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING
                && (bluetoothClass.getDeviceClass() & 0x80) != 0;
    }
}
