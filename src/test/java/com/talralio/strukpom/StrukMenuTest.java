/*
 * Robolectric tests that drive the receipt app from its menu screen through the layout list,
 * picture and PDF import, text scanning, the threshold and colour editor, each printer path and
 * the saved-receipt archive. Each test reaches its screens as a user would: it clicks a view, then
 * `next` builds whatever activity was started from that click's intent, and `pick` and `crop`
 * answer pending for-result requests. The helpers `idle` and `waitFor` drain the main looper, so
 * posted work and background results land before each assertion. Fake printers record the bytes
 * they receive, and the tests search those bytes for a raster-image header with `indexOf`.
 */
package com.talralio.strukpom;

import static com.talralio.strukpom.Printers.usbPrinter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talralio.strukpom.Printers.LanPrinter;
import com.talralio.strukpom.util.SharedPrefManager;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Work posted to the main looper runs only when a test drains it, which is why nearly every click
 * below is followed by idle() or waitFor.
 */
@RunWith(RobolectricTestRunner.class)
public class StrukMenuTest {

    /**
     * The menu activity built fresh by firstStart; tests open their first screen by clicking its
     * tiles, and its cache folder is where the print screen's input picture goes.
     */
    private MenuActivity menu;

    /** The app after its first start: MenuActivity has made its folders and run its migration. */
    @Before
    public void firstStart() throws Exception {
        // FileProvider keeps the first test's data folder in a static cache
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Without a mounted state the external files and Pictures folders used by the save
        // assertions would not be available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Granted up front so the Bluetooth printer paths can list bonded devices and open sockets
        // without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // setup() runs create, start and resume, so the menu's views exist and can be clicked at
        // once.
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        SharedPrefManager sp = new SharedPrefManager(menu);
        String persi = menu.getString(R.string.persi);
        // The wait ends only once the stored check value equals the persi string, so no test
        // starts while that first-start work is still running.
        waitFor(() -> persi.equals(sp.getSpCek()));
    }

    @Test
    public void layoutListWithSearchOpensEachScreenWithoutExtras() throws Exception {
        // The layout list starts with 14 rows.
        StrukActivity struk = tile(R.id.struk);
        RecyclerView rcv = struk.findViewById(R.id.rcv);
        assertEquals(14, rcv.getAdapter().getItemCount());

        // The query "font" leaves 4 rows, and row 3 is the "Custom"/"Font" entry, which must still
        // open Print5Activity after filtering.
        search(struk, "font");
        assertEquals(4, rcv.getAdapter().getItemCount());
        assertEquals("Custom", rowText(struk, 3, R.id.title));
        assertEquals("Font", rowText(struk, 3, R.id.sub));
        row(struk, 3);
        assertEquals(Print5Activity.class.getName(), shadowOf(struk).getNextStartedActivity().getComponent().getClassName());
        // An empty query must bring back all 14 rows before the index-based loop below, which
        // relies on unfiltered positions.
        search(struk, "");
        assertEquals(14, rcv.getAdapter().getItemCount());

        // Rows 0 to 10 map in order to these screens; rows 11, 12 and 13 pick a picture, a PDF or
        // a scan and are tested separately.
        Class<?>[] screens = {Print1Activity.class, Print2Activity.class, Print3Activity.class, Print4Activity.class,
                Print6Activity.class, Print11Activity.class, Print12Activity.class, Print13Activity.class,
                Print7Activity.class, Print10Activity.class, Print5Activity.class};
        for (int i = 0; i < screens.length; i++) {
            row(struk, i);
            Intent started = shadowOf(struk).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertNull(started.getExtras());
            // Each screen is also built from its real intent; without extras it must still not
            // finish itself.
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), started).setup().get();
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void pictureIsCroppedAndOpensInPrintActivity() throws Exception {
        StrukActivity struk = tile(R.id.struk);
        row(struk, 11);
        // The first pick is cancelled, which must give the "No image Selected" toast rather than
        // opening anything.
        ShadowActivity.IntentForResult asked = shadowOf(struk).getNextStartedActivityForResult();
        shadowOf(struk).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals("No image Selected", ShadowToast.getTextOfLatestToast());

        File photo = png("foto.png", 300, 120, "STRUK");
        row(struk, 11);
        pick(struk, Uri.fromFile(photo));
        crop(struk);

        PrintActivity print = next(struk);
        // PrintActivity exposes its working bitmap as a static field; the cropped picture keeps
        // the photo's full 300 by 120 size because the crop is accepted unchanged.
        Bitmap shown = PrintActivity.umbralization;
        assertEquals(300, shown.getWidth());
        assertEquals(120, shown.getHeight());
        assertEquals(View.VISIBLE, print.findViewById(R.id.ext).getVisibility());
        assertEquals("0.02%", text(print, R.id.persen));
    }

