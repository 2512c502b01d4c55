/*
 * Drives the app's receipt screens for formats 5 to 8 (Print6, Print11, Print12 and Print13
 * activities) under Robolectric, opening each through the same intents the struk list, the history
 * list or a sale on MainActivity would start. The tests then check the filled fields, the settings
 * saved into spSet, and the bytes or jobs that reach each printer path. firstStart empties every
 * static capture buffer and waits for MenuActivity's first start before any test runs, so all
 * tests see the same prefs. Per-method @Config installs shadows that collect Bluetooth socket
 * output, answer USB permission requests and record Printama paper widths. The private helpers
 * drive dialogs, taps and the paused main looper.
 */
package com.talralio.strukpom;

import static com.talralio.strukpom.Printers.usbPrinter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Environment;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.anggastudio.printama.Printama;
import com.talralio.strukpom.Printers.LanPrinter;
import com.talralio.strukpom.Printers.SystemPrint;
import com.talralio.strukpom.Printers.UsbLine;
import com.talralio.strukpom.util.SharedPrefManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Format 5 to 8 (Print6, Print11, Print12, Print13) as the app opens them, after the app's first
 * start; and the unreached Print8 and Print9. The printer stand-ins are configured on the printing
 * tests only: a class-wide @Config would give every test its own class loader, and OpenCV's natives
 * (the logo test) load in one class loader per JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class FormatsFiveToEightTest {

    /**
     * The one Robolectric application, used for system services, prefs, cache and external folders
     * in every test and helper.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built only after MenuActivity's first start, so it reads the prefs that start wrote.
     */
    private SharedPrefManager prefs;

    @Before
    public void firstStart() throws Exception {
        BluetoothPrinter.sink.reset();
        BluetoothPrinter.socket = null;
        UsbLine.sent.reset();
        SystemPrint.jobs.clear();
        PaperWidths.given.clear();
        // FileProvider keeps the roots it resolved in a static cache, which outlives each test's data folder.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Print11Activity keeps its font pick and bold state in static fields, which would
        // otherwise carry a font chosen in one test into the next.
        Print11Activity.fn = 0;
        Print11Activity.cfile = null;
        Print11Activity.bold = false;
        // External storage must read as mounted, or the external files folder and the public
        // Pictures folder used by the save test would not be available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Granted up front so no Bluetooth permission prompt interrupts the print dialogs.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // The first start runs from MenuActivity's setup, which writes the settings every receipt
        // screen later reads.
        Robolectric.buildActivity(MenuActivity.class).setup();
        prefs = new SharedPrefManager(app);
        String persi = app.getString(R.string.persi);
        // Some of the first-start work finishes later, so the looper is advanced and then polled
        // until spCek holds the app's persi string, for up to about 10 seconds in waitFor.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        waitFor(() -> persi.equals(prefs.getSpCek()));
    }

    // Edits are saved into spSet[4] by the back button and shown again on reopening.
    @Test
    public void format5KeepsItsEditsAfterBack() throws Exception {
        // List position 4 is Format 5, because the struk list counts from zero.
        Print6Activity screen = open(fromStrukList(4));
        type(screen, R.id.pom, "SPBU 34.12345");
        type(screen, R.id.footer, "TERIMA KASIH");
        // Turning nopol_b off is later read back as nopol_r false, and on reopening as a hidden
        // handap row.
        screen.findViewById(R.id.nopol_b).performClick();
        screen.findViewById(R.id.center_b).performClick();
        // The on-screen back button is what writes the edits to spSet; the finishing check shows
        // it also closed the screen.
        click(screen, R.id.back);
        assertTrue(screen.isFinishing());

        // spSet is a JSON array with one object per list position, so object 4 belongs to Format
        // 5.
        JSONObject saved = new JSONArray(prefs.getSpSet()).getJSONObject(4);
        assertEquals("SPBU 34.12345", saved.getString("title"));
        assertFalse(saved.getBoolean("nopol_r"));
        assertTrue(saved.getBoolean("tengah"));

        Print6Activity again = open(fromStrukList(4));
        assertEquals("SPBU 34.12345", text(again, R.id.pom));
        assertEquals("TERIMA KASIH", text(again, R.id.footer));
        assertFalse(((CompoundButton) again.findViewById(R.id.nopol_b)).isChecked());
        assertEquals(View.GONE, again.findViewById(R.id.handap).getVisibility());
        assertTrue(((CompoundButton) again.findViewById(R.id.center_b)).isChecked());
        assertEquals(Gravity.CENTER_HORIZONTAL, ((EditText) again.findViewById(R.id.footer)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    // A sale's extras fill the receipt of Format 5.
    @Test
    public void saleFillsFormat5() {
        Intent intent = sale("Format 5");
        // The sale's format dialog must route "Format 5" to Print6Activity, not to an activity
        // named after the format number.
        assertEquals(Print6Activity.class.getName(), intent.getComponent().getClassName());
        Print6Activity screen = open(intent);
        assertEquals(intent.getStringExtra("no"), text(screen, R.id.struk));
        assertEquals("PERTALITE", text(screen, R.id.grade));
        assertEquals("10000", text(screen, R.id.price));
        assertEquals("50000", text(screen, R.id.amount));
        assertEquals("5", text(screen, R.id.volume));
        assertEquals("B 1234 XY", text(screen, R.id.nopol));
        assertEquals("2", text(screen, R.id.pompa));
        // waktu passes year, month, day, hour and minute in that order, so %3$ is the day and %1$
        // the year here.
        assertEquals(waktu(intent, "%3$02d/%2$02d/%1$d                 %4$02d:%5$02d"), text(screen, R.id.waktu));
        // Hour 0 and minute 0 get their leading zero as 1 to 9 do.
        screen = open(intent.putExtra("waktu", "Senin, 5/1/2026 0:0:05"));
        assertEquals("05/01/2026                 00:00", text(screen, R.id.waktu));
    }

    // Rule: the record reprinted from the history gets each format's own formatting.
    @Test
    public void historyRecordFillsFormats6To8WithTheirFormatting() {
        // This sale creates the record that fromHistory later taps as row 0; its intent is kept
        // only to compare the waktu extra.
        Intent sold = sale("Format 8");
        for (String format : new String[]{"Format 6", "Format 7"}) {
            Activity screen = open(fromHistory(format));
            assertEquals(waktu(sold, "%3$02d/%2$02d/%1$d %4$02d:%5$02d:%6$02d"), text(screen, R.id.waktu));
            assertEquals("PERTALITE", text(screen, R.id.jenis));
            assertEquals("5.00 liter", text(screen, R.id.liter));
            assertEquals("10,000", text(screen, R.id.z1));
            // The second value is right-aligned in a field six characters wide, so zero shows
            // after five spaces.
            assertEquals("     0", text(screen, R.id.z2));
            assertEquals("10,000", text(screen, R.id.harga));
            assertEquals("50,000", text(screen, R.id.beli));
            assertEquals("100,000", text(screen, R.id.c2));
            // The change row is the purchase minus the payment: 50,000 bought and 100,000 paid
            // give -50,000, and the row must be visible when negative.
            assertEquals("-50,000", text(screen, R.id.c12));
            assertTrue(screen.findViewById(R.id.c12).isShown());
            assertEquals("B 1234 XY", text(screen, R.id.plat));
            assertEquals("3", text(screen, R.id.shift));
        }
        Print13Activity screen = open(fromHistory("Format 8"));
        String[] bulan = {"Januari", "Februari", "Maret", "April", "Mei", "Juni", "Juli", "Agustus", "September", "Oktober", "November", "Desember"};
        // The weekday is the text before the first comma, with any apostrophes removed.
        String hari = sold.getStringExtra("waktu").split(",")[0].replace("'", "");
        // Format 8 spells out the month: month 1 maps to bulan[0], "Januari". The day keeps two
        // digits, hour and minute have no leading zero, and seconds keep two digits.
        assertEquals(hari + ", " + waktu(sold, "%3$02d ") + bulan[Integer.parseInt(waktu(sold, "%2$d")) - 1] + waktu(sold, " %1$d %4$d:%5$d:%6$02d"),
                text(screen, R.id.waktu));
        assertEquals("5.00", text(screen, R.id.volume));
        // The comma becomes a dot before comparing, so the check holds whichever grouping
        // separator the screen used.
        assertEquals("10.000", text(screen, R.id.price).replace(',', '.'));
        assertEquals("50.000", text(screen, R.id.total).replace(',', '.'));
        assertEquals("B 1234 XY", text(screen, R.id.nopol));
        assertEquals("12345", text(screen, R.id.odo));
        assertEquals("2", text(screen, R.id.pompa));
        assertEquals("1", text(screen, R.id.selang));
    }

    // Lan/Wifi on a text screen: IP and port are asked and kept, the receipt text reaches the printer.
    @Test
    public void format8PrintsOverLanWifi() throws Exception {
        // Position 7 is Format 8, the entry the first start adds to spSet.
        Print13Activity screen = open(fromStrukList(7));
        type(screen, R.id.pom, "SPBU 34.999");
        // try-with-resources closes the LAN listener even when an assertion fails.
        try (LanPrinter printer = new LanPrinter()) {
            click(screen, R.id.print);
            item("Lan/Wifi");
            item("58 mm");
            // Both dialog picks come first, and only then is the connection answered and read.
            printer.answer();
            String printed = printer.text();
            assertTrue(printed, printed.contains("SPBU 34.999"));
            assertTrue(printed, printed.contains("No. Nota    : 000001"));
            assertTrue(printed, printed.contains("*POWERED BY ACME STUDIO*"));
            // The address and port the app connected to are saved in prefs and must match the
            // local listener's.
            assertEquals("127.0.0.1", prefs.getSpIp());
            assertEquals(String.valueOf(printer.port()), prefs.getSpPort());
        }
    }

    // Lan/Wifi on the image screen: the receipt goes as a raster image 384 dots (48 bytes) wide.
    @Test
    public void format6PrintsItsImageOverLanWifi() throws Exception {
        Print11Activity screen = open(fromStrukList(5));
        try (LanPrinter printer = new LanPrinter()) {
            click(screen, R.id.print);
            item("Lan/Wifi");
            item("58 mm");
            printer.answer();
            // 384 dots at 8 dots per byte gives the 48-byte raster row expected on 58 mm paper.
            assertEquals(48, rasterWidthBytes(printer.received()));
        }
    }

    // "Bluetooth 2" prints Format 7 with its logo over ESC/POS to the paired printer picked.
    @Test
    @Config(shadows = {BluetoothPrinter.class, UsbPermission.class, UsbLine.class, SystemPrint.class, PaperWidths.class},
            instrumentedPackages = "com.anggastudio.printama")
    public void format7PrintsOverBluetooth2() throws Exception {
        // The printer picker lists bonded devices, so one must be paired before printing.
        pairPrinter();
        Print12Activity screen = open(fromStrukList(6));
        // With lebar_b toggled, the logo receipt goes out 72 bytes wide, which is 576 dots.
        screen.findViewById(R.id.lebar_b).performClick();
        click(screen, R.id.print);
        item("Bluetooth 2");
        item("RPP02N");
        // Returns only after the app has closed the socket, so the whole receipt is in the sink.
        byte[] bytes = printedOverBluetooth();
        // ISO-8859-1 turns each byte into exactly one char, so binary ESC/POS commands survive and
        // text can still be searched.
        String printed = new String(bytes, StandardCharsets.ISO_8859_1);
        assertTrue(printed, printed.contains("POM MINI XXXXXX"));
        assertTrue(printed, printed.contains("TERIMA KASIH"));
        assertEquals(72, rasterWidthBytes(bytes));
    }

    // "Bluetooth 1" (Printama) on a text screen prints the two-column rows 48 characters wide on 80 mm.
    @Test
    @Config(shadows = {BluetoothPrinter.class, UsbPermission.class, UsbLine.class, SystemPrint.class, PaperWidths.class},
            instrumentedPackages = "com.anggastudio.printama")
    public void format5PrintsOverBluetooth1() throws Exception {
        pairPrinter();
        Print6Activity screen = open(fromStrukList(4));
        click(screen, R.id.print);
        item("Bluetooth 1");
        item("Normal");
        item("80 mm");
        item("RPP02N");
        String printed = new String(printedOverBluetooth(), StandardCharsets.ISO_8859_1);
        // "Produk" (6) plus 33 spaces plus "PERTALITE" (9) makes one full 48-character line for 80
        // mm paper.
        assertTrue(printed, printed.contains("Produk" + " ".repeat(33) + "PERTALITE\n"));
        assertTrue(printed, printed.contains("*POWERED BY SAMPLE STUDIO*"));
    }

    // "Bluetooth 1" on the image screen: Printama prints the receipt image at the paper's dot width.
    @Test
    @Config(shadows = {BluetoothPrinter.class, UsbPermission.class, UsbLine.class, SystemPrint.class, PaperWidths.class},
            instrumentedPackages = "com.anggastudio.printama")
    public void format6PrintsOverBluetooth1() throws Exception {
        pairPrinter();
        Print11Activity screen = open(fromStrukList(5));
        click(screen, R.id.print);
        item("Bluetooth 1");
        item("80 mm");
        item("RPP02N");
        // 72 bytes per raster row are 576 dots, the 80 mm dot width.
        assertEquals(72, rasterWidthBytes(printedOverBluetooth()));
    }

    // USB prints on the first attached printer once its permission is granted.
    @Test
    @Config(shadows = {BluetoothPrinter.class, UsbPermission.class, UsbLine.class, SystemPrint.class, PaperWidths.class},
            instrumentedPackages = "com.anggastudio.printama")
    public void format8PrintsOverUsb() throws Exception {
        // The attached printer is registered with permission already true, which UsbPermission
        // passes back in its reply.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbPrinter(), true);
        Print13Activity screen = open(fromStrukList(7));
        click(screen, R.id.print);
        item("USB");
        item("80 mm");
        // USB printing finishes off the main thread, so the result is polled instead of read at
        // once.
        waitFor(() -> UsbLine.text().contains("*POWERED BY ACME STUDIO*"));
        assertTrue(UsbLine.text(), UsbLine.text().contains("POM MINI XXXXXX"));
        // A second press in the same visit prints one more receipt, not one for each press so far.
        click(screen, R.id.print);
        item("USB");
        item("80 mm");
        // The serial executor runs tasks one at a time in queue order, so this latch counts down
        // only after every task queued before it has run.
        CountDownLatch printed = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(printed::countDown);
        assertTrue(printed.await(10, TimeUnit.SECONDS));
        // Splitting with limit -1 keeps trailing empty strings, so the piece count minus one is
        // the number of occurrences: two receipts give three pieces.
        assertEquals(2, UsbLine.text().split("POWERED BY ACME STUDIO", -1).length - 1);
    }

    // "PDF" hands the receipt to the system print service, "Warna" opens PrintActivity with the receipt image.
    @Test
    @Config(shadows = {BluetoothPrinter.class, UsbPermission.class, UsbLine.class, SystemPrint.class, PaperWidths.class},
            instrumentedPackages = "com.anggastudio.printama")
    public void format6OffersSystemPrintAndWarna() throws Exception {
        Print11Activity screen = open(fromStrukList(5));
        click(screen, R.id.print);
        item("PDF");
        // SystemPrint.jobs records the job names handed to the print service, here exactly one.
        assertEquals(List.of("strukpom.jpg - test print"), SystemPrint.jobs);

        click(screen, R.id.print);
        item("Warna");
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(PrintActivity.class.getName(), started.getComponent().getClassName());
        // PrintActivity is given the receipt as images/image.png in the cache, saved at the cetak
        // view's width.
        Bitmap image = BitmapFactory.decodeFile(new File(app.getCacheDir(), "images/image.png").getPath());
        assertEquals(screen.findViewById(R.id.cetak).getWidth(), image.getWidth());
    }

    // Share sends the receipt image through the FileProvider; save writes it to the app folder and Pictures/StrukPom.
    @Test
    public void format6SharesAndSaves() throws Exception {
        Print11Activity screen = open(fromStrukList(5));
        click(screen, R.id.share);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared Uri must come from the app's FileProvider authority, so the receiving app can
        // open it with the granted permission.
        assertEquals("com.talralio.strukpom.fileprovider", stream.getAuthority());
        Bitmap shared = BitmapFactory.decodeStream(app.getContentResolver().openInputStream(stream));
        // The shared image is the shot view rendered at its own width.
        assertEquals(screen.findViewById(R.id.shot).getWidth(), shared.getWidth());

        click(screen, R.id.save);
        assertEquals("Saved to Pictures/StrukPom..", ShadowToast.getTextOfLatestToast());
        // The file name starts with "format6_", so the filter finds exactly the file this save
        // wrote.
        File[] saved = new File(app.getExternalFilesDir(null), "strukpom").listFiles((dir, name) -> name.startsWith("format6_"));
        assertEquals(1, saved.length);
        // The public copy under Pictures/StrukPom has the same name as the app-folder copy.
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "StrukPom/" + saved[0].getName());
        assertTrue(pictures.exists());
        assertEquals(shared.getWidth(), BitmapFactory.decodeFile(pictures.getPath()).getWidth());
    }

    // The station profile picked in DbpActivity fills title, address and footer (the footer field of Format 5 and 8).
    @Test
    public void stationProfileFillsFormats5And8() throws Exception {
        // Formats 5 and 8 sit at positions 4 and 7, and DbpActivity is told which screen asked
        // through the "a" extra.
        for (int posisi : new int[]{4, 7}) {
            Activity screen = open(fromStrukList(posisi));
            click(screen, R.id.store);
            Intent list = shadowOf(screen).getNextStartedActivity();
            assertEquals(posisi == 4 ? "6" : "13", list.getStringExtra("a"));
            DbpActivity profiles = open(list);
            // The profile is added only on the first pass; the second pass picks the same saved
            // profile and expects the same three fields.
            if (posisi == 4) {
                // The rp menu item opens the dialog for a new profile.
                profiles.onOptionsItemSelected(new RoboMenuItem(R.id.rp));
                idle();
                Dialog add = ShadowDialog.getLatestDialog();
                ((EditText) add.findViewById(R.id.title)).setText("SPBU 44.555");
                ((EditText) add.findViewById(R.id.subtitle)).setText("JL. MERDEKA 1");
                ((EditText) add.findViewById(R.id.footer)).setText("SALAM HANGAT");
                button("Simpan");
            }
            // A real touch is needed because DbpActivity reacts through an item touch listener,
            // not a click.
            tapRow(profiles.findViewById(R.id.rcv), 0);
            item("Pilih");
            assertTrue(profiles.isFinishing());
            assertEquals("SPBU 44.555", text(screen, R.id.pom));
            assertEquals("JL. MERDEKA 1", text(screen, R.id.alamat));
            assertEquals("SALAM HANGAT", text(screen, R.id.footer));
        }
    }

    // A picked logo is cropped, made black and white by OpenCV, saved as logo_7.jpg and shown.
    @Test
    public void format7TakesAPickedLogo() throws Exception {
        Print12Activity screen = open(fromStrukList(6));
        File photo = new File(app.getCacheDir(), "photo.png");
        // The left half is dark grey (60) and the right half light grey (190), so after
        // black-and-white conversion the halves should read below 30 and above 225.
        Bitmap grey = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 80; x++) {
            for (int y = 0; y < 40; y++) {
                grey.setPixel(x, y, x < 40 ? Color.rgb(60, 60, 60) : Color.rgb(190, 190, 190));
            }
        }
        try (FileOutputStream out = new FileOutputStream(photo)) {
            grey.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(screen, R.id.logo);
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The cropping activity is known only from the started intent, so it is built by class
        // name with that intent.
        Activity cropper = Robolectric.buildActivity(Class.forName(crop.getComponent().getClassName()).asSubclass(Activity.class), crop).setup().get();
        find(cropper.getWindow().getDecorView(), Button.class, b -> b.getText().toString().equals("Crop")).performClick();
        // The cropper's result code and intent go back to the receipt screen, as the system would
        // do after a real crop.
        shadowOf(screen).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle();

        Bitmap logo = BitmapFactory.decodeFile(new File(app.getExternalFilesDir(null), "strukpom/logo_7.jpg").getPath());
        // A width of 80 shows the crop kept the whole picked image.
        assertEquals(80, logo.getWidth());
        assertTrue(Color.red(logo.getPixel(10, 20)) < 30);
        assertTrue(Color.red(logo.getPixel(70, 20)) > 225);
        ImageView shown = screen.findViewById(R.id.logo);
        // The logo loads asynchronously; a 2:1 drawable matches the 80×40 source, so the new logo
        // is in place.
        waitFor(() -> shown.getDrawable() instanceof BitmapDrawable && shown.getDrawable().getIntrinsicWidth() == 2 * shown.getDrawable().getIntrinsicHeight());
        Bitmap onScreen = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        // One eighth of the width lies in the dark left half, which must show black on screen too.
        assertTrue(Color.red(onScreen.getPixel(onScreen.getWidth() / 8, onScreen.getHeight() / 2)) < 30);

        click(screen, R.id.karet);
        // A slider tap at 0 of its track sets the lowest value, which puts the logo at the start
        // edge.
        slide(screen.findViewById(R.id.ut), 0f);
        assertEquals(Gravity.START, ((LinearLayout.LayoutParams) shown.getLayoutParams()).gravity);
    }

    // The built-in fonts and "Lainnya": FontActivity lists the fonts folder; a pick applies the font, a delete removes the file.
    @Test
    public void format6TakesFonts() throws Exception {
        Print11Activity screen = open(fromStrukList(5));
        EditText title = screen.findViewById(R.id.pom);
        Typeface before = title.getTypeface();
        click(screen, R.id.karet);
        // The tes dialog offers the built-in fonts; "Format 3" must replace the typeface object.
        click(screen, R.id.tes);
        item("Format 3");
        assertTrue(before != title.getTypeface());

        File fonts = new File(app.getExternalFilesDir(null), "fonts");
        assertTrue(fonts.mkdirs());
        for (String name : new String[]{"Mono.ttf", "Old.ttf"}) {
            // Both files copy the same bundled font, so only their names tell them apart in the
            // list.
            try (InputStream in = app.getAssets().open("fonts/struk4.ttf")) {
                Files.copy(in, new File(fonts, name).toPath());
            }
        }
        click(screen, R.id.tes);
        item("Lainnya");
        Intent started = shadowOf(screen).getNextStartedActivity();
        // The "a" extra tells FontActivity which screen asked, "11" for Print11Activity.
        assertEquals("11", started.getStringExtra("a"));
        FontActivity list = open(started);
        RecyclerView rows = list.findViewById(R.id.rcv);
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        idle();
        // The listing order isn't fixed, so the row showing Old.ttf is looked up first.
        int old = hasText(rows.findViewHolderForAdapterPosition(0).itemView, "Old.ttf") ? 0 : 1;
        rows.findViewHolderForAdapterPosition(old).itemView.findViewById(R.id.klik).performClick();
        idle();
        item("Hapus");
        button("Ya");
        assertFalse(new File(fonts, "Old.ttf").exists());
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        idle();

        // Taken after the built-in pick, so the later check shows the folder font replaced it.
        Typeface builtIn = title.getTypeface();
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.klik).performClick();
        idle();
        item("Pilih");
        assertTrue(list.isFinishing());
        // The picked file is kept in Print11Activity's static cfile.
        assertEquals(new File(fonts, "Mono.ttf"), Print11Activity.cfile);
        assertTrue(builtIn != title.getTypeface());
    }

    // The watermark asks for a rewarded ad; with none, the toast and the watermark stay.
    @Test
    public void format8WatermarkNeedsAnAd() {
        Print13Activity screen = open(fromStrukList(7));
        // hapus asks for confirmation first; the toast after Ya shows no rewarded ad was shown,
        // and the watermark must still be visible.
        click(screen, R.id.hapus);
        button("Ya");
        assertEquals("Cek koneksi internet anda.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.kredit).isShown());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // Rule: each screen keeps its own spSet entry through system back (Format 8 in the entry the first start adds).
    @Test
    public void eachFormatKeepsItsOwnSettings() throws Exception {
        Print11Activity f6 = open(fromStrukList(5));
        type(f6, R.id.pom, "SIX");
        click(f6, R.id.karet);
        f6.findViewById(R.id.odo_b).performClick();
        SeekBar titleSize = f6.findViewById(R.id.st);
        // 0.6 of the track lands past the start, so the title size moves off zero.
        slide(titleSize, 0.6f);
        int chosen = titleSize.getProgress();
        assertTrue(chosen > 0);
        back(f6);
        Print12Activity f7 = open(fromStrukList(6));
        type(f7, R.id.pom, "SEVEN");
        click(f7, R.id.big);
        item("Tall");
        back(f7);
        Print13Activity f8 = open(fromStrukList(7));
        type(f8, R.id.pom, "EIGHT");
        f8.findViewById(R.id.bold_b).performClick();
        f8.findViewById(R.id.operator_b).performClick();
        back(f8);

        JSONArray set = new JSONArray(prefs.getSpSet());
        // Eight entries: seven from the app's defaults plus the one the first start adds.
        assertEquals(8, set.length());
        // Format 5 wasn't opened here, so entry 4 still holds its default title, showing the other
        // screens wrote only their own entries.
        assertEquals("POM MINI XXXXXX", set.getJSONObject(4).getString("title"));
        assertEquals("SIX", set.getJSONObject(5).getString("title"));
        assertEquals("SEVEN", set.getJSONObject(6).getString("title"));
        assertEquals("EIGHT", set.getJSONObject(7).getString("title"));

        f6 = open(fromStrukList(5));
        assertEquals("SIX", text(f6, R.id.pom));
        assertFalse(((CompoundButton) f6.findViewById(R.id.odo_b)).isChecked());
        // Turning odo_b off also hides the hp row when the screen reopens.
        assertEquals(View.GONE, f6.findViewById(R.id.hp).getVisibility());
        assertEquals(chosen, ((SeekBar) f6.findViewById(R.id.st)).getProgress());
        f7 = open(fromStrukList(6));
        assertEquals("SEVEN", text(f7, R.id.pom));
        assertEquals("Title - Tall", text(f7, R.id.big));
        f8 = open(fromStrukList(7));
        assertEquals("EIGHT", text(f8, R.id.pom));
        assertFalse(((CompoundButton) f8.findViewById(R.id.bold_b)).isChecked());
        assertFalse(((CompoundButton) f8.findViewById(R.id.operator_b)).isChecked());
        assertEquals(View.GONE, f8.findViewById(R.id.handap).getVisibility());
    }

    // Rule: Format 5 and 8 give Printama 384 dots for 58 mm paper and 576 for 80 mm, as every other screen does.
    @Test
    @Config(shadows = {BluetoothPrinter.class, UsbPermission.class, UsbLine.class, SystemPrint.class, PaperWidths.class},
            instrumentedPackages = "com.anggastudio.printama")
    public void paperSizesGiveTheirDotWidths() throws Exception {
        // Each of the four prints goes through Printama, so PaperWidths records one setLebar call
        // per print, in order.
        pairPrinter();
        for (int posisi : new int[]{4, 7}) {
            for (String paper : new String[]{"58 mm", "80 mm"}) {
                Activity screen = open(fromStrukList(posisi));
                click(screen, R.id.print);
                item("Bluetooth 1");
                item("Normal");
                item(paper);
                item("RPP02N");
                printedOverBluetooth();
                // Emptied so the next printedOverBluetooth waits for new bytes, instead of
                // returning this print's data.
                BluetoothPrinter.sink.reset();
            }
        }
        assertEquals(List.of("48.0 mm 32 chars 384 dots", "72.0 mm 48 chars 576 dots",
                "48.0 mm 32 chars 384 dots", "72.0 mm 48 chars 576 dots"), PaperWidths.given);
    }

    // Print8Activity and Print9Activity, which nothing in the app starts, open with their layouts.
    @Test
    public void print8AndPrint9Start() {
        // Built without an intent, since nothing in the app starts them.
        Print8Activity eight = Robolectric.buildActivity(Print8Activity.class).setup().get();
        assertTrue(eight.findViewById(R.id.header).isShown());
        assertTrue(eight.findViewById(R.id.time).isShown());
        Print9Activity nine = Robolectric.buildActivity(Print9Activity.class).setup().get();
        assertTrue(nine.findViewById(R.id.p3).isShown());
        assertTrue(nine.findViewById(R.id.time).isShown());
    }

    // ---------------------------------------------------------------------------------------

    /** Width in bytes of the first raster image (GS v 0) in the printed bytes. */
    private static int rasterWidthBytes(byte[] bytes) {
        // Searches for the GS v 0 header (1D 76 30 m xL xH yL yH); stopping at i+5 keeps the two
        // width bytes inside the array.
        for (int i = 0; i + 5 < bytes.length; i++) {
            if (bytes[i] == 0x1D && bytes[i + 1] == 'v' && bytes[i + 2] == '0') {
                // The width is little-endian: xL 72 and xH 0 give 72 bytes, which is 576 dots.
                return (bytes[i + 4] & 0xFF) + 256 * (bytes[i + 5] & 0xFF);
            }
        }
        throw new AssertionError("no image printed");
    }

    /** Pairs a Bluetooth printer named RPP02N. */
    private static void pairPrinter() {
        // Turns the adapter on and makes the named device its only bonded device, bond state
        // included, so the app's picker finds it.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(device).setName("RPP02N");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new HashSet<>(List.of(device)));
    }

    /** What the last Bluetooth connection sent, once it is closed. */
    private static byte[] printedOverBluetooth() throws InterruptedException {
        // Ready when a socket exists, bytes have arrived and the socket no longer reports
        // connected, meaning the app finished writing and closed it.
        waitFor(() -> BluetoothPrinter.socket != null && BluetoothPrinter.sink.size() > 0 && !BluetoothPrinter.socket.isConnected());
        return BluetoothPrinter.sink.toByteArray();
    }

    /**
     * Goes through the OnBackPressedDispatcher, so the screen's registered back callbacks run as
     * on a system back press, not through the on-screen back button.
     */
    private static void back(Activity activity) {
        ((androidx.activity.ComponentActivity) activity).getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(activity.isFinishing());
    }

    /** Bluetooth printers: every RFCOMM socket writes into one sink. */
    @Implements(BluetoothDevice.class)
    public static class BluetoothPrinter extends ShadowBluetoothDevice {
        /**
         * Holds the bytes of every connection until the next reset, so each test must empty it
         * before printing.
         */
        static final ByteArrayOutputStream sink = new ByteArrayOutputStream();
        /**
         * volatile because the app's print thread assigns it while the test thread polls it in
         * waitFor.
         */
        static volatile BluetoothSocket socket;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            BluetoothSocket created = Shadow.newInstanceOf(BluetoothSocket.class);
            // The overridden write methods never touch a piped input, so the stream needs no
            // connected reader.
            shadowOf(created).setOutputStream(new PipedOutputStream() {
                @Override
                public void write(int b) {
                    // The app writes from its own thread while the test reads, so writes lock the
                    // sink object.
                    synchronized (sink) {
                        sink.write(b);
                    }
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    synchronized (sink) {
                        sink.write(b, off, len);
                    }
                }

                // flush and close do nothing, so closing the socket leaves the collected bytes in
                // the sink.
                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            });
            socket = created;
            return created;
        }
    }

    /** The USB permission prompt, answered with the attached device's grant. */
    @Implements(UsbManager.class)
    public static class UsbPermission extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent intent) throws PendingIntent.CanceledException {
            // Replies at once through the PendingIntent, granting or refusing according to the
            // permission recorded for that device.
            intent.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                    .putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, hasPermission(device)));
        }
    }

    /** The paper sizes the screens give Printama. */
    @Implements(value = Printama.class, isInAndroidSdk = false)
    public static class PaperWidths {
        /**
         * Records one "mm, chars, dots" line per setLebar call, in call order.
         */
        static final List<String> given = new ArrayList<>();

        @RealObject
        private Printama printama;

        @Implementation
        protected void setLebar(float widthMM, int charactersPerLine, int widthDots) {
            given.add(widthMM + " mm " + charactersPerLine + " chars " + widthDots + " dots");
            // The @Direct reflector calls Printama's real setLebar, so printing still gets its
            // paper width after the call is recorded.
            reflector(PrintamaReflector.class, printama).setLebar(widthMM, charactersPerLine, widthDots);
        }
    }

    @ForType(Printama.class)
    interface PrintamaReflector {
        @Direct
        void setLebar(float widthMM, int charactersPerLine, int widthDots);
    }

    /** The intent StrukActivity starts for list entry posisi: no extras. */
    private Intent fromStrukList(int posisi) {
        // A fresh StrukActivity each time; the started intent is returned without being launched.
        StrukActivity list = Robolectric.buildActivity(StrukActivity.class).setup().get();
        list.startPrintActivity(posisi);
        return shadowOf(list).getNextStartedActivity();
    }

    /** The intent HistoriActivity starts for today's first record printed in format. */
    private Intent fromHistory(String format) {
        HistoriActivity history = Robolectric.buildActivity(HistoriActivity.class).setup().get();
        // History rows react to a touch listener, so row 0 is tapped instead of clicked.
        tapRow(history.findViewById(R.id.rcv), 0);
        item("Print");
        item(format);
        Intent started = shadowOf(history).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    /** A sale of 50.000 paid with 100.000 on MainActivity, then Proses and the format picked. */
    private Intent sale(String format) {
        // The plate is typed in lower case; the receipt tests expect it in upper case.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(main, R.id.beli, "50000");
        type(main, R.id.bayar, "100000");
        type(main, R.id.plat, "b 1234 xy");
        type(main, R.id.odo, "12345");
        type(main, R.id.pompa, "2");
        type(main, R.id.selang, "1");
        type(main, R.id.shift, "3");
        click(main, R.id.proses);
        // When the hour changed since MainActivity opened, a "Pilih jam ?" dialog appears first;
        // its positive button takes the current hour.
        if (hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Pilih jam ?")) {
            // The clock passed an hour since MainActivity opened: take the current hour.
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        item(format);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    /** The sale's "waktu" extra ("Hari, d/M/yyyy H:m:ss") through a format of year, month, day, hour, minute, second. */
    private static String waktu(Intent intent, String format) {
        // Group 1 is the day, 2 the month, 3 the year, then hour, minute and second; find takes
        // the first match after the weekday.
        Matcher m = Pattern.compile("(\\d+)/(\\d+)/(\\d+) (\\d+):(\\d+):(\\d+)").matcher(intent.getStringExtra("waktu"));
        assertTrue(m.find());
        // Arguments go in the order year, month, day, hour, minute, second, so
        // "%3$02d/%2$02d/%1$d" prints day/month/year with padded day and month.
        return String.format(format, Integer.parseInt(m.group(3)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1)),
                Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Intent intent) {
        try {
            // The class comes from the intent's component, so any screen's intent can be opened
            // with its extras.
            Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup runs create, start and resume; the idle that follows runs the work those steps
            // posted.
            T activity = Robolectric.buildActivity(screen, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Robolectric's main looper is paused, so posted work runs only when it is idled.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times, 20 ms each, about 10 seconds; the sleep lets background threads run
     * and idleMainLooper advances the clock so delayed posts fire.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        // Fails the test if the condition never became true within the polling limit.
        assertTrue(done.getAsBoolean());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        // performClick returns true only when a click listener handled it, so a field without a
        // listener fails here.
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    /** Picks the entry of the showing dialog's list whose row reads label. */
    private static void item(String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The first ListView in the dialog is taken; any dialog with a second list would need
        // another search.
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class, v -> true);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are built through the adapter, so entries not yet laid out can still be matched
            // by their text.
            View row = list.getAdapter().getView(i, null, list);
            if (hasText(row, label)) {
                // performItemClick reaches the dialog's item listener as a real tap would.
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        // A missing label is reported by name.
        throw new AssertionError("no item " + label);
    }

    /** Clicks the showing dialog's button that reads label. */
    private static void button(String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Only visible buttons qualify, and case is ignored, so a label shown in capitals still
        // matches.
        find(dialog.getWindow().getDecorView(), Button.class, b -> b.isShown() && b.getText().toString().equalsIgnoreCase(label)).performClick();
        idle();
    }

    /** A real tap on row n of a list, so the app's item touch listener sees it. */
    private static void tapRow(RecyclerView list, int n) {
        idle();
        // The row's left and top are relative to the RecyclerView, which is also where the touch
        // events are sent.
        View row = list.findViewHolderForAdapterPosition(n).itemView;
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The 50 ms between down and up make a short tap, not a long press.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A tap on a slider at the given fraction of its track. */
    private static void slide(SeekBar bar, float fraction) {
        idle();
        // Measures inside the padding: with width 300 and paddings of 20, fraction 0.6 gives 20 +
        // 0.6 × 260 = 176.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point, 50 ms apart, make a tap that moves the thumb there.
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static boolean hasText(View view, String text) {
        // Matches a whole TextView text, not a substring.
        return find(view, TextView.class, t -> t.getText().toString().equals(text)) != null;
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match, or null when none matches.
     */
    private static <V extends View> V find(View view, Class<V> type, java.util.function.Predicate<V> test) {
        if (type.isInstance(view) && test.test(type.cast(view))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
