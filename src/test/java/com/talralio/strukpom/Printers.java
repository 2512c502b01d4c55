package com.talralio.strukpom;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Looper;
import android.os.Parcelable;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The printers that the tests print to: a network printer, a USB printer and its line, the system print service. */
public final class Printers {
    private Printers() {
    }

    /** A network printer on 127.0.0.1 that keeps what one connection sends. */
    static final class LanPrinter implements AutoCloseable {
        private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        private final ByteArrayOutputStream got = new ByteArrayOutputStream();
        private final Thread reader = new Thread(() -> {
            try (Socket client = server.accept()) {
                client.getInputStream().transferTo(got);
            } catch (IOException ignored) {
            }
        });

        LanPrinter() throws IOException {
            reader.start();
        }

        int port() {
            return server.getLocalPort();
        }

        /** Types this printer's address into the Lan/Wifi dialog (IP field, then port field) and presses Print. */
        void answer() {
            Dialog d = ShadowDialog.getLatestDialog();
            List<EditText> fields = new ArrayList<>();
            collect(d.getWindow().getDecorView(), fields);
            fields.get(0).setText("127.0.0.1");
            fields.get(1).setText(String.valueOf(port()));
            (d instanceof androidx.appcompat.app.AlertDialog
                    ? ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
                    : ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
            idle();
        }

        /** What the app sent, once it has closed the connection and its print task has reported back. */
        byte[] received() throws InterruptedException {
            for (int i = 0; i < 500 && reader.isAlive(); i++) {
                reader.join(20);
                idle();
            }
            assertFalse("the printer's connection is still open", reader.isAlive());
            Thread.sleep(100);
            idle();
            return got.toByteArray();
        }

        String text() throws InterruptedException {
            return new String(received(), StandardCharsets.ISO_8859_1);
        }

        @Override
        public void close() throws IOException {
            server.close();
        }

        private static void collect(View v, List<EditText> out) {
            if (v instanceof EditText) out.add((EditText) v);
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** A USB printer: one printer-class interface with a bulk OUT endpoint. */
    static UsbDevice usbPrinter() {
        UsbInterface itf = new UsbInterface(0, 0, "Printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        itf.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "Default", 0, 50);
        config.setInterfaces(new Parcelable[]{itf});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "Winbond", "POS58", "1.0",
                new UsbConfiguration[]{config}, "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    /** Robolectric's USB connection, keeping what the app sends to the bulk endpoint. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbLine extends ShadowUsbDeviceConnection {
        static final ByteArrayOutputStream sent = new ByteArrayOutputStream();

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            synchronized (sent) {
                sent.write(buffer, offset, length);
            }
            return length;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        static String text() {
            synchronized (sent) {
                return new String(sent.toByteArray(), StandardCharsets.ISO_8859_1);
            }
        }

        /** Everything sent, once it ends with the given bytes. */
        static byte[] until(byte[] end) throws InterruptedException {
            return Printers.until(sent, end);
        }
    }

    /** Everything a printer got, once it ends with the given bytes (the app writes from its own thread). */
    static byte[] until(ByteArrayOutputStream got, byte[] end) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            synchronized (got) {
                byte[] b = got.toByteArray();
                if (b.length >= end.length && Arrays.equals(end, Arrays.copyOfRange(b, b.length - end.length, b.length))) {
                    return b;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the printer got: " + new String(got.toByteArray(), StandardCharsets.ISO_8859_1));
    }

    /** The system print service: the names of the jobs handed to it, and the last job's adapter. */
    @Implements(PrintManager.class)
    public static class SystemPrint {
        static final List<String> jobs = new ArrayList<>();
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobs.add(printJobName);
            adapter = documentAdapter;
            return null;
        }

        /** The picture PrintHelper's adapter lays out on the page. */
        static Bitmap picture() {
            return ReflectionHelpers.getField(adapter, "mBitmap");
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
