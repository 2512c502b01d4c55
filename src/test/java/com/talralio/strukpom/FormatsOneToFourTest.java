/*
 * Robolectric tests reach the four receipt screens the way a user does: through MenuActivity, the
 * sale screen, the history or the Struk list. The @Before step starts MenuActivity and waits for
 * its first-start work to finish. Each test then moves through screens with the helpers at the
 * bottom, which click views, pick dialog entries and build the next activity from the intent the
 * previous screen started. Settings are checked by reopening a screen and, in one test, by reading
 * SharedPrefManager directly. Prints go to local fakes (a LanPrinter port, a Bluetooth RFCOMM
 * pipe, the UsbLine and SystemPrint shadows), and the ESC/POS bytes they receive are parsed. Work
 * that finishes off the main thread (first start, logo loading, font scans) is awaited by loops
 * that sleep and then idle the main looper.
 */
package com.talralio.strukpom;

import static com.talralio.strukpom.Printers.usbPrinter;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.talralio.strukpom.Printers.LanPrinter;
import com.talralio.strukpom.Printers.SystemPrint;
import com.talralio.strukpom.Printers.UsbLine;
import com.talralio.strukpom.util.SharedPrefManager;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Receipt Formats 1-4 (Print1..Print4Activity), opened as the app opens them: from a sale, a history
 * record or the Struk list, after the app's first start. Run as on an Indonesian phone ("in-rID"): the screens
 * format rupiah with the default locale's currency format, whose monetary grouping the host JVM takes from it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "in-rID")
public class FormatsOneToFourTest {

    /**
     * Built fresh for every test in firstStart; fromStruk and fromSale start their navigation from
     * this screen.
     */
    private MenuActivity menu;
    /**
     * Reads the same preferences the screens write, so tests can check saved values such as the
     * Lan/Wifi address without opening a dialog.
     */
    private SharedPrefManager sp;