    @Test
    public void pickedPdfOpensInPdfActivity() throws Exception {
        StrukActivity struk = tile(R.id.struk);
        File pdf = pdf("nota.pdf", 2);
        row(struk, 12);
        // peek leaves the request pending so pick can still take and answer it; it must be an
        // open-document request for PDFs only.
        Intent asked = shadowOf(struk).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        assertEquals("application/pdf", asked.getType());
        pick(struk, Uri.fromFile(pdf));

        Intent started = shadowOf(struk).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), started.getComponent().getClassName());
        // The PDF reaches PdfActivity only as the uri string under the "path" extra.
        assertEquals(Uri.fromFile(pdf).toString(), started.getStringExtra("path"));
    }

    /** The picked PDF's pages are shown and paged; the shown page is saved and printed. */
    @Test
    @Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
    public void pdfPagesArePagedSavedAndPrinted() throws Exception {
        StrukActivity struk = tile(R.id.struk);
        row(struk, 12);
        pick(struk, Uri.fromFile(pdf("nota.pdf", 2)));
        PdfActivity pdf = next(struk);
        ImageView image = pdf.findViewById(R.id.pdf_image);
        Bitmap first = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals("1 / 2", text(pdf, R.id.page));
        // Each rendered page must differ from a single-colour bitmap, so an empty render would
        // fail here.
        assertFalse(blank(first));
        assertFalse(pdf.findViewById(R.id.button_pre_doc).isEnabled());
        assertTrue(pdf.findViewById(R.id.button_next_doc).isEnabled());

        pdf.findViewById(R.id.button_next_doc).performClick();
        Bitmap second = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals("2 / 2", text(pdf, R.id.page));
        assertFalse(blank(second));
        // After paging forward the image must hold a different bitmap, and the buttons swap:
        // previous is enabled and next is disabled on the last of 2 pages.
        assertFalse(second.sameAs(first));
        assertTrue(pdf.findViewById(R.id.button_pre_doc).isEnabled());
        assertFalse(pdf.findViewById(R.id.button_next_doc).isEnabled());

        pdf.findViewById(R.id.save).performClick();
        assertEquals("Saved to Pictures/StrukPom..", ShadowToast.getTextOfLatestToast());
        // Only files named with the pdf_ prefix are counted, and exactly one must exist after a
        // single save.
        File[] saved = new File(pdf.getExternalFilesDir(null), "strukpom").listFiles((dir, name) -> name.startsWith("pdf_"));
        assertEquals(1, saved.length);
        // The saved file decodes to exactly the page on screen, the second one.
        assertTrue(BitmapFactory.decodeFile(saved[0].getPath()).sameAs(second));

        printsOverLan58(pdf);
    }

    @Test
    public void scannedLinesBecomeRowsOfTheCustomScreen() throws Exception {
        StrukActivity struk = tile(R.id.struk);
        row(struk, 13);
        // Two text lines are drawn on 600 by 200 so both baselines (70 and 150) fit.
        pick(struk, Uri.fromFile(png("nota.png", 600, 200, "SOLAR 25 LITER", "TOTAL 172500")));
        crop(struk);
        // Text recognition finishes asynchronously, so the test polls until a choice dialog is
        // showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Cetak Struk", title());

        // Choice 2 of the "Cetak Struk" dialog opens Print5Activity with one JSON row per
        // recognised line, in top-to-bottom order.
        item(2);
        Intent started = shadowOf(struk).getNextStartedActivity();
        assertEquals(Print5Activity.class.getName(), started.getComponent().getClassName());
        JSONArray rows = new JSONArray(started.getStringExtra("json"));
        assertEquals(2, rows.length());
        assertEquals("SOLAR 25 LITER", rows.getJSONObject(0).getString("nama"));
        assertEquals("TOTAL 172500", rows.getJSONObject(1).getString("nama"));
        assertEquals(16.0, rows.getJSONObject(1).getDouble("size"), 0);
    }

    /** No text gives the toast; "Custom" and "Custom + Barcode" get rows with a type. */
    @Test
    public void ocrWithoutTextAndTheOtherCustomScreens() throws Exception {
        StrukActivity struk = tile(R.id.struk);
        row(struk, 13);
        // An image with no text must end in the "Tidak ada teks..." toast rather than a dialog.
        pick(struk, Uri.fromFile(png("kosong.png", 600, 200)));
        crop(struk);
        waitFor(() -> "Tidak ada teks...".equals(ShadowToast.getTextOfLatestToast()));

        Class<?>[] screens = {Print7Activity.class, Print10Activity.class};
        // Dialog choice 0 opens Print7Activity and choice 1 opens Print10Activity; both must
        // receive the line as "nama" with "tipe" 1.
        for (int which = 0; which < 2; which++) {
            row(struk, 13);
            // A fresh pick and crop is needed each pass, because the previous pass consumed the
            // dialog and the pending request.
            pick(struk, Uri.fromFile(png("nota.png", 600, 200, "PERTALITE")));
            crop(struk);
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
            item(which);
            Intent started = shadowOf(struk).getNextStartedActivity();
            assertEquals(screens[which].getName(), started.getComponent().getClassName());
            JSONObject row = new JSONArray(started.getStringExtra("json")).getJSONObject(0);
            assertEquals("PERTALITE", row.getString("nama"));
            assertEquals(1, row.getInt("tipe"));
        }
    }

    @Test
    public void imageIsThresholdedRecolouredPrintedSavedAndShared() throws Exception {
        PrintActivity print = printScreen("STRUK");
        Bitmap original = PrintActivity.umbralization;
        // The column found here lies inside a letter, so later threshold and colour checks can
        // read a known text pixel at row 40.
        int textX = darkPixelX(original);

        // At slider value 3000 the label reads "50%"; text stays black and the white background
        // stays white.
        slide(print, 3000);
        assertEquals("50%", text(print, R.id.persen));
        assertEquals(Color.BLACK, PrintActivity.umbralization.getPixel(textX, 40));
        assertEquals(Color.WHITE, PrintActivity.umbralization.getPixel(0, 0));

        // colour: a preset, "Select"; the next threshold paints the dark pixels with it
        print.findViewById(R.id.warni).performClick();
        idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        GridView presets = picker.findViewById(com.jaredrummler.android.colorpicker.R.id.gridView);
        // item 0 is the current colour (black), 1 the first preset
        View red = presets.getAdapter().getView(1, null, presets);
        red.findViewById(com.jaredrummler.android.colorpicker.R.id.cpv_color_panel_view).performClick();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        int chosen = ((ColorDrawable) print.findViewById(R.id.warni).getBackground()).getColor();
        // Choosing a colour resets the label to "0.02%" (the value a new picture also shows); the
        // recolour only appears after the next slide.
        assertEquals("0.02%", text(print, R.id.persen));
        slide(print, 3000);
        assertEquals(chosen, PrintActivity.umbralization.getPixel(textX, 40));
        assertEquals(Color.WHITE, PrintActivity.umbralization.getPixel(0, 0));

        printsOverLan58(print);

        // save: the app folder and Pictures/StrukPom
        print.findViewById(R.id.save).performClick();
        assertEquals("Saved to Pictures/StrukPom..", ShadowToast.getTextOfLatestToast());
        // The app folder must hold exactly one file after one save, named with the crop_ prefix,
        // and the same name must exist in Pictures/StrukPom.
        String[] saved = new File(print.getExternalFilesDir(null), "strukpom").list();
        assertEquals(1, saved.length);
        assertTrue(saved[0].startsWith("crop_"));
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "StrukPom");
        assertTrue(new File(pictures, saved[0]).isFile());

        // share: the chooser gets the image
        print.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(print).getNextStartedActivity();
        // The share opens a chooser whose wrapped intent is an ACTION_SEND carrying the image as a
        // content stream.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = print.getContentResolver().openInputStream(stream)) {
            // The shared image is read back through the content resolver; its text pixel must
            // carry the chosen colour, so the share sends the recoloured picture.
            assertEquals(chosen, BitmapFactory.decodeStream(in).getPixel(textX, 40));
        }
    }

    /** slider values 2..99 must threshold the picture, not blacken it; 1 restores it; colours keep their own weights. */
    @Test
    public void thresholdSliderKeepsThePictureForSmallValues() throws Exception {
        PrintActivity print = printScreen("STRUK");
        Bitmap original = PrintActivity.umbralization;
        int textX = darkPixelX(original);
        // Low, middle and high slider values must all keep text black and background white.
        for (int value : new int[]{2, 50, 99}) {
            slide(print, value);
            assertEquals("value " + value, Color.BLACK, PrintActivity.umbralization.getPixel(textX, 40));
            assertEquals("value " + value, Color.WHITE, PrintActivity.umbralization.getPixel(0, 0));
        }
        slide(print, 1);
        // Value 1 must give back a bitmap identical to the untouched picture.
        assertTrue(original.sameAs(PrintActivity.umbralization));

        // a red half beside a blue half: red is the lighter grey, so it turns white and blue black
        Bitmap redBlue = Bitmap.createBitmap(300, 120, Bitmap.Config.ARGB_8888);
        redBlue.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(redBlue).drawRect(0, 0, 150, 120, red);
        // This writes straight into cache/images, which exists because printScreen above already
        // created it.
        try (FileOutputStream out = new FileOutputStream(new File(menu.getCacheDir(), "images/image.png"))) {
            redBlue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A new PrintActivity is built so it loads the red and blue picture instead of the text
        // one.
        print = Robolectric.buildActivity(PrintActivity.class, new Intent(menu, PrintActivity.class)).setup().get();
        idle();
        slide(print, 100);
        // x 10 is in the red half (x below 150) and must turn white; x 290 is in the blue half and
        // must turn black at slider value 100.
        assertEquals(Color.WHITE, PrintActivity.umbralization.getPixel(10, 60));
        assertEquals(Color.BLACK, PrintActivity.umbralization.getPixel(290, 60));
    }

    /** Bluetooth 1 (Printama), Bluetooth 2 (a picked paired printer), USB and the system print. */
    @Test
    public void printActivityReachesEveryOtherPrinter() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(printer).setName("RPP02N");
        // The single bonded device is what both Bluetooth paths offer in their printer lists.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(printer)));
        // a picture of 8 dot rows: the host's USB pipe holds only 1 KB
        PrintActivity print = printScreen(384, 8);
        // This raster header is expected when the paper choice is 0; the second holds 72 where the
        // first holds 48 and is expected when the choice is 1.
        byte[] raster58 = {0x1D, 'v', '0', 0, 48, 0};
        byte[] raster80 = {0x1D, 'v', '0', 0, 72, 0};

        // Each Bluetooth path needs its own socket, because the fake hands out only one.
        ByteArrayOutputStream bt1 = socket(printer);
        print.findViewById(R.id.print).performClick();
        idle();
        // Printer menu choice 0, then paper choice 0, then the first device in "Choose printer"
        // must send the 48-wide header.
        item(0);
        item(0);
        assertEquals("Choose printer", title());
        item(0);
        waitFor(() -> indexOf(bytes(bt1), raster58) >= 0);

        ByteArrayOutputStream bt2 = socket(printer);
        print.findViewById(R.id.print).performClick();
        idle();
        // Choice 1 in both menus, then device 1 in "Bluetooth printer selection", must send the
        // 72-wide header.
        item(1);
        item(1);
        assertEquals("Bluetooth printer selection", title());
        item(1);
        waitFor(() -> indexOf(bytes(bt2), raster80) >= 0);

        // USB: the first attached printer, once the permission broadcast says yes
        UsbDevice usb = usbPrinter();
        shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usb, true);
        // The log is cleared so the finish message awaited below must come from this print and not
        // an earlier one.
        ShadowLog.clear();
        print.findViewById(R.id.print).performClick();
        idle();
        item(3);
        item(0);
        // Printing over USB waits for this permission broadcast; sending it with the granted flag
        // lets the job run.
        print.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, usb).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        waitFor(() -> logged("Async.OnPrintFinished", "Print is finished !"));

        // PDF: the system print gets the screen's picture; the host has no print service
        print.findViewById(R.id.print).performClick();
        idle();
        // Choice 4 hands the picture to the system print service; the host lacks that feature, so
        // a logged refusal is the only observable result.
        item(4);
        assertTrue(logged("PrintManager", "Feature android.software.print not available"));
    }

    @Test
    public void archiveListsSearchesAndActsOnSavedReceipts() throws Exception {
        File dir = new File(menu.getExternalFilesDir(null), "strukpom");
        png("format1_1.png", 300, 120, "SATU").renameTo(new File(dir, "format1_1.png"));
        png("custom_2.png", 300, 120, "DUA").renameTo(new File(dir, "custom_2.png"));
        // Saved as a .jpg with a logo_ prefix; the grid waiting for exactly 2 items shows this
        // file is not listed.
        png("logo.png", 50, 50).renameTo(new File(dir, "logo_1.jpg"));
        new File(dir, "format1_1.png").setLastModified(new GregorianCalendar(2025, Calendar.JANUARY, 2).getTimeInMillis());
        // custom_2.png gets the later modification time, so it must come first in the grid.
        new File(dir, "custom_2.png").setLastModified(new GregorianCalendar(2026, Calendar.JANUARY, 1).getTimeInMillis());

        GaleriActivity galeri = tile(R.id.cetak);
        RecyclerView grid = galeri.findViewById(R.id.filesrt);
        waitFor(() -> grid.getAdapter().getItemCount() == 2);
        assertEquals("custom_2.png", rowText(galeri, R.id.filesrt, 0, R.id.name));

        MenuBuilder options = new MenuBuilder(galeri);
        galeri.onCreateOptionsMenu(options);
        ((SearchView) options.findItem(R.id.caris).getActionView()).setQuery("FORMAT", false);
        idle();
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals("format1_1.png", rowText(galeri, R.id.filesrt, 0, R.id.name));
        // The option with id 3 switches the grid to 3 columns.
        galeri.onOptionsItemSelected(options.findItem(3));
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        // Print: PrintActivity crops the file; its save lands in the archive
        fileMenu(galeri, 0, 0);
        PrintActivity print = next(galeri);
        crop(print);
        assertEquals(300, PrintActivity.umbralization.getWidth());
        print.findViewById(R.id.save).performClick();
        // Saving from that PrintActivity adds a third file, and the open archive grid must pick it
        // up.
        waitFor(() -> grid.getAdapter().getItemCount() == 3);
        print.finish();

        ((SearchView) options.findItem(R.id.caris).getActionView()).setQuery("", false);
        idle();
        int pos = position(galeri, "format1_1.png");
        // Choice 1 gives a chooser wrapping ACTION_VIEW of type image/png; choice 2 gives one
        // wrapping ACTION_SEND whose stream must decode to an image.
        fileMenu(galeri, pos, 1);
        Intent open = shadowOf(galeri).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("image/png", open.getType());
        fileMenu(galeri, pos, 2);
        Intent share = shadowOf(galeri).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        try (InputStream in = galeri.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertNotNull(BitmapFactory.decodeStream(in));
        }

        // Choice 3 asks for confirmation in a "Hapus" dialog; after confirming, the file is
        // deleted from disk and from the grid.
        fileMenu(galeri, pos, 3);
        assertEquals("Hapus", title());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> grid.getAdapter().getItemCount() == 2);
        assertFalse(new File(dir, "format1_1.png").exists());
        assertEquals(-1, position(galeri, "format1_1.png"));
    }

    // ---------------------------------------------------------------- helpers

    /** A new RFCOMM socket of the paired device (the host hands out one at a time); what it is sent. */
    private static ByteArrayOutputStream socket(BluetoothDevice device) throws Exception {
        // The shadow keeps one socket in a static field; clearing it makes the next create call
        // return a new socket for this path.
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // The app writes from its own thread while the test reads through bytes(); both lock
        // `sent`, so a read never sees a half-finished copy.
        shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(byte[] b, int off, int len) {
                synchronized (sent) {
                    sent.write(b, off, len);
                }
            }

            @Override
            public void write(int b) {
                // Single bytes go through the array form, so every write ends up in `sent` under
                // the same lock.
                write(new byte[]{(byte) b}, 0, 1);
            }
        });
        return sent;
    }

    private static boolean logged(String tag, String msg) {
        // The match is by substring, so a longer log line that contains msg still counts.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(msg)) {
                return true;
            }
        }
        return false;
    }

    private static byte[] bytes(ByteArrayOutputStream out) {
        synchronized (out) {
            return out.toByteArray();
        }
    }

    /** Choice n of the menu of file row pos in the archive. */
    private static void fileMenu(Activity galeri, int pos, int n) {
        // The row is laid out first so its menu view exists; the click opens a popup whose list
        // `item` then picks from.
        rowView(galeri, R.id.filesrt, pos).findViewById(R.id.menu).performClick();
        idle();
        item(n);
    }

    private static int position(Activity galeri, String name) {
        RecyclerView grid = galeri.findViewById(R.id.filesrt);
        // The result is -1 when no row carries that name, which the delete check relies on.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            if (name.equals(rowText(galeri, R.id.filesrt, i, R.id.name))) {
                return i;
            }
        }
        return -1;
    }

    /** A PDF of the given number of pages, "Halaman N" on page N. */
    private static File pdf(String name, int pages) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                // Each page is 200 by 300 points, with 24-point Helvetica text placed at (20,
                // 150).
                PDPage page = new PDPage(new PDRectangle(200, 300));
                doc.addPage(page);
                try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
                    text.beginText();
                    text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
                    text.newLineAtOffset(20, 150);
                    text.showText("Halaman " + (i + 1));
                    text.endText();
                }
            }
            doc.save(f);
        }
        return f;
    }

    /** Prints the screen's image over Lan/Wifi on 58 mm paper: one 384-dot raster image reaches the printer. */
    private void printsOverLan58(Activity screen) throws Exception {
        // try-with-resources closes the fake printer even when the assertion fails.
        try (LanPrinter printer = new LanPrinter()) {
            screen.findViewById(R.id.print).performClick();
            idle();
            // Printer menu choice 2, then paper choice 0; answer() lets the fake printer take the
            // connection before its received bytes are searched.
            item(2);
            item(0);
            printer.answer();
            assertTrue(indexOf(printer.received(), new byte[]{0x1D, 'v', '0', 0, 48, 0}) >= 0);
        }
    }

    /** Every pixel the same. */
    private static boolean blank(Bitmap b) {
        // The reference bitmap is filled with the top-left pixel, so sameAs is true only when
        // every pixel matches that colour.
        Bitmap same = Bitmap.createBitmap(b.getWidth(), b.getHeight(), b.getConfig());
        same.eraseColor(b.getPixel(0, 0));
        return b.sameAs(same);
    }

    /** PrintActivity as its callers open it: the picture in cache/images/image.png, no extras. */
    private PrintActivity printScreen(String word) throws Exception {
        return printScreen(300, 120, word);
    }

    private PrintActivity printScreen(int w, int h, String... words) throws Exception {
        File images = new File(menu.getCacheDir(), "images");
        images.mkdirs();
        // REPLACE_EXISTING lets a second call in the same test swap in a new picture.
        Files.copy(png("src.png", w, h, words).toPath(), new File(images, "image.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The intent carries no extras, so PrintActivity must load its picture from the cache file
        // alone.
        PrintActivity print = Robolectric.buildActivity(PrintActivity.class, new Intent(menu, PrintActivity.class)).setup().get();
        idle();
        return print;
    }

    /** A column where row 40 of the picture is pure black (inside a letter). */
    private static int darkPixelX(Bitmap b) {
        for (int x = 0; x < b.getWidth(); x++) {
            // Row 40 lies 30 pixels above the first baseline at y 70, inside the 48-pixel glyphs
            // that png draws; a picture without text throws.
            if (b.getPixel(x, 40) == Color.BLACK) {
                return x;
            }
        }
        throw new AssertionError("no black pixel");
    }

    /** The slider moved to value and let go. */
    private static void slide(PrintActivity print, int value) {
        SeekBar bar = print.findViewById(R.id.umbralization);
        bar.setProgress(value);
        // setProgress does not fire the touch callbacks, so the release is passed to the activity
        // directly to trigger its threshold.
        print.onStopTrackingTouch(bar);
        idle();
    }

    private static int indexOf(byte[] data, byte[] part) {
        // Naive search that returns the first offset where part occurs; for data {1,2,3} and part
        // {2,3} it returns 1, and an empty part returns 0.
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String title() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The platform AlertDialog exposes its title through its shadow; the AppCompat one is read
        // from its alertTitle view.
        if (d instanceof android.app.AlertDialog) {
            return shadowOf((android.app.AlertDialog) d).getTitle().toString();
        }
        return ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Two seconds of fake time are run first, then up to 1500 polls 20 ms apart (about 30 s of
        // real time) give background threads time to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        // When the condition never holds, the test fails here rather than hanging.
        assertTrue(done.getAsBoolean());
    }

    private <T extends Activity> T tile(int id) throws Exception {
        menu.findViewById(id).performClick();
        idle();
        return next(menu);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        T a = (T) Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static View rowView(Activity a, int pos) {
        return rowView(a, R.id.rcv, pos);
    }

    private static View rowView(Activity a, int rvId, int pos) {
        RecyclerView rv = a.findViewById(rvId);
        // The list is scrolled, then measured and laid out at a fixed 1080 by 1920, so the holder
        // for pos is bound; without a layout pass the lookup returns null.
        rv.scrollToPosition(pos);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static String rowText(Activity a, int pos, int id) {
        return rowText(a, R.id.rcv, pos, id);
    }

    private static String rowText(Activity a, int rvId, int pos, int id) {
        return ((TextView) rowView(a, rvId, pos).findViewById(id)).getText().toString();
    }

    /** A tap on row pos of the list, then the ad that never loads. */
    private static void row(Activity a, int pos) {
        rowView(a, pos).performClick();
        idle();
    }

    private static void search(Activity a, String q) {
        MenuBuilder m = new MenuBuilder(a);
        a.onCreateOptionsMenu(m);
        a.onPrepareOptionsMenu(m);
        ((SearchView) m.findItem(R.id.caris).getActionView()).setQuery(q, false);
        idle();
    }

    /** Choice n of the list in the latest dialog. */
    private static void item(int n) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Works for both the AppCompat and the platform AlertDialog; the position and id passed
        // are both n.
        ListView list = d instanceof AlertDialog ? ((AlertDialog) d).getListView() : ((android.app.AlertDialog) d).getListView();
        list.performItemClick(null, n, n);
        idle();
    }

    /** The system picker that a launches answers with uri. */
    private static void pick(Activity a, Uri uri) {
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        // The answer comes back with RESULT_OK and the uri as its data, the way a document picker
        // returns a choice.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** The crop screen that a opened: its "Crop" button, and its answer back to a. */
    private static void crop(Activity a) {
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), asked.intent.getComponent().getClassName());
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, asked.intent).setup().get();
        // The first Button in a depth-first walk of the crop screen is pressed; the crop screen
        // must then be finishing.
        find(crop.getWindow().getDecorView(), Button.class).performClick();
        assertTrue(crop.isFinishing());
        // The crop screen's own result code and intent are forwarded to the caller as its activity
        // result.
        shadowOf(a).receiveResult(asked.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        idle();
    }

    private static <V extends View> V find(View v, Class<V> type) {
        // Pre-order depth-first, so the first match in view order wins; null when no view of that
        // type exists.
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A white PNG with each line of text drawn large in black. */
    private static File png(String name, int w, int h, String... lines) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTextSize(48);
        for (int i = 0; i < lines.length; i++) {
            // Baselines sit at y 70, 150 and onward, 80 apart, starting at x 20; lines that fall
            // below the height are cut off.
            new Canvas(b).drawText(lines[i], 20, 70 + 80 * i, p);
        }
        File f = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }
}
