// Stand-in written for strukpom: replaces com.anggastudio.printama.Printama, the Bluetooth thermal
// printer helper the app used (a customised build with with(Activity, Context), setLebar and
// setFontb). showPrinterList lists the paired Bluetooth devices and keeps the pick in the app's
// preferences; with(..).connect(..) opens that printer's RFCOMM (SPP) socket and the print calls
// write ESC/POS bytes to it.
package com.anggastudio.printama;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@SuppressLint("MissingPermission")
public class Printama {

    public interface OnConnectPrinter {
        /**
         * Gets the picked printer's name, or a message containing "failed" when there is nothing to pick.
         */
        void onConnectPrinter(String printerName);
    }

    public interface OnConnected {
        void onConnected(Printama printama);
    }

    public interface OnFailed {
        void onFailed(String message);
    }

    private static final String PREFS = "printama";
    private static final String KEY_PRINTER_ADDRESS = "printer_address";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final Charset TEXT_CHARSET = Charset.forName("windows-1252");

    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;
    private static final byte LF = 0x0A;

    private final Activity activity;
    private final Context context;
    private BluetoothSocket socket;
    private OutputStream outputStream;
    private OnFailed onFailed;
    private int widthDots = 384;

    private Printama(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    public static Printama with(Activity activity, Context context) {
        return new Printama(activity, context);
    }

    /**
     * A dialog with the paired Bluetooth devices; the one picked last time is drawn in activeColor.
     * The pick is saved and its name passed to the callback.
     */
    public static void showPrinterList(Activity activity, int activeColor, OnConnectPrinter onConnectPrinter) {
        BluetoothAdapter adapter = bluetoothAdapter(activity);
        if (adapter == null || !adapter.isEnabled()) {
            onConnectPrinter.onConnectPrinter("Bluetooth failed: Bluetooth is off or not available");
            return;
        }
        final List<BluetoothDevice> devices = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        try {
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded != null) {
                for (BluetoothDevice device : bonded) {
                    devices.add(device);
                    names.add(device.getName() != null ? device.getName() : device.getAddress());
                }
            }
        } catch (SecurityException e) {
            onConnectPrinter.onConnectPrinter("Bluetooth failed: permission denied");
            return;
        }
        if (devices.isEmpty()) {
            onConnectPrinter.onConnectPrinter("Printer list failed: no paired Bluetooth device");
            return;
        }

        final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        final String savedAddress = prefs.getString(KEY_PRINTER_ADDRESS, null);
        final int highlight = activity.getResources().getColor(activeColor, activity.getTheme());
        ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                boolean saved = devices.get(position).getAddress().equals(savedAddress);
                view.setTextColor(saved ? highlight : Color.DKGRAY);
                view.setTypeface(null, saved ? Typeface.BOLD : Typeface.NORMAL);
                return view;
            }
        };
        new AlertDialog.Builder(activity)
                .setTitle("Choose printer")
                .setAdapter(listAdapter, (dialog, which) -> {
                    prefs.edit().putString(KEY_PRINTER_ADDRESS, devices.get(which).getAddress()).apply();
                    onConnectPrinter.onConnectPrinter(names.get(which));
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Opens the saved printer's socket off the main thread; either callback then runs on the main thread.
     */
    public void connect(OnConnected onConnected, OnFailed onFailed) {
        this.onFailed = onFailed;
        String address = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PRINTER_ADDRESS, null);
        if (address == null) {
            onFailed.onFailed("Printer not selected");
            return;
        }
        new Thread(() -> {
            try {
                BluetoothAdapter adapter = bluetoothAdapter(this.context);
                if (adapter == null) {
                    throw new IOException("Bluetooth is not available");
                }
                BluetoothDevice device = adapter.getRemoteDevice(address);
                adapter.cancelDiscovery();
                this.socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                this.socket.connect();
                this.outputStream = this.socket.getOutputStream();
                this.outputStream.write(new byte[]{ESC, '@', ESC, 't', 16});
                this.activity.runOnUiThread(() -> onConnected.onConnected(this));
            } catch (IOException | SecurityException | IllegalArgumentException e) {
                this.closeSocket();
                this.activity.runOnUiThread(() -> onFailed.onFailed("Connection failed: " + e.getMessage()));
            }
        }).start();
    }

    /**
     * Only the width in dots is used: a wider image is scaled down to it.
     */
    public void setLebar(float widthMM, int charactersPerLine, int widthDots) {
        this.widthDots = widthDots;
    }

    public void setFontb(boolean fontB) {
        this.write(ESC, 'M', fontB ? 1 : 0);
    }

    public void setLineSpacing(int dots) {
        this.write(ESC, '3', dots);
    }

    /**
     * Plain weight and size; font B and the line spacing stay as they are.
     */
    public void normalText() {
        this.setStyle(false, false, false);
    }

    public void setBold() {
        this.setStyle(true, false, false);
    }

    public void setTall() {
        this.setStyle(false, true, false);
    }

    public void setTallBold() {
        this.setStyle(true, true, false);
    }

    public void setWide() {
        this.setStyle(false, false, true);
    }

    public void setWideBold() {
        this.setStyle(true, false, true);
    }

    public void setWideTall() {
        this.setStyle(false, true, true);
    }

    public void setWideTallBold() {
        this.setStyle(true, true, true);
    }

    public void printText(String text) {
        this.printText(0, text);
    }

    /**
     * align: -1 centre, -2 right, anything else left.
     */
    public void printText(int align, String text) {
        this.write(ESC, 'a', align == -1 ? 1 : align == -2 ? 2 : 0);
        this.write(text.getBytes(TEXT_CHARSET));
    }

    /**
     * Centred raster image (GS v 0): a pixel prints when it is dark (luminance under 128) and not
     * transparent.
     */
    public void printImage(Bitmap bitmap) {
        if (bitmap.getWidth() > this.widthDots) {
            int height = Math.max(1, bitmap.getHeight() * this.widthDots / bitmap.getWidth());
            bitmap = Bitmap.createScaledBitmap(bitmap, this.widthDots, height, true);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bytesPerRow = (width + 7) / 8;
        byte[] command = new byte[8 + bytesPerRow * height];
        command[0] = GS;
        command[1] = 'v';
        command[2] = '0';
        command[3] = 0;
        command[4] = (byte) (bytesPerRow % 256);
        command[5] = (byte) (bytesPerRow / 256);
        command[6] = (byte) (height % 256);
        command[7] = (byte) (height / 256);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int pixel = row[x];
                int luminance = (299 * Color.red(pixel) + 587 * Color.green(pixel) + 114 * Color.blue(pixel)) / 1000;
                if (Color.alpha(pixel) >= 128 && luminance < 128) {
                    command[8 + y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        this.write(ESC, 'a', 1);
        this.write(command);
    }

    public void addNewLine(int count) {
        for (int i = 0; i < count; i++) {
            this.write(LF);
        }
    }

    /**
     * The socket is closed a moment later, so the Bluetooth stack can send what it still holds.
     */
    public void close() {
        if (this.socket == null) {
            return;
        }
        new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            this.closeSocket();
        }).start();
    }

    private void setStyle(boolean bold, boolean tall, boolean wide) {
        this.write(ESC, 'E', bold ? 1 : 0);
        this.write(GS, '!', (wide ? 0x10 : 0) | (tall ? 0x01 : 0));
    }

    private void write(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        this.write(data);
    }

    /**
     * A failed write is reported once through the connect call's OnFailed; later writes are dropped.
     */
    private void write(byte[] data) {
        if (this.outputStream == null) {
            return;
        }
        try {
            this.outputStream.write(data);
        } catch (IOException e) {
            Log.e("Printama", "Write failed", e);
            this.closeSocket();
            if (this.onFailed != null) {
                this.onFailed.onFailed("Print failed: " + e.getMessage());
            }
        }
    }

    private synchronized void closeSocket() {
        this.outputStream = null;
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException e) {
                Log.e("Printama", "Close failed", e);
            }
            this.socket = null;
        }
    }

    private static BluetoothAdapter bluetoothAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }
}
