/*
 * A fuel-sale receipt entry screen. The user picks a fuel product from a list kept in shared
 * preferences and enters a purchase amount, either typed, chosen from rupiah chips or chosen from
 * litre chips, plus a payment. The screen keeps litres and change up to date and shows amounts
 * with dot grouping. Pressing the process button validates the input and settles the date and hour
 * through dialogs (terakhir). ikl then appends the transaction as JSON to the stored list and
 * shows a print-format picker. An interstitial ad runs before goAs opens the matching print
 * activity with the transaction as extras. The product, price, litres and their views are static,
 * so the static setBbm, setHarga and setLiter can update them without an instance.
 */
package com.talralio.strukpom;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talralio.strukpom.adapter.ArrayAdapterWithIcon;
import com.talralio.strukpom.adapter.BeliAdapter;
import com.talralio.strukpom.model.DataBeli;
import com.talralio.strukpom.util.RecyclerTouchListener;
import com.talralio.strukpom.util.SharedPrefManager;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    /**
     * eBeli holds the purchase amount and eBayar the payment, both shown with dot grouping.
     * tKembalian shows the change and tWaktu the transaction time.
     */
    TextInputEditText eBeli, eBayar, eTrans, ePlat, eOdo, tKembalian, tWaktu, eShift, ePompa, eSelang;
    /**
     * Static because the static setLiter writes to it.
     */
    static TextInputEditText tLiter;
    public static AutoCompleteTextView tOperator;
    private BeliAdapter adapterBeli, adapterLiter, adapterBayar;
    List<DataBeli> semuaBeli = new ArrayList<>();
    List<DataBeli> semuaLiter = new ArrayList<>();
    List<DataBeli> semuaBayar = new ArrayList<>();
    /**
     * arBbm is the product array parsed from preferences. posisi indexes into it and is reset to 0
     * on every onCreate.
     */
    static JSONArray arBbm;
    static AutoCompleteTextView tBbm;
    static int posisi;
    /**
     * Holds the transaction date, with mont 0-based as in Calendar.MONTH. jam is the hour last
     * shown or picked, and terakhir compares it with the current hour.
     */
    int year, mont, day, jam;
    Context con;
    /**
     * sNama, sHarga and sSubsidi come from the selected product. sBeli and sLiter hold plain,
     * ungrouped numbers for the arithmetic.
     */
    static String sNama, sHarga, sBeli, sLiter, sSubsidi;
    /**
     * sHari and sHari2 are Indonesian weekday names followed by ", ". sHari is for the current day
     * and sHari2 for a date picked in the dialog.
     */
    String sBayar, sKembalian, sTrans = "", sWaktu, sHari, sHari2;
    private static SharedPrefManager sharedPrefManager;
    private InterstitialAd interstitialAd;
    private FrameLayout adContainerView;
    /**
     * The last text each watcher wrote itself, compared with incoming text so a watcher does not
     * reformat its own output.
     */
    String kuren = "", kuren2 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);

        // Makes the action bar transparent and flat so it blends with the edge-to-edge layout.
        Objects.requireNonNull(getSupportActionBar()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Objects.requireNonNull(getSupportActionBar()).setElevation(0);
        Objects.requireNonNull(getSupportActionBar()).setTitle("POM");
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        initV();
        con = this;

        // Starts the Mobile Ads SDK. The completion callback does nothing, and ad loading later
        // does not wait for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {
            }
        });

        // Post request to ensure the container view is ready
        adContainerView.post(this::loadBanner);

        // Must be assigned before setBbm runs below, because the static setBbm reads products
        // through this static field.
        sharedPrefManager = new SharedPrefManager(this);
        // Each launch starts on the first stored product.
        posisi=0;

        // untuk semua nominal
        adapterBeli = new BeliAdapter(this);
        // Horizontal row of rupiah chips. Tapping one fills both purchase and payment.
        RecyclerView.LayoutManager eLayout = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        RecyclerView r1 = findViewById(R.id.rBeli);
        r1.setLayoutManager(eLayout);
        r1.setItemAnimator(new DefaultItemAnimator());
        r1.setAdapter(adapterBeli);
        r1.addOnItemTouchListener(new RecyclerTouchListener(this, r1, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // Chip text such as "50.000" becomes "50000". Setting it on eBeli fires eBeli's
                // watcher synchronously, which regroups the text and mirrors it into eBayar.
                sBeli = semuaBeli.get(position).getIsi().replace(".", "");
                eBeli.setText(sBeli);
                // hitung liter
                setLiter();
                //beri sama dengan pembayaran
                sBayar = sBeli;
                eBayar.setText(sBayar);
                setKembalian();
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));
        loadBeli();

        // untuk semua liter
        adapterLiter = new BeliAdapter(this);
        RecyclerView.LayoutManager eLayout2 = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        RecyclerView r2 = findViewById(R.id.rLiter);
        r2.setLayoutManager(eLayout2);
        r2.setItemAnimator(new DefaultItemAnimator());
        r2.setAdapter(adapterLiter);
        r2.addOnItemTouchListener(new RecyclerTouchListener(this, r2, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // Converts a litre chip into a purchase amount. For example, price "10000" and
                // chip "5 Liter" give "5000.0". eBeli's watcher, fired by setText, removes the dot
                // and formats 50000 as "50.000", so sBeli ends up "50000" before setLiter runs.
                sBeli = String.valueOf((Double.parseDouble(sHarga.trim()) * Double.parseDouble(semuaLiter.get(position).getIsi().replace(" Liter", "")))/10);
                eBeli.setText(sBeli);
                // hitung liter
                setLiter();
                //beri sama dengan pembayaran
                sBayar = sBeli;
                eBayar.setText(sBayar);
                setKembalian();
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));
        loadLiter();

        // untuk semua pembayaran
        adapterBayar = new BeliAdapter(this);
        RecyclerView.LayoutManager eLayout3 = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        RecyclerView r3 = findViewById(R.id.rBayar);
        r3.setLayoutManager(eLayout3);
        r3.setItemAnimator(new DefaultItemAnimator());
        r3.setAdapter(adapterBayar);
        r3.addOnItemTouchListener(new RecyclerTouchListener(this, r3, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // Payment chips change only the payment and the change, never the purchase.
                sBayar = semuaBayar.get(position).getIsi().replace(".", "");
                eBayar.setText(sBayar);
                setKembalian();
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));
        loadBayar();

        // Restores the shift, pump, hose and operator that ikl saved with the last transaction.
        eShift.setText(sharedPrefManager.getSpShift());
        ePompa.setText(sharedPrefManager.getSpPompa());
        eSelang.setText(sharedPrefManager.getSpSelang());
        tOperator.setText(sharedPrefManager.getSpOperator());
        // Tapping the operator field opens OperatorActivity to choose an operator.
        tOperator.setOnClickListener(view -> startActivity(new Intent(getApplicationContext(), OperatorActivity.class)));

        // waktu
        final Calendar calendar = Calendar.getInstance();
        // The transaction date starts as today. showDate also sets jam and sWaktu from the current
        // time.
        year = calendar.get(Calendar.YEAR);
        mont = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        showDate();

        // Both amounts default to "0" when empty. setLiter and setKembalian treat "0" as "no
        // input".
        sBeli = eBeli.getText().toString().trim().isEmpty()?"0":eBeli.getText().toString().trim();
        sBayar = eBayar.getText().toString().trim().isEmpty()?"0":eBayar.getText().toString().trim();
        sLiter = "";
        sKembalian = "0";

        // Depends on initV having bound tBbm and tLiter and on sharedPrefManager being set.
        setBbm();

        // Proposes the next transaction number: the "no" of the last stored record plus 1, or 1
        // when nothing is stored. For example, a last record "41" gives 42. On a JSONException,
        // eTrans is left as it is.
        try {
            JSONArray arrayTxt = new JSONArray(sharedPrefManager.getSpTxt());

            long nomor = 1;
            if (arrayTxt.length() > 0) {
                JSONObject objTxt = arrayTxt.getJSONObject(arrayTxt.length() - 1);
                String sNo = objTxt.getString("no");
                nomor = Long.parseLong(sNo);
                nomor += 1;
            } else {
                // With an empty array the length is 0, so nomor stays 1.
                nomor = Long.parseLong(String.valueOf(nomor));
                nomor += arrayTxt.length();
            }
            // "###.#" prints a whole long without grouping, so 42 is shown as "42".
            DecimalFormat formatter = new DecimalFormat("###.#");
            eTrans.setText(formatter.format(nomor));
        } catch (JSONException ignored) {
        }

        // Keeps the purchase field grouped and drives litres, payment and change from it.
        eBeli.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty purchase clears litres and change and resets payment to "0".
                if (eBeli.getText().toString().trim().isEmpty()){
                    sBeli = "0";
                    sLiter = "";
                    tLiter.setText(sLiter);
                    sBayar = "0";
                    eBayar.setText(sBayar);
                    sKembalian = "";
                    tKembalian.setText(sKembalian);
                } else if (!s.toString().equals(kuren)) {
                    // Detached while rewriting the text, otherwise setText below would re-enter
                    // this method.
                    eBeli.removeTextChangedListener(this);

                    // Parse the string
                    double beliC = Double.parseDouble(eBeli.getText().toString().trim().replace(".", "").replace(",", ""));
                    // Uses the default-locale currency format but with no symbol, ',' as the
                    // decimal mark and '.' for grouping.
                    DecimalFormat currencyFormat = (DecimalFormat) DecimalFormat.getCurrencyInstance();
                    // Custom decimal format
                    DecimalFormatSymbols dfs = new DecimalFormatSymbols();
                    dfs.setCurrencySymbol("");
                    dfs.setMonetaryDecimalSeparator(',');
                    dfs.setGroupingSeparator('.');
                    currencyFormat.setDecimalFormatSymbols(dfs);

                    // With two fraction digits, 12500 formats as "12.500,00", and the regex drops
                    // the trailing ",00".
                    String sBeliC = currencyFormat.format(beliC).replaceAll(",00$", "");
                    kuren = sBeliC;
                    eBeli.setText(sBeliC);
                    // Puts the caret at the end, since setText would otherwise move it.
                    eBeli.setSelection(eBeli.getText().length());

                    sBeli = eBeli.getText().toString().trim().replace(".", "").replace(",", "");
                    // hitung liter
                    setLiter();

                    // Mirrors the purchase into payment. eBayar's own watcher is still attached
                    // and reformats it.
                    eBayar.setText(sBeliC);
                    sBayar = eBayar.getText().toString().trim().replace(".", "").replace(",", "");
                    setKembalian();

                    // Re-attached only after all the text updates are done.
                    eBeli.addTextChangedListener(this);
                }
            }
        });

        // Same grouping scheme as the purchase watcher, but it recomputes only the change.
        eBayar.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty payment shows change "0", whereas an empty purchase clears the change
                // to "".
                if (eBayar.getText().toString().trim().isEmpty()) {
                    sBayar = "0";
                    sKembalian = "0";
                    tKembalian.setText(sKembalian);
                } else if (!s.toString().equals(kuren2)) {
                    eBayar.removeTextChangedListener(this);

                    // Parse the string
                    double beliC = Double.parseDouble(eBayar.getText().toString().trim().replace(".", "").replace(",", ""));
                    DecimalFormat currencyFormat = (DecimalFormat) DecimalFormat.getCurrencyInstance();
                    // Custom decimal format
                    DecimalFormatSymbols dfs = new DecimalFormatSymbols();
                    dfs.setCurrencySymbol("");
                    dfs.setMonetaryDecimalSeparator(',');
                    dfs.setGroupingSeparator('.');
                    currencyFormat.setDecimalFormatSymbols(dfs);

                    String sBeliC = currencyFormat.format(beliC).replaceAll(",00$", "");
                    kuren2 = sBeliC;

                    eBayar.setText(sBeliC);
                    eBayar.setSelection(eBayar.getText().length());

                    sBayar = eBayar.getText().toString().trim().replace(".", "").replace(",", "");
                    setKembalian();

                    eBayar.addTextChangedListener(this);
                }
            }
        });

        // Tapping the product label opens ProdukActivity to pick or edit products.
        tBbm.setOnClickListener(view -> startActivity(new Intent(getApplicationContext(), ProdukActivity.class)));

        // Picks a date, then showDate2 picks a time. Together they override the automatic
        // timestamp.
        tWaktu.setOnClickListener(v -> {
            final Calendar c = Calendar.getInstance();
            int mYear = c.get(Calendar.YEAR);
            int mMonth = c.get(Calendar.MONTH);
            int mDay = c.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog datePickerDialog = new DatePickerDialog(con,
                    (view, year, monthOfYear, dayOfMonth) -> {
                        // The lambda parameters shadow the fields, hence this.year and the others.
                        this.year = year;
                        this.mont = monthOfYear;
                        this.day = dayOfMonth;

                        Calendar calendar1 = Calendar.getInstance();
                        calendar1.set(Calendar.YEAR, this.year);
                        calendar1.set(Calendar.MONTH, this.mont);
                        calendar1.set(Calendar.DAY_OF_MONTH, this.day);

                        // Locale.US guarantees English day names, so the replaceAll chain below
                        // can map every one of them.
                        SimpleDateFormat simpledateformat = new SimpleDateFormat("EEEE", Locale.US);
                        sHari2 = simpledateformat.format(calendar1.getTime());
                        sHari2 = sHari2.replaceAll("Sunday", "Minggu")
                                .replaceAll("Monday", "Senin")
                                .replaceAll("Tuesday", "Selasa")
                                .replaceAll("Wednesday", "Rabu")
                                .replaceAll("Thursday", "Kamis")
                                .replaceAll("Friday", "Jum'at")
                                .replaceAll("Saturday", "Sabtu") + ", ";

                        showDate2();

                    }, mYear, mMonth, mDay);
            datePickerDialog.show();
        });

        // Validates the input, then settles the date and hour before saving and printing.
        MaterialButton proses = findViewById(R.id.proses);
        proses.setOnClickListener(view -> {

            sTrans = eTrans.getText().toString().trim();
            // Every field must be set, and both amounts must be non-zero.
            if (sTrans.isEmpty() || sWaktu.isEmpty() || sNama.isEmpty() || sHarga.isEmpty() || sHarga.equals("0") || sBeli.equals("0") || sBeli.isEmpty() || sLiter.isEmpty() || sBayar.equals("0") || sBayar.isEmpty()
            ) {
                // A missing or zero price sends the user straight to the product screen.
                if (sHarga.isEmpty() || sHarga.equals("0")) {
                    Toast.makeText(getApplicationContext(), "Wajib mengisi harga BBM...", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(getApplicationContext(), ProdukActivity.class));
                } else {
                    Toast.makeText(getApplicationContext(), "Belum di isi...", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Rejects a payment smaller than the purchase. Equal amounts are allowed and give
                // zero change.
                if (Double.parseDouble(sBayar.trim()) < Double.parseDouble(sBeli.trim())) {
                    Toast.makeText(getApplicationContext(), "Nominal bayar salah...", Toast.LENGTH_SHORT).show();
                } else{
                    // Captures the current time once, so every branch below uses the same moment.
                    final Calendar c = Calendar.getInstance();
                    int mYear = c.get(Calendar.YEAR);
                    int mMonth = c.get(Calendar.MONTH);
                    int mDay = c.get(Calendar.DAY_OF_MONTH);
                    int mHour = c.get(Calendar.HOUR_OF_DAY);
                    int mMinute = c.get(Calendar.MINUTE);
                    int mSecond = c.get(Calendar.SECOND);

                    // Both are d/M/yyyy strings with no zero padding and the month made 1-based.
                    String sSekarang = day + "/" + (mont + 1) + "/" + year;
                    String sSekarang2 = mDay + "/" + (mMonth + 1) + "/" + mYear;

                    // When the stored date is not today, the user chooses between them.
                    if (!sSekarang.equals(sSekarang2)) {
                        new MaterialAlertDialogBuilder(con)
                                .setTitle("Pilih tanggal ?")
                                .setCancelable(true)
                                .setPositiveButton(sSekarang2, (dialogInterface, i) -> {
                                    // Choosing today also moves the stored date to today and uses
                                    // today's weekday name.
                                    day = mDay;
                                    mont = mMonth;
                                    year = mYear;
                                    terakhir(sSekarang2, mHour, mMinute, mSecond, sHari);
                                })
                                .setNegativeButton(sSekarang, (dialogInterface, i) -> terakhir(sSekarang, mHour, mMinute, mSecond, sHari2))
                                .show();
                    } else {
                        // Dates match, so the current day's name sHari is used without asking.
                        terakhir(sSekarang, mHour, mMinute, mSecond, sHari);
                    }

                }
            }
        });

        // Back closes the screen directly.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true){

            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }

    /**
     * Builds an anchored adaptive banner 360dp wide.
     */
    private void loadBanner() {
        AdView adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, 360));
        // Clears the container so a repeated call does not stack banners.
        adContainerView.removeAllViews();
        adContainerView.addView(adView);

        // Create an ad request.
        new AdRequest.Builder().build();
    }

    /**
     * Settles the hour and then saves. Minute and second always come from the current time. Only
     * seconds are zero-padded, so a result looks like "9:5:07". When jam, the hour last shown or
     * picked, differs from now, a dialog lets the user keep either hour.
     */
    void terakhir(String wkt, int mHour, int mMinute, int mSecond, String hari){
        if (jam!=mHour) {
            new MaterialAlertDialogBuilder(con)
                    .setTitle("Pilih jam ?")
                    .setCancelable(true)
                    .setPositiveButton("jam "+mHour, (dialogInterface, i1) -> {
                        sWaktu = wkt+" "+mHour+":"+mMinute+":"+String.format("%02d", mSecond);
                        tWaktu.setText(sWaktu);
                        ikl(mHour, hari);
                    })
                    .setNegativeButton("jam "+jam, (dialogInterface, i1) -> {
                        sWaktu = wkt+" "+jam+":"+mMinute+":"+String.format("%02d", mSecond);
                        tWaktu.setText(sWaktu);
                        ikl(jam, hari);
                    })
                    .show();
        } else {
            sWaktu = wkt+" "+mHour+":"+mMinute+":"+String.format("%02d", mSecond);
            tWaktu.setText(sWaktu);
            ikl(mHour, hari);
        }
    }

    /**
     * Loads an interstitial before each print. goAs runs after the ad is dismissed, fails to show,
     * or fails to load, so printing proceeds in every case. The index i and the transaction data
     * pass through unchanged.
     */
    void goIklan(int i, String noTrans, String d_waktu){

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(con, "ca-app-pub-0000000000000000/0000000000", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        // The field keeps the ad while it is on screen and is cleared in every end
                        // callback.
                        interstitialAd = ad;
                        interstitialAd.show(MainActivity.this);
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                interstitialAd = null;
                                goAs(i, noTrans, d_waktu);
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                interstitialAd = null;
                                goAs(i, noTrans, d_waktu);
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                Log.d(TAG, "The ad was shown.");
                            }

                            @Override
                            public void onAdImpression() {
                                Log.d(TAG, "The ad recorded an impression.");
                            }

                            @Override
                            public void onAdClicked() {
                                Log.d(TAG, "The ad was clicked.");
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        interstitialAd = null;
                        goAs(i, noTrans, d_waktu);
                    }
                });
    }

    /**
     * Offers the receipt formats with icons. The tapped position, 0 to 7, goes through goIklan to
     * goAs.
     */
    private void showPrintMethodDialog(String noTrans, String d_waktu) {

        String[] formats = {
                "Format 1", "Format 2", "Format 3",
                "Format 4", "Format 5", "Format 6",
                "Format 7", "Format 8"
        };

        // Parallel to formats: each icon belongs to the entry at the same position, so both arrays
        // must keep the same length.
        Integer[] imageId = {
                R.drawable.ic_file_1, R.drawable.ic_file_2, R.drawable.ic_file_2,
                R.drawable.ic_file_2, R.drawable.ic_file_3, R.drawable.ic_file_4,
                R.drawable.ic_file_4, R.drawable.ic_file_5,
        };

        ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(con, formats, imageId);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(con);
        builder.setTitle("Cetak Struk");
        builder.setAdapter(adapter, (dialog, which) -> goIklan(which, noTrans, d_waktu));

        builder.show();
    }

    /**
     * Maps the dialog position to a print activity. The mapping is not consecutive: 4 goes to
     * Print6Activity, 5 to Print11Activity and 6 to Print12Activity. Any position not matched,
     * including 7, goes to Print13Activity.
     */
    void goAs(int i, String noTrans, String d_waktu){
        Intent openPrint;
        if (i==0)
            openPrint = new Intent(getApplicationContext(), Print1Activity.class);
        else if (i==1)
            openPrint = new Intent(getApplicationContext(), Print2Activity.class);
        else if (i==2)
            openPrint = new Intent(getApplicationContext(), Print3Activity.class);
        else if (i==3)
            openPrint = new Intent(getApplicationContext(), Print4Activity.class);
        else if (i==4)
            openPrint = new Intent(getApplicationContext(), Print6Activity.class);
        else if (i==5)
            openPrint = new Intent(getApplicationContext(), Print11Activity.class);
        else if (i==6)
            openPrint = new Intent(getApplicationContext(), Print12Activity.class);
        else
            openPrint = new Intent(getApplicationContext(), Print13Activity.class);

        // Uses the same keys as the record ikl stores. waktu here already carries the weekday
        // prefix.
        openPrint.putExtra("no", noTrans);
        openPrint.putExtra("waktu", d_waktu);
        openPrint.putExtra("jenis", sNama);
        openPrint.putExtra("harga", sHarga);
        openPrint.putExtra("beli", sBeli);
        openPrint.putExtra("bayar", sBayar);
        openPrint.putExtra("plat", ePlat.getText().toString().trim());
        openPrint.putExtra("odo", eOdo.getText().toString().trim());
        // Normalises the decimal mark to a dot, as in the stored record.
        openPrint.putExtra("liter", sLiter.replace(",", "."));
        openPrint.putExtra("shift", eShift.getText().toString().trim());
        openPrint.putExtra("pompa", ePompa.getText().toString().trim());
        openPrint.putExtra("selang", eSelang.getText().toString().trim());
        openPrint.putExtra("operator", tOperator.getText().toString().trim());
        openPrint.putExtra("subsidi", sSubsidi);
        startActivity(openPrint);
    }

    /**
     * Saves the transaction and records the hour used in jam. The record is appended to the JSON
     * array string under "spTxt". The shift, pump, hose and operator are also saved, so the next
     * launch restores them. On a JSONException nothing is saved and no print dialog appears.
     */
    void ikl(int mHour, String hari){
        jam = mHour;
        try {
            JSONArray arrayTxt = new JSONArray(sharedPrefManager.getSpTxt());
            JSONObject objTxt = new JSONObject();
            objTxt.put("no", sTrans);
            // The stored time starts with the weekday, for example "Senin, " followed by sWaktu.
            objTxt.put("waktu", hari + sWaktu);
            objTxt.put("jenis", sNama);
            objTxt.put("harga", sHarga);
            objTxt.put("beli", sBeli);
            objTxt.put("liter", sLiter.replace(",", "."));
            objTxt.put("plat", ePlat.getText().toString().trim());
            objTxt.put("odo", eOdo.getText().toString().trim());
            objTxt.put("bayar", sBayar);
            objTxt.put("shift", eShift.getText().toString().trim());
            objTxt.put("pompa", ePompa.getText().toString().trim());
            objTxt.put("selang", eSelang.getText().toString().trim());
            objTxt.put("operator", tOperator.getText().toString().trim());
            objTxt.put("subsidi", sSubsidi);

            // memasukan JSONObjek kedalam array
            arrayTxt.put(objTxt);

            sharedPrefManager.saveSPString("spTxt",arrayTxt.toString());
            sharedPrefManager.saveSPString("spShift",eShift.getText().toString().trim());
            sharedPrefManager.saveSPString("spPompa",ePompa.getText().toString().trim());
            sharedPrefManager.saveSPString("spSelang",eSelang.getText().toString().trim());
            sharedPrefManager.saveSPString("spOperator",tOperator.getText().toString().trim());

            Toast.makeText(getApplicationContext(), "Transaksi berhasil disimpan.", Toast.LENGTH_SHORT).show();

            // Advances the visible number so the next sale gets sTrans plus 1. The saved record
            // keeps the old number.
            Long no = Long.parseLong(sTrans);
            no += 1;
            eTrans.setText(String.valueOf(no));

            // Printing uses the number just saved, not the advanced one in eTrans.
            showPrintMethodDialog(sTrans, hari + sWaktu);

        } catch (JSONException ignored) {
        }
    }

    /**
     * Fills the time field with the current time and the stored day, mont and year. onCreate sets
     * those to today before calling this. Also sets jam and today's weekday name.
     */
    private void showDate() {
        final Calendar c = Calendar.getInstance();
        int mHour = c.get(Calendar.HOUR_OF_DAY);
        jam = mHour;
        int mMinute = c.get(Calendar.MINUTE);
        int mSecond = c.get(Calendar.SECOND);

        SimpleDateFormat simpledateformat = new SimpleDateFormat("EEEE", Locale.US);
        sHari = simpledateformat.format(c.getTime());
        sHari = sHari.replaceAll("Sunday", "Minggu")
                .replaceAll("Monday", "Senin")
                .replaceAll("Tuesday", "Selasa")
                .replaceAll("Wednesday", "Rabu")
                .replaceAll("Thursday", "Kamis")
                .replaceAll("Friday", "Jum'at")
                .replaceAll("Saturday", "Sabtu") + ", ";
        sWaktu = day + "/" + (mont + 1) + "/" + year + " " + mHour + ":" + mMinute + ":" + String.format("%02d", mSecond);
        tWaktu.setText(sWaktu);
    }

    /**
     * A 24-hour time picker. The seconds come from the moment the dialog opened, since the picker
     * has no seconds.
     */
    private void showDate2() {
        final Calendar c = Calendar.getInstance();
        int mHour = c.get(Calendar.HOUR_OF_DAY);
        int mMinute = c.get(Calendar.MINUTE);
        int mSecond = c.get(Calendar.SECOND);

        TimePickerDialog timePickerDialog = new TimePickerDialog(this,
                (timePicker, selectedHour, selectedMinute) -> {
                    // jam now holds the picked hour, so terakhir may later ask whether to keep it.
                    jam = selectedHour;
                    sWaktu = day + "/" + (mont + 1) + "/" + year + " " + jam + ":" + selectedMinute + ":" + String.format("%02d", mSecond);
                    tWaktu.setText(sWaktu);
                }, mHour, mMinute, true);
        timePickerDialog.show();
    }

    /**
     * Shows the product as name and grouped price. For example, "10000" becomes "Pertalite - Rp
     * 10.000" when sNama is "Pertalite". An empty price shows as 0.
     */
    static void setHarga() {
        double harga = TextUtils.isEmpty(sHarga.trim()) ? 0 : Double.parseDouble(sHarga.trim());
        DecimalFormat currencyFormat = (DecimalFormat) DecimalFormat.getCurrencyInstance();

        // Custom decimal format
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setCurrencySymbol("");
        dfs.setMonetaryDecimalSeparator(',');
        dfs.setGroupingSeparator('.');

        currencyFormat.setDecimalFormatSymbols(dfs);

        String sHargaC = currencyFormat.format(harga).replaceAll(",00$", "");
        tBbm.setText(sNama + " - Rp " + sHargaC);
    }

    /**
     * Litres are purchase divided by price, with up to three decimals. For example, 20000 / 12500
     * = 1.6 gives "1.6". When both values are "0", the result is "0".
     */
    static void setLiter() {
        if (sBeli.trim().equals("0") && sHarga.trim().equals("0")) {
            sLiter = "0";
        } else {
            double liter = Double.parseDouble(sBeli.trim()) / Double.parseDouble(sHarga.trim());
            DecimalFormat formatter = new DecimalFormat("#.###");
            // "#.###" follows the default locale's decimal mark, so any comma is turned into a
            // dot.
            sLiter = formatter.format(liter).replace(",", ".");

        }
        tLiter.setText(sLiter);
    }

    /**
     * Change is payment minus purchase, grouped like the other amounts. For example, 60000 - 50000
     * gives "10.000". When both are "0", it shows "0".
     */
    void setKembalian() {
        if (sBeli.trim().equals("0") && sBayar.trim().equals("0")) {
            sKembalian = "0";
        } else {
            double kembalian = Double.parseDouble(sBayar.trim()) - Double.parseDouble(sBeli.trim());
            DecimalFormat currencyFormat = (DecimalFormat) DecimalFormat.getCurrencyInstance();

            // Custom decimal format
            DecimalFormatSymbols dfs = new DecimalFormatSymbols();
            dfs.setCurrencySymbol("");
            dfs.setMonetaryDecimalSeparator(',');
            dfs.setGroupingSeparator('.');

            currencyFormat.setDecimalFormatSymbols(dfs);

            sKembalian = currencyFormat.format(kembalian).replaceAll(",00$", "");
        }
        tKembalian.setText(sKembalian);
    }

    /**
     * Binds every view field. It must run after setContentView and before any listener or static
     * setter touches these views.
     */
    void initV() {
        adContainerView = findViewById(R.id.ad_view_container);
        eBeli = findViewById(R.id.beli);
        eBayar = findViewById(R.id.bayar);
        ePlat = findViewById(R.id.plat);
        eOdo = findViewById(R.id.odo);
        eTrans = findViewById(R.id.trans);
        tBbm = findViewById(R.id.namabbm);
        tLiter = findViewById(R.id.liter);
        tKembalian = findViewById(R.id.kembalian);
        tWaktu = findViewById(R.id.waktu);
        eShift = findViewById(R.id.shift);
        ePompa = findViewById(R.id.pompa);
        eSelang = findViewById(R.id.selang);
        tOperator = findViewById(R.id.namaoperator);
    }

    /**
     * Reads a whole asset file as UTF-8. Returns null if the file cannot be opened or read.
     */
    public String loadJSONFromAsset(String json) {
        String str = null;
        try {
            InputStream inputStream = getApplicationContext().getAssets().open(json);
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            str = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
        return str;
    }

    /**
     * Parses rp.json into DataBeli items, whose getIsi text the click handler reads by position.
     */
    private void loadBeli() {
        Type userType = new TypeToken<List<DataBeli>>() {
        }.getType();
        semuaBeli = new Gson().fromJson(loadJSONFromAsset("rp.json"), userType);
        adapterBeli.addAll(semuaBeli);
    }

    /**
     * Litre chips come from liter.json. Their text ends in " Liter", which the click handler
     * strips.
     */
    private void loadLiter() {
        Type userType = new TypeToken<List<DataBeli>>() {
        }.getType();
        semuaLiter = new Gson().fromJson(loadJSONFromAsset("liter.json"), userType);
        adapterLiter.addAll(semuaLiter);
    }

    /**
     * Reuses rp.json, so the payment chips show the same amounts as the purchase chips, but in a
     * separate list.
     */
    private void loadBayar() {
        Type userType = new TypeToken<List<DataBeli>>() {
        }.getType();
        semuaBayar = new Gson().fromJson(loadJSONFromAsset("rp.json"), userType);
        adapterBayar.addAll(semuaBayar);
    }

    /**
     * Loads the product at posisi from preferences, then refreshes the price label and litres. It
     * reads the nama, harga and subsidi keys. On a JSONException the previous values stay.
     */
    static void setBbm(){
        try {
            arBbm = new JSONArray(sharedPrefManager.getSpBbm());
            sNama = arBbm.getJSONObject(posisi).getString("nama");
            sHarga = arBbm.getJSONObject(posisi).getString("harga");
            sSubsidi = arBbm.getJSONObject(posisi).getString("subsidi");
            setHarga();
            setLiter();
        } catch (JSONException ignored) {
        }
    }

    /**
     * The up arrow closes the screen, like back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