    /**
     * Runs forgetFileProviderRoots before the activity is built as well as after each test, so a
     * FileProvider root from an earlier test's folders is never reused.
     */
    @Before
    public void firstStart() throws Exception {
        forgetFileProviderRoots();
        // A phone's shared storage is mounted (Robolectric starts with it removed).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setup() takes the activity through create, start, resume and the first layout, the state
        // a user sees on launch.
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        sp = new SharedPrefManager(RuntimeEnvironment.getApplication());
        // The first-start work is finished once the preference read by getSpCek holds this string
        // resource.
        String persi = menu.getString(R.string.persi);
        // Advances the paused main looper's clock by two seconds so that delayed first-start
        // messages run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Waits for at most 200 rounds of 20 ms plus an idle, about four seconds, for work that
        // also finishes on other threads; the assertion below fails the test if the value never
        // arrives.
        for (int i = 0; i < 200 && !persi.equals(sp.getSpCek()); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(persi, sp.getSpCek());
    }

    /** FileProvider keeps its roots in a static cache, which outlives Robolectric's per-test folders. */
    @After
    public void forgetFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** A sale opens Format 1 with its extras; the edits are kept by back and come back on reopening. */
    @Test
    public void editAndKeep() throws Exception {
        // fromSale(0) makes a sale of 50.000 and opens the first format, so the extras below come
        // from that sale.
        Activity f1 = fromSale(0);
        // The expected date is today's, in Indonesian full-date form with a trailing space; the
        // screen spells Friday "Jum'at", so the library's "Jumat" is replaced. Only the part up to
        // the last space is compared, which leaves out the clock time.
        assertEquals(new SimpleDateFormat("EEEE, dd MMMM yyyy ", ID).format(new Date()).replace("Jumat", "Jum'at"),
                text(f1, R.id.waktu).substring(0, text(f1, R.id.waktu).lastIndexOf(' ') + 1));
        assertEquals("Pertalite", text(f1, R.id.jenis));
        // With a price of 10.000 and a purchase of 50.000, the litres below work out to 50000 /
        // 10000 = 5.
        assertEquals("10.000", text(f1, R.id.harga));
        assertEquals("50.000", text(f1, R.id.beli));
        assertEquals("5", text(f1, R.id.liter));
        assertEquals("1", text(f1, R.id.struk));

        // The steps below edit texts, hide one row, centre the header and resize the logo; the
        // reopened screen is then checked for each of these.
        click(f1, R.id.karet);
        type(f1, R.id.pom, "SPBU 34.12345");
        type(f1, R.id.b5, "Terima kasih");
        click(f1, R.id.operator_b);
        click(f1, R.id.center_b);
        slide(f1, R.id.uk, 150);
        // The screen's own back button must finish the activity; the values are checked only after
        // reopening, so they must have been saved by then.
        click(f1, R.id.back);
        assertTrue(f1.isFinishing());

        // Reopening Format 1 from the Struk list rather than from a sale shows that the saved
        // settings do not depend on sale extras.
        Activity again = fromStruk(0);
        assertEquals("SPBU 34.12345", text(again, R.id.pom));
        assertEquals("Terima kasih", text(again, R.id.b5));
        assertEquals(View.GONE, again.findViewById(R.id.tukang).getVisibility());
        assertTrue(checked(again, R.id.center_b));
        // Only the horizontal bits of the gravity are compared, so any vertical gravity the layout
        // adds does not matter.
        assertEquals(Gravity.CENTER_HORIZONTAL, ((TextView) again.findViewById(R.id.pom)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(150, ((SeekBar) again.findViewById(R.id.uk)).getProgress());
        // The uk slider value becomes the logo's layout width, so 150 on the slider gives a width
        // of 150.
        assertEquals(150, again.findViewById(R.id.logo).getLayoutParams().width);

        // Format 4 through the system back: title style, paper width and layout model
        Activity f4 = fromStruk(3);
        click(f4, R.id.karet);
        click(f4, R.id.big);
        // Picks the third entry of the list dialog opened by the big button; the reopened screen
        // shows it as "Title - Bold".
        item(2);
        click(f4, R.id.lebar_b);
        click(f4, R.id.new_b);
        ((ComponentActivity) f4).getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(f4.isFinishing());

        Activity f4b = fromStruk(3);
        assertEquals("Title - Bold", text(f4b, R.id.big));
        assertTrue(checked(f4b, R.id.lebar_b));
        // With the wide paper switch on, a separator row is 48 characters; paperSizesOfFormat4
        // checks 32 for the narrow paper.
        assertEquals(48, text(f4b, R.id.d1).length());
        assertTrue(checked(f4b, R.id.new_b));
        assertEquals(View.VISIBLE, f4b.findViewById(R.id.j7).getVisibility());
    }

    /** Format 1 (an image receipt) over Lan/Wifi: an empty address is refused, then one raster image arrives; the address is kept. */
    @Test
    public void lanWifiImage() throws Exception {
        // The local LanPrinter is closed by try-with-resources even if an assertion fails inside.
        Activity f1 = fromStruk(0);
        try (LanPrinter printer = new LanPrinter()) {
            click(f1, R.id.print);
            // Entry 2 of the first list is Lan/Wifi, and entry 0 of the second list is the paper
            // size whose raster is 48 bytes wide.
            item(2);
            item(0);
            assertEquals("", field(0).getText().toString());
            // With the address field still empty, the positive button must show a toast; the
            // dialog stays usable, because the fields are filled next and the same button pressed
            // again.
            button(DialogInterface.BUTTON_POSITIVE);
            assertEquals("Wajib di isi ...", toast());
            field(0).setText("127.0.0.1");
            field(1).setText(String.valueOf(printer.port()));
            button(DialogInterface.BUTTON_POSITIVE);
            // Returns what the printer has received over its socket once the app is done sending.
            byte[] got = printer.received();

            // The whole print must be a single left-aligned raster image between the init bytes
            // and the cut.
            int[] raster = onlyRaster(got, new byte[]{0x1B, 'a', 0});
            // 48 bytes of eight dots each give 384 dots, the print width used in the height check
            // below.
            assertEquals(48, raster[0]);
            View cetak = f1.findViewById(R.id.cetak);
            // The image is scaled to 384 dots wide and keeps the aspect ratio of the cetak view;
            // for example a 720 by 900 view gives 900 * 384 / 720 = 480 dots, with one dot of
            // rounding allowed.
            assertEquals(cetak.getHeight() * 384 / cetak.getWidth(), raster[1], 1);

            // A print that succeeds stores the address and port, and the second dialog opened
            // below must show them again.
            assertEquals("127.0.0.1", sp.getSpIp());
            assertEquals(String.valueOf(printer.port()), sp.getSpPort());
            click(f1, R.id.print);
            item(2);
            item(0);
            assertEquals("127.0.0.1", field(0).getText().toString());
            assertEquals(String.valueOf(printer.port()), field(1).getText().toString());
        }
    }

    /** Format 4 prints the sale as text. */
    @Test
    public void lanWifiText() throws Exception {
        // lanWifi prints Format 4 without a paper choice and returns the received bytes as text.
        String text = lanWifi(fromSale(3));
        // The text print must begin with the same init and code-page bytes that onlyRaster expects
        // at the start of an image print.
        assertTrue(text, text.startsWith("\u001b@\u001bt\u0010"));
        assertTrue(text, text.contains("POM MINI XXXXXX"));
        assertTrue(text, text.contains("Nama Produk: PERTALITE\n"));
        // Format 4 groups rupiah with commas after "Rp. ", unlike the dotted grouping Format 1
        // shows on screen.
        assertTrue(text, text.contains("Total Harga: Rp. 50,000\n"));
        assertTrue(text, text.contains("*POWERED BY NORTHWIND SOFT*"));
        assertTrue(text, text.contains("--------------------------------\n"));
        // The GS v 0 raster command must not appear, so the receipt goes out as text only.
        assertTrue(text, !text.contains("\u001dv0"));
    }

    /** Bluetooth 2 on Format 2: a paired printer by name on 58 mm, then "Default printer" on 80 mm. */
    @Test
    public void bluetooth2() throws Exception {
        BluetoothDevice rpp = pairedPrinter();
        Activity f2 = fromStruk(1);
        // The screen asks for Bluetooth permissions at runtime; without the grant no connection
        // would be attempted.
        allowBluetooth(f2);

        // The sink must be attached before print is clicked, so that it is already reading the
        // socket when the app writes.
        BluetoothSink sink = new BluetoothSink(rpp);
        click(f2, R.id.print);
        // Entry 1 of the first list is Bluetooth 2, and entry 0 of the next list is the 58 mm
        // paper, which the 48-byte raster below matches.
        item(1);
        item(0);
        // The device list begins with a "Default printer" entry ahead of the paired device names.
        assertEquals(Arrays.asList("Default printer", "RPP02N"), listed());
        item(1);
        // until waits for the cut bytes before onlyRaster parses the stream; 48 bytes is 384 dots
        // on 58 mm paper.
        assertEquals(48, onlyRaster(sink.until(CUT), new byte[]{0x1B, 'a', 0})[0]);

        ShadowBluetoothDevice.reset(); // the printer's next connection gets a fresh socket
        sink = new BluetoothSink(rpp);
        click(f2, R.id.print);
        item(1);
        // This time entry 1, the 80 mm paper, is chosen, then "Default printer"; 72 bytes is 576
        // dots.
        item(1);
        item(0);
        assertEquals(72, onlyRaster(sink.until(CUT), new byte[]{0x1B, 'a', 0})[0]);
    }

    /** Bluetooth 1 (Printama) on Format 4 reprinted from the history: the paired list, then the text receipt. */
    @Test
    public void bluetooth1() throws Exception {
        BluetoothDevice rpp = pairedPrinter();
        // The sale is only made so the history has a record in row 0; the Format 4 screen it opens
        // is not used.
        fromSale(3);
        click(menu, R.id.histori);
        Activity h = next(menu);
        // Opens the first history record; the two list picks that follow lead to Format 4, which
        // the PERTALITE check confirms.
        tap(h, R.id.rcv, 0);
        item(0);
        item(3);
        Activity f4 = next(h);
        assertEquals("PERTALITE", text(f4, R.id.jenis));
        allowBluetooth(f4);

        BluetoothSink sink = new BluetoothSink(rpp);
        click(f4, R.id.print);
        // Bluetooth 1 with the first entry of its next list; the device list that follows has no
        // "Default printer" entry, unlike Bluetooth 2.
        item(0);
        item(0);
        assertEquals(Arrays.asList("RPP02N"), listed());
        item(0);
        // Collects bytes until the receipt's last line and its three line feeds; ISO-8859-1 maps
        // every byte to one char, so the control bytes survive as text.
        String text = new String(sink.until("MARI GUNAKAN BBM NON SUBSIDI\"\n\n\n".getBytes(StandardCharsets.ISO_8859_1)), StandardCharsets.ISO_8859_1);
        assertTrue(text, text.startsWith("\u001b@\u001bt\u0010"));
        // ESC 3 sets the line spacing; here it is followed by the byte 0x1D as its value.
        assertTrue(text, text.contains("\u001b3\u001d"));
        assertTrue(text, text.contains("POM MINI XXXXXX\n"));
        assertTrue(text, text.contains("Nama Produk: PERTALITE\n"));
        assertTrue(text, text.contains("Rp. 50,000\n"));
        assertTrue(text, text.contains("*POWERED BY NORTHWIND SOFT*\n"));
    }

    /** USB on Format 3: the first connected printer, printed once the permission broadcast says yes. */
    @Test
    @Config(shadows = UsbLine.class)
    public void usbPrint() throws Exception {
        // sent is a static buffer in the UsbLine shadow, so it is emptied first to drop bytes left
        // by an earlier test.
        UsbLine.sent.reset();
        UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        UsbDevice printer = usbPrinter();
        // The printer is attached without permission, so choosing it must first ask for permission
        // and send nothing.
        shadowOf(usb).addOrUpdateUsbDevice(printer, false);
        Activity f3 = fromStruk(2);

        click(f3, R.id.print);
        item(3);
        // Entry 3 is USB, and entry 0 is the first connected device.
        item(0);
        assertEquals(0, UsbLine.sent.size());
        // Permission is granted in the shadow before the broadcast, so the app's check after the
        // broadcast succeeds.
        shadowOf(usb).addOrUpdateUsbDevice(printer, true);
        // setPackage makes the broadcast explicit to the app, which reaches a receiver registered
        // for this action by the screen.
        f3.sendBroadcast(new Intent("com.android.example.USB_PERMISSION").setPackage(f3.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, printer).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        // A 48-byte raster, 384 dots, after the broadcast shows that the print resumes once
        // permission is granted.
        assertEquals(48, onlyRaster(UsbLine.until(CUT), new byte[]{0x1B, 'a', 0})[0]);
    }

    /** Format 2: "PDF" hands the receipt image to the system print, "Warna" opens PrintActivity with it. */
    @Test
    @Config(shadows = SystemPrint.class)
    public void pdfAndWarna() throws Exception {
        // jobs is static in the SystemPrint shadow and keeps entries across tests, so it is
        // cleared.
        SystemPrint.jobs.clear();
        Activity f2 = fromStruk(1);
        View shot = f2.findViewById(R.id.shot);
        click(f2, R.id.print);
        // Entry 4 is "PDF", which the shadow records as a single job named after the image.
        item(4);
        assertEquals(List.of("strukpom.jpg - test print"), SystemPrint.jobs);
        assertEquals(shot.getWidth(), SystemPrint.picture().getWidth());
        assertEquals(shot.getHeight(), SystemPrint.picture().getHeight());
        // The printed picture must reach at least the right edge of the cetak view, so no part of
        // the receipt is cut off.
        assertTrue(SystemPrint.picture().getWidth() >= f2.findViewById(R.id.cetak).getRight());
        // The receipt keeps its own width on the narrow screen: a separator stays one line.
        assertEquals(1, ((TextView) f2.findViewById(R.id.d1)).getLineCount());

        click(f2, R.id.print);
        // Entry 5 is "Warna"; before starting PrintActivity the screen writes the receipt image to
        // images/image.png in the cache.
        item(5);
        Intent warna = shadowOf(f2).getNextStartedActivity();
        assertEquals(PrintActivity.class.getName(), warna.getComponent().getClassName());
        View cetak = f2.findViewById(R.id.cetak);
        Bitmap image = BitmapFactory.decodeFile(new File(f2.getCacheDir(), "images/image.png").getPath());
        // The image is exactly the size of the cetak view, unlike the PDF picture, which matches
        // the larger shot view.
        assertEquals(cetak.getWidth(), image.getWidth());
        assertEquals(cetak.getHeight(), image.getHeight());
    }

    /** Format 3: the receipt image is shared through the FileProvider and saved in both folders; Format 1 saved whole. */
    @Test
    public void shareAndSave() throws Exception {
        Activity f3 = fromSale(2);
        View shot = f3.findViewById(R.id.shot);
        click(f3, R.id.share);
        Intent chooser = shadowOf(f3).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The content URI's authority and path must match the app's FileProvider setup; the stream
        // is opened below to show that it resolves.
        assertEquals("content://com.talralio.strukpom.fileprovider/images/image.png", uri.toString());
        assertEquals("image/png", send.getType());
        // Without the read grant the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the ContentResolver goes through the FileProvider, which depends on
        // roots that forgetFileProviderRoots keeps up to date.
        try (InputStream in = f3.getContentResolver().openInputStream(uri)) {
            Bitmap shared = BitmapFactory.decodeStream(in);
            assertEquals(shot.getWidth(), shared.getWidth());
            assertEquals(shot.getHeight(), shared.getHeight());
        }

        // One save writes the same image to the app's external files folder and to the public
        // Pictures folder.
        click(f3, R.id.save);
        assertEquals("Saved to Pictures/StrukPom..", toast());
        for (File dir : new File[]{new File(f3.getExternalFilesDir(null), "strukpom"),
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "StrukPom")}) {
            // Exactly one file per folder shows that a single save writes each folder only once.
            File[] saved = dir.listFiles((d, name) -> name.startsWith("format3_") && name.endsWith(".png"));
            assertEquals(dir.toString(), 1, saved.length);
            assertEquals(shot.getHeight(), BitmapFactory.decodeFile(saved[0].getPath()).getHeight());
            assertTrue(BitmapFactory.decodeFile(saved[0].getPath()).getWidth() >= f3.findViewById(R.id.cetak).getRight());
        }

        // Format 1's receipt is wider than the screen; the saved image still holds all of it.
        Activity f1 = fromStruk(0);
        click(f1, R.id.save);
        // Only the app folder is checked for Format 1; the width check shows that the part of the
        // receipt past the screen edge was also drawn.
        File[] saved = new File(f1.getExternalFilesDir(null), "strukpom").listFiles((d, name) -> name.startsWith("format1_"));
        assertTrue(BitmapFactory.decodeFile(saved[0].getPath()).getWidth() >= f1.findViewById(R.id.cetak).getRight());
    }

    /** The store button of Format 1 opens DbpActivity for "1"; the station picked there heads the receipt. */
    @Test
    public void stationProfile() throws Exception {
        Activity f1 = fromStruk(0);
        click(f1, R.id.store);
        // peek leaves the intent in place, so next(f1) below can still take it and build
        // DbpActivity.
        Intent open = shadowOf(f1).peekNextStartedActivity();
        assertEquals(DbpActivity.class.getName(), open.getComponent().getClassName());
        // The "a" extra names the format the profile is for.
        assertEquals("1", open.getStringExtra("a"));
        Activity dbp = next(f1);

        // Calls the menu handler directly with the rp item, which opens the dialog for a new
        // profile.
        dbp.onOptionsItemSelected(new RoboMenuItem(R.id.rp));
        idle();
        dialogType(R.id.title, "SPBU 34.40115");
        dialogType(R.id.subtitle, "Jl. Merdeka 1\nTelp. 021-555");
        dialogType(R.id.footer, "Semoga selamat sampai tujuan");
        button(DialogInterface.BUTTON_POSITIVE);
        // Tapping the new row and picking entry 0 applies the profile and finishes DbpActivity.
        tap(dbp, R.id.rcv, 0);
        item(0);
        assertTrue(dbp.isFinishing());

        // Without the test passing a result back, f1 already shows the picked station.
        assertEquals("SPBU 34.40115", text(f1, R.id.pom));
        assertEquals("Jl. Merdeka 1\nTelp. 021-555", text(f1, R.id.alamat));
        assertEquals("Semoga selamat sampai tujuan", text(f1, R.id.b5));
    }

    /** Format 2: a picked photo is cropped, made black and white, saved as logo_2.jpg and shown; then aligned and sized. */
    @Test
    public void logoPickedCroppedAndSized() throws Exception {
        Activity f2 = fromStruk(1);
        ImageView logo = f2.findViewById(R.id.logo);
        File photo = new File(f2.getCacheDir(), "photo.png");
        // A 120 by 60 photo, left half dark red and right half yellow, gives a known black and
        // white result after conversion.
        Bitmap picked = Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.rgb(250, 220, 60));
        new Canvas(picked).drawRect(0, 0, 60, 60, paint(Color.rgb(150, 20, 40)));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        click(f2, R.id.logo);
        // Clicking the logo starts a picker for a result; the test answers it with the photo's
        // file URI.
        Intent pick = shadowOf(f2).getNextStartedActivityForResult().intent;
        shadowOf(f2).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
        Intent crop = shadowOf(f2).getNextStartedActivityForResult().intent;
        // Runs the real cropper with the crop intent the screen started; its default crop covers
        // the whole image, so the saved logo stays 120 wide.
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        buttonNamed(cropper, "Crop").performClick();
        assertTrue(cropper.isFinishing());
        // Passes the cropper's own result code and data back to the screen, as the framework
        // would.
        shadowOf(f2).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle();

        File saved = new File(f2.getExternalFilesDir(null), "strukpom/logo_2.jpg");
        Bitmap bw = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(120, bw.getWidth());
        // Pixel (20, 30) is in the dark red half and must turn black; (100, 30) is in the yellow
        // half and must turn white.
        assertEquals(Color.BLACK, grey(bw.getPixel(20, 30)));
        assertEquals(Color.WHITE, grey(bw.getPixel(100, 30)));
        // The logo view loads the new file off the main thread; this waits up to 300 rounds of 10
        // ms until a bitmap shows white at 90% of its width.
        for (int i = 0; i < 300 && !(logo.getDrawable() instanceof BitmapDrawable && grey(shown(logo, 0.9f)) == Color.WHITE); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(Color.WHITE, grey(shown(logo, 0.9f)));
        assertEquals(Color.BLACK, grey(shown(logo, 0.1f)));

        click(f2, R.id.karet);
        // A ut value of 0 aligns the logo to the start.
        slide(f2, R.id.ut, 0);
        assertEquals(Gravity.START, ((LinearLayout.LayoutParams) logo.getLayoutParams()).gravity);
        slide(f2, R.id.uk, 100);
        assertEquals(100, logo.getLayoutParams().width);
        // With a width of 100 the height follows the 2:1 shape of the 120 by 60 logo: 100 * 60 /
        // 120 = 50.
        assertEquals(50, logo.getLayoutParams().height);

        // Format 4 prints a logo narrowed to 100 dp with white, not black, beside it
        Activity f4 = fromStruk(3);
        click(f4, R.id.karet);
        // Turns on Format 4's logo, then waits for its picture, because the print is made from
        // what is shown.
        click(f4, R.id.logo_b);
        logoShown(f4);
        slide(f4, R.id.uk, 100);
        String printed = lanWifi(f4);
        // GS v 0 is followed by m, xL, xH, yL and yH, so the data starts 8 chars after the match;
        // a 0 there means the first eight dots of the top row are white.
        assertEquals(0, printed.charAt(printed.indexOf("\u001dv0") + 8));
    }

    /**
     * Format 2's font menu applies a built-in font; "Lainnya" lists the fonts folder in FontActivity, whose pick
     * sets the receipt in that font. From Format 3, FontActivity deletes it.
     */
    @Test
    public void fontsBuiltInAndPicked() throws Exception {
        // The fonts folder under the app's external files is the folder that FontActivity lists.
        File fonts = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "fonts");
        fonts.mkdirs();
        File sans = new File(fonts, "DejaVuSans.ttf");
        // Copies a real TrueType font from the host machine; the test needs that file to exist
        // there.
        Files.copy(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").toPath(), sans.toPath());

        Activity f2 = fromStruk(1);
        TextView jenis = f2.findViewById(R.id.jenis);
        Typeface before = jenis.getTypeface();
        click(f2, R.id.karet);
        click(f2, R.id.tes);
        // The list ends with "Lainnya", and entry 3 opens FontActivity.
        assertEquals(Arrays.asList("Enol Reguler", "Enol Strip", "Enol Dot", "Lainnya"), listed());
        item(1);
        assertNotSame(before, jenis.getTypeface());
        // Entry 1 sets a font in which four narrow and four wide letters measure the same.
        assertEquals(jenis.getPaint().measureText("iiii"), jenis.getPaint().measureText("MMMM"), 0.01);

        click(f2, R.id.tes);
        item(3);
        Intent open = shadowOf(f2).peekNextStartedActivity();
        assertEquals(FontActivity.class.getName(), open.getComponent().getClassName());
        // As with the station profile, the "a" extra carries the format number.
        assertEquals("2", open.getStringExtra("a"));
        Activity font = next(f2);
        assertEquals("DejaVuSans.ttf", fontRow(font));
        tap(font, R.id.rcv, 0);
        assertEquals(Arrays.asList("Pilih", "Hapus"), listed());
        item(0);
        assertTrue(font.isFinishing());
        // The picked font is proportional: "iiii" is less than half the width of "MMMM", which the
        // fixed-width font above did not allow.
        assertTrue(jenis.getPaint().measureText("iiii") < jenis.getPaint().measureText("MMMM") / 2);

        Activity f3 = fromStruk(2);
        click(f3, R.id.karet);
        click(f3, R.id.tes);
        item(3);
        font = next(f3);
        assertEquals("DejaVuSans.ttf", fontRow(font));
        tap(font, R.id.rcv, 0);
        // Entry 1, "Hapus", asks for confirmation first; the positive button deletes the file.
        item(1);
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Hapus...", toast());
        assertTrue(!sans.exists());
        // The list is refreshed after the deletion; this waits up to one second for it to become
        // empty.
        for (int i = 0; i < 100 && ((RecyclerView) font.findViewById(R.id.rcv)).getAdapter().getItemCount() > 0; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(0, ((RecyclerView) font.findViewById(R.id.rcv)).getAdapter().getItemCount());
    }

    /** Removing the watermark asks for a rewarded ad; none fills here, so the app's toast shows and the credit stays. */
    @Test
    public void watermarkRemovalAsksForAnAd() throws Exception {
        Activity f4 = fromStruk(3);
        click(f4, R.id.hapus);
        // The question is the standard message view of an AlertDialog.
        assertEquals("Tonton video iklan untuk menghapus watermark ?", dialogText(android.R.id.message));
        button(DialogInterface.BUTTON_POSITIVE);
        // With no ad loaded, agreeing only shows a connection toast.
        assertEquals("Cek koneksi internet anda.", toast());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        // The credit line and its remove button stay visible, because no reward was earned.
        assertTrue(f4.findViewById(R.id.kredit).isShown());
        assertTrue(f4.findViewById(R.id.hapus).isShown());
    }

    // ---------------------------------------------------------------- rules

    /** Formats 2 and 3 keep their own spSet entries: sliders, switches and texts come back; one does not touch the other. */
    @Test
    public void settingsOfFormats2And3KeptAndRestored() throws Exception {
        Activity f2 = fromStruk(1);
        click(f2, R.id.karet);
        // The three sliders are set to distinct values, so a mix-up between them on restore would
        // show.
        slide(f2, R.id.jar, 60);
        slide(f2, R.id.jar2, 40);
        slide(f2, R.id.st, 20);
        click(f2, R.id.odo_b);
        type(f2, R.id.shift, "3");
        // Format 2's own back button saves its entries before Format 3 is opened.
        click(f2, R.id.back);

        Activity f3 = fromStruk(2);
        click(f3, R.id.karet);
        click(f3, R.id.nopol_b);
        click(f3, R.id.logo_b);
        type(f3, R.id.pom, "SPBU TIGA");
        ((ComponentActivity) f3).getOnBackPressedDispatcher().onBackPressed();
        idle();

        f2 = fromStruk(1);
        assertEquals(60, ((SeekBar) f2.findViewById(R.id.jar)).getProgress());
        assertEquals(40, ((SeekBar) f2.findViewById(R.id.jar2)).getProgress());
        assertEquals(20, ((SeekBar) f2.findViewById(R.id.st)).getProgress());
        // tt shows "2" after reopening with these settings.
        assertEquals("2", text(f2, R.id.tt));
        // odo_b was clicked once above and comes back unchecked, so it was on by default.
        assertTrue(!checked(f2, R.id.odo_b));
        assertEquals(View.GONE, f2.findViewById(R.id.hp).getVisibility());
        assertEquals("3", text(f2, R.id.shift));
        // Format 3's header text was changed to "SPBU TIGA", but Format 2 still shows the default
        // one, so the two formats keep separate entries.
        assertEquals("POM MINI XXXXXX", text(f2, R.id.pom));

        f3 = fromStruk(2);
        assertTrue(!checked(f3, R.id.nopol_b));
        assertEquals(View.GONE, f3.findViewById(R.id.nopol).getVisibility());
        assertTrue(!checked(f3, R.id.logo_b));
        assertEquals(View.GONE, f3.findViewById(R.id.logo).getVisibility());
        assertEquals("SPBU TIGA", text(f3, R.id.pom));

        // Format 2 opened with its logo off: resizing the hidden logo leaves it visible when switched on
        click(f2, R.id.karet);
        click(f2, R.id.logo_b);
        click(f2, R.id.back);
        f2 = fromStruk(1);
        click(f2, R.id.karet);
        slide(f2, R.id.uk, 200);
        click(f2, R.id.logo_b);
        // A zero height here would mean the resize while hidden left the logo collapsed when it
        // was switched on.
        assertNotEquals(0, f2.findViewById(R.id.logo).getLayoutParams().height);
    }

    /** Format 4's paper switch: 80 mm prints 48-character rows, 58 mm 32. */
    @Test
    public void paperSizesOfFormat4() throws Exception {
        Activity f4 = fromStruk(3);
        click(f4, R.id.karet);
        click(f4, R.id.lebar_b);
        // The l62 row has the same character count that is printed as a separator row.
        assertEquals(48, text(f4, R.id.l62).length());
        String wide = lanWifi(f4);
        assertTrue(wide, wide.contains("-".repeat(48) + "\n"));

        click(f4, R.id.lebar_b);
        assertEquals(32, text(f4, R.id.l62).length());
        String narrow = lanWifi(f4);
        assertTrue(narrow, narrow.contains("-".repeat(32) + "\n"));
        // No run of 33 dashes shows that the narrow print does not keep any 48-dash row from the
        // wide setting.
        assertTrue(narrow, !narrow.contains("-".repeat(33)));
    }

    /** The sale's extras as MainActivity sends them: Indonesian dates, padded times, rupiah grouped with dots. */
    @Test
    public void extrasFormatting() throws Exception {
        // The extras are given as raw numbers and an unpadded date, as MainActivity sends them, so
        // each format's own formatting is tested.
        Intent sale = new Intent(RuntimeEnvironment.getApplication(), Print1Activity.class)
                .putExtra("no", "12").putExtra("waktu", "Kamis, 5/3/2026 9:7:05").putExtra("jenis", "Pertamax")
                .putExtra("harga", "1234567").putExtra("beli", "20000").putExtra("bayar", "50000").putExtra("plat", "b 1234 xy")
                .putExtra("odo", "12000").putExtra("liter", "1.444").putExtra("shift", "2").putExtra("pompa", "3")
                .putExtra("selang", "4").putExtra("operator", "Budi").putExtra("subsidi", "0");

        Activity f1 = open(sale, Print1Activity.class);
        // Format 1 pads the day and names the month, "5/3/2026" becoming "05 Maret 2026", but
        // leaves the time "9:7:05" as sent.
        assertEquals("Kamis, 05 Maret 2026 9:7:05", text(f1, R.id.waktu));
        assertEquals("1.234.567", text(f1, R.id.harga));
        assertEquals("20.000", text(f1, R.id.beli));
        assertEquals("1.444", text(f1, R.id.liter));
        assertEquals("b 1234 xy", text(f1, R.id.plat));
        assertEquals("4", text(f1, R.id.selang));
        // A two-digit day and month and a 21-hour time pass through unchanged apart from the month
        // name.
        assertEquals("Rabu, 11 Desember 2024 21:30:05",
                text(open(new Intent(sale).putExtra("waktu", "Rabu, 11/12/2024 21:30:05"), Print1Activity.class), R.id.waktu));

        Activity f2 = open(sale, Print2Activity.class);
        // Format 2 pads every part: "5/3/2026 9:7:05" becomes "05/03/2026 09:07:05".
        assertEquals("05/03/2026 09:07:05", text(f2, R.id.waktu));
        assertEquals("PERTAMAX", text(f2, R.id.jenis));
        assertEquals("Rp. 1,234,567", text(f2, R.id.harga));
        assertEquals("Rp. 20,000", text(f2, R.id.beli));
        assertEquals("50,000", text(f2, R.id.c2));
        // Purchase 20,000 minus payment 50,000 gives -30,000; Format 2 shows the sign.
        assertEquals("-30,000", text(f2, R.id.c12));
        assertTrue(f2.findViewById(R.id.c12).isShown());
        assertEquals("(L) 1.444", text(f2, R.id.liter));
        assertEquals("B 1234 XY", text(f2, R.id.plat));

        Activity f4 = open(sale, Print4Activity.class);
        assertEquals("05/03/2026 09:07:05", text(f4, R.id.waktu));
        assertEquals("Rp. 50,000", text(f4, R.id.c2));
        // Format 4 shows the same difference without its sign, 30,000, with change_b already on.
        assertEquals("Rp. 30,000", text(f4, R.id.c12));
        assertTrue(checked(f4, R.id.change_b));
        click(f4, R.id.karet);
        click(f4, R.id.new_b);
        // The new layout model writes the date year first, and the litres below with two decimals,
        // so 1.444 becomes 1.44.
        assertEquals("2026-03-05 09:07:05", text(f4, R.id.waktu));
        assertEquals("(L) 1.44", text(f4, R.id.liter));
    }

    // ---------------------------------------------------------------- helpers

    private Activity fromStruk(int n) throws Exception {
        // Row n of the Struk list opens Format n+1.
        click(menu, R.id.struk);
        Activity struk = next(menu);
        tap(struk, R.id.rcv, n);
        return next(struk);
    }

    /** A sale of 50.000 of the first product, then Proses and Format n+1. */
    private Activity fromSale(int n) throws Exception {
        click(menu, R.id.pom);
        Activity main = next(menu);
        // Row 6 of the purchase list stands for the sale of 50.000 that editAndKeep checks.
        tap(main, R.id.rBeli, 6);
        click(main, R.id.proses);
        // Confirmation dialogs without a list are accepted one after another until the list dialog
        // of formats comes up, so this works however many confirmations the sale asks for.
        while (ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() == null) {
            button(DialogInterface.BUTTON_POSITIVE);
        }
        item(n);
        return next(main);
    }

    /**
     * Used only for the Indonesian day and month names in the expected date.
     */
    private static final Locale ID = new Locale("in", "ID");

    /**
     * Checks that bytes are: printer init, the alignment, ONE GS v 0 raster, the feed and cut.
     * Returns its width in bytes and its height in dots.
     */
    private static int[] onlyRaster(byte[] b, byte[] align) {
        // ESC @ resets the printer and ESC t 16 selects a code page; both must open every print.
        byte[] head = {0x1B, '@', 0x1B, 't', 16};
        int at = head.length + align.length;
        assertArrayEquals(head, Arrays.copyOfRange(b, 0, head.length));
        assertArrayEquals(align, Arrays.copyOfRange(b, head.length, at));
        // GS v 0 with m = 0 is the normal-size raster command; the 4 bytes after it are the width
        // and height.
        assertArrayEquals(new byte[]{0x1D, 'v', '0', 0}, Arrays.copyOfRange(b, at, at + 4));
        // Width and height are little-endian pairs: xL + 256 * xH. For example bytes 48, 0 give 48
        // bytes, which is 384 dots.
        int w = (b[at + 4] & 0xff) + 256 * (b[at + 5] & 0xff);
        int h = (b[at + 6] & 0xff) + 256 * (b[at + 7] & 0xff);
        // The image has w * h data bytes; whatever follows must be exactly the feed and cut, so a
        // second raster or stray text fails the check.
        int end = at + 8 + w * h;
        assertArrayEquals(CUT, Arrays.copyOfRange(b, end, b.length));
        int black = 0;
        for (int i = at + 8; i < end; i++) {
            black += Integer.bitCount(b[i] & 0xff);
        }
        // More set bits than data bytes, on average more than one black dot in eight, rules out an
        // empty image; for example 48 by 480 needs over 23040 black dots.
        assertTrue("blank image", black > w * h);
        return new int[]{w, h};
    }

    /**
     * ESC d 3 feeds three lines, then GS V 66 0 is a feed-and-cut; every print in these tests ends
     * with these bytes.
     */
    private static final byte[] CUT = {0x1B, 'd', 3, 0x1D, 'V', 66, 0};

    /** One paired printer, RPP02N, with Bluetooth on. */
    private static BluetoothDevice pairedPrinter() {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        // The app lists paired devices only with the adapter enabled.
        shadowOf(adapter).setEnabled(true);
        // The address is never asserted; the tests find the device by its name in the list.
        BluetoothDevice rpp = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(rpp).setName("RPP02N");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(rpp)));
        return rpp;
    }

    /** Answers "Allow" to each Bluetooth permission the screen asks for. */
    private static void allowBluetooth(Activity a) {
        Object last = null;
        ShadowActivity.PermissionsRequest r;
        // Stops when no request is pending or the same request object is still the latest, so a
        // screen that asks once is not answered again in an endless loop.
        while ((r = shadowOf(a).getLastRequestedPermission()) != null && r != last) {
            last = r;
            // Grants the permissions in the shadow application as well, so later checks by the app
            // also see them granted.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(r.requestedPermissions);
            // Only one grant result is passed even when several permissions are asked for
            // together.
            a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            idle();
        }
    }

    /** What the app writes to the printer's RFCOMM socket (Robolectric gives every device the same one). */
    private static class BluetoothSink {
        /**
         * Filled by the reader thread and read by until on the test thread; writes happen under
         * got's monitor.
         */
        final ByteArrayOutputStream got = new ByteArrayOutputStream();

        BluetoothSink(BluetoothDevice device) throws Exception {
            // The UUID is the serial-port service UUID. Whatever the app writes to this socket
            // comes out of the pipe returned here.
            PipedInputStream in = shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
            Thread t = new Thread(() -> {
                byte[] buf = new byte[8192];
                int n;
                try {
                    // Ends when read reports no more data; an IOException from a closed pipe also
                    // ends it quietly.
                    while ((n = in.read(buf)) > 0) {
                        synchronized (got) {
                            got.write(buf, 0, n);
                        }
                    }
                } catch (IOException ignored) {
                }
            });
            // A daemon thread does not keep the JVM alive if a pipe never closes.
            t.setDaemon(true);
            t.start();
        }

        /** Everything sent, once it ends with the given bytes. */
        byte[] until(byte[] end) throws InterruptedException {
            // Printers.until works on the same buffer the thread keeps filling, which lets it wait
            // for more bytes.
            return Printers.until(got, end);
        }
    }

    /**
     * Runs the messages already due on the paused main looper without moving its clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The casts to the activity class are unchecked; a started intent for a screen that is not an
     * activity would fail at run time.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from) throws Exception {
        // Takes the last activity the screen started and removes it from the shadow's queue, so
        // each intent is built only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The screen is built with the started intent, so its extras reach it as they would on a
        // device.
        T a = (T) Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        // Waits for a visible logo, so tests that take a picture or print the logo see it drawn.
        logoShown(a);
        return a;
    }

    /** Glide loads the logo off the main thread: waits until a visible logo has its picture. */
    private static void logoShown(Activity a) throws InterruptedException {
        View logo = a.findViewById(R.id.logo);
        // Gives up silently after 200 rounds of 10 ms; a screen with no logo view, or a hidden
        // one, returns at once.
        for (int i = 0; i < 200 && logo instanceof ImageView && logo.isShown() && ((ImageView) logo).getDrawable() == null; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * Builds a screen straight from a sale intent, skipping the menus; used to test extras
     * formatting.
     */
    private static Activity open(Intent intent, Class<? extends Activity> screen) throws Exception {
        // Copies the intent before pointing it at the screen, so one sale intent can open several
        // formats.
        Activity a = Robolectric.buildActivity(screen, new Intent(intent).setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
        idle();
        logoShown(a);
        return a;
    }

    /** Prints Format 4 (which asks no paper size) over Lan/Wifi to a local printer; gives back what it got, as text. */
    private String lanWifi(Activity a) throws Exception {
        try (LanPrinter printer = new LanPrinter()) {
            click(a, R.id.print);
            item(2);
            // Without a paper choice, Format 4 sends right after the Lan/Wifi entry; answer
            // completes the dialog step for the already-saved address.
            printer.answer();
            return printer.text();
        }
    }

    /**
     * Every action helper idles after it, so the effects of a click are in place before the next
     * assertion.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A finger tap on row pos of a RecyclerView, as RecyclerTouchListener sees it. */
    private static void tap(Activity a, int rvId, int pos) {
        RecyclerView rv = a.findViewById(rvId);
        rv.scrollToPosition(pos);
        idle();
        // Measures at most 1080 by 1920 and lays out at the current bounds, so the row has a view
        // holder with a real size before the touch.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
        View row = rv.findViewHolderForAdapterPosition(pos).itemView;
        // Taps the middle of the row, where a listener that looks up the child under the finger
        // finds this row.
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        // The up event follows the down by 50 ms, short enough to count as a tap and not a long
        // press.
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        rv.dispatchTouchEvent(down);
        rv.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        idle();
    }

    /**
     * The dialog may come from the AndroidX or the framework AlertDialog class; both expose the
     * list the same way.
     */
    private static ListView list() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog ? ((AlertDialog) d).getListView() : ((android.app.AlertDialog) d).getListView();
    }

    /** Picks entry n of the latest list dialog. */
    private static void item(int n) {
        // Position and id are both n; the view is null because the screens' listeners use only the
        // position.
        list().performItemClick(null, n, n);
        idle();
    }

    /**
     * Reads each adapter entry's string form, giving the entry labels as shown.
     */
    private static List<String> listed() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            out.add(String.valueOf(list().getAdapter().getItem(i)));
        }
        return out;
    }

    /**
     * Presses a button of the latest dialog; it must be an AndroidX AlertDialog.
     */
    private static void button(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getButton(which).performClick();
        idle();
    }

    /**
     * setText fires text watchers, so screens that save on change do so here.
     */
    private static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
        idle();
    }

    /**
     * Reads the checked state of any switch or check box.
     */
    private static boolean checked(Activity a, int id) {
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    /** Drags a slider to v: the screens act when the finger is lifted. */
    private static void slide(Activity a, int id, int v) {
        SeekBar bar = a.findViewById(id);
        // setProgress alone does not count as a user drag; onStopTrackingTouch is called by hand
        // below.
        bar.setProgress(v);
        ((SeekBar.OnSeekBarChangeListener) a).onStopTrackingTouch(bar);
        // Runs the pre-draw listeners, which can change sizes and positions before the assertions
        // read them.
        a.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnPreDraw();
        idle();
    }

    /**
     * Reads a text view inside the latest dialog by id.
     */
    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * Fills a field of the latest dialog without idling; the positive button pressed next does the
     * idle.
     */
    private static void dialogType(int id, String s) {
        ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).setText(s);
    }

    /**
     * A paint in one solid colour, for drawing the test photo.
     */
    private static Paint paint(int color) {
        Paint p = new Paint();
        p.setColor(color);
        return p;
    }

    /** A JPEG pixel rounded to black or white, or itself when it is neither. */
    private static int grey(int px) {
        int r = Color.red(px), g = Color.green(px), b = Color.blue(px);
        // JPEG compression shifts colours a little, so near-black and near-white are accepted: for
        // example (30, 35, 20) gives BLACK and (230, 220, 250) gives WHITE, while (150, 20, 40) is
        // returned as it is.
        if (r < 40 && g < 40 && b < 40) return Color.BLACK;
        if (r > 215 && g > 215 && b > 215) return Color.WHITE;
        return px;
    }

    /** The pixel the ImageView shows at x (a fraction of its picture's width), half way down. */
    private static int shown(ImageView v, float x) {
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        // For x = 0.9 on a 120-wide bitmap this reads column 108 on the middle row.
        return b.getPixel((int) (b.getWidth() * x), b.getHeight() / 2);
    }

    /**
     * findViewsWithText matches text that contains the label, ignoring case; the first match is
     * taken.
     */
    private static View buttonNamed(Activity a, String label) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** The single font FontActivity lists, once its folder scan has come back. */
    private static String fontRow(Activity font) throws InterruptedException {
        RecyclerView rcv = font.findViewById(R.id.rcv);
        // Waits up to one second for the folder scan to fill the adapter; exactly one entry is
        // then required.
        for (int i = 0; i < 100 && rcv.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(1, rcv.getAdapter().getItemCount());
        rcv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        // Laying out at the origin at the measured size creates the holder for row 0 so its title
        // can be read.
        rcv.layout(0, 0, rcv.getMeasuredWidth(), rcv.getMeasuredHeight());
        return ((TextView) rcv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title)).getText().toString();
    }

    /** The n-th text field of the latest dialog. */
    private static EditText field(int n) {
        List<EditText> found = new ArrayList<>();
        // The walk goes depth first, so n counts the text fields in layout order.
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), found);
        return found.get(n);
    }

    /**
     * Descends only into view groups; an EditText's own children, if any, are not searched.
     */
    private static void collect(View v, List<EditText> out) {
        if (v instanceof EditText) {
            out.add((EditText) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /**
     * The latest toast's text from Robolectric's shadow, whichever screen showed it.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
