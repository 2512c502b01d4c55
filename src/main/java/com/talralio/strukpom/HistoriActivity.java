/*
 * Shows the stored sale records for one chosen day, together with that day's total amount,
 * transaction count and litres. onCreate wires the list, the date picker and back handling.
 * loadData reparses the whole JSON array kept by SharedPrefManager, keeps the records for the
 * chosen date and fills the adapter, and filter narrows that set for the search box. A tapped row
 * carries its index in the stored array, and the delete and print paths use it to reread that
 * array; printing first runs an interstitial ad and then starts one of the print activities. eksel
 * writes the day's records to a CSV file and offers to open or share it.
 */
package com.talralio.strukpom;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talralio.strukpom.adapter.ArrayAdapterWithIcon;
import com.talralio.strukpom.adapter.SkorAdapter;
import com.talralio.strukpom.model.DataSkor;
import com.talralio.strukpom.util.RecyclerTouchListener;
import com.talralio.strukpom.util.SharedPrefManager;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter rows come from allRecords when all is true and from cariData when it is false. Every
 * path that refills the adapter clears it first and sets all to match.
 */
public class HistoriActivity extends AppCompatActivity {

    private static final String TAG = "HistoriActivity";
    private FrameLayout adContainerView;
    /**
     * Holds the interstitial from the moment it loads until it is dismissed or fails to show;
     * showAdThenPrint loads a fresh one for each print request.
     */
    private InterstitialAd    interstitialAd;
    TextView tWaktu, tTotal, tTransaksi, tLiter;
    /**
     * The chosen date. mont is zero-based, as Calendar and DatePickerDialog use it, so January is
     * 0 and one is added when building dateText.
     */
    int year, mont, day;
    /**
     * Running sums for the rows on screen: iTotal adds each beli value, iTransaksi counts rows and
     * dLiter adds liter. loadData and filter reset them before summing.
     */
    Long iTotal, iTransaksi;
    double dLiter;
    /**
     * Day/month/year without zero padding, such as 5/1/yyyy; it is used both to match records and
     * to name the CSV file.
     */
    String dateText;

    SharedPrefManager sharedPrefManager;
    
