/*
 * Drives the app's screens end to end under Robolectric, starting from the state firstStart
 * leaves. A test opens a screen by clicking a tile on the menu activity, then moves from screen to
 * screen by taking the intent the current screen started and building that activity with it. Input
 * goes through helpers that type into fields, tap RecyclerView rows with real touch events, pick
 * list-dialog entries and press dialog buttons. Most of these helpers idle the main looper so the
 * app's listeners run before the next step. Results are checked on screen text, toasts, started
 * intents and the JSON lists that SharedPrefManager stores.
 */
package com.talralio.strukpom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.talralio.strukpom.quick.BbmActivity;
import com.talralio.strukpom.quick.OpActivity;
import com.talralio.strukpom.quick.SpbuActivity;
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

import java.time.Duration;
import java.util.Calendar;

/*
 * Run as on an Indonesian phone (the app's users): the host JVM's currency format takes the locale's
 * monetary grouping separator, so "in-rID" gives the "10.000" grouping Android shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "in-rID")
public class SaleAndListsTest {

    /**
     * The menu screen built in firstStart; tile() clicks its tiles and reads the intents it
     * starts.
     */
    private MenuActivity menu;
    /**
     * Reads the same stored preferences the app writes, so tests can assert on the saved JSON
     * lists and the last shift, pump and operator.
     */
    private SharedPrefManager sp;

    /** The state after the app's first start: MenuActivity has run its migration (cekidot). */
    @Before
    public void firstStart() throws Exception {
        // setup() runs create, start, resume and visible, so MenuActivity's start-up work has
        // begun when this returns.
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        sp = new SharedPrefManager(RuntimeEnvironment.getApplication());
        String persi = menu.getString(R.string.persi);
        // Runs two seconds of main-looper tasks at once. Delayed posts from the first start run
        // now instead of stalling the wait below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The migration's check value is polled for up to 200 rounds of 20 ms (about four
        // seconds). This suggests the work finishes off the main thread, with idle() draining what
        // it posts back.
        for (int i = 0; i < 200 && !persi.equals(sp.getSpCek()); i++) {
            Thread.sleep(20);
            idle();
        }
        // If the wait ran out, the test fails here instead of failing later with confusing list
        // contents.
        assertEquals(persi, sp.getSpCek());
        // the permission request of the first start is not part of these jobs
        while (shadowOf(menu).getNextStartedActivity() != null) {
        }
    }

    /**
     * A full sale on the POM screen: product and operator picked from their lists, chips and typed
     * amounts, a back-dated time, then saving and choosing a receipt format.
     */
    @Test
    public void oneFuelSaleFromThePomScreen() throws Exception {
        MainActivity main = tile(R.id.pom);
        assertEquals("Pertalite - Rp 10.000", text(main, R.id.namabbm));

        // product: Pertamina Dex from ProdukActivity
        click(main, R.id.namabbm);
        ProdukActivity produk = next(main);
        // Row 2 of the product list is the third default product (Pertamina Dex). item(0) then
        // picks the first entry of that row's dialog.
        tap(produk, 2);
        item(0);
        assertTrue(produk.isFinishing());
        assertEquals("Pertamina Dex - Rp 13.850", text(main, R.id.namabbm));

        // amount chip 50.000 -> litres and payment; payment chip 100.000 -> change
        tap(main, R.id.rBeli, 6);
        assertEquals("50.000", text(main, R.id.beli));
        // 50000 / 13850 = 3.6101..., asserted as 3.61.
        assertEquals("3.61", text(main, R.id.liter));
        assertEquals("50.000", text(main, R.id.bayar));
        // Payment follows the amount until it is set on its own, so the change starts at 0.
        assertEquals("0", text(main, R.id.kembalian));
        tap(main, R.id.rBayar, 8);
        assertEquals("100.000", text(main, R.id.bayar));
        assertEquals("50.000", text(main, R.id.kembalian));
        // litre chip 2 Liter -> amount 27.700
        tap(main, R.id.rLiter, 1);
        // Two litres at 13850 each: 2 × 13850 = 27700.
        assertEquals("27.700", text(main, R.id.beli));
        assertEquals("2", text(main, R.id.liter));
        // typing the amount and the payment
        type(main, R.id.beli, "20000");
        assertEquals("20.000", text(main, R.id.beli));
        // 20000 / 13850 = 1.44404..., kept to three decimals as 1.444.
        assertEquals("1.444", text(main, R.id.liter));
        assertEquals("20.000", text(main, R.id.bayar));
        type(main, R.id.bayar, "50000");
        assertEquals("50.000", text(main, R.id.bayar));
        // 50000 − 20000 = 30000 change.
        assertEquals("30.000", text(main, R.id.kembalian));

        // operator from OperatorActivity (added there first: the list is empty after first start)
        click(main, R.id.namaoperator);
        OperatorActivity opr = next(main);
        // The list starts empty, so an operator is added through the options item before it can be
        // picked.
        menu(opr, R.id.rp);
        type(R.id.nama, "Budi");
        button(DialogInterface.BUTTON_POSITIVE);
        tap(opr, 0);
        item(0);
        assertEquals("Budi", text(main, R.id.namaoperator));

        type(main, R.id.plat, "B 1234 XY");
        type(main, R.id.odo, "12000");
        type(main, R.id.shift, "2");
        type(main, R.id.pompa, "3");
        type(main, R.id.selang, "4");

        // date and time: yesterday, at an hour that is not now
        Calendar y = Calendar.getInstance();
        y.add(Calendar.DAY_OF_MONTH, -1);
        // Adding 5 hours modulo 24 always gives a different hour from now. For example, at 21 it
        // gives 2, so the later check shows the picked hour was kept.
        int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 5) % 24;
        click(main, R.id.waktu);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(y.get(Calendar.YEAR), y.get(Calendar.MONTH), y.get(Calendar.DAY_OF_MONTH));
        button(DialogInterface.BUTTON_POSITIVE);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(hour, 7);
        button(DialogInterface.BUTTON_POSITIVE);
        String day = y.get(Calendar.DAY_OF_MONTH) + "/" + (y.get(Calendar.MONTH) + 1) + "/" + y.get(Calendar.YEAR);
        // The expected minute is written as 7, not 07, so the prefix matches only unpadded
        // minutes.
        assertTrue(text(main, R.id.waktu).startsWith(day + " " + hour + ":7:"));

        // Proses: keep the picked date and hour, save, then Format 3
        click(main, R.id.proses);
        // Answering both "Pilih ..." questions with the negative button keeps the date and hour
        // picked above instead of the current ones.
        button(DialogInterface.BUTTON_NEGATIVE);   // "Pilih tanggal ?" -> the picked date
        assertEquals("jam " + hour, buttonText(DialogInterface.BUTTON_NEGATIVE));
        button(DialogInterface.BUTTON_NEGATIVE);   // "Pilih jam ?" -> the picked hour
        assertEquals("Transaksi berhasil disimpan.", toast());
        // The transaction number moves on to 2 once record 1 is saved.
        assertEquals("2", text(main, R.id.trans));

        // Entry 0 is the only record so far in the stored transaction list.
        JSONObject rec = new JSONArray(sp.getSpTxt()).getJSONObject(0);
        assertEquals("1", rec.getString("no"));
        // The saved time starts with the weekday name that hari() builds, then the day and the
        // picked hour.
        assertTrue(rec.getString("waktu"), rec.getString("waktu").startsWith(hari(y) + ", " + day + " " + hour + ":"));
        assertEquals("Pertamina Dex", rec.getString("jenis"));
        assertEquals("13850", rec.getString("harga"));
        assertEquals("20000", rec.getString("beli"));
        assertEquals("1.444", rec.getString("liter"));
        assertEquals("50000", rec.getString("bayar"));
        assertEquals("B 1234 XY", rec.getString("plat"));
        assertEquals("Budi", rec.getString("operator"));
        assertEquals("2", sp.getSpShift());
        assertEquals("3", sp.getSpPompa());
        assertEquals("4", sp.getSpSelang());
        assertEquals("Budi", sp.getSpOperator());

        AlertDialog formats = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Cetak Struk", title(formats));
        // The format list has eight entries. Index 2 is Format 3, which starts Print3Activity.
        assertEquals(8, formats.getListView().getAdapter().getCount());
        assertEquals("Format 3", formats.getListView().getAdapter().getItem(2));
        item(2);
        // The intent carries the record's fields plus odometer, shift, pump and hose. The
        // product's subsidy goes along too, "0" for a default product.
        Intent print = shadowOf(main).getNextStartedActivity();
        assertEquals(Print3Activity.class.getName(), print.getComponent().getClassName());
        assertEquals("1", print.getStringExtra("no"));
        assertEquals(rec.getString("waktu"), print.getStringExtra("waktu"));
        assertEquals("Pertamina Dex", print.getStringExtra("jenis"));
        assertEquals("13850", print.getStringExtra("harga"));
        assertEquals("20000", print.getStringExtra("beli"));
        assertEquals("50000", print.getStringExtra("bayar"));
        assertEquals("1.444", print.getStringExtra("liter"));
        assertEquals("B 1234 XY", print.getStringExtra("plat"));
        assertEquals("12000", print.getStringExtra("odo"));
        assertEquals("2", print.getStringExtra("shift"));
        assertEquals("3", print.getStringExtra("pompa"));
        assertEquals("4", print.getStringExtra("selang"));
        assertEquals("Budi", print.getStringExtra("operator"));
        assertEquals("0", print.getStringExtra("subsidi"));
    }

    /**
     * Adds, refuses, edits, filters and deletes products, first in the product list screen and
     * then in the picker opened from the POM screen.
     */
    @Test
    public void productsInBbmAndProdukActivity() throws Exception {
        BbmActivity bbm = tile(R.id.bbm);
        // Four default products exist after the first start.
        assertEquals(4, rows(bbm));
        menu(bbm, R.id.rp);
        type(R.id.nama, "Pertamax Turbo");
        type(R.id.harga, "14400");
        button(DialogInterface.BUTTON_POSITIVE);
        menu(bbm, R.id.rp);
        type(R.id.nama, "Dexlite");
        // A product without a price is refused with a toast, so the count stays at 5: the four
        // defaults plus Pertamax Turbo.
        button(DialogInterface.BUTTON_POSITIVE);          // no price: refused
        assertEquals("Jangan kosong...", toast());
        assertEquals(5, rows(bbm));
        tap(bbm, 0);
        // Row 0 is Pertalite; its price becomes 10500, as the final JSON shows.
        item(0);                                           // Edit
        type(R.id.harga, "10500");
        button(DialogInterface.BUTTON_POSITIVE);
        // The filter ignores case: "TURBO" matches only Pertamax Turbo.
        search(bbm, "TURBO");
        assertEquals(1, rows(bbm));
        tap(bbm, 0);
        item(1);                                           // Hapus
        button(DialogInterface.BUTTON_POSITIVE);           // Ya
        // After deleting Turbo, the four defaults remain in order, with the edited Pertalite
        // price.
        assertEquals("[{\"nama\":\"Pertalite\",\"harga\":\"10500\",\"subsidi\":\"0\"},"
                + "{\"nama\":\"Pertamax\",\"harga\":\"12500\",\"subsidi\":\"0\"},"
                + "{\"nama\":\"Pertamina Dex\",\"harga\":\"13850\",\"subsidi\":\"0\"},"
                + "{\"nama\":\"Bio Solar\",\"harga\":\"6800\",\"subsidi\":\"0\"}]", sp.getSpBbm());

        // ProdukActivity, opened from the POM screen: add, search and pick, edit, delete
        MainActivity main = tile(R.id.pom);
        // The POM screen shows the first stored product, now priced 10.500.
        assertEquals("Pertalite - Rp 10.500", text(main, R.id.namabbm));
        click(main, R.id.namabbm);
        ProdukActivity produk = next(main);
        menu(produk, R.id.rp);
        type(R.id.nama, "Pertamax Green");
        type(R.id.harga, "13250");
        type(R.id.subsidi, "100");
        button(DialogInterface.BUTTON_POSITIVE);
        // The new product is appended as row 4, after the four defaults.
        assertEquals(5, rows(produk));
        search(produk, "green");
        // Under the "green" filter, the only row is position 0.
        tap(produk, 0);
        item(0);                                           // Pilih: the filtered row is entry 4
        assertEquals("Pertamax Green - Rp 13.250", text(main, R.id.namabbm));

        click(main, R.id.namabbm);
        produk = next(main);
        // The list opens unfiltered again, so Pertamax Green is back at row 4.
        tap(produk, 4);
        item(1);                                           // Edit: the POM screen follows
        type(R.id.harga, "13300");
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Pertamax Green - Rp 13.300", text(main, R.id.namabbm));
        type(main, R.id.beli, "26600");
        // 26600 / 13300 = 2 litres, so the edited price reached the POM screen's calculation.
        assertEquals("2", text(main, R.id.liter));
        // The same ProdukActivity instance is tapped again: editing did not finish it.
        tap(produk, 4);
        item(2);                                           // Hapus: back to the first product
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(4, rows(produk));
        // Deleting the picked product makes the POM screen fall back to the first product.
        assertEquals("Pertalite - Rp 10.500", text(main, R.id.namabbm));
    }

    @Test
    public void operatorsInOpActivityAndTheOperatorPicker() throws Exception {
        OpActivity op = tile(R.id.operator);
        addOperator(op, "Andi", "pagi");
        addOperator(op, "Budi", "siang");
        addOperator(op, "Citra", "");
        // A name of one space is refused. Citra's empty note was accepted above, so only the name
        // is required here.
        addOperator(op, " ", "malam");                     // refused
        assertEquals("Jangan kosong...", toast());
        assertEquals(3, rows(op));
        tap(op, 1);
        item(0);                                           // Edit
        type(R.id.keterangan, "malam");
        button(DialogInterface.BUTTON_POSITIVE);
        // The filter also matches the note, ignoring case: only Budi has "malam" after the edit.
        search(op, "MALAM");
        assertEquals(1, rows(op));
        search(op, "cit");
        tap(op, 0);
        item(1);                                           // Hapus
        button(DialogInterface.BUTTON_POSITIVE);
        // Citra is gone, and Budi keeps the edited note.
        assertEquals("[{\"nama\":\"Andi\",\"keterangan\":\"pagi\"},{\"nama\":\"Budi\",\"keterangan\":\"malam\"}]", sp.getSpOpr());

        MainActivity main = tile(R.id.pom);
        click(main, R.id.namaoperator);
        OperatorActivity picker = next(main);
        assertEquals(2, rows(picker));
        search(picker, "malam");
        tap(picker, 0);
        item(0);                                           // Pilih
        assertTrue(picker.isFinishing());
        assertEquals("Budi", text(main, R.id.namaoperator));
    }

    @Test
    public void stationProfilesInSpbuActivityAndDbpActivity() throws Exception {
        SpbuActivity spbu = tile(R.id.spbu);
        addProfile(spbu, "SPBU 34.123", "Jl. Merdeka 1", "Terima kasih");
        addProfile(spbu, "SPBU 44.555", "Jl. Sudirman 9", "Selamat jalan");
        // Refused for the empty footer. POM MINI, added next, becomes row 2.
        addProfile(spbu, "SPBU 51.000", "Jl. Baru", "");   // refused
        assertEquals("Jangan kosong...", toast());
        addProfile(spbu, "POM MINI", "Desa Sukamaju", "Hati-hati");
        assertEquals(3, rows(spbu));
        tap(spbu, 1);
        item(0);                                           // Edit
        type(R.id.subtitle, "Jl. Sudirman 10");
        button(DialogInterface.BUTTON_POSITIVE);
        // The filter matches the address field, so only POM MINI is left to delete.
        search(spbu, "sukamaju");
        assertEquals(1, rows(spbu));
        tap(spbu, 0);
        item(1);                                           // Hapus
        button(DialogInterface.BUTTON_POSITIVE);
        JSONArray dbp = new JSONArray(sp.getSpDbp());
        assertEquals(2, dbp.length());
        // Entry 1 is the edited second profile.
        assertEquals("Jl. Sudirman 10", dbp.getJSONObject(1).getString("subtitle"));

        // DbpActivity from Format 1's store button: the pick fills its header and footer
        Print1Activity print = format(Print1Activity.class);
        click(print, R.id.store);
        DbpActivity pick = next(print);
        // Extra "a" tells the picker which format screen opened it. Here it is "1" for
        // Print1Activity.
        assertEquals("1", pick.getIntent().getStringExtra("a"));
        search(pick, "sudirman");
        tap(pick, 0);
        item(0);                                           // Pilih
        assertTrue(pick.isFinishing());
        // The pick writes straight into the format screen's static views: name, address and, for
        // this format, b5 as the footer.
        assertEquals("SPBU 44.555", Print1Activity.tPom.getText().toString());
        assertEquals("Jl. Sudirman 10", Print1Activity.tAlamat.getText().toString());
        assertEquals("Selamat jalan", Print1Activity.b5.getText().toString());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void litresAndChange() throws Exception {
        // The first default product is Pertalite at 10.000, which all the figures below use.
        MainActivity main = tile(R.id.pom);                // Pertalite, 10.000 a litre
        type(main, R.id.beli, "15555");
        assertEquals("15.555", text(main, R.id.beli));
        // 15555 / 10000 = 1.5555, rounded to three decimals as 1.556.
        assertEquals("1.556", text(main, R.id.liter));     // three decimals, rounded
        assertEquals("15.555", text(main, R.id.bayar));    // payment mirrors the amount
        assertEquals("0", text(main, R.id.kembalian));
        tap(main, R.id.rBayar, 1);                         // 10.000: below the amount
        // Payment 10000 − amount 15555 gives −5555, shown with a minus sign, not refused.
        assertEquals("-5.555", text(main, R.id.kembalian));
        tap(main, R.id.rBayar, 2);                         // 20.000: the amount stays
        assertEquals("15.555", text(main, R.id.beli));
        // 20000 − 15555 = 4445. A payment chip changes only the payment and change.
        assertEquals("4.445", text(main, R.id.kembalian));
        tap(main, R.id.rLiter, 12);                        // 100 Liter
        // 100 × 10000 = 1000000, grouped as 1.000.000.
        assertEquals("1.000.000", text(main, R.id.beli));
        assertEquals("100", text(main, R.id.liter));
        type(main, R.id.beli, "");                         // cleared: litres, payment and change go
        assertEquals("", text(main, R.id.liter));
        // With no amount, payment shows 0 while litres and change are left empty.
        assertEquals("0", text(main, R.id.bayar));
        assertEquals("", text(main, R.id.kembalian));
    }

    @Test
    public void prosesRefusesAMissingPriceAnEmptyFieldAndAShortPayment() throws Exception {
        MainActivity main = tile(R.id.pom);
        click(main, R.id.proses);                          // no amount yet
        assertEquals("Belum di isi...", toast());
        tap(main, R.id.rBeli, 2);                          // 20.000
        type(main, R.id.bayar, "15000");
        click(main, R.id.proses);
        assertEquals("Nominal bayar salah...", toast());
        type(main, R.id.bayar, "");
        click(main, R.id.proses);
        assertEquals("Belum di isi...", toast());
        // None of the refusals above opened another screen.
        assertNull(shadowOf(main).getNextStartedActivity());

        // a product without a price
        click(main, R.id.namabbm);
        ProdukActivity produk = next(main);
        menu(produk, R.id.rp);
        type(R.id.nama, "Uji");
        type(R.id.harga, "0");
        button(DialogInterface.BUTTON_POSITIVE);
        // The priced-0 product was appended as row 4, after the four defaults.
        tap(produk, 4);
        item(0);
        type(main, R.id.beli, "20000");
        click(main, R.id.proses);
        assertEquals("Wajib mengisi harga BBM...", toast());
        // The price refusal sends the user back to the product picker.
        assertEquals(ProdukActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Every attempt was refused, so the stored transaction list is still an empty JSON array.
        assertEquals("[]", sp.getSpTxt());
    }

    @Test
    public void theNextTransactionNumberFollowsTheLastRecord() throws Exception {
        MainActivity main = tile(R.id.pom);
        assertEquals("1", text(main, R.id.trans));
        type(main, R.id.trans, "41");
        type(main, R.id.shift, "3");
        sell(main);
        assertEquals("42", text(main, R.id.trans));
        // The first sale is saved under the typed number 41.
        assertEquals("41", new JSONArray(sp.getSpTxt()).getJSONObject(0).getString("no"));
        sell(main);
        assertEquals("43", text(main, R.id.trans));
        main.finish();
        // A fresh POM screen, started again from the menu.
        main = tile(R.id.pom);                             // a new start reads the last record
        assertEquals("43", text(main, R.id.trans));
        assertEquals("3", text(main, R.id.shift));         // kept from the last sale
    }

    @Test
    public void dbpPickWritesTheFooterOfFormats5And8() throws Exception {
        SpbuActivity spbu = tile(R.id.spbu);
        addProfile(spbu, "SPBU 34.123", "Jl. Merdeka 1", "Terima kasih");
        addProfile(spbu, "SPBU 44.555", "Jl. Sudirman 9", "Selamat jalan");
        spbu.finish();

        Print6Activity p6 = format(Print6Activity.class);
        click(p6, R.id.store);
        DbpActivity pick = next(p6);
        // Extra "a" names the opening format, "6" here and "13" below.
        assertEquals("6", pick.getIntent().getStringExtra("a"));
        // Row 1 is the second profile added above.
        tap(pick, 1);
        item(0);
        assertEquals("SPBU 44.555", Print6Activity.tPom.getText().toString());
        assertEquals("Jl. Sudirman 9", Print6Activity.tAlamat.getText().toString());
        assertEquals("Selamat jalan", Print6Activity.tFooter.getText().toString());

        Print13Activity p13 = format(Print13Activity.class);
        click(p13, R.id.store);
        pick = next(p13);
        assertEquals("13", pick.getIntent().getStringExtra("a"));
        tap(pick, 0);
        item(0);
        assertEquals("SPBU 34.123", Print13Activity.tPom.getText().toString());
        assertEquals("Jl. Merdeka 1", Print13Activity.tAlamat.getText().toString());
        assertEquals("Terima kasih", Print13Activity.tFooter.getText().toString());
    }

    // ---------------------------------------------------------------- helpers

    /** A sale of the 20.000 chip, saved through Proses (answering any "Pilih ..." question). */
    private static void sell(MainActivity main) {
        // Chip 2 of the amount list is 20.000.
        tap(main, R.id.rBeli, 2);
        click(main, R.id.proses);
        // Each "Pilih ..." question is answered with the positive button until the latest dialog
        // is no longer one of them.
        for (Dialog d = ShadowDialog.getLatestDialog(); d.isShowing() && title(d).startsWith("Pilih"); d = ShadowDialog.getLatestDialog()) {
            button(DialogInterface.BUTTON_POSITIVE);
        }
        // A saved sale always ends on the format dialog. Dismissing it skips printing.
        assertEquals("Cetak Struk", title(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();
        idle();
    }

    /** The weekday as the app writes it. */
    private static String hari(Calendar c) {
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes this array.
        return new String[]{"Minggu", "Senin", "Selasa", "Rabu", "Kamis", "Jum'at", "Sabtu"}[c.get(Calendar.DAY_OF_WEEK) - 1];
    }

    private static String title(Dialog d) {
        // Dialogs without an appcompat title view give "" rather than null, so callers can use
        // startsWith freely.
        TextView t = d.findViewById(androidx.appcompat.R.id.alertTitle);
        return t == null ? "" : t.getText().toString();
    }

    /** A format screen as the Struk menu opens it (no extras). */
    private static <T extends Activity> T format(Class<T> cls) {
        // An intent with no extras, so the screen starts as it does from the Struk menu.
        T a = Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get();
        idle();
        return a;
    }

    private static void addOperator(Activity a, String nama, String ket) {
        menu(a, R.id.rp);
        type(R.id.nama, nama);
        type(R.id.keterangan, ket);
        button(DialogInterface.BUTTON_POSITIVE);
    }

    private static void addProfile(Activity a, String title, String subtitle, String footer) {
        menu(a, R.id.rp);
        type(R.id.title, title);
        type(R.id.subtitle, subtitle);
        type(R.id.footer, footer);
        button(DialogInterface.BUTTON_POSITIVE);
    }

    private static int rows(Activity a) {
        // The adapter count follows the current search filter, not only the stored list.
        return ((RecyclerView) a.findViewById(R.id.rcv)).getAdapter().getItemCount();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted UI updates land before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> T tile(int id) throws Exception {
        // The tile click records a started intent on the menu activity; next() takes it from
        // there.
        click(menu, id);
        return next(menu);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from) throws Exception {
        // Removes the oldest unread started intent, so each call moves one screen forward. If the
        // screen started nothing, this is null and the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The activity is built with the very same intent, so extras such as "a" reach it.
        T a = (T) Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
        idle();
    }

    /** Types into a field of the latest dialog. */
    private static void type(int id, String s) {
        ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).setText(s);
    }

    private static void tap(Activity a, int pos) {
        tap(a, R.id.rcv, pos);
    }

    /** A finger tap on row pos of the RecyclerView, as RecyclerTouchListener sees it. */
    private static void tap(Activity a, int rvId, int pos) {
        RecyclerView rv = a.findViewById(rvId);
        // The row must be laid out before findViewHolderForAdapterPosition can return it, hence
        // the scroll and idle first.
        rv.scrollToPosition(pos);
        idle();
        View row = rv.findViewHolderForAdapterPosition(pos).itemView;
        // Touches land at the row's centre, inside the RecyclerView's own coordinates.
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        // A down and up 50 ms apart at the same point count as a single tap, not a long press or a
        // scroll.
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        rv.dispatchTouchEvent(down);
        rv.dispatchTouchEvent(up);
        // Returns both events to MotionEvent's pool once dispatched.
        down.recycle();
        up.recycle();
        idle();
    }

    /** Picks entry n of the latest list dialog. */
    private static void item(int n) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Passes a null view; the position doubles as the id.
        d.getListView().performItemClick(null, n, n);
        idle();
    }

    private static void button(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Date and time pickers are framework AlertDialogs, while the app's own dialogs are
        // appcompat ones, and the two classes share no getButton.
        if (d instanceof AlertDialog) {
            ((AlertDialog) d).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(which).performClick();
        }
        idle();
    }

    private static String buttonText(int which) {
        // Only appcompat dialogs are read here.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).getText().toString();
    }

    /** The screen's options menu, as the action bar builds it. */
    private static MenuBuilder options(Activity a) {
        // A fresh menu is built on each call, so menu() and search() always see the items as the
        // screen prepares them now.
        MenuBuilder m = new MenuBuilder(a);
        a.onCreateOptionsMenu(m);
        a.onPrepareOptionsMenu(m);
        return m;
    }

    private static void menu(Activity a, int id) {
        // Calls the handler directly with the found item, as a toolbar tap would.
        a.onOptionsItemSelected(options(a).findItem(id));
        idle();
    }

    private static void search(Activity a, String q) {
        ((SearchView) options(a).findItem(R.id.caris).getActionView()).setQuery(q, false);
        idle();
    }

    private static String toast() {
        // Returns only the most recent toast, so each check must follow the action that shows it.
        return ShadowToast.getTextOfLatestToast();
    }
}
