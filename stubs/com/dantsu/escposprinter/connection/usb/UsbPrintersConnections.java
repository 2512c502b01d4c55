// Stand-in written for strukpom: replaces com.dantsu.escposprinter.connection.usb.UsbPrintersConnections
// of the ESC/POS thermal printer library: finds the first attached USB printer.
package com.dantsu.escposprinter.connection.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public class UsbPrintersConnections {

    /**
     * The first attached device with a printer-class interface, or null when there is none.
     */
    public static UsbConnection selectFirstConnected(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return null;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (findPrinterInterface(device) != null) {
                return new UsbConnection(usbManager, device);
            }
        }
        return null;
    }

    static UsbInterface findPrinterInterface(UsbDevice device) {
        if (device == null) {
            return null;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                return usbInterface;
            }
        }
        return null;
    }
}