    /**
     * Records of the chosen date as Gson parsed them in loadData; filter searches only these, not
     * the whole store.
     */
    private List<DataSkor> allRecords = new ArrayList<>();
    /**
     * Search matches built by filter; the click handler reads this list instead of allRecords
     * while all is false.
     */
    private List<DataSkor> cariData;
    boolean all = true;
    /**
     * Raw JSON objects of the chosen date, each with its added key. eksel exports exactly these,
     * so the CSV follows the date and not the search text.
     */
    JSONArray jsonRecords;
    Context  context;
    private SkorAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_histori);
        // requireNonNull makes a theme without an action bar fail here at once rather than later.
        Objects.requireNonNull(getSupportActionBar()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Objects.requireNonNull(getSupportActionBar()).setElevation(0);
        Objects.requireNonNull(getSupportActionBar()).setTitle("Histori");
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // Views must be looked up before anything below writes to the summary texts.
        initV();

        context = this;

        MobileAds.initialize(HistoriActivity.this, initializationStatus -> {});

        // Posting defers the banner until the container has been attached and laid out.
        adContainerView.post(this::loadBanner);

        sharedPrefManager = new SharedPrefManager(this);

        // The list opens on today's date.
        Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        mont = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);

        adapter = new SkorAdapter(this);
        
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        final RecyclerView recyclerView = findViewById(R.id.rcv);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // RecyclerTouchListener reports taps by adapter position; a long press does nothing.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // The key is the record's position in the stored array, set by loadData, not its
                // adapter position; with a search active, row 0 may be stored record 7.
                int index;
                if (all)
                    index = Integer.parseInt(allRecords.get(position).getKey());
                else
                    index = Integer.parseInt(cariData.get(position).getKey());
                
                showRecordActionDialog(index);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        // An empty stored array skips parsing and shows zero totals for today directly; any other
        // stored text goes through loadData.
        if (!sharedPrefManager.getSpTxt().equals("[]")) {
            loadData();
        } else {
            jsonRecords = new JSONArray();
            iTotal = 0L;
            iTransaksi = 0L;
            dLiter = 0D;

            Calendar cal = Calendar.getInstance();
            // Calendar months run from 0 to 11, so one is added to show the month as people write
            // it: mont 0 gives 1.
            int m1 = mont ;
            m1++;
            if (m1 > 12) {m1 = 1;}
            cal.set(year, m1, day);
            dateText = day + "/" + m1 + "/" + year;

            tWaktu.setText(dateText);
            DecimalFormat format = new DecimalFormat("#.###");
            String dXLiter = format.format(dLiter);
            dXLiter = dXLiter.replace(",", ".");
            tTotal.setText(rupiah(String.valueOf(iTotal)));
            tTransaksi.setText("# " + iTransaksi);
            tLiter.setText(dXLiter + " L");
        }
        
        ((LinearLayout) findViewById(R.id.date)).setOnClickListener(v -> new DatePickerDialog(context, (view, year, month, dayOfMonth) -> {

                // The picker hands back a zero-based month, which is what mont stores. The adapter
                // is cleared before reloading because loadData appends with addAll.
                mont = month;
                day = dayOfMonth;
                this.year = year;
                
                adapter.clear();
                all = true;
                
                loadData();

        }, year, mont, day).show());

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }

    /**
     * Places an adaptive anchored banner, sized for a 360 dp width, in the ad container, replacing
     * any view already there.
     */
    private void loadBanner() {
        // Create a new ad view.
        AdView adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, 360));

        // Replace ad container with new ad view.
        adContainerView.removeAllViews();
        adContainerView.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
    }

    /**
     * Offers Print or Hapus for one stored record. which is the chosen list position, so 1 deletes
     * and any other position prints.
     */
    private void showRecordActionDialog(final int recordIndex) {
        String[] actions = { "Print", "Hapus" };
        Integer[] icons = { R.drawable.ic_printer, R.drawable.ic_sampah };
        ArrayAdapterWithIcon actionAdapter = new ArrayAdapterWithIcon(context, actions, icons);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setAdapter(actionAdapter, (dialog, which) -> {
            if (which == 1) {
                new MaterialAlertDialogBuilder(context)
                    .setTitle("Hapus")
                    .setMessage("Yakin ?")
                    .setCancelable(false)
                    .setPositiveButton("Ya", (dlg, wh) -> {
                        // Rereads the stored array and removes the record by its stored index,
                        // then rebuilds the list. Later records shift down by one, so keys must
                        // come from a fresh loadData before the next tap. A parse failure leaves
                        // storage unchanged.
                        try {
                            JSONArray jsonArray = new JSONArray(sharedPrefManager.getSpTxt());
                            jsonArray.remove(recordIndex);
                            sharedPrefManager.saveSPString("spTxt", jsonArray.toString());
                            adapter.clear();
                            all = true;
                            loadData();
                        } catch (JSONException e) { }
                    })
                    .setNegativeButton("Tidak", null)
                    .show();
            } else {
                showPrintFormatDialog(recordIndex);
            }
        });
        builder.show();
    }

    private void showPrintFormatDialog(final int recordIndex) {
        // The eight labels map by position to formatIndex in launchPrintActivity; the chosen
        // position is passed on through the ad step.
        String[] items = { "Format 1", "Format 2", "Format 3", "Format 4", "Format 5", "Format 6", "Format 7", "Format 8" };
        Integer[] icons = { R.drawable.ic_file_1, R.drawable.ic_file_2, R.drawable.ic_file_2, R.drawable.ic_file_2, R.drawable.ic_file_3, R.drawable.ic_file_4, R.drawable.ic_file_4, R.drawable.ic_file_5 };
        ArrayAdapterWithIcon formatAdapter = new ArrayAdapterWithIcon(context, items, icons);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle("Cetak Struk");
        builder.setAdapter(formatAdapter, (dialog, which) -> showAdThenPrint(recordIndex, which));
        builder.show();
    }

    /**
     * Rebuilds the day view from storage: it resets the totals, recomputes dateText from year,
     * mont and day, keeps the records of that date, and lets Gson turn the matches into DataSkor
     * for the adapter. Callers must clear the adapter first. If parsing throws JSONException, the
     * summary texts keep their previous values and the list stays empty.
     */
    void loadData() {
        iTotal = iTransaksi = 0L;
        dLiter = 0D;
        Calendar cal = Calendar.getInstance();
        int m1 = mont ;
        m1++;
        if (m1 > 12) {m1 = 1;}
        cal.set(year, m1, day);
        dateText = day + "/" + m1 + "/" + year;

        tWaktu.setText(dateText);
        try {
            JSONArray jsonArray = new JSONArray(sharedPrefManager.getSpTxt());
            jsonRecords = new JSONArray();
            for (int i = 0; i < jsonArray.length(); i++) {
                // The key is added only to the parsed copy, not saved. It travels with the matched
                // objects into jsonRecords and DataSkor, which gives each row its stored index.
                jsonArray.getJSONObject(i).put("key", String.valueOf(i));
                // A record belongs to the chosen date when dateText stands between spaces in its
                // waktu text ("Senin, 1/1/2024 9:5:07"). Day and month are not zero-padded, so
                // without the leading space day 1 would also match days 11, 21 and 31.
                if (jsonArray.getJSONObject(i).getString("waktu").contains(" " + dateText + " ")) {

                    // Amounts are stored as strings: beli must hold a whole number and liter a
                    // decimal. Two records with beli 50000 and 25000 and liter 4.5 and 2.25 give a
                    // total of 75000, 2 transactions and 6.75 L.
                    iTotal += Long.parseLong(jsonArray.getJSONObject(i).getString("beli"));
                    dLiter += Double.parseDouble(jsonArray.getJSONObject(i).getString("liter"));
                    iTransaksi++;
                    jsonRecords.put(jsonArray.getJSONObject(i));
                }
            }

            // The pattern #.### keeps at most three decimals and drops trailing zeros. A locale
            // with a comma separator would print 6,75, so commas are turned into dots.
            DecimalFormat format = new DecimalFormat("#.###");
            String dXLiter = format.format(dLiter);

            dXLiter = dXLiter.replace(",", ".");
            tTotal.setText(rupiah(String.valueOf(iTotal)));
            tTransaksi.setText("# " + iTransaksi);
            tLiter.setText(dXLiter + " L");

            // TypeToken carries the generic List<DataSkor> type so Gson can build a typed list
            // from the JSON text.
            Type type = new TypeToken<List<DataSkor>>(){}.getType();
            allRecords = new Gson().fromJson(jsonRecords.toString(), type);
            adapter.addAll(allRecords);

        } catch (JSONException e) { }
    }

    /**
     * Formats an amount string as rupiah. It takes the default locale's currency pattern with the
     * symbol blanked, dot grouping and comma decimals, then removes a trailing ,00. With a pattern
     * such as ¤#,##0.00, 1500000 becomes 1.500.000,00 and then Rp 1.500.000.
     */
    String rupiah(String gaji) {
        double uang = Double.parseDouble(gaji);
        DecimalFormat formatRp = (DecimalFormat) DecimalFormat.getCurrencyInstance();
        DecimalFormatSymbols formatRp2 = new DecimalFormatSymbols();
        formatRp2.setCurrencySymbol("");
        formatRp2.setMonetaryDecimalSeparator(',');
        formatRp2.setGroupingSeparator('.');
        formatRp.setDecimalFormatSymbols(formatRp2);
        String h = formatRp.format(uang);
        // The $ anchors the match to the end, so only zero cents are cut; 1.500,50 keeps its
        // decimals.
        h = h.replaceAll(",00$", "");
        return "Rp " + h;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both menu resources are inflated into one menu, which gives the search, export and
        // delete items handled below.
        getMenuInflater().inflate(R.menu.menu_cari, menu);
        getMenuInflater().inflate(R.menu.menu_xl, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The search view is wired each time the menu is prepared; requireNonNull fails fast if
        // the caris item has no action view.
        MenuItem searchItem = menu.findItem(R.id.caris);
        SearchView searchView = (SearchView) searchItem.getActionView();
        Objects.requireNonNull(searchView).setQueryHint("nota/jenis/jam/beli/liter/operator");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each change rebuilds the list from scratch. Blank text reloads the full day from
                // storage; other text filters allRecords and clears all so that taps read
                // cariData.
                adapter.clear();
                newText = newText.trim();
                if (newText.isEmpty()) {
                    all = true;
                    adapter.clear();
                    loadData();
                } else {
                    all = false;
                    filter(newText);
                }
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.xl) {
            // Export works on jsonRecords, the chosen day's records, and runs only when that day
            // has any.
            if (jsonRecords.length() > 0) {
                eksel();
            } else {
                Toast.makeText(getApplicationContext(), "Tidak ada transaksi...", Toast.LENGTH_LONG).show();
            }
        }

        else if (item.getItemId() == R.id.hapus) {
            // Writes an empty JSON array to the spTxt key, which is the same text onCreate treats
            // as no data; the reload then shows zero totals.
            new MaterialAlertDialogBuilder(context)
                .setTitle("Hapus")
                .setMessage("Semua data histori akan di hapus. Yakin ?")
                .setCancelable(false)
                .setPositiveButton("Ya", (dlg, wh) -> {
                    sharedPrefManager.saveSPString("spTxt", "[]");
                    adapter.clear();
                    all = true;
                    loadData();
                })
                .setNegativeButton("Tidak", null)
                .show();
        }

        return super.onOptionsItemSelected(item);
    }

    // fungsi untuk filter data sesuai keyword
    private void filter(String text) {
        // Totals are recomputed over the matches only, so the summary follows the search: text
        // found in two of three records gives # 2 with those two records' beli and liter summed.
        iTransaksi = iTotal = 0L;
        dLiter = 0D;
        // membuat Array baru untuk menampung hasil pencarian
        cariData = new ArrayList<>();
        // A record passes when any of the eight fields contains the text as a substring, so 12
        // finds note 112 as well as times containing 12.
        for (DataSkor md : allRecords) {

            // teks pencarian diubah menjadi lower case agar sama dengan data objek
            if (!(md.getNo().contains(text.toLowerCase()) ||
                    md.getPlat().toLowerCase().contains(text.toLowerCase()) ||
                    md.getOdo().toLowerCase().contains(text.toLowerCase()) ||
                    md.getBeli().toLowerCase().contains(text.toLowerCase()) ||
                    md.getJenis().toLowerCase().contains(text.toLowerCase()) ||
                    md.getWaktu().toLowerCase().contains(text.toLowerCase()) ||
                    md.getLiter().toLowerCase().contains(text.toLowerCase()) ||
                    md.getOperator().toLowerCase().contains(text.toLowerCase()))) {
                continue;
            }
            iTotal += Long.parseLong(md.getBeli());
            dLiter += Double.parseDouble(md.getLiter());
            iTransaksi++;
            cariData.add(md);
        }
        DecimalFormat format = new DecimalFormat("#.###");
        String dXLiter = format.format(dLiter);

        dXLiter = dXLiter.replace(",", ".");
        tTotal.setText(rupiah(String.valueOf(iTotal)));
        tTransaksi.setText("# " + iTransaksi);
        tLiter.setText(dXLiter + " L");

        // The caller has already cleared the adapter, so only the matches are shown.
        adapter.addAll(cariData);
    }

    /**
     * Starts the print activity for the chosen format, passing fourteen fields of one stored
     * record as string extras. Positions 0 to 6 pick their own class, and any other position,
     * which is the eighth format, falls back to Print13Activity. A missing field makes getString
     * throw, and the catch then starts nothing.
     */
    void launchPrintActivity(int recordIndex, int formatIndex) {
        try {
            // The record is read by its stored index from a fresh parse, so that index must still
            // point at the record that was tapped.
            JSONArray jsonArray = new JSONArray(sharedPrefManager.getSpTxt());
            JSONObject rec = jsonArray.getJSONObject(recordIndex);
            Intent intent;
            if (formatIndex == 0) {
                intent = new Intent(getApplicationContext(), Print1Activity.class);
            } else if (formatIndex == 1) {
                intent = new Intent(getApplicationContext(), Print2Activity.class);
            } else if (formatIndex == 2) {
                intent = new Intent(getApplicationContext(), Print3Activity.class);
            } else if (formatIndex == 3) {
                intent = new Intent(getApplicationContext(), Print4Activity.class);
            } else if (formatIndex == 4) {
                intent = new Intent(getApplicationContext(), Print6Activity.class);
            } else if (formatIndex == 5) {
                intent = new Intent(getApplicationContext(), Print11Activity.class);
            } else if (formatIndex == 6) {
                intent = new Intent(getApplicationContext(), Print12Activity.class);
            } else {
                intent = new Intent(getApplicationContext(), Print13Activity.class);
            }
            intent.putExtra("odo", rec.getString("odo"));
            intent.putExtra("bayar", rec.getString("bayar"));
            intent.putExtra("no", rec.getString("no"));
            intent.putExtra("waktu", rec.getString("waktu"));
            intent.putExtra("jenis", rec.getString("jenis"));
            intent.putExtra("harga", rec.getString("harga"));
            intent.putExtra("beli", rec.getString("beli"));
            intent.putExtra("plat", rec.getString("plat"));
            intent.putExtra("liter", rec.getString("liter"));
            intent.putExtra("shift", rec.getString("shift"));
            intent.putExtra("pompa", rec.getString("pompa"));
            intent.putExtra("selang", rec.getString("selang"));
            intent.putExtra("operator", rec.getString("operator"));
            intent.putExtra("subsidi", rec.getString("subsidi"));
            startActivity(intent);
        } catch (JSONException e) { }
    }

    /**
     * Loads an interstitial for each print request and prints only when the ad flow ends: after
     * the ad is dismissed, when it fails to show, or when loading fails. x is the stored record
     * index and position is the print format.
     */
    void showAdThenPrint(int x, int position) {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(context, "ca-app-pub-0000000000000000/0000000000", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                HistoriActivity.this.interstitialAd = interstitialAd;
                HistoriActivity.this.interstitialAd.show(HistoriActivity.this);
                // Printing is chained to these callbacks so the print screen opens once the ad is
                // closed or could not be shown.
                HistoriActivity.this.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        // Make sure to set your reference to null so you don't
                        // show it a second time.
                        HistoriActivity.this.interstitialAd = null;
                        launchPrintActivity(x, position);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        // Called when fullscreen content failed to show.
                        // Make sure to set your reference to null so you don't
                        // show it a second time.
                        HistoriActivity.this.interstitialAd = null;
                        launchPrintActivity(x, position);
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        Log.d(TAG, "The ad was shown.");
                    }

                    @Override
                    public void onAdImpression() {
                        // Called when an impression is recorded for an ad.
                        Log.d(TAG, "The ad recorded an impression.");
                    }

                    @Override
                    public void onAdClicked() {
                        // Called when ad is clicked.
                        Log.d(TAG, "The ad was clicked.");
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // Print anyway when no ad could be loaded
                interstitialAd = null;
                launchPrintActivity(x, position);

            }
        });
    }

    /**
     * Looks up the views that loadData, filter and the empty-store path write to, so it must run
     * before any of them.
     */
    void initV() {
        adContainerView = findViewById(R.id.ad_view_container);
        tTotal = findViewById(R.id.total);
        tTransaksi = findViewById(R.id.transaksi);
        tLiter = findViewById(R.id.liter);
        tWaktu = findViewById(R.id.waktu);
    }

    /**
     * Writes jsonRecords to a CSV file in this app's external files folder, then offers to open or
     * share the file.
     */
    void eksel() {
        try {
            File root = getExternalFilesDir(null);
            // Files go to a strukpom folder under the app-specific external directory.
            File dir = new File(root, "/strukpom");
            // Slashes cannot appear in a file name, so 5/1/yyyy becomes Laporan_5-1-yyyy.csv.
            // Exporting the same day again replaces that file.
            String filName = "Laporan_" + dateText.replaceAll("/", "-") + ".csv";
            File saveFile = new File(dir, filName);
            if (saveFile.exists()) {
                saveFile.delete();
            }
            // The first line holds the date alone, followed by the column header. Rows are built
            // by concatenation in the header's column order.
            String exp = dateText + "\nNO,OPERATOR,SHIFT,POMPA,SELANG,NO.TRANS,WAKTU,ODO/NO.HP,PLAT NOMOR,JENIS BBM,HARGA/LITER,JUMLAH LITER,TOTAL,BAYAR,KEMBALI" + "\n";
            for (int i = 0; i < jsonRecords.length(); i++) {
                exp += (i + 1) + ",";
                // Commas are stripped from each value because the file has no quoting, and a comma
                // would shift every later column. A waktu with a comma after the weekday is
                // written without it.
                exp += jsonRecords.getJSONObject(i).getString("operator").replace(",", "") + ",";
                exp += jsonRecords.getJSONObject(i).getString("shift").replace(",", "") + ",";
                exp += jsonRecords.getJSONObject(i).getString("pompa").replace(",", "") + ",";
                exp += jsonRecords.getJSONObject(i).getString("selang").replace(",", "") + ",";
                exp += jsonRecords.getJSONObject(i).getString("no").replace(",", "") + ",";
                exp += jsonRecords.getJSONObject(i).getString("waktu").replace(",", "") + ",";
                exp += jsonRecords.getJSONObject(i).getString("odo").replace(",", "") + ",";
                exp += jsonRecords.getJSONObject(i).getString("plat").replace(",", "") + ",";
                exp += jsonRecords.getJSONObject(i).getString("jenis").replace(",", "") + ",";
                exp += jsonRecords.getJSONObject(i).getString("harga").replace(",", "") + ",";
                exp += jsonRecords.getJSONObject(i).getString("liter").replace(",", "") + ",";
                exp += jsonRecords.getJSONObject(i).getString("beli").replace(",", "") + ",";
                exp += jsonRecords.getJSONObject(i).getString("bayar").replace(",", "") + ",";
                // KEMBALI, the change, is bayar minus beli, so paying 100000 for 75000 gives
                // 25000. Both values must parse as int.
                int z = Integer.parseInt(jsonRecords.getJSONObject(i).getString("bayar")) - Integer.parseInt(jsonRecords.getJSONObject(i).getString("beli"));
                exp += String.valueOf(z).replace(",", "") + "\n";
            }
            FileOutputStream fos = null;
            fos = new FileOutputStream(saveFile);
            // println adds one more line break after the last row.
            PrintWriter pw = new PrintWriter(fos);
            pw.println(exp);
            pw.flush();
            pw.close();
            fos.close();
            Uri path = null;
            // From Android 7.0, a file URI passed to another app throws FileUriExposedException.
            // The code therefore uses a content URI from the FileProvider, whose authority is the
            // package name plus .fileprovider; older versions take the plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                path = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", saveFile);
            } else {
                path = Uri.fromFile(saveFile);
            }
            String[] cp = { "Buka", "Bagikan" };
            Uri finalPath = path;
            Integer[] cImg = { R.drawable.ic_open, R.drawable.ic_share };
            ArrayAdapterWithIcon csvAdapter = new ArrayAdapterWithIcon(context, cp, cImg);
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
            builder.setTitle(filName);
            // Position 0 opens the file in a viewer and any other position shares it. Both intents
            // grant read access so the chosen app can read the content URI.
            builder.setAdapter(csvAdapter, (dialog, which) -> {
                if (which == 0) {
                    Intent views = new Intent(Intent.ACTION_VIEW);
                    // The MIME type is taken from the content resolver for the URI.
                    views.setDataAndType(finalPath, context.getContentResolver().getType(finalPath));
                    views.putExtra(Intent.EXTRA_STREAM, finalPath);
                    views.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    startActivity(Intent.createChooser(views, "Choose an Application:"));
                } else {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setDataAndType(finalPath, context.getContentResolver().getType(finalPath));
                    shareIntent.putExtra(Intent.EXTRA_STREAM, finalPath);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(shareIntent,"Choose an Application:"));
                }
            });
            builder.show();

        } catch (IOException | JSONException e) {
            // IO and JSON errors are logged and reported with a toast, and no dialog opens.
            Log.e(TAG, "CSV export failed", e);
            Toast.makeText(getApplicationContext(), "Gagal membuat laporan...", Toast.LENGTH_LONG).show();
        }
    }

}
