// Stand-in written for strukpom: replaces com.dantsu.escposprinter.connection.usb.UsbConnection of
// the ESC/POS thermal printer library: a USB printer written to through its bulk OUT endpoint.
package com.dantsu.escposprinter.connection.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

/**
 * Claims the device's first printer-class interface and writes over its first bulk OUT endpoint,
 * split into transfers of at most 16384 bytes with a 5-second timeout each, so 40000 bytes go as
 * 16384, 16384 and 7232; in this stub a write goes out at once, unlike the library, which holds
 * bytes until send().
 */
public class UsbConnection extends DeviceConnection {

    private static final int CHUNK_SIZE = 16384;
    private static final int TIMEOUT_MS = 5000;

    private final UsbManager usbManager;
    private final UsbDevice usbDevice;
    private UsbDeviceConnection usbDeviceConnection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpointOut;

    public UsbConnection(UsbManager usbManager, UsbDevice usbDevice) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
    }

    public UsbDevice getDevice() {
        return this.usbDevice;
    }

    @Override
    public boolean isConnected() {
        return this.usbDeviceConnection != null;
    }

    @Override
    public UsbConnection connect() throws EscPosConnectionException {
        if (this.isConnected()) {
            return this;
        }
        this.usbInterface = UsbPrintersConnections.findPrinterInterface(this.usbDevice);
        this.endpointOut = this.usbInterface == null ? null : findBulkOut(this.usbInterface);
        if (this.endpointOut == null) {
            throw new EscPosConnectionException("Unable to find a bulk OUT endpoint on the USB device.");
        }
        UsbDeviceConnection opened;
        try {
            opened = this.usbManager.openDevice(this.usbDevice);
        } catch (SecurityException e) {
            opened = null;
        }
        if (opened == null) {
            throw new EscPosConnectionException("Unable to open the USB device.");
        }
        if (!opened.claimInterface(this.usbInterface, true)) {
            opened.close();
            throw new EscPosConnectionException("Unable to claim the USB printer interface.");
        }
        this.usbDeviceConnection = opened;
        return this;
    }

    @Override
    public void write(byte[] bytes) throws EscPosConnectionException {
        if (!this.isConnected()) {
            throw new EscPosConnectionException("Unable to send data to the printer: not connected");
        }
        for (int offset = 0; offset < bytes.length; offset += CHUNK_SIZE) {
            int length = Math.min(CHUNK_SIZE, bytes.length - offset);
            byte[] chunk = new byte[length];
            System.arraycopy(bytes, offset, chunk, 0, length);
            if (this.usbDeviceConnection.bulkTransfer(this.endpointOut, chunk, length, TIMEOUT_MS) < 0) {
                throw new EscPosConnectionException("Unable to send data to the USB printer.");
            }
        }
    }

    @Override
    public UsbConnection disconnect() {
        if (this.usbDeviceConnection != null) {
            this.usbDeviceConnection.releaseInterface(this.usbInterface);
            this.usbDeviceConnection.close();
            this.usbDeviceConnection = null;
        }
        return this;
    }

    private static UsbEndpoint findBulkOut(UsbInterface usbInterface) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                return endpoint;
            }
        }
        return null;
    }
}
