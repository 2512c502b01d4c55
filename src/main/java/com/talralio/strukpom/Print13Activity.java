/*
 * Shows an editable fuel-pump receipt form, fills it from intent extras and from a settings object
 * stored as element 7 of a JSON array in shared preferences, and prints it to a thermal printer.
 * Printing starts from a chooser: Bluetooth 1 goes through the Printama library, while Bluetooth
 * 2, Lan/Wifi and USB go through the ESC/POS async tasks. Every route first asks for paper width
 * through goMm, which sets pmm, pcr and pwd before any receipt text is built. Watching a rewarded
 * ad sets sudah, which drops the trailing watermark line on both print routes. Going back, by
 * button or gesture, writes the header, footer, pump and switch states back to the same settings
 * object.
 */
package com.talralio.strukpom;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.anggastudio.printama.Printama;
import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothPrintersConnections;
import com.dantsu.escposprinter.connection.tcp.TcpConnection;
import com.dantsu.escposprinter.connection.usb.UsbConnection;
import com.dantsu.escposprinter.connection.usb.UsbPrintersConnections;
import com.talralio.strukpom.adapter.ArrayAdapterWithIcon;
import com.talralio.strukpom.pos.AsyncBluetoothEscPosPrint;
import com.talralio.strukpom.pos.AsyncEscPosPrint;
import com.talralio.strukpom.pos.AsyncEscPosPrinter;
import com.talralio.strukpom.pos.AsyncTcpEscPosPrint;
import com.talralio.strukpom.pos.AsyncUsbEscPosPrint;
import com.talralio.strukpom.util.SharedPrefManager;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for receipt layout 13; it is its own click listener, but onClick only acts on the hapus
 * button.
 */
