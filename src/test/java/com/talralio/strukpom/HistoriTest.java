/*
 * Tests the history screen (HistoriActivity) under Robolectric against sale records kept as one
 * JSON array in shared preferences. Each test first stores records, either directly with record or
 * through the POM screen with sale, and then opens the screen with histori(). It then works the
 * screen through the date picker, the search view, row taps, dialog items and the options menu. It
 * checks the rows shown, the three totals, and the stored array or the exported CSV. The item and
 * button helpers act on whichever dialog ShadowDialog last saw, so they must follow the order in
 * which the screen opens its dialogs.
 */
package com.talralio.strukpom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/*
 * As on an Indonesian phone (the app's users): the host JVM's currency format takes the locale's
 * monetary grouping separator, so "in-rID" gives the "Rp 20.000" Android shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "in-rID")
public class HistoriTest {

    /**
     * Reads and writes the app's preferences; spTxt holds the JSON array of records that the
     * screen lists.
     */
    private SharedPrefManager sp;
    /**
     * The strukpom folder under the app's external files directory, where exports land as
     * Laporan_d-m-yyyy.csv.
     */
    private File dir;

    /**
     * MenuActivity, the launcher, makes the app's strukpom folder on every start. FileProvider keeps
     * its roots in a static cache, which outlives the per-test folders of Robolectric.
     */
    @Before
    public void appFolder() {
        // Without this, FileProvider would keep resolving its root against an earlier test's
        // folder, which no longer exists.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        sp = new SharedPrefManager(RuntimeEnvironment.getApplication());
        dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "strukpom");
        // The mkdir result is ignored; only the folder's existence matters to the export.
        dir.mkdir();
    }

    /**
     * Walks one day's list through picking another date, searching, deleting one record and
     * deleting all, checking rows and totals after each step.
     */
    @Test
    public void daysRecordsTotalsOtherDateSearchDeleteOneDeleteAll() throws Exception {
        // Built the same way the screen formats its date, as d/m/yyyy with no zero padding.
        String today = today();
        // Two records fall on today and one on 15/6/2023; the screen opens on today, so only #1
        // and #3 are listed.
        record("1", today, "Pertalite", "20000", "2");
        record("2", "15/6/2023", "Pertalite", "30000", "3");
        record("3", today, "Pertamax", "50000", "4");
        HistoriActivity h = histori();
        assertEquals(today, text(h, R.id.waktu));
        assertEquals(Arrays.asList("# 1 Rp 20.000 2 L", "# 3 Rp 50.000 4 L"), rows(h));
        // Totals cover today's rows only: 20000 + 50000 = 70000 shown as "Rp 70.000", two
        // transactions, 2 + 4 = 6 L.
        assertTotals(h, "Rp 70.000", "# 2", "6 L");

        pickDate(h, 2023, 6, 15);
        assertEquals("15/6/2023", text(h, R.id.waktu));
        assertEquals(Arrays.asList("# 2 Rp 30.000 3 L"), rows(h));
        assertTotals(h, "Rp 30.000", "# 1", "3 L");

        // The test returns to today before searching, so the query filters today's two rows.
        pickDate(h, today);
        // The lowercase query still finds "Pertamax", and the totals then follow the filtered rows
        // (one record, 4 L).
        search(h, "pertamax");
        assertEquals(Arrays.asList("# 3 Rp 50.000 4 L"), rows(h));
        assertTotals(h, "Rp 50.000", "# 1", "4 L");

        // delete the one found: Hapus, "Yakin ?" Ya
        tap(h, 0);
        // In the row's list, position 1 is Hapus; position 0 is the reprint entry used in the next
        // test.
        item(1);
        button(DialogInterface.BUTTON_POSITIVE);
        // Only record 3 leaves storage; record 2, from another day, stays even though it was not
        // on screen.
        assertEquals(Arrays.asList("1", "2"), stored("no"));
        // After the delete, today's remaining record #1 is listed again, even though it does not
        // match the earlier "pertamax" query.
        assertEquals(Arrays.asList("# 1 Rp 20.000 2 L"), rows(h));
        assertTotals(h, "Rp 20.000", "# 1", "2 L");

        // The menu's Hapus empties the whole array, records of every day included, once "Yakin ?"
        // is confirmed.
        h.onOptionsItemSelected(menu(h).findItem(R.id.hapus));
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[]", sp.getSpTxt());
        assertEquals(new ArrayList<String>(), rows(h));
        // With no records, the totals read zero in the same formats.
        assertTotals(h, "Rp 0", "# 0", "0 L");
    }

    /**
     * Reprinting a row opens a list of eight formats, and the chosen format's print screen
     * receives the record's fields as extras.
     */
    @Test
    public void reprintOpensTheFormatScreenWithTheRecordsExtras() throws Exception {
        String today = today();
        // Storage order is 7, 8, 9, but the screen lists only today's 8 and 9, as rows 0 and 1.
        record("7", "15/6/2023", "Pertalite", "30000", "3");
        record("8", today, "Pertalite", "20000", "2");
        record("9", today, "Pertamax", "45000", "3.6");
        HistoriActivity h = histori();

        // Row 1 is record 9, which sits at storage index 2, the index read back below.
        tap(h, 1);
        item(0);
        AlertDialog formats = dialog();
        assertEquals(8, formats.getListView().getAdapter().getCount());
        assertEquals("Format 8", formats.getListView().getAdapter().getItem(7));
        // Position 4 of the format list starts Print6Activity; position 7, used further down,
        // starts Print13Activity.
        item(4);
        Intent print = shadowOf(h).getNextStartedActivity();
        assertEquals(Print6Activity.class.getName(), print.getComponent().getClassName());
        JSONObject rec = new JSONArray(sp.getSpTxt()).getJSONObject(2);
        // Each of the 14 stored keys must arrive as a string extra with the stored value; the size
        // check below rules out any extra beyond them.
        for (String k : new String[] {"no", "waktu", "jenis", "harga", "beli", "bayar", "plat", "odo", "liter", "shift", "pompa", "selang", "operator", "subsidi"})
            assertEquals(k, rec.getString(k), print.getStringExtra(k));
        assertEquals(14, print.getExtras().size());

        // Row 0 is record 8, which the no extra confirms.
        tap(h, 0);
        item(0);
        item(7);
        print = shadowOf(h).getNextStartedActivity();
        assertEquals(Print13Activity.class.getName(), print.getComponent().getClassName());
        assertEquals("8", print.getStringExtra("no"));
    }

    /**
     * Exports the picked day to CSV, then opens or shares it through a chooser, and checks that a
     * day with no records writes nothing.
     */
    @Test
    public void exportTheDayThenOpenOrShareTheCsv() throws Exception {
        record("1", "1/1/2024", "Pertalite", "20000", "2");
        HistoriActivity h = histori();
        pickDate(h, 2024, 1, 1);
        h.onOptionsItemSelected(menu(h).findItem(R.id.xl));
        // The file name is the picked date with its slashes turned into dashes, and the dialog
        // takes it as its title.
        File csv = new File(dir, "Laporan_1-1-2024.csv");
        assertTrue(csv.isFile());
        assertEquals("Laporan_1-1-2024.csv", ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        item(0);
        Intent view = chosen(h, Intent.ACTION_VIEW, csv);
        // The VIEW intent carries the file's Uri both as its data and as EXTRA_STREAM.
        assertEquals(view.getData(), view.getParcelableExtra(Intent.EXTRA_STREAM));

        // Exports again only to reopen the dialog, this time taking position 1 (share).
        h.onOptionsItemSelected(menu(h).findItem(R.id.xl));
        item(1);
        chosen(h, Intent.ACTION_SEND, csv);

        // a day with no records: the app's toast, no file, no dialog
        pickDate(h, 2024, 1, 2);
        // Kept so the identity check below proves that the export showed no new dialog.
        Dialog last = ShadowDialog.getLatestDialog();
        h.onOptionsItemSelected(menu(h).findItem(R.id.xl));
        assertEquals("Tidak ada transaksi...", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(dir, "Laporan_2-1-2024.csv").exists());
        assertTrue(last == ShadowDialog.getLatestDialog());
    }

    /**
     * The text "1/1/2024" is the tail of "11/1/2024", so this checks that each day's list and
     * export take only records of exactly that date.
     */
    @Test
    public void dayOneListsNotDayEleven() throws Exception {
        // The sale goes through the POM screen so that MainActivity writes the record's waktu and
        // litres itself; 20000 gives 2 L and 50000 gives 5 L, a price of 10000 per litre.
        sale(2024, 1, 1, "20000");
        sale(2024, 1, 11, "50000");
        HistoriActivity h = histori();

        pickDate(h, 2024, 1, 1);
        h.onOptionsItemSelected(menu(h).findItem(R.id.xl));
        // Subtracting 3 leaves only record lines, since the file also has a date line, a header
        // line and a trailing empty line, as csvLines shows.
        List<String> csv = Files.readAllLines(new File(dir, "Laporan_1-1-2024.csv").toPath());
        assertEquals(Arrays.asList("rows 1", "Rp 20.000", "# 1", "2 L", "csv lines 1"), Arrays.asList("rows " + rows(h).size(),
                text(h, R.id.total), text(h, R.id.transaksi), text(h, R.id.liter), "csv lines " + (csv.size() - 3)));

        pickDate(h, 2024, 1, 11);
        assertEquals(1, rows(h).size());
        assertTotals(h, "Rp 50.000", "# 1", "5 L");
    }

    /**
     * Checks the exact CSV for a day: record 42 of 2/1/2024 is left out, and NO counts 1, 2 within
     * the file while NO.TRANS keeps each record's own number.
     */
    @Test
    public void csvLines() throws Exception {
        record("41", "1/1/2024", "Pertalite", "20000", "2");
        record("42", "2/1/2024", "Pertalite", "10000", "1");
        record("43", "1/1/2024", "Pertamax", "45000", "3.6");
        HistoriActivity h = histori();
        pickDate(h, 2024, 1, 1);
        h.onOptionsItemSelected(menu(h).findItem(R.id.xl));
        // The comma in "Budi, S" and the one after the weekday in waktu are dropped, keeping 15
        // fields a line. KEMBALI is bayar minus beli: 50000 − 20000 = 30000 and 50000 − 45000 =
        // 5000.
        assertEquals(Arrays.asList(
                "1/1/2024",
                "NO,OPERATOR,SHIFT,POMPA,SELANG,NO.TRANS,WAKTU,ODO/NO.HP,PLAT NOMOR,JENIS BBM,HARGA/LITER,JUMLAH LITER,TOTAL,BAYAR,KEMBALI",
                "1,Budi S,1,2,3,41,Senin 1/1/2024 9:5:07,12000,B 1234 XY,Pertalite,10000,2,20000,50000,30000",
                "2,Budi S,1,2,3,43,Senin 1/1/2024 9:5:07,12000,B 1234 XY,Pertamax,10000,3.6,45000,50000,5000",
                ""), Files.readAllLines(new File(dir, "Laporan_1-1-2024.csv").toPath()));
    }

    // ---------------------------------------------------------------- helpers

    /** Appends a record in the shape MainActivity.ikl writes (waktu "<Hari>, d/m/yyyy H:m:ss"). */
    private void record(String no, String date, String jenis, String beli, String liter) throws Exception {
        // Reading the current array first makes records append in call order, and tests index
        // storage by that order. Price 10000, bayar 50000 and the other fields are fixed for every
        // record.
        JSONArray a = new JSONArray(sp.getSpTxt());
        a.put(new JSONObject().put("no", no).put("waktu", "Senin, " + date + " 9:5:07").put("jenis", jenis)
                .put("harga", "10000").put("beli", beli).put("liter", liter).put("plat", "B 1234 XY")
                .put("odo", "12000").put("bayar", "50000").put("shift", "1").put("pompa", "2")
                .put("selang", "3").put("operator", "Budi, S").put("subsidi", "0"));
        // The key spTxt is the one getSpTxt reads back.
        sp.saveSPString("spTxt", a.toString());
    }

    /** A sale from the POM screen: date picked, amount typed, Proses, "Pilih tanggal ?" keeps the picked date. */
    private void sale(int y, int m, int d, String beli) throws Exception {
        // A fresh POM screen is built for each sale.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int before = new JSONArray(sp.getSpTxt()).length();
        // Tapping waktu opens a date picker, and accepting it opens a time picker.
        main.findViewById(R.id.waktu).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so m − 1.
        date.updateDate(y, m - 1, d);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((EditText) main.findViewById(R.id.beli)).setText(beli);
        main.findViewById(R.id.proses).performClick();
        // The negative button of "Pilih tanggal ?" keeps the picked date rather than the current
        // one.
        button(DialogInterface.BUTTON_NEGATIVE);
        // the clock passed an hour between the pickers: "Pilih jam ?", now
        if (new JSONArray(sp.getSpTxt()).length() == before)
            button(DialogInterface.BUTTON_POSITIVE);
        // Exactly one new record must have been stored, whichever branch ran.
        assertEquals(before + 1, new JSONArray(sp.getSpTxt()).length());
    }

    private static HistoriActivity histori() {
        HistoriActivity h = Robolectric.buildActivity(HistoriActivity.class).setup().get();
        // Runs the work the screen posted while starting, so its list is filled before the test
        // reads it.
        idle();
        return h;
    }

    private static void idle() {
        // idleFor also moves the looper clock 100 ms forward, so tasks delayed by less than that
        // run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String today() {
        Calendar c = Calendar.getInstance();
        // Calendar months are zero-based, hence the + 1; day and month are not padded.
        return c.get(Calendar.DAY_OF_MONTH) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR);
    }

    private static void pickDate(HistoriActivity h, String dmy) {
        String[] p = dmy.split("/");
        // The d/m/yyyy parts are passed in y, m, d order.
        pickDate(h, Integer.parseInt(p[2]), Integer.parseInt(p[1]), Integer.parseInt(p[0]));
    }

    private static void pickDate(HistoriActivity h, int y, int m, int d) {
        // Tapping the date view opens the screen's DatePickerDialog, which becomes the latest
        // dialog.
        h.findViewById(R.id.date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(y, m - 1, d);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String text(HistoriActivity h, int id) {
        return ((TextView) h.findViewById(id)).getText().toString();
    }

    private static void assertTotals(HistoriActivity h, String total, String transaksi, String liter) {
        assertEquals(Arrays.asList(total, transaksi, liter), Arrays.asList(text(h, R.id.total), text(h, R.id.transaksi), text(h, R.id.liter)));
    }

    /** The rows on screen: "# no", amount and litres as each row shows them. */
    private static List<String> rows(HistoriActivity h) {
        // Only laid-out children are read, not the adapter's full count, so the result is what the
        // screen shows. The idle call lets pending adapter changes be bound first.
        RecyclerView rv = h.findViewById(R.id.rcv);
        idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.struk)).getText() + " " + ((TextView) row.findViewById(R.id.beli)).getText()
                    + " " + ((TextView) row.findViewById(R.id.liter)).getText());
        }
        return rows;
    }

    private static void tap(HistoriActivity h, int position) {
        RecyclerView rv = h.findViewById(R.id.rcv);
        View row = rv.getChildAt(position);
        // The centre of the row, in the RecyclerView's own coordinates.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // An ACTION_DOWN followed 20 ms later by an ACTION_UP at the same point makes a short tap.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static MenuBuilder menu(HistoriActivity h) {
        // A new menu is built on each call. onCreateOptionsMenu lets the screen set up its items
        // and search view, and onPrepareOptionsMenu brings them up to date.
        MenuBuilder menu = new MenuBuilder(h);
        h.onCreateOptionsMenu(menu);
        h.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void search(HistoriActivity h, String query) {
        ((SearchView) menu(h).findItem(R.id.caris).getActionView()).setQuery(query, false);
        idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void item(int i) {
        // No view is passed; the position and the id are both n.
        dialog().getListView().performItemClick(null, i, i);
        idle();
    }

    private static void button(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    private List<String> stored(String key) throws Exception {
        JSONArray a = new JSONArray(sp.getSpTxt());
        List<String> l = new ArrayList<>();
        // Values come back in storage order, one per record.
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i).getString(key));
        return l;
    }

    /** The chooser the app started: its intent carries a FileProvider Uri that reads back the file. */
    private static Intent chosen(HistoriActivity h, String action, File file) throws Exception {
        // getNextStartedActivity consumes the intent, so each call takes the next activity the
        // screen started.
        Intent chooser = shadowOf(h).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, inner.getAction());
        Uri uri = inner.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.talralio.strukpom.fileprovider", uri.getAuthority());
        assertTrue((inner.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver checks that the Uri resolves to the very bytes of
        // the exported file.
        try (InputStream in = h.getContentResolver().openInputStream(uri)) {
            assertEquals(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        return inner;
    }
}
