/*
 * Drives the three custom receipt screens end to end under Robolectric, reached the way a user
 * reaches them. firstStart launches MenuActivity and waits for its stored-data migration, open
 * taps the Struk tile and a list entry, and start builds whatever screen the app asked for. Each
 * test then acts through views and the latest dialog with tapRow, pick, type and button, and
 * checks both the rows on screen and the JSON the screens keep through SharedPrefManager. Printer
 * output is read as bytes from a fake Bluetooth socket, LanPrinter or UsbLine and compared as hex
 * strings built by hex and text.
 */
package com.talralio.strukpom;

import static com.talralio.strukpom.Printers.usbPrinter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.FileProvider;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.talralio.strukpom.Printers.LanPrinter;
import com.talralio.strukpom.Printers.SystemPrint;
import com.talralio.strukpom.Printers.UsbLine;
import com.talralio.strukpom.util.SharedPrefManager;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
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
import java.io.PipedInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

/**
 * The custom receipts: Print5 "Custom + Font", Print7 "Custom", Print10 "Custom + Barcode"
 * and their saved formats, each screen opened from the Struk list after the app's first start.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomReceiptTest {

    /**
     * Set by firstStart; JUnit makes a fresh instance for each test, so each test starts the app
     * once and every open within it reuses this MenuActivity.
     */
    private MenuActivity menu;

    @Test
    public void rowsEditedInsertedDeletedAndKeptInSpPrn() throws Exception {
        // Struk list entry 10 opens Print5Activity, which starts with the three rows HEADER, Text
        // and Footer.
        Print5Activity p5 = open(10, Print5Activity.class);
        RecyclerView rcv = p5.findViewById(R.id.rcv);
        assertEquals("[HEADER, Text, Footer]", shown(rcv));

        // Trace: editing row 1 gives [HEADER, Total 50.000, Footer], adding below row 0 gives
        // [HEADER, SPBU 34.123, Total 50.000, Footer], adding above row 0 puts Struk first, and
        // deleting row 4 drops Footer, which the assertion below checks.
        tapRow(rcv, 1);
        pick("Edit");
        type(R.id.text, "Total 50.000");
        // These toggles show up in the saved row as posisi 2, tebal true and wide true.
        click(R.id.posisiR);
        click(R.id.bold);
        click(R.id.wide);
        button(DialogInterface.BUTTON_POSITIVE);
        tapRow(rcv, 0);
        pick("Tambah di bawah");
        type(R.id.text, "SPBU 34.123");
        // Centred and small show up in the saved row as posisi 1 and fontb true.
        click(R.id.posisiC);
        click(R.id.small);
        button(DialogInterface.BUTTON_POSITIVE);
        tapRow(rcv, 0);
        pick("Tambah di atas");
        type(R.id.text, "Struk");
        button(DialogInterface.BUTTON_POSITIVE);
        tapRow(rcv, 4);
        pick("Hapus");
        assertEquals("[Struk, HEADER, SPBU 34.123, Total 50.000]", shown(rcv));
        // Right alignment must reach the Total row's TextView as END gravity; the relative
        // horizontal mask strips the vertical bits before comparing.
        assertEquals(Gravity.END, ((TextView) rowView(rcv, 3).findViewById(R.id.text)).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);

        // The screen is its own seek bar listener, so moving the font size and line spacing bars
        // updates the labels and the size and space fields of the stored rows.
        slide(p5, R.id.fs, 20);
        slide(p5, R.id.ls, 8);
        assertEquals("11.2", ((TextView) p5.findViewById(R.id.tlB)).getText().toString());
        assertEquals("9", ((TextView) p5.findViewById(R.id.tlj)).getText().toString());

        // SpPrn holds the rows as a JSON array in screen order, so index 3 is the Total row and
        // index 2 the SPBU row.
        JSONArray rows = new JSONArray(prefs().getSpPrn());
        JSONObject total = rows.getJSONObject(3);
        assertEquals("2 true true false", total.getString("posisi") + " " + total.getBoolean("tebal") + " " + total.getBoolean("wide") + " " + total.getBoolean("fontb"));
        JSONObject spbu = rows.getJSONObject(2);
        assertEquals("1 true", spbu.getString("posisi") + " " + spbu.getBoolean("fontb"));
        assertEquals(20.204, rows.getJSONObject(0).getDouble("size"), 0.01);
        assertEquals(3.0, rows.getJSONObject(1).getDouble("space"), 0.01);

        click(p5, R.id.karet);
        click(p5, R.id.onof);
        assertEquals(View.GONE, p5.findViewById(R.id.logo).getVisibility());

        // A new Print5Activity opened from the Struk list shows the same four rows, so they are
        // read back from storage and not kept in the closed screen.
        click(p5, R.id.back);
        Print5Activity again = open(10, Print5Activity.class);
        assertEquals("[Struk, HEADER, SPBU 34.123, Total 50.000]", shown(again.findViewById(R.id.rcv)));
    }

    @Test
    public void namedFormatSavedListedSearchedAppliedDeleted() throws Exception {
        // Entry 8 opens Print7Activity; first records its rows before any change so that applying
        // a saved format can be compared against them.
        Print7Activity p7 = open(8, Print7Activity.class);
        RecyclerView rcv = p7.findViewById(R.id.rcv);
        String first = shown(rcv);

        // Confirming the save dialog with an empty name only shows the toast, so SpDbc2 stays an
        // empty JSON array.
        click(p7, R.id.save);
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Jangan kosong...", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", prefs().getSpDbc2());
        // Promo is saved from the untouched rows and Diskon after row 0 is deleted, so the two
        // formats differ and picking Promo later must bring back the first rows.
        saveFormat(p7, "Promo");
        tapRow(rcv, 0);
        pick("Hapus");
        saveFormat(p7, "Diskon");
        assertEquals(2, new JSONArray(prefs().getSpDbc2()).length());

        click(p7, R.id.lis);
        // The format list is built from the intent Print7 sent; its subtitle names the screen type
        // the formats belong to.
        FormatActivity formats = start(FormatActivity.class, shadowOf(p7).getNextStartedActivity());
        assertEquals("Custom", formats.getSupportActionBar().getSubtitle());
        RecyclerView list = formats.findViewById(R.id.rcv);
        assertEquals("[Promo, Diskon]", shown(list, R.id.title));
        // The lower-case query finds Diskon, so the filter ignores case; clearing it restores both
        // rows before rows are tapped by position.
        search(formats, "dis");
        assertEquals("[Diskon]", shown(list, R.id.title));
        search(formats, "");

        // Position 1 is Diskon; Hapus asks for confirmation, and after the positive button both
        // the list and SpDbc2 are down to one entry.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        pick("Hapus");
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[Promo]", shown(list, R.id.title));
        assertEquals(1, new JSONArray(prefs().getSpDbc2()).length());

        // Pilih on Promo closes the format list, and the still-open Print7 screen then shows the
        // rows saved in Promo, which equal the first rows.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        pick("Pilih");
        assertTrue(formats.isFinishing());
        assertEquals(first, shown(rcv));
    }

    @Test
    public void ocrRowsFromTheLinesOfAPickedPhoto() throws Exception {
        // Entry 9 opens Print10Activity; before holds SpCus so the loop below can tell when the
        // recognised rows have been stored.
        Print10Activity p10 = open(9, Print10Activity.class);
        String before = prefs().getSpCus();
        click(p10, R.id.ocr);
        // The photo has the two lines in large monospace letters; pickPhoto answers the picker and
        // the cropper, and the recognised rows arrive later, hence the wait.
        pickPhoto(p10, photo("SPBU 34.123", "TOTAL 50000"));
        // Polls for up to 30 s, running the main looper between checks so work posted back to the
        // main thread is applied; if time runs out the row assertions fail.
        long end = System.currentTimeMillis() + 30000;
        while (prefs().getSpCus().equals(before) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("[SPBU 34.123, TOTAL 50000]", shown(p10.findViewById(R.id.rcv)));
        JSONObject row = new JSONArray(prefs().getSpCus()).getJSONObject(1);
        // Each recognised line becomes a row with tipe 1, posisi 0 and tebal false.
        assertEquals("1 0 false", row.getInt("tipe") + " " + row.getString("posisi") + " " + row.getBoolean("tebal"));
    }

    @Test
    public void print5SendsItsReceiptAsOneImageOverLan() throws Exception {
        Print5Activity p5 = open(10, Print5Activity.class);
        // try-with-resources closes the LanPrinter even when an assertion fails.
        try (LanPrinter printer = new LanPrinter()) {
            click(p5, R.id.print);
            pick("Lan/Wifi");
            pick("58 mm");
            printer.answer();
            byte[] got = printer.received();
            // The raster height follows the 14 fixed bytes as a little-endian pair: bytes 0x2C and
            // 0x01 give 44 + 256 = 300 lines.
            int height = (got[14] & 0xFF) + 256 * (got[15] & 0xFF);
            // In ESC/POS these are reset (ESC @), character table 16 (ESC t), left alignment (ESC
            // a 0) and the raster image command GS v 0 with mode 0 and a width of 48 bytes.
            assertEquals(hex(0x1B, '@', 0x1B, 't', 16, 0x1B, 'a', 0, 0x1D, 'v', '0', 0, 48, 0), hex(Arrays.copyOf(got, 14)));
            // The whole message is 16 header bytes, 48 bytes per raster line and a 7-byte trailer;
            // with 300 lines that is 16 + 14400 + 7 = 14423, so nothing else may be sent.
            assertEquals(16 + 48 * height + 7, got.length);
            // The trailer feeds three lines (ESC d 3) and cuts the paper (GS V 66 0).
            assertEquals(hex(0x1B, 'd', 3, 0x1D, 'V', 66, 0), hex(Arrays.copyOfRange(got, got.length - 7, got.length)));
            int black = 0;
            // Counts the set bits, the black dots, between header and trailer; more than 1000
            // shows that the image holds the receipt rather than blank paper.
            for (int i = 16; i < got.length - 7; i++) black += Integer.bitCount(got[i] & 0xFF);
            assertTrue(black > 1000);
        }
        // After the LAN print, the stored printer address reads 127.0.0.1.
        assertEquals("127.0.0.1", prefs().getSpIp());
    }

    @Test
    public void rowInsertAboveTakesTheRowsPlaceBelowFollowsIt_andSpCusKeepsThem() throws Exception {
        // Print10 starts with nine rows, so row 8 is the last and the new barcode becomes the
        // final row.
        Print10Activity p10 = open(9, Print10Activity.class);
        RecyclerView rcv = p10.findViewById(R.id.rcv);
        tapRow(rcv, 8);
        pick("Tambah di bawah");
        pick("Barcode");
        // The spaces around the code are gone in the last row shown below, so the entered text is
        // trimmed.
        type(R.id.text, " 12345678 ");
        button(DialogInterface.BUTTON_POSITIVE);
        // Adding above row 0 puts the QR row first and moves every other row down one.
        tapRow(rcv, 0);
        pick("Tambah di atas");
        pick("QR Code");
        type(R.id.text, "STRUK-1");
        button(DialogInterface.BUTTON_POSITIVE);
        // After the QR insert, row 3 is HEADER, so Judul takes index 3 and HEADER moves to 4, as
        // the expected list shows.
        tapRow(rcv, 3);
        pick("Tambah di atas");
        pick("Text");
        type(R.id.text, "Judul");
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[STRUK-1, , , Judul, HEADER, , 00/00/0000 00:00:00  00/00/00, No Nota: 123456   ABCDEFGHIJK, "
                + "abcdefghij, ABCDEFGHIJKLMNOP       123456, ABCDEFGHIJKLMNOPQRSTUVW  1234, 12345678]", shown(rcv));

        // The back press leaves SpCus holding all twelve rows read below.
        p10.getOnBackPressedDispatcher().onBackPressed();
        JSONArray rows = new JSONArray(prefs().getSpCus());
        // tipe is 3 for the QR row, 1 for the text row and 2 for the barcode row; the QR and
        // barcode rows are stored with posisi 1 and the text row with 0.
        assertEquals("3 1", rows.getJSONObject(0).getInt("tipe") + " " + rows.getJSONObject(0).getString("posisi"));
        assertEquals("1 0", rows.getJSONObject(3).getInt("tipe") + " " + rows.getJSONObject(3).getString("posisi"));
        assertEquals("2 1", rows.getJSONObject(11).getInt("tipe") + " " + rows.getJSONObject(11).getString("posisi"));
        // Print7 shows the same twelve rows, so the two screens share the rows Print10 stored.
        Print7Activity p7 = open(8, Print7Activity.class);
        assertEquals(12, ((RecyclerView) p7.findViewById(R.id.rcv)).getAdapter().getItemCount());
    }

    @Test
    public void print10BarcodeAndQrRowsReachALanPrinterAsEscPos() throws Exception {
        Print10Activity p10 = open(9, Print10Activity.class);
        RecyclerView rcv = p10.findViewById(R.id.rcv);
        // The barcode goes after the last of the nine rows at index 9, and the QR code after it at
        // index 10.
        tapRow(rcv, 8);
        pick("Tambah di bawah");
        pick("Barcode");
        type(R.id.text, "12345678");
        button(DialogInterface.BUTTON_POSITIVE);
        tapRow(rcv, 9);
        pick("Tambah di bawah");
        pick("QR Code");
        type(R.id.text, "STRUK-1");
        button(DialogInterface.BUTTON_POSITIVE);
        slide(p10, R.id.jar, 8);
        try (LanPrinter printer = new LanPrinter()) {
            click(p10, R.id.print);
            pick("Lan/Wifi");
            printer.answer();
            // Each byte is two hex digits and a space, so contains can only match on whole bytes;
            // brief gives the size and both ends of the output as the failure message.
            String got = hex(printer.received());
            // CODE128 set B, 10 mm high, 2-dot modules (40 mm over 123 modules), centred
            assertTrue(brief(got), got.contains(hex(0x1B, 'a', 1, 0x1D, 'h', 80, 0x1D, 'w', 2, 0x1D, 'H', 2, 0x1D, 'k', 73, 10, '{', 'B', '1', '2', '3', '4', '5', '6', '7', '8')));
            // QR model 2 after a barcode: left, size 28 mm gives 10-dot modules for version 1
            assertTrue(brief(got), got.contains(hex(0x1B, 'a', 0, 0x1D, '(', 'k', 4, 0, 49, 65, 50, 0, 0x1D, '(', 'k', 3, 0, 49, 67, 10,
                    0x1D, '(', 'k', 3, 0, 49, 69, 48, 0x1D, '(', 'k', 10, 0, 49, 80, 48, 'S', 'T', 'R', 'U', 'K', '-', '1',
                    0x1D, '(', 'k', 3, 0, 49, 81, 48)));
        }
    }

    @Test
    public void print7PrintsPrintamaTextWithTheLogoBelowTheRows() throws Exception {
        // Created before the screen opens, so the paired Printer58 and its socket already exist
        // when the print menu offers the device.
        BluetoothPrinter bt = new BluetoothPrinter();
        Print7Activity p7 = open(8, Print7Activity.class);
        View logoArea = p7.findViewById(R.id.gj);
        // Waits up to 250 × 20 ms = 5 s, running the looper each time, until the logo area has
        // been laid out with a height.
        for (int i = 0; i < 250 && logoArea.getHeight() == 0; i++) {   // the logo loads off the main thread
            Thread.sleep(20);
            idle();
        }
        click(p7, R.id.karet);
        click(p7, R.id.atas_b);
        click(p7, R.id.print);
        pick("Printer58");
        String got = hex(bt.received());
        // indexOf gives -1 for a missing part; requiring 0 < header and each position above the
        // one before proves all four parts are present and in this order.
        int header = got.indexOf(hex(0x1B, 'a', 1) + text("HEADER\n"));
        int lastRow = got.indexOf(text("ABCDEFGHIJKLMNOPQRSTUVW  1234\n"));
        // The logo is found by the raster command with a 48-byte width.
        int logo = got.indexOf(hex(0x1D, 'v', '0', 0, 48, 0));
        int credit = got.indexOf(text("*POWERED BY SAMPLE STUDIO*"));
        assertTrue(brief(got), got.startsWith(hex(0x1B, '@', 0x1B, 't', 16)) && 0 < header && header < lastRow && lastRow < logo && logo < credit);
    }

    @Test
    public void aSavedFormatIsAppliedBackToItsScreen() throws Exception {
        Print5Activity p5 = open(10, Print5Activity.class);
        RecyclerView rows5 = p5.findViewById(R.id.rcv);
        // On Print5 the save menu needs "Format" picked first; Pagi holds the starting three rows.
        saveFormat(p5, "Pagi");
        tapRow(rows5, 0);
        pick("Hapus");
        // The format list opens with Print5's subtitle; applying Pagi brings back the deleted
        // HEADER row.
        click(p5, R.id.lis);
        FormatActivity formats = start(FormatActivity.class, shadowOf(p5).getNextStartedActivity());
        assertEquals("Custom + Font", formats.getSupportActionBar().getSubtitle());
        ((RecyclerView) formats.findViewById(R.id.rcv)).findViewHolderForAdapterPosition(0).itemView.performClick();
        pick("Pilih");
        assertEquals("[HEADER, Text, Footer]", shown(rows5));
        // After a slider change, SpPrn holds the three restored rows.
        slide(p5, R.id.fs, 6);
        assertEquals(3, new JSONArray(prefs().getSpPrn()).length());

        Print10Activity p10 = open(9, Print10Activity.class);
        RecyclerView rows10 = p10.findViewById(R.id.rcv);
        // saved records the nine Print10 rows to compare with after Siang is applied back.
        String saved = shown(rows10);
        saveFormat(p10, "Siang");
        tapRow(rows10, 0);
        pick("Hapus");
        click(p10, R.id.lis);
        formats = start(FormatActivity.class, shadowOf(p10).getNextStartedActivity());
        assertEquals("Custom + Barcode", formats.getSupportActionBar().getSubtitle());
        ((RecyclerView) formats.findViewById(R.id.rcv)).findViewHolderForAdapterPosition(0).itemView.performClick();
        pick("Pilih");
        assertEquals(saved, shown(rows10));
        click(p10, R.id.back);
        // SpCus holds nine rows, the restored set, not the eight left after the deletion.
        assertEquals(9, new JSONArray(prefs().getSpCus()).length());
    }

    @Test
    public void print5FontMenuLainnyaPicksAFontFileInFontActivity() throws Exception {
        Print5Activity p5 = open(10, Print5Activity.class);
        // The font must be in the fonts folder under the external files directory; the copy source
        // is a file on the machine running the test, so that path must exist there.
        File fonts = new File(p5.getExternalFilesDir(null), "fonts");
        fonts.mkdirs();
        Files.copy(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").toPath(), new File(fonts, "Sans.ttf").toPath());
        click(p5, R.id.karet);
        click(p5, R.id.tes);
        // Lainnya in the font menu starts FontActivity with extra "a" set to "5", and that intent
        // is passed on unchanged.
        pick("Lainnya");
        Intent toFonts = shadowOf(p5).getNextStartedActivity();
        assertEquals("5", toFonts.getStringExtra("a"));
        FontActivity fontScreen = start(FontActivity.class, toFonts);
        RecyclerView list = fontScreen.findViewById(R.id.rcv);
        assertEquals("[Sans.ttf]", shown(list, R.id.title));
        // The klik view inside the row opens the menu with Pilih, not a click on the row itself.
        rowView(list, 0).findViewById(R.id.klik).performClick();
        pick("Pilih");
        assertTrue(fontScreen.isFinishing());
        // Picking the file sets the static pon to 100 and cfile to the chosen file on
        // Print5Activity, and leaves the rows as they were.
        assertEquals(100, Print5Activity.pon);
        assertEquals(new File(fonts, "Sans.ttf"), Print5Activity.cfile);
        assertEquals("[HEADER, Text, Footer]", shown(p5.findViewById(R.id.rcv)));
    }

    @Test
    public void aPickedLogoIsCroppedAndTurnedBlackAndWhite() throws Exception {
        Print7Activity p7 = open(8, Print7Activity.class);
        // A 200×100 image with a beige background (red 230, blue 120) and a dark blue rectangle
        // from (50,25) to (150,75) in its middle.
        Bitmap colour = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        colour.eraseColor(Color.rgb(230, 200, 120));
        new Canvas(colour).drawRect(50, 25, 150, 75, paint(Color.rgb(40, 60, 160)));
        click(p7, R.id.logo);
        pickPhoto(p7, save(colour));
        // The cropped logo is stored as strukpom/logo_5.jpg under the external files directory;
        // its width of 200 shows the crop kept the whole image.
        Bitmap logo = BitmapFactory.decodeFile(new File(p7.getExternalFilesDir(null), "strukpom/logo_5.jpg").getPath());
        assertEquals(200, logo.getWidth());
        // Pixel (100,50) lies in the rectangle and must be near black; pixel (10,10) lies in the
        // background and must be near white.
        assertTrue(Color.red(logo.getPixel(100, 50)) < 30 && Color.red(logo.getPixel(10, 10)) > 225);
        // Red and blue within 10 of each other at (10,10) shows the colour is gone: in the source
        // they differ by 110.
        assertEquals(Color.red(logo.getPixel(10, 10)), Color.blue(logo.getPixel(10, 10)), 10);
    }

    @Test
    @Config(shadows = SystemPrint.class)
    public void print5HandsItsReceiptImageToPdfWarnaShareAndSave() throws Exception {
        Print5Activity p5 = open(10, Print5Activity.class);
        View shot = p5.findViewById(R.id.shot);
        click(p5, R.id.print);
        pick("PDF");
        // With SystemPrint as a shadow, the picture handed over by the PDF option must have the
        // shot view's size.
        assertEquals(shot.getWidth() + "x" + shot.getHeight(), SystemPrint.picture().getWidth() + "x" + SystemPrint.picture().getHeight());

        click(p5, R.id.print);
        pick("Warna");
        // Warna starts PrintActivity and writes images/image.png to the cache directory, as wide
        // as the cetak view.
        assertEquals(PrintActivity.class.getName(), shadowOf(p5).getNextStartedActivity().getComponent().getClassName());
        File image = new File(p5.getCacheDir(), "images/image.png");
        assertEquals(p5.findViewById(R.id.cetak).getWidth(), BitmapFactory.decodeFile(image.getPath()).getWidth());

        click(p5, R.id.share);
        // share starts an intent whose EXTRA_INTENT is an ACTION_SEND of a PNG; its stream URI
        // carries the app's FileProvider authority.
        Intent send = shadowOf(p5).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " image/png", send.getAction() + " " + send.getType());
        assertEquals("com.talralio.strukpom.fileprovider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        click(p5, R.id.save);
        pick("Gambar");
        assertEquals("Saved to Pictures/StrukPom..", ShadowToast.getTextOfLatestToast());
        // Saving as Gambar keeps a custom_ file in the strukpom folder of the external files
        // directory and a copy with the same name in Pictures/StrukPom; kept[0] is the first such
        // name.
        String[] kept = new File(p5.getExternalFilesDir(null), "strukpom").list((d, n) -> n.startsWith("custom_"));
        File inPictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "StrukPom/" + kept[0]);
        assertEquals(shot.getWidth(), BitmapFactory.decodeFile(inPictures.getPath()).getWidth());
        // The saved image has the shot view's width, which reaches at least the cetak view's right
        // edge, so the receipt is not cut at the side.
        assertTrue(shot.getWidth() >= p5.findViewById(R.id.cetak).getRight());
    }

    @Test
    public void print5Bluetooth1PrintsTheReceiptImageThroughPrintama() throws Exception {
        BluetoothPrinter bt = new BluetoothPrinter();
        Print5Activity p5 = open(10, Print5Activity.class);
        click(p5, R.id.print);
        // Bluetooth 1 asks for the paper width and then the device; 80 mm gives raster lines of 72
        // bytes, 576 dots, centred with ESC a 1.
        pick("Bluetooth 1");
        pick("80 mm");
        pick("Printer58");
        String got = hex(bt.received());
        assertTrue(brief(got), got.startsWith(hex(0x1B, '@', 0x1B, 't', 16, 0x1B, 'a', 1, 0x1D, 'v', '0', 0, 72, 0)));
        // The image is followed by two line feeds.
        assertTrue(brief(got), got.endsWith(hex(0x0A, 0x0A)));
    }

    @Test
    @Config(shadows = UsbLine.class)
    public void print10PrintsOverBluetoothAndUsb() throws Exception {
        // UsbLine.sent is static and outlives a test, so it is emptied first.
        UsbLine.sent.reset();
        BluetoothPrinter bt = new BluetoothPrinter();
        UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        UsbDevice usbPrinter = usbPrinter();
        // The USB printer is attached with permission already granted in the UsbManager shadow.
        shadowOf(usb).addOrUpdateUsbDevice(usbPrinter, true);
        Print10Activity p10 = open(9, Print10Activity.class);
        String header = hex(0x1B, 'a', 1) + text("HEADER\n");
        String credit = text("*POWERED BY EXAMPLE STUDIO*\n");

        click(p10, R.id.print);
        pick("Bluetooth");
        pick("Printer58");
        String got = hex(bt.received());
        assertTrue(got.contains(header) && got.contains(credit));

        click(p10, R.id.print);
        pick("USB");
        // The broadcast carries the device and the granted flag of a USB permission answer and is
        // addressed to the app's own package.
        p10.sendBroadcast(new Intent("com.android.example.USB_PERMISSION").setPackage(p10.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, usbPrinter).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // UsbLine.until is given the seven trailer bytes that end a receipt in the LAN test above.
        got = hex(UsbLine.until(new byte[]{0x1B, 'd', 3, 0x1D, 'V', 66, 0}));
        assertTrue(got.contains(header) && got.contains(credit));
    }

    // ---- helpers

    /** A paired Bluetooth printer "Printer58" whose RFCOMM socket collects what the app writes. */
    private static class BluetoothPrinter {
        final BluetoothSocket socket;
        final PipedInputStream sink;
        /**
         * Filled by the reader thread and read by received; both lock on it.
         */
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final Thread reader;
        /**
         * volatile so the reader thread sees the stop that received sets.
         */
        volatile boolean done;

        BluetoothPrinter() throws Exception {
            // Grants Bluetooth connect and scan, enables the adapter and leaves one bonded device
            // named Printer58.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
            BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
            shadowOf(adapter).setEnabled(true);
            BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
            shadowOf(device).setName("Printer58");
            shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
            // A socket for the standard serial-port UUID; its shadow's output sink is a pipe
            // carrying what is written to the socket.
            socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            sink = shadowOf(socket).getOutputStreamSink();
            // Reads the pipe on its own thread, since reads block until data arrives and the
            // writes come from other threads.
            reader = new Thread(() -> {
                byte[] buf = new byte[4096];
                while (!done) {
                    try {
                        int n = sink.read(buf);
                        // A negative count is the end of the stream, after which nothing more can
                        // arrive.
                        if (n < 0) return;
                        synchronized (bytes) {
                            bytes.write(buf, 0, n);
                        }
                    } catch (IOException writerThreadGone) {
                        // The pipe blames the last writing thread; the app writes from another next.
                    }
                }
            });
            // Daemon, so a reader still blocked in read never keeps the test JVM alive.
            reader.setDaemon(true);
            reader.start();
        }

        /** What the app wrote, once it has closed the socket and every byte is read. */
        byte[] received() throws Exception {
            // Waits up to 20 s, running the looper, until the shadow socket's private state field
            // reads CLOSED and the pipe has no unread bytes.
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end
                    && !("CLOSED".equals(ReflectionHelpers.getField(shadowOf(socket), "state").toString()) && sink.available() == 0)) {
                idle();
                Thread.sleep(50);
            }
            // The last bytes may have left the pipe without being copied yet; 100 ms lets the
            // reader store them before it is told to stop.
            Thread.sleep(100);
            done = true;
            synchronized (bytes) {
                return bytes.toByteArray();
            }
        }
    }

    /**
     * Each value becomes two upper-case hex digits and a space after masking to its low byte:
     * hex(0x1B, '@') is "1B 40 ".
     */
    private static String hex(int... bytes) {
        StringBuilder s = new StringBuilder();
        for (int b : bytes) s.append(String.format("%02X ", b & 0xFF));
        return s.toString();
    }

    private static String brief(String hex) {
        // A hex string has three characters per byte, so length / 3 is the byte count; the message
        // shows the first and last 30 bytes.
        return hex.length() / 3 + " bytes: " + hex.substring(0, Math.min(90, hex.length())) + "... " + hex.substring(Math.max(0, hex.length() - 90));
    }

    private static String text(String s) {
        // Encodes as US-ASCII so the result lines up with the byte dump: text("A\n") is "41 0A ".
        return hex(s.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
    }

    private static String hex(byte[] bytes) {
        int[] ints = new int[bytes.length];
        // Bytes are sign-extended here; hex masks them back, so (byte) 0xC8 still prints as C8.
        for (int i = 0; i < bytes.length; i++) ints[i] = bytes[i];
        return hex(ints);
    }

    /** A white photo with each line in large black letters. */
    private static Uri photo(String... lines) throws Exception {
        // Each line gets 120 px plus a 60 px margin overall: two lines make a 900×300 image with
        // baselines at 110 and 230.
        Bitmap bmp = Bitmap.createBitmap(900, 120 * lines.length + 60, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bmp);
        Paint paint = paint(Color.BLACK);
        paint.setTextSize(72);
        paint.setTypeface(Typeface.MONOSPACE);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], 40, 110 + 120 * i, paint);
        }
        return save(bmp);
    }

    private static Paint paint(int colour) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(colour);
        return paint;
    }

    private static Uri save(Bitmap bmp) throws Exception {
        File f = File.createTempFile("photo", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    /** Answers the photo picker the screen opened, then presses "Crop" on the cropper it starts. */
    private static void pickPhoto(Activity screen, Uri uri) {
        ShadowActivity shadow = shadowOf(screen);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        // Delivers the picker's result as if the user chose uri; the screen then starts the
        // cropper, which the next request picks up.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        ShadowActivity.IntentForResult toCrop = shadow.getNextStartedActivityForResult();
        CropImageActivity crop = start(CropImageActivity.class, toCrop.intent);
        ViewGroup root = (ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0);
        // Relies on the second child of the cropper's root layout being the control that finishes
        // the crop.
        root.getChildAt(1).performClick();
        ShadowActivity cropShadow = shadowOf(crop);
        // The cropper's own result code and data go back as the answer to the crop request.
        shadow.receiveResult(toCrop.intent, cropShadow.getResultCode(), cropShadow.getResultIntent());
        idle();
    }

    private void saveFormat(Activity screen, String name) {
        click(screen, R.id.save);
        // Only Print5's save offers a list where Format is chosen; Print7 and Print10 go straight
        // to the name dialog.
        if (screen instanceof Print5Activity) pick("Format");
        type(R.id.nama, name);
        button(DialogInterface.BUTTON_POSITIVE);
    }

    private static void search(Activity screen, String query) {
        // The screen fills a new MenuBuilder through its own menu callbacks, which gives caris its
        // SearchView; setQuery with false filters without submitting.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        ((SearchView) menu.findItem(R.id.caris).getActionView()).setQuery(query, false);
        idle();
    }

    private SharedPrefManager prefs() {
        return new SharedPrefManager(RuntimeEnvironment.getApplication());
    }

    /** The app as a user has it after its first start: MenuActivity ran its stored-data migration. */
    private void firstStart() throws Exception {
        if (menu != null) return;
        // External storage must read as mounted before MenuActivity starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps its roots in a static cache, which outlives each test's data folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // The migration has finished once SpCek equals the persi string; the loop runs the main
        // looper 200 ms at a time for up to 10 s.
        String persi = menu.getString(R.string.persi);
        long end = System.currentTimeMillis() + 10000;
        while (!persi.equals(prefs().getSpCek()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        // Fails here if the migration has not stored persi within the wait.
        assertEquals(persi, prefs().getSpCek());
    }

    /** Menu tile "Struk", then the list entry, as the app starts the screen. */
    private <T extends Activity> T open(int entry, Class<T> cls) throws Exception {
        firstStart();
        menu.findViewById(R.id.struk).performClick();
        // StrukActivity is built from the intent the menu tile sent.
        StrukActivity struk = Robolectric.buildActivity(StrukActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        RecyclerView list = struk.findViewById(R.id.rcv);
        // Entries such as 8 to 10 may lie below the screen, so the list is scrolled and laid out
        // before the entry's holder is looked up.
        list.scrollToPosition(entry);
        idle();
        list.findViewHolderForAdapterPosition(entry).itemView.performClick();
        idle();
        Intent toScreen = shadowOf(struk).getNextStartedActivity();
        // Checks that the entry leads to the expected screen before building it, so a changed list
        // order fails here rather than in a cast.
        assertEquals(cls.getName(), toScreen.getComponent().getClassName());
        return start(cls, toScreen);
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start, resume and its first layout; idle then
        // runs what it posted.
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    /** Runs what the main thread has due, including the next frame's layout pass. */
    private static void idle() {
        // Advancing the main looper's clock by 20 ms runs all tasks due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The row's view; a list taller than the screen is scrolled to it first. */
    private static View rowView(RecyclerView rv, int pos) {
        idle();
        // A row off screen has no view holder until scrolling lays it out.
        if (rv.findViewHolderForAdapterPosition(pos) == null) {
            rv.scrollToPosition(pos);
            idle();
        }
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static String shown(RecyclerView rv) {
        return shown(rv, R.id.text);
    }

    /** The rows as the user sees them, every one laid out on the screen. */
    private static String shown(RecyclerView rv, int textId) {
        idle();
        // Every row must be laid out at once; a list taller than the screen fails here instead of
        // giving only part of its rows.
        assertEquals(rv.getAdapter().getItemCount(), rv.getChildCount());
        StringBuilder s = new StringBuilder("[");
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // The text view is R.id.text by default and R.id.title for the format and font lists.
            s.append(i == 0 ? "" : ", ").append(((TextView) rowView(rv, i).findViewById(textId)).getText());
        }
        return s.append("]").toString();
    }

    private static void tapRow(RecyclerView rv, int pos) {
        View child = rowView(rv, pos);
        // Aims at the row's centre in the list's coordinates, which dispatchTouchEvent on the list
        // expects.
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at one point, well under the long-press timeout, so the list
        // reads a tap and not a long press.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static ListView list(Dialog d) {
        // Handles both AppCompat and framework alert dialogs.
        return d instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) d).getListView()
                : ((android.app.AlertDialog) d).getListView();
    }

    /** Clicks the entry of the latest list dialog whose text is label. */
    private static void pick(String label) {
        // Works on the latest dialog; String.valueOf compares each item's text exactly, so labels
        // must match in case and spelling.
        ListView lv = list(dialog());
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(lv.getAdapter().getItem(i)))) {
                // performItemClick with a view from the dialog's adapter reaches the dialog's item
                // listener as a tap would.
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                idle();
                return;
            }
        }
        // No matching entry means the expected dialog is not showing or lacks that option.
        throw new AssertionError("no entry " + label);
    }

    /**
     * Sets the text in the latest dialog without running the looper; callers press a button next.
     */
    private static void type(int id, String text) {
        ((TextView) dialog().findViewById(id)).setText(text);
    }

    private static void click(int id) {
        dialog().findViewById(id).performClick();
        idle();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * Takes the button from whichever alert dialog type is showing.
     */
    private static void button(int which) {
        Dialog d = dialog();
        (d instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which)).performClick();
        idle();
    }

    private static void slide(SeekBar.OnSeekBarChangeListener screen, int id, int progress) {
        // The screen is its own seek bar listener, so it is cast to an Activity to find the bar;
        // start and stop tracking around setProgress make the change look like a finished drag.
        SeekBar bar = ((Activity) screen).findViewById(id);
        screen.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        screen.onStopTrackingTouch(bar);
        idle();
    }
}