public class Print13Activity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Non-cancelable "loading ad" dialog shown while a rewarded ad loads; both load callbacks
     * dismiss it.
     */
    public AlertDialog loading;
    /**
     * Loaded rewarded ad, or null; it is reset to null after the ad is dismissed or fails to show,
     * so the next loadRewardedAd call fetches a fresh one.
     */
    private RewardedAd rewardedAd;
    TextView kredit;
    LinearLayout handap;
    LinearLayout badag2;
    TextView l62;
    LinearLayout shot;
    MaterialButton hapus;
    /**
     * Set to true only by the rewarded-ad reward callback; while false, both print routes append
     * the watermark line.
     */
    boolean sudah = false;
    ImageButton b_back, b_print, b_store;
    LinearLayout cetak;
    /**
     * Request codes for the four single-permission requests in checkBluetoothPermissions;
     * onRequestPermissionsResult matches any of them to continue the chain.
     */
    public static final int PERMISSION_BLUETOOTH = 1;
    public static final int PERMISSION_BLUETOOTH_ADMIN = 2;
    public static final int PERMISSION_BLUETOOTH_CONNECT = 3;
    public static final int PERMISSION_BLUETOOTH_SCAN = 4;
    /**
     * Chosen in goJa and read only by printPrintama, so it only affects the Printama route.
     */
    boolean rapat = false;
    EditText labelNota, labelPompa, labelSelang, labelJenis, labelNopol, labelOdo, labelVolume, labelPrice, labelTotal, labelCurrency, labelOperator;
    public static EditText tPom, tAlamat, tFooter;
    EditText eD1, eD2, eWaktu, eNota, ePompa, eSelang, eJenis, eNopol, eOdo, eVolume, ePrice, eTotal, eOperator;
    SwitchCompat operator_b, bold_b;
    private FrameLayout adContainerView;
    /**
     * pwd is the printable width in dots and pcr the characters per line; goMm sets both before
     * printing.
     */
    int pwd, pcr;
    SharedPrefManager sharedPrefManager;
    Context con;
    /**
     * Raw extras from the launching intent, kept as strings; sLiter, sHarga and sBeli are parsed
     * as numbers later in onCreate.
     */
    String sNo, sWaktu, sJenis, sHarga, sBeli, sLiter;
    /**
     * Printable width in millimetres; it is set by goMm and passed to both the ESC/POS printer and
     * Printama.
     */
    float pmm;
    /**
     * Activity reference used in muncul as the host for showing the rewarded ad.
     */
    private Activity mActivity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_print13);
        // View lookups must run before any listener or setText below, because every field is null
        // until initV assigns it.
        initV();
        mActivity = this;
        con = this;
        // The dialog is built once here and reused for every rewarded-ad load;
        // setCancelable(false) keeps the user from dismissing it while the load is in flight.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setCancelable(false);
        builder.setMessage("Memuat iklan...");
        loading = builder.create();
        MobileAds.initialize(this, initializationStatus -> {
        });
        // Posting defers building the banner until the container has been attached and laid out,
        // rather than building it during onCreate.
        adContainerView.post(this::loadBanner);
        sharedPrefManager = new SharedPrefManager(this);
        hapus.setOnClickListener(this);
        b_back.setOnClickListener(v -> {
            try {
                // The settings object is element 7 of the stored array; a malformed array or an
                // index out of range throws JSONException, and then nothing is saved before the
                // activity finishes.
                JSONArray ja = new JSONArray(sharedPrefManager.getSpSet());
                ja.getJSONObject(7).put("title", tPom.getText().toString());
                ja.getJSONObject(7).put("subtitle", tAlamat.getText().toString());
                ja.getJSONObject(7).put("pompa", ePompa.getText().toString());
                ja.getJSONObject(7).put("footer", tFooter.getText().toString());
                ja.getJSONObject(7).put("operator_r", operator_b.isChecked());
                ja.getJSONObject(7).put("tebal", bold_b.isChecked());
                // The whole array is written back, so settings for the other layouts stored in the
                // same array are kept as they were.
                sharedPrefManager.saveSPString("spSet", ja.toString());
            } catch (JSONException ignored) {

            }
            finish();
        });
        b_print.setOnClickListener(v -> goAt());
        b_store.setOnClickListener(v -> {
            Intent i = new Intent(con, DbpActivity.class);
            i.putExtra("a", "13");
            startActivity(i);
        });
        // All restores share one try block, so a missing key stops the rest: for example, if
        // "tebal" is absent, the footer, title, subtitle and pump fields keep their layout
        // defaults.
        try {
            JSONArray ja = new JSONArray(sharedPrefManager.getSpSet());
            JSONObject jo = ja.getJSONObject(7);
            operator_b.setChecked(jo.getBoolean("operator_r"));
            bold_b.setChecked(jo.getBoolean("tebal"));
            tFooter.setText(jo.getString("footer"));
            tPom.setText(jo.getString("title"));
            tAlamat.setText(jo.getString("subtitle"));
            ePompa.setText(jo.getString("pompa"));
            // The same asset font is applied on both branches; only the BOLD style differs, and it
            // affects just the title and the total label and value.
            Typeface tp = Typeface.createFromAsset(getAssets(), "fonts/df.ttf");
            if (jo.getBoolean("tebal")) {
                tPom.setTypeface(tp, Typeface.BOLD);
                labelTotal.setTypeface(tp, Typeface.BOLD);
                eTotal.setTypeface(tp, Typeface.BOLD);
            } else {
                tPom.setTypeface(tp);
                labelTotal.setTypeface(tp);
                eTotal.setTypeface(tp);
            }
            // handap holds the operator row; its visibility follows the saved switch state here
            // and the live switch below, and both print routes check the same switch.
            if (jo.getBoolean("operator_r")) {
                handap.setVisibility(View.VISIBLE);
            } else {
                handap.setVisibility(View.GONE);
            }
        } catch (JSONException ignored) {

        }
        operator_b.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                handap.setVisibility(View.VISIBLE);
            } else {
                handap.setVisibility(View.GONE);
            }
        });
        // The font is reloaded from assets on every toggle so that the on-screen preview matches
        // what bold_b does to the printed title and total.
        bold_b.setOnCheckedChangeListener((compoundButton, b) -> {
            Typeface tp = Typeface.createFromAsset(getAssets(), "fonts/df.ttf");
            if (b) {
                tPom.setTypeface(tp, Typeface.BOLD);
                labelTotal.setTypeface(tp, Typeface.BOLD);
                eTotal.setTypeface(tp, Typeface.BOLD);
            } else {
                tPom.setTypeface(tp);
                labelTotal.setTypeface(tp);
                eTotal.setTypeface(tp);
            }
        });
        // Extras are read only when "waktu" is present; the other keys are expected to come with
        // it.
        if (getIntent().hasExtra("waktu")) {
            Bundle bnd = getIntent().getExtras();
            sNo = bnd.getString("no");
            sWaktu = bnd.getString("waktu");
            sJenis = bnd.getString("jenis");
            sHarga = bnd.getString("harga");
            sBeli = bnd.getString("beli");
            sLiter = bnd.getString("liter");
            // Pads single-digit days and then swaps the numeric month for its name, so " 5/3/"
            // becomes " 05/3/" and then " 05 Maret ". The padding must run first, because after
            // the month swap the slash after the day is gone. Days of 10 and above are left as
            // they are, and "/1/" does not match inside "/10/" or "/11/".
            eWaktu.setText(sWaktu
                    .replace(" 1/", " 01/")
                    .replace(" 2/", " 02/")
                    .replace(" 3/", " 03/")
                    .replace(" 4/", " 04/")
                    .replace(" 5/", " 05/")
                    .replace(" 6/", " 06/")
                    .replace(" 7/", " 07/")
                    .replace(" 8/", " 08/")
                    .replace(" 9/", " 09/")
                    .replace("/1/", " Januari ")
                    .replace("/2/", " Februari ")
                    .replace("/3/", " Maret ")
                    .replace("/4/", " April ")
                    .replace("/5/", " Mei ")
                    .replace("/6/", " Juni ")
                    .replace("/7/", " Juli ")
                    .replace("/8/", " Agustus ")
                    .replace("/9/", " September ")
                    .replace("/10/", " Oktober ")
                    .replace("/11/", " November ")
                    .replace("/12/", " Desember ")
                    .replace("'", ""));
            eNota.setText(sNo);
            ePompa.setText(bnd.getString("pompa"));
            eSelang.setText(bnd.getString("selang"));
            eJenis.setText(sJenis);
            // plat, odo and operator must be present: requireNonNull throws on a missing extra,
            // and the plate is upper-cased for printing.
            eNopol.setText(Objects.requireNonNull(bnd.getString("plat")).toUpperCase());
            eOdo.setText(Objects.requireNonNull(bnd.getString("odo")));
            // liter must be a numeric string or parseDouble throws. "#.00" always gives two
            // decimals and an optional integer part, so 12.5 becomes "12.50" and 0.5 becomes
            // ".50", with the separator taken from the default locale.
            double literDouble = Double.parseDouble(sLiter);
            DecimalFormat format = new DecimalFormat("#.00");
            String formattedLiter = format.format(literDouble);
            eVolume.setText(formattedLiter);
            // harga and beli go through rupiah, so they must also be numeric strings.
            ePrice.setText(rupiah(sHarga));
            eTotal.setText(rupiah(sBeli));
            eOperator.setText(Objects.requireNonNull(bnd.getString("operator")));
        }
        // The granted callback is the empty permisi, so this call only prompts for any missing
        // Bluetooth permission; the grant itself triggers nothing else.
        checkBluetoothPermissions(this::permisi);
        // Mirrors the b_back listener field for field; a new setting key must be added to both so
        // that the system back gesture saves the same data.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                try {
                    JSONArray ja = new JSONArray(sharedPrefManager.getSpSet());
                    ja.getJSONObject(7).put("title", tPom.getText().toString());
                    ja.getJSONObject(7).put("subtitle", tAlamat.getText().toString());
                    ja.getJSONObject(7).put("pompa", ePompa.getText().toString());
                    ja.getJSONObject(7).put("footer", tFooter.getText().toString());
                    ja.getJSONObject(7).put("operator_r", operator_b.isChecked());
                    ja.getJSONObject(7).put("tebal", bold_b.isChecked());
                    sharedPrefManager.saveSPString("spSet", ja.toString());
                } catch (JSONException ignored) {

                }
                finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    private void loadBanner() {
        AdView adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // The adaptive banner height is computed for a 360 dp width in the current orientation.
        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, 360);
        adView.setAdSize(adSize);
        // The container is cleared first, so building the banner again replaces it instead of
        // stacking a second AdView.
        adContainerView.removeAllViews();
        adContainerView.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
    }

    private void goAt() {
        String[] osArray = {"Bluetooth 1", "Bluetooth 2", "Lan/Wifi", "USB"};
        Integer[] imageId = {R.drawable.ic_bluetooth, R.drawable.ic_bluetooth, R.drawable.ic_wifi, R.drawable.ic_usb};
        ArrayAdapterWithIcon adapter;
        adapter = new ArrayAdapterWithIcon(con, osArray, imageId);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(con);
        // Index 0 (Bluetooth 1) detours through the line-spacing dialog, which itself calls
        // goMm(0); the others pass their index straight to goMm, which uses it to pick the route.
        builder.setAdapter(adapter, (dialogInterface, which) -> {
            int position = which;
            if (position == 0) {
                goJa();
            } else {
                goMm(position);
            }
        });
        builder.show();
    }

    private void goJa() {
        String[] osArray = {"Rapat", "Normal"};
        Integer[] imageId = {R.drawable.ic_jarak, R.drawable.ic_jarak};

        ArrayAdapterWithIcon adapter;
        adapter = new ArrayAdapterWithIcon(con, osArray, imageId);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(con);
        builder.setTitle("Jarak Baris");
        builder.setAdapter(adapter, (dialogInterface, which) -> {
            // Index 0 is "Rapat", so rapat is true only for that choice; the value is kept until
            // the next time this dialog is answered.
            rapat = which == 0;
            goMm(0);
        });
        builder.show();
    }

    private void goMm(int position) {
        String[] osArray = {"58 mm", "80 mm"};
        Integer[] imageId = {R.drawable.ic_printer, R.drawable.ic_printer};

        ArrayAdapterWithIcon adapter;
        adapter = new ArrayAdapterWithIcon(con, osArray, imageId);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(con);
        builder.setAdapter(adapter, (dialogInterface, which) -> {
            // pmm is the printable width in mm and pcr is the characters per line. The 58 mm paper
            // preset maps to 48 mm, 32 characters and 384 dots; 80 mm maps to 72 mm, 48 characters
            // and 576 dots.
            if (which == 0) {
                pmm = 48.0F;
                pcr = 32;
                pwd = 384;
            } else {
                pmm = 72.0F;
                pcr = 48;
                pwd = 576;
            }
            // position carries the route chosen in goAt: 0 is the Printama list, 1 is the ESC/POS
            // Bluetooth picker, 2 is TCP and anything else is USB.
            if (position == 0) {
                showPrinterList();
            } else if (position == 1) {
                browseBluetoothDevice();
            } else if (position == 2) {
                dowifi();
            } else {
                printUsb();
            }
        });
        builder.show();
    }

    void dowifi() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(con);
        builder.setTitle("Lan/Wifi");

        // Converts dp to pixels; at a density of 2.0, 21 dp is 42 px, 8 dp is 16 px and the port
        // column's 90 dp is 180 px.
        float density = con.getResources().getDisplayMetrics().density;
        int dpSize21 = (int) (21 * density);
        int dpSize8 = (int) (8 * density);
        TextInputLayout container1 = new TextInputLayout(con);
        container1.setPadding(0, 0, 0, 0);
        container1.setHint("IP address");
        TextInputLayout container2 = new TextInputLayout(con);
        container2.setPadding(0, 0, 0, 0);
        container2.setHint("Port");
        LinearLayout lay1 = new LinearLayout(con);
        // Zero width with weight 1 lets the IP column take whatever space the fixed 90 dp port
        // column leaves on the row.
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams((int) (0), LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        lay1.setLayoutParams(lp1);
        lay1.setOrientation(LinearLayout.VERTICAL);
        lay1.setPadding(0, 0, dpSize8, 0);
        LinearLayout lay2 = new LinearLayout(con);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams((int) (90 * density), LinearLayout.LayoutParams.WRAP_CONTENT, 0);
        lay2.setLayoutParams(lp2);
        lay2.setOrientation(LinearLayout.VERTICAL);
        lay2.setPadding(dpSize8, 0, 0, 0);
        LinearLayout lay3 = new LinearLayout(con);
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        lay3.setLayoutParams(lp3);
        lay3.setOrientation(LinearLayout.HORIZONTAL);
        lay3.setPadding(0, dpSize21, 0, 0);
        LinearLayout layBtn = new LinearLayout(con);
        layBtn.setOrientation(LinearLayout.VERTICAL);
        layBtn.setPadding(dpSize21, 0, dpSize21, dpSize21);
        final TextInputEditText tieIp = new TextInputEditText(con);
        // Key listeners limit input to digits and dots for the IP and to digits for the port; the
        // format is not otherwise checked before connecting.
        tieIp.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
        // Both fields are prefilled from the last values saved by a successful submit.
        tieIp.setText(sharedPrefManager.getSpIp());
        final TextInputEditText tiePort = new TextInputEditText(con);
        tiePort.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        tiePort.setText(sharedPrefManager.getSpPort());
        container1.addView(tieIp);
        lay1.addView(container1);
        lay3.addView(lay1);
        container2.addView(tiePort);
        lay2.addView(container2);
        lay3.addView(lay2);
        layBtn.addView(lay3);
        builder.setView(layBtn);
        builder.setPositiveButton("Print", (dialog, which2) -> {
            String ipAddress = tieIp.getText().toString().trim();
            String portAddress = tiePort.getText().toString().trim();

            // The fields are trimmed before this check, so input made only of spaces counts as
            // empty.
            if (!ipAddress.isEmpty() && !portAddress.isEmpty()) {
                try {
                    // IP and port are saved before the port is parsed, so a port that overflows
                    // int is still stored even though nothing prints.
                    sharedPrefManager.saveSPString("spIp", ipAddress);
                    sharedPrefManager.saveSPString("spPort", portAddress);
                    AsyncTcpEscPosPrint printTcp = new AsyncTcpEscPosPrint(
                            con,
                            new AsyncEscPosPrint.OnPrintFinished() {
                                @Override
                                public void onError(AsyncEscPosPrinter asyncEscPosPrinter, int codeException) {
                                    Log.e("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : An error occurred !");
                                }

                                @Override
                                public void onSuccess(AsyncEscPosPrinter asyncEscPosPrinter) {
                                    Log.i("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : Print is finished !");
                                }
                            });
                    // The receipt text is built here on the calling thread from the current field
                    // contents, and the TCP task then sends it.
                    printTcp.execute(getAsyncEscPosPrinter(new TcpConnection(ipAddress, Integer.parseInt(portAddress))));
                } catch (NumberFormatException e) {
                    new MaterialAlertDialogBuilder(con)
                            .setTitle("Invalid TCP port address")
                            .setMessage("Port field must be a number.")
                            .show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Wajib di isi ...", Toast.LENGTH_SHORT).show();
                // Reopens the same dialog; it is refilled from stored preferences, not from what
                // was just typed.
                dowifi();
            }
        });
        builder.setNegativeButton(
                "Batal",
                (dialog, which2) -> dialog.cancel()
        );

        builder.show();
    }

    private void loadRewardedAd() {
        // Does nothing while an ad is already held; the callbacks below are the only places that
        // set or clear it during a load.
        if (rewardedAd == null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            RewardedAd.load(
                    this,
                    "ca-app-pub-0000000000000000/0000000000",
                    adRequest,
                    new RewardedAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            // On failure, the loading dialog is closed and a connectivity hint is
                            // shown; rewardedAd stays null so the next tap retries.
                            rewardedAd = null;
                            if (loading.isShowing()) {
                                loading.dismiss();
                            }
                            Toast.makeText(getApplicationContext(), "Cek koneksi internet anda.", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onAdLoaded(RewardedAd rp) {
                            rewardedAd = rp;
                            if (loading.isShowing()) {
                                loading.dismiss();
                            }
                            // The ad is shown as soon as it has loaded, continuing the flow
                            // started by the hapus confirmation.
                            muncul();
                        }
                    });
        }
    }

    void muncul() {
        if (rewardedAd != null) {
            Activity activityContext = mActivity;
            // Both the dismissed and the failed-to-show callbacks clear the reference, because a
            // rewarded ad object is shown only once.
            rewardedAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                            rewardedAd = null;
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when ad is shown.
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            rewardedAd = null;
                        }
                    });
            // The reward listener runs only when the user earns the reward; it sets sudah and
            // hides the credit text and the remove button.
            rewardedAd.show(
                    activityContext,
                    rewardItem -> {
                        sudah = true;
                        kredit.setVisibility(View.GONE);
                        hapus.setVisibility(View.GONE);
                    });
        } else {
            Toast.makeText(getApplicationContext(), "Cek koneksi internet anda.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the hapus button is routed here; confirming shows the loading dialog and starts the
        // ad load, and the ad is shown from onAdLoaded.
        if (v.getId() == R.id.hapus) {
            new MaterialAlertDialogBuilder(con)
                    .setTitle("Hapus Watermark")
                    .setMessage("Tonton video iklan untuk menghapus watermark ?")
                    .setCancelable(false)
                    .setPositiveButton("Ya", (di, which) -> {
                        loading.show();
                        loadRewardedAd();
                    })
                    .setNegativeButton("Tidak", null)
                    .show();
        }
    }

    /**
     * Builds the receipt in the ESC/POS text markup: [L]/[C] set alignment, and <b> and <font
     * size='big'> set style. 203 is the printer resolution in dpi; the width and characters per
     * line come from goMm. The line order must match printPrintama so both routes print the same receipt.
     */
    public AsyncEscPosPrinter getAsyncEscPosPrinter(DeviceConnection printerConnection) {
        // 203 dpi with pmm millimetres and pcr characters; for example, 48 mm and 32 characters
        // for the 58 mm preset.
        AsyncEscPosPrinter printer = new AsyncEscPosPrinter(printerConnection, 203, pmm, pcr);
        String text = "";
        // The bold switch wraps the big title in <b>; the same switch controls the total line
        // further down.
        if (bold_b.isChecked()) {
            text = text + "[L]<b><font size='big'>" + tPom.getText().toString() + "</font></b>\n";
        } else {
            text = text + "[L]<font size='big'>" + tPom.getText().toString() + "</font>\n";
        }
        text = text + "[L]" + tAlamat.getText().toString() + "\n\n";
        text = text + "[L]" + eWaktu.getText().toString() + "\n";
        text = text + "[L]" + eD1.getText().toString() + "\n";
        text = text + "[L]" + labelNota.getText().toString() + eNota.getText().toString() + "\n";
        text = text + "[L]" + labelPompa.getText().toString() + ePompa.getText().toString() + "\n";
        text = text + "[L]" + labelSelang.getText().toString() + eSelang.getText().toString() + "\n";
        text = text + "[L]" + labelJenis.getText().toString() + eJenis.getText().toString() + "\n";
        text = text + "[L]" + labelNopol.getText().toString() + eNopol.getText().toString() + "\n";
        text = text + "[L]" + labelOdo.getText().toString() + eOdo.getText().toString() + "\n";
        text = text + "[L]" + labelVolume.getText().toString() + eVolume.getText().toString() + "\n";
        text = text + "[L]" + labelPrice.getText().toString() + ePrice.getText().toString() + "\n";
        if (bold_b.isChecked()) {
            // The currency label sits between the two big segments at normal size, matching the
            // size switching in printPrintama.
            text = text + "[L]<b><font size='big'>" + labelTotal.getText().toString() + "</font></b>" + labelCurrency.getText().toString() + "<b><font size='big'>" + eTotal.getText().toString() + "</font></b>\n";
        } else {
            text = text + "[L]<font size='big'>" + labelTotal.getText().toString() + "</font>" + labelCurrency.getText().toString() + "<font size='big'>" + eTotal.getText().toString() + "</font>\n";
        }
        text = text + "[L]" + eD2.getText().toString() + "\n";
        // The operator line is printed only while the switch that also shows the on-screen handap
        // row is on.
        if (operator_b.isChecked()) {
            text = text + "[L]" + labelOperator.getText().toString() + eOperator.getText().toString() + "\n";
        }
        text = text + "[L]" + tFooter.getText().toString() + "\n";

        // The watermark line is centred with [C] and dropped once sudah is true.
        if (!sudah) {
            text = text + "[C]*POWERED BY ACME STUDIO*\n";
        }

        // All lines are added at once; the async print task decides when they are sent over the
        // connection.
        return printer.addTextToPrint(text);
    }

    /**
     * Bluetooth connection chosen in the picker; it is null when "Default printer" is picked.
     */
    private BluetoothConnection selectedDevice;

    /**
     * The same action string builds the PendingIntent, the receiver's filter and the check in
     * onReceive, so all three must match.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked, because each request asks for one permission; a denial
        // ends the chain without calling the callback.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if ((requestCode == PERMISSION_BLUETOOTH || requestCode == PERMISSION_BLUETOOTH_ADMIN || requestCode == PERMISSION_BLUETOOTH_CONNECT || requestCode == PERMISSION_BLUETOOTH_SCAN)) {
                // Re-runs the check with the stored callback so the next missing permission is
                // requested, until all are granted and the callback fires.
                checkBluetoothPermissions(onBluetoothPermissionsGranted);
            }
        }
    }

    /**
     * Callback that checkBluetoothPermissions calls once no needed permission is missing.
     */
    public interface OnBluetoothPermissionsGranted {
        void onPermissionsGranted();
    }

    /**
     * Holds the callback across the permission round trips so onRequestPermissionsResult can
     * resume with it.
     */
    public OnBluetoothPermissionsGranted onBluetoothPermissionsGranted;

    public void checkBluetoothPermissions(OnBluetoothPermissionsGranted onBluetoothPermissionsGranted) {
        // Storing the callback before any request lets onRequestPermissionsResult reach it after
        // the system dialog returns.
        this.onBluetoothPermissionsGranted = onBluetoothPermissionsGranted;

        // Below Android 12, BLUETOOTH and then BLUETOOTH_ADMIN are requested; from Android 12 on,
        // BLUETOOTH_CONNECT and then BLUETOOTH_SCAN. Only the first missing one is requested per
        // call.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH}, PERMISSION_BLUETOOTH);
        } else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_ADMIN}, PERMISSION_BLUETOOTH_ADMIN);
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, PERMISSION_BLUETOOTH_CONNECT);
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN}, PERMISSION_BLUETOOTH_SCAN);
        } else {
            // Reached only when every permission for the running SDK level is granted.
            this.onBluetoothPermissionsGranted.onPermissionsGranted();
        }
    }

    public void browseBluetoothDevice() {
        // If the library returns null, no dialog is shown and nothing prints.
        final BluetoothConnection[] bluetoothDevicesList = (new BluetoothPrintersConnections()).getList();

        if (bluetoothDevicesList != null) {
            // One extra slot at index 0 for "Default printer" shifts device names up by one; for
            // example, two devices fill indexes 1 and 2.
            final String[] items = new String[bluetoothDevicesList.length + 1];
            items[0] = "Default printer";
            int i = 0;
            for (BluetoothConnection device : bluetoothDevicesList) {
                items[++i] = device.getDevice().getName();
            }

            MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(con);
            alertDialog.setTitle("Bluetooth printer selection");
            alertDialog.setItems(items, (dialogInterface, i1) -> {
                // Undoes the shift from the items array: row 0 gives -1, which selects null, and
                // row 2 gives index 1 in bluetoothDevicesList.
                int index = i1 - 1;

                if (index == -1) {
                    selectedDevice = null;
                } else {
                    selectedDevice = bluetoothDevicesList[index];
                }

                AsyncBluetoothEscPosPrint printIt = new AsyncBluetoothEscPosPrint(
                        this,
                        new AsyncEscPosPrint.OnPrintFinished() {
                            @Override
                            public void onError(AsyncEscPosPrinter asyncEscPosPrinter, int codeException) {
                                Log.e("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : An error occurred !");
                            }

                            @Override
                            public void onSuccess(AsyncEscPosPrinter asyncEscPosPrinter) {
                                Log.i("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : Print is finished !");
                            }
                        }
                );
                // The selected connection, null included, is passed to the Bluetooth print task
                // together with the receipt built right now.
                printIt.execute(getAsyncEscPosPrinter(selectedDevice));
            });

            AlertDialog alert = alertDialog.create();
            alert.setCanceledOnTouchOutside(false);
            alert.show();

        }

    }

    public void printUsb() {
        // Takes the first USB printer the library finds connected; if there is none, or no USB
        // service, the dialog below is shown.
        UsbConnection usbConnection = UsbPrintersConnections.selectFirstConnected(this);
        UsbManager usbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);

        if (usbConnection != null && usbManager != null) {
            int flags = 0;
            // From Android 12, the PendingIntent must be mutable so the system can add the device
            // and grant extras that the receiver reads.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            Intent usbPermission = new Intent(ACTION_USB_PERMISSION);
            // Setting the package keeps the broadcast inside this app, which a receiver registered
            // as not exported requires.
            usbPermission.setPackage(getPackageName());
            PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, usbPermission, flags);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            // The receiver is registered for each print request and unregisters itself when the
            // permission result arrives.
            ContextCompat.registerReceiver(con, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            // The print happens in usbReceiver once the user answers the system permission prompt
            // for this device.
            usbManager.requestPermission(usbConnection.getDevice(), permissionIntent);
        } else {
            new MaterialAlertDialogBuilder(con)
                    .setTitle("USB Connection")
                    .setMessage("No USB printer found.")
                    .show();
        }

    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                // Unregisters first so each registration handles exactly one permission result;
                // onDestroy tolerates the receiver already being gone.
                context.unregisterReceiver(this);
                synchronized (this) {
                    UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // A denied permission or a missing device ends the flow without printing or
                    // any message.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (usbManager != null && usbDevice != null) {
                            new AsyncUsbEscPosPrint(
                                    context,
                                    new AsyncEscPosPrint.OnPrintFinished() {
                                        @Override
                                        public void onError(AsyncEscPosPrinter asyncEscPosPrinter, int codeException) {
                                            Log.e("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : An error occurred !");
                                        }

                                        @Override
                                        public void onSuccess(AsyncEscPosPrinter asyncEscPosPrinter) {
                                            Log.i("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : Print is finished !");
                                        }
                                    })
                                    .execute(getAsyncEscPosPrinter(new UsbConnection(usbManager, usbDevice)));
                        }
                    }
                }
            }
        }
    };

    private void showPrinterList() {
        Context context = this;
        String applicationId = context.getApplicationContext().getPackageName();
        // The printer list is opened only when the running package name equals this value; for any
        // other package name, tapping this route does nothing.
        if (applicationId.equals("com.talralio.strukpom")) {
            // Theme "1" picks the nav colour for the library's dialog and any other value picks
            // nav2; getSpTheme must not return null here.
            int tema = sharedPrefManager.getSpTheme().equals("1") ? R.color.nav : R.color.nav2;
            Printama.showPrinterList(this, tema, pesan -> {
                // The library reports through a text message; any message containing "failed" is
                // shown as a toast, and anything else starts printing.
                if (!pesan.contains("failed")) {
                    printPrintama();
                } else {
                    Toast.makeText(this, pesan, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void printPrintama() {
        Printama.with(this, con).connect(printer -> {
            // Width in mm, characters per line and dots from goMm; Printama is given pwd too,
            // which the ESC/POS route does not use.
            printer.setLebar(pmm, pcr, pwd);
            printer.normalText();
            // Set only for the "Rapat" choice in goJa; otherwise the printer's line spacing is
            // left unchanged.
            if (rapat) {
                printer.setLineSpacing(29);
            }
            printer.setFontb(false);
            // Same bold switch as getAsyncEscPosPrinter; the title is printed wide and tall, bold
            // or not.
            if (bold_b.isChecked()) {
                printer.setWideTallBold();
            } else {
                printer.setWideTall();
            }
            printer.printText(tPom.getText().toString() + "\n");
            printer.normalText();
            printer.printText(tAlamat.getText().toString() + "\n\n");
            printer.printText(eWaktu.getText().toString() + "\n");
            printer.printText(eD1.getText().toString() + "\n");
            printer.printText(labelNota.getText().toString() + eNota.getText().toString() + "\n");
            printer.printText(labelPompa.getText().toString() + ePompa.getText().toString() + "\n");
            printer.printText(labelSelang.getText().toString() + eSelang.getText().toString() + "\n");
            printer.printText(labelJenis.getText().toString() + eJenis.getText().toString() + "\n");
            printer.printText(labelNopol.getText().toString() + eNopol.getText().toString() + "\n");
            printer.printText(labelOdo.getText().toString() + eOdo.getText().toString() + "\n");
            printer.printText(labelVolume.getText().toString() + eVolume.getText().toString() + "\n");
            printer.printText(labelPrice.getText().toString() + ePrice.getText().toString() + "\n");
            // The total line switches size three times inside one line, wide-tall, then normal for
            // the currency label, then wide-tall for the amount, matching the markup on the
            // ESC/POS route.
            if (bold_b.isChecked()) {
                printer.setWideTallBold();
            } else {
                printer.setWideTall();
            }
            printer.printText(labelTotal.getText().toString());
            printer.normalText();
            printer.printText(labelCurrency.getText().toString());
            if (bold_b.isChecked()) {
                printer.setWideTallBold();
            } else {
                printer.setWideTall();
            }
            printer.printText(eTotal.getText().toString());
            // Returns to normal size before the line break so that the remaining lines print at
            // the normal size.
            printer.normalText();
            printer.printText("\n");
            printer.printText(eD2.getText().toString() + "\n");
            if (operator_b.isChecked()) {
                printer.printText(labelOperator.getText().toString() + eOperator.getText().toString() + "\n");
            }
            printer.printText(tFooter.getText().toString() + "\n");

            // Watermark is printed only until the reward sets sudah.
            if (!sudah) {
                printer.printText(-1, "*POWERED BY ACME STUDIO*\n");
            }
            // Two blank lines feed the paper past the cutter before the connection is closed;
            // errors from connect go to showToast.
            printer.addNewLine(2);
            printer.close();
        }, this::showToast);
    }

    @Override
    protected void onDestroy() {
        // The receiver may already have unregistered itself in onReceive, or may never have been
        // registered, so the IllegalArgumentException for an unregistered receiver is ignored.
        try {
            unregisterReceiver(usbReceiver);
        } catch (IllegalArgumentException ignored) {

        }
        super.onDestroy();
    }

    private void showToast(String pesan) {
        Toast.makeText(this, pesan, Toast.LENGTH_SHORT).show();
    }

    /**
     * Binds every view used by this activity; onCreate calls it right after setContentView.
     */
    void initV() {
        adContainerView = findViewById(R.id.ad_view_container);
        kredit = findViewById(R.id.kredit);
        handap = findViewById(R.id.handap);
        hapus = findViewById(R.id.hapus);
        badag2 = findViewById(R.id.badag2);
        l62 = findViewById(R.id.l62);
        b_back = findViewById(R.id.back);
        b_print = findViewById(R.id.print);
        b_store = findViewById(R.id.store);
        shot = findViewById(R.id.shot);
        cetak = findViewById(R.id.cetak);
        labelNota = findViewById(R.id.a1);
        labelPompa = findViewById(R.id.a2);
        labelSelang = findViewById(R.id.a3);
        labelJenis = findViewById(R.id.a4);
        labelNopol = findViewById(R.id.a5);
        labelOdo = findViewById(R.id.a6);
        labelVolume = findViewById(R.id.a7);
        labelPrice = findViewById(R.id.a8);
        labelTotal = findViewById(R.id.a9);
        labelCurrency = findViewById(R.id.a10);
        labelOperator = findViewById(R.id.a11);
        tPom = findViewById(R.id.pom);
        tAlamat = findViewById(R.id.alamat);
        tFooter = findViewById(R.id.footer);
        eD1 = findViewById(R.id.d1);
        eD2 = findViewById(R.id.d2);
        eWaktu = findViewById(R.id.waktu);
        eNota = findViewById(R.id.nota);
        ePompa = findViewById(R.id.pompa);
        eSelang = findViewById(R.id.selang);
        eJenis = findViewById(R.id.jenis);
        eNopol = findViewById(R.id.nopol);
        eOdo = findViewById(R.id.odo);
        eVolume = findViewById(R.id.volume);
        ePrice = findViewById(R.id.price);
        eTotal = findViewById(R.id.total);
        eOperator = findViewById(R.id.operator);
        operator_b = findViewById(R.id.operator_b);
        bold_b = findViewById(R.id.bold_b);
    }

    String rupiah(String number) {
        double nilai = Double.parseDouble(number);
        // Uses the default locale's currency pattern with an empty symbol, '.' for grouping and
        // ',' for decimals; for example, "12500" formats to "12.500,00" when the locale's pattern
        // has two decimals.
        DecimalFormat kursIndonesia = (DecimalFormat) DecimalFormat.getCurrencyInstance();
        DecimalFormatSymbols formatRp = new DecimalFormatSymbols();
        formatRp.setCurrencySymbol("");
        formatRp.setMonetaryDecimalSeparator(',');
        formatRp.setGroupingSeparator('.');
        kursIndonesia.setDecimalFormatSymbols(formatRp);
        // The regex strips a trailing ",00" only, so "12500" gives "12.500" while "12500.5" keeps
        // ",50".
        return kursIndonesia.format(nilai).replaceAll(",00$", "");
    }

    /**
     * Passed from onCreate as the callback for granted Bluetooth permissions; its body is empty,
     * so a grant starts nothing further.
     */
    void permisi() {
    }
}
