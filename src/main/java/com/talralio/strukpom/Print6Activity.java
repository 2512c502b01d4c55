/*
 * Shows an editable fuel receipt preview and prints it through one of four routes: Printama over
 * Bluetooth, ESC/POS over Bluetooth, TCP, or USB. onCreate fills the preview from saved settings
 * (the object at index 4 of the "spSet" JSON array) and, when present, from the launching intent's
 * extras. The back button and back gesture write the header, footer, pump, plate switch and
 * centring flag back to that object. The print button leads through goAt, goJa (first route only)
 * and goMm, which sets the paper-width fields pmm, pcr and pwd before any print method reads them.
 * Watching a rewarded ad sets sudah, which drops the watermark line from both print paths.
 */
package com.talralio.strukpom;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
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

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Print6Activity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Non-cancelable "loading ad" dialog, shown from the watermark prompt and dismissed when the
     * rewarded ad loads or fails.
     */
    public AlertDialog loading;
    private FrameLayout adContainerView;
    /**
     * Holds a loaded rewarded ad between load and show. It is reset to null after the ad is
     * dismissed, fails to show, or fails to load, so loadRewardedAd can fetch a new one.
     */
    private RewardedAd rewardedAd;
    private Activity mActivity;
    Context con;
    LinearLayout lpompa, badag2, handap, cetak, shot;
    TextView kredit, extraText;
    SwitchCompat nopol_b, center_b;
    ImageButton b_back, b_print, b_store;
    EditText labelStruk, labelPompa, labelGrade, labelVolume, labelPrice,  labelAmount, labelNopol, ePompa, eStruk, eGrade, eVolume,
            ePrice, eAmount, eNopol, tWaktu;
    /**
     * Static fields, rebound to this activity's views by initV on every onCreate.
     */
    public static EditText tPom, tAlamat, tFooter;
    SharedPrefManager sharedPrefManager;
    /**
     * sudah becomes true once the ad reward is granted and suppresses the watermark line. tengah
     * selects centred or left layout in the preview and in both print paths. rapat selects tighter
     * line spacing on the Printama path.
     */
    boolean sudah= false, tengah = false, rapat = false;
    String sWaktu,sNo, sHarga, sJenis, sLiter, sBeli;
    MaterialButton hapus;
    /**
     * Zero until goMm sets them. Every print route is reached only through goMm, so the printer is
     * never built with a zero width.
     */
    int pwd, pcr;
    float pmm;
    /**
     * Request codes that let onRequestPermissionsResult tell which Bluetooth permission was
     * answered, so it can continue the chain in checkBluetoothPermissions.
     */
    public static final int PERMISSION_BLUETOOTH = 1;
    public static final int PERMISSION_BLUETOOTH_ADMIN = 2;
    public static final int PERMISSION_BLUETOOTH_CONNECT = 3;
    public static final int PERMISSION_BLUETOOTH_SCAN = 4;
    public OnBluetoothPermissionsGranted onBluetoothPermissionsGranted;
    /**
     * Action of the private broadcast that UsbManager sends back with the permission result. The
     * same string is used for the PendingIntent and the receiver's filter.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Set from the Bluetooth picker in browseBluetoothDevice. It stays null when the "Default
     * printer" row is chosen.
     */
    private BluetoothConnection selectedDevice;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_print6);
        // Views must be bound before anything below touches them. opat and the dialogs read con,
        // which is assigned just after.
        initV();
        mActivity = this;
        con = this;
        MaterialAlertDialogBuilder ad = new MaterialAlertDialogBuilder(this);
        ad.setCancelable(false);
        ad.setMessage("Memuat iklan...");
        loading = ad.create();
        MobileAds.initialize(Print6Activity.this, initializationStatus -> {
        });
        // Posted to the container's message queue, so the banner is built after onCreate returns
        // rather than during it.
        adContainerView.post(this::loadBanner);
        sharedPrefManager = new SharedPrefManager(this);
        hapus.setOnClickListener(this);
        b_back.setOnClickListener(view -> {
            try {
                // Saves the current header, footer, pump, plate switch and centring flag into the
                // settings object at index 4, then finishes. If the stored array is unreadable or
                // has fewer than five entries, a JSONException skips the save, but finish still
                // runs.
                JSONArray printPreviewObject = new JSONArray(sharedPrefManager.getSpSet());
                printPreviewObject.getJSONObject(4).put("title", tPom.getText().toString());
                printPreviewObject.getJSONObject(4).put("subtitle", tAlamat.getText().toString());
                printPreviewObject.getJSONObject(4).put("pompa", ePompa.getText().toString());
                printPreviewObject.getJSONObject(4).put("nopol_r", nopol_b.isChecked());
                printPreviewObject.getJSONObject(4).put("footer", tFooter.getText().toString());
                printPreviewObject.getJSONObject(4).put("tengah", tengah);
                sharedPrefManager.saveSPString("spSet", printPreviewObject.toString());
            } catch (JSONException ignored) {
            }
            finish();
        });
        // Starts the chooser chain: connection type, then spacing for the first route, then paper
        // width, then the print itself.
        b_print.setOnClickListener(view -> goAt());

        b_store.setOnClickListener(view -> {
            Intent tagihanAc = new Intent(con, DbpActivity.class);
            // Extra "a" = "6" is passed to DbpActivity. This activity does not read it back.
            tagihanAc.putExtra("a", "6");
            startActivity(tagihanAc);
        });

        try {
            // Restores the saved layout. The getters throw on a missing key, so fields after the
            // first missing one keep their layout defaults. For example, without "footer", the
            // plate switch is applied but title, subtitle, pump and centring are not.
            JSONArray printPreviewObject = new JSONArray(sharedPrefManager.getSpSet());
            JSONObject jsoner2 = printPreviewObject.getJSONObject(4);
            nopol_b.setChecked(jsoner2.getBoolean("nopol_r"));
            // The handap row holds the plate number. It is visible only while the plate switch is
            // on, both here and in the listener below.
            if (jsoner2.getBoolean("nopol_r")){
                handap.setVisibility(View.VISIBLE);
            }else {
                handap.setVisibility(View.GONE);
            }
            tFooter.setText(jsoner2.getString("footer"));
            tPom.setText(jsoner2.getString("title"));
            tAlamat.setText(jsoner2.getString("subtitle"));
            ePompa.setText(jsoner2.getString("pompa"));
            tengah = jsoner2.getBoolean("tengah");
            if (jsoner2.getBoolean("tengah")) {
                tengah = true;
                tPom.setGravity(Gravity.CENTER_HORIZONTAL);
                tAlamat.setGravity(Gravity.CENTER_HORIZONTAL);
                tFooter.setGravity(Gravity.CENTER_HORIZONTAL);
                center_b.setChecked(true);
            } else {
                tengah = false;
                tPom.setGravity(Gravity.START);
                tAlamat.setGravity(Gravity.START);
                tFooter.setGravity(Gravity.START);
                center_b.setChecked(false);
            }
        } catch (JSONException ignored) {
        }

        // Toggles only the preview. Whether the plate line prints is read from nopol_b.isChecked()
        // when the receipt is built.
        nopol_b.setOnCheckedChangeListener((buttonView, isChecked1) -> {
            if (isChecked1){
                handap.setVisibility(View.VISIBLE);
            }else {
                handap.setVisibility(View.GONE);
            }
        });

        // The switch updates tengah at once, and tengah decides both the preview gravity and the
        // [C]/[L] or centred Printama output.
        center_b.setOnCheckedChangeListener((buttonView, isChecked1) -> {
            if (isChecked1) {
                tengah = true;
                tPom.setGravity(Gravity.CENTER_HORIZONTAL);
                tAlamat.setGravity(Gravity.CENTER_HORIZONTAL);
                tFooter.setGravity(Gravity.CENTER_HORIZONTAL);
            } else {
                tengah = false;
                tPom.setGravity(Gravity.START);
                tAlamat.setGravity(Gravity.START);
                tFooter.setGravity(Gravity.START);
            }
        });

        // Extras are read only when "waktu" is present. In that case "liter" and "plat" must also
        // be present, or requireNonNull throws. The pump value here replaces the one restored from
        // settings above, because it runs later.
        if (getIntent().hasExtra("waktu")){
            Bundle extras = getIntent().getExtras();
            sNo = extras.getString("no");
            sWaktu = extras.getString("waktu");
            sJenis = extras.getString("jenis");
            sHarga = extras.getString("harga");
            sBeli = extras.getString("beli");
            sLiter = extras.getString("liter");
            // Pads one-digit day, month, hour, minute and second with a leading zero and strips
            // the weekday prefix. Each space is then widened to 17 spaces, and the trailing ":"
            // with up to two characters is cut off, dropping the seconds. For example, "Senin,
            // 5/3/… 7:8:9" becomes "05/03/…", 17 spaces, "07:08". The print paths split this text
            // on whitespace again, so the extra spaces affect only the preview.
            tWaktu.setText(sWaktu.replace(" 1/", " 01/").replace(" 2/", " 02/").replace(" 3/", " 03/").replace(" 4/", " 04/").replace(" 5/", " 05/").replace(" 6/", " 06/").replace(" 7/", " 07/").replace(" 8/", " 08/").replace(" 9/", " 09/").replace("Senin, ", "").replace("Selasa, ", "").replace("Rabu, ", "").replace("Kamis, ", "").replace("Jum'at, ", "").replace("Sabtu, ", "").replace("Minggu, ", "").replace("/1/", "/01/").replace("/2/", "/02/").replace("/3/", "/03/").replace("/4/", "/04/").replace("/5/", "/05/").replace("/6/", "/06/").replace("/7/", "/07/").replace("/8/", "/08/").replace("/9/", "/09/").replace(" 0:", " 00:").replace(" 1:", " 01:").replace(" 2:", " 02:").replace(" 3:", " 03:").replace(" 4:", " 04:").replace(" 5:", " 05:").replace(" 6:", " 06:").replace(" 7:", " 07:").replace(" 8:", " 08:").replace(" 9:", " 09:").replace(":0:", ":00:").replace(":1:", ":01:").replace(":2:", ":02:").replace(":3:", ":03:").replace(":4:", ":04:").replace(":5:", ":05:").replace(":6:", ":06:").replace(":7:", ":07:").replace(":8:", ":08:").replace(":9:", ":09:").replace(" ", "                 ").replaceFirst(":(.?)(.?)$", ""));
            eStruk.setText(sNo);
            // Grade is upper-cased, and a comma decimal in the volume is turned into a dot, before
            // both are shown and printed.
            eGrade.setText(sJenis.toUpperCase());
            ePrice.setText(sHarga);
            eAmount.setText(sBeli);
            eVolume.setText(Objects.requireNonNull(extras.getString("liter")).replace(",", "."));
            String nop = Objects.requireNonNull(extras.getString("plat")).toUpperCase();
            // An empty plate becomes the literal "Not Entered". Both print paths apply the same
            // rule to whatever is in eNopol at print time.
            if (nop.isEmpty()){nop = "Not Entered";}
            eNopol.setText(nop);
            ePompa.setText(extras.getString("pompa"));
        }
        // Applies density-based text sizes and negative margins once the views are bound and con
        // is set.
        opat();
        // Starts the one-at-a-time permission chain. permisi is called only after every required
        // Bluetooth permission is granted.
        checkBluetoothPermissions(Print6Activity.this::permisi);
        // Performs the same save-and-finish as the back button, so the system back action also
        // keeps the settings.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                try {
                    JSONArray printPreviewObject = new JSONArray(sharedPrefManager.getSpSet());
                    printPreviewObject.getJSONObject(4).put("title", tPom.getText().toString());
                    printPreviewObject.getJSONObject(4).put("subtitle", tAlamat.getText().toString());
                    printPreviewObject.getJSONObject(4).put("pompa", ePompa.getText().toString());
                    printPreviewObject.getJSONObject(4).put("nopol_r", nopol_b.isChecked());
                    printPreviewObject.getJSONObject(4).put("footer", tFooter.getText().toString());
                    printPreviewObject.getJSONObject(4).put("tengah", tengah);
                    sharedPrefManager.saveSPString("spSet", printPreviewObject.toString());
                } catch (JSONException ignored) {
                }
                finish();
            }
        });
    }

    private void loadBanner() {
        AdView adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // Banner width is fixed at 360 dp for the adaptive anchored size, whatever the container's
        // real width is.
        adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, 360));
        adContainerView.removeAllViews();
        adContainerView.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
    }

    private void goAt(){
        // Row index decides the route. Row 0 goes to goJa (Printama, with a spacing choice), and
        // rows 1–3 pass their index to goMm: 1 is ESC/POS Bluetooth, 2 is TCP, 3 is USB.
        String[] items = new String[] { "Bluetooth 1", "Bluetooth 2", "Lan/Wifi", "USB" };
        Integer[] icons = new Integer[] { R.drawable.ic_bluetooth, R.drawable.ic_bluetooth, R.drawable.ic_wifi, R.drawable.ic_usb};
        ListAdapter adapter = new ArrayAdapterWithIcon(con, items, icons);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(con);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    goJa();
                }else{
                    goMm(item);
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void goJa(){
        String[] items = new String[] { "Rapat", "Normal" };
        Integer[] icons = new Integer[] { R.drawable.ic_jarak, R.drawable.ic_jarak};
        ListAdapter adapter = new ArrayAdapterWithIcon(con, items, icons);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(con);
        builder.setTitle("Jarak Baris");
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // rapat is read only by printPrintama(), the Printama path. The other connections ignore it.
                rapat = item == 0;
                // The Printama route always continues to goMm with 0, which later calls
                // showPrinterList.
                goMm(0);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void goMm(int x){
        String[] items = new String[] { "58 mm", "80 mm" };
        Integer[] icons = new Integer[] { R.drawable.ic_printer, R.drawable.ic_printer};
        ListAdapter adapter = new ArrayAdapterWithIcon(con, items, icons);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(con);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if(item == 0) {
                    // Each paper width sets pmm (printable millimetres) and pcr (characters per
                    // line). The pcr value is what hiji pads every two-column line to. pwd, the
                    // dot width (384 or 576), is passed only to Printama's setLebar.
                    pmm = 48f;
                    pcr = 32;
                    pwd = 384;
                }else{
                    pmm = 72f;
                    pcr = 48;
                    pwd = 576;
                }
                // Dispatches on the route index from goAt: 0 is Printama, 1 is the ESC/POS
                // Bluetooth picker, 2 is the TCP dialog, and anything else is USB.
                if(x == 0) {
                    showPrinterList();
                }else if(x == 1){
                    browseBluetoothDevice();
                }else if(x == 2){
                    dowifi();
                }else{
                    printUsb();
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    void dowifi(){
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(con);
        builder.setTitle("Lan/Wifi");
        // Converts dp to pixels with the screen density. On a density of 2, dps is 42 px and dpsd
        // is 16 px.
        final float scale = con.getResources().getDisplayMetrics().density;
        int dps = (int) (21 * scale);
        int dpsd = (int) (8 * scale);
        TextInputLayout t1 = new TextInputLayout(con);
        t1.setPadding(0,0,0, 0);
        t1.setHint("IP address");
        TextInputLayout t2 = new TextInputLayout(con);
        t2.setPadding(0,0,0, 0);
        t2.setHint("Port");
        LinearLayout l = new LinearLayout(con);
        // The IP field (l) takes the remaining width by weight 1. The port field (l2) is fixed at
        // 90 dp. Both sit side by side in l3, which l4 wraps with outer padding.
        l.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(0,0,dpsd,0);
        LinearLayout l2 = new LinearLayout(con);
        l2.setLayoutParams(new LinearLayout.LayoutParams((int) (90 * scale), LinearLayout.LayoutParams.WRAP_CONTENT));
        l2.setOrientation(LinearLayout.VERTICAL);
        l2.setPadding(dpsd,0,0,0);
        LinearLayout l3 = new LinearLayout(con);
        l3.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        l3.setOrientation(LinearLayout.HORIZONTAL);
        l3.setPadding(0,dps,0,0);
        LinearLayout l4 = new LinearLayout(con);
        l4.setOrientation(LinearLayout.VERTICAL);
        l4.setPadding(dps,0,dps,dps);
        TextInputEditText ip = new TextInputEditText(con);
        // Key listeners limit input to digits and dots for the IP and to digits for the port. A
        // port can still overflow int, such as "99999999999", which parseInt rejects below.
        ip.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
        // Both fields start from the last address and port saved by a successful submit.
        ip.setText(sharedPrefManager.getSpIp());
        TextInputEditText port = new TextInputEditText(con);
        port.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        port.setText(sharedPrefManager.getSpPort());
        t1.addView(ip);
        l.addView(t1);
        l3.addView(l);
        t2.addView(port);
        l2.addView(t2);
        l3.addView(l2);
        l4.addView(l3);
        builder.setView(l4);
        builder.setPositiveButton("Print", (dialog, which) -> {
            String ipaddress = ip.getText().toString().trim(), portnya = port.getText().toString().trim();
            // Both fields must be non-empty. Otherwise a toast is shown and the dialog is rebuilt,
            // keeping the last saved values rather than what was typed.
            if (!ipaddress.isEmpty() && !portnya.isEmpty()) {
                try {
                    // Address and port are saved before parsing. A port that then fails parseInt
                    // is still stored and pre-filled next time.
                    sharedPrefManager.saveSPString("spIp", ipaddress);
                    sharedPrefManager.saveSPString("spPort", portnya);
                    AsyncTcpEscPosPrint printTask = new AsyncTcpEscPosPrint(con,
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
                    // The receipt is built on the UI thread from the current views, and only the
                    // sending runs in the print task. Outcome is only logged.
                    printTask.execute(getAsyncEscPosPrinter(new TcpConnection(ipaddress, Integer.parseInt(portnya))));
                } catch (NumberFormatException e) {
                    new MaterialAlertDialogBuilder(con)
                            .setTitle("Invalid TCP port address")
                            .setMessage("Port field must be a number.")
                            .show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Wajib di isi ...", Toast.LENGTH_SHORT).show();
                dowifi();
            }
        });
        builder.setNegativeButton("Batal", (dialog, which) -> dialog.cancel());
        builder.show();
    }

    private void loadRewardedAd() {
        // Loads only when no ad is cached. A successful load dismisses the loading dialog and
        // shows the ad immediately through muncul.
        if (rewardedAd == null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            RewardedAd.load(this, "ca-app-pub-0000000000000000/0000000000",
                    adRequest, new RewardedAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            // On failure the cache is cleared and the loading dialog is closed, so
                            // the user can try again from the watermark prompt.
                            rewardedAd = null;
                            if(loading.isShowing()) {
                                loading.dismiss();
                            }
                            Toast.makeText(getApplicationContext(), "Cek koneksi internet anda.", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onAdLoaded(@NonNull RewardedAd reward) {
                            rewardedAd = reward;
                            if(loading.isShowing()) {
                                loading.dismiss();
                            }
                            muncul();
                        }
                    });
        }
    }

    void muncul() {
        if (rewardedAd != null) {
            Activity activityContext = mActivity;
            // Clearing rewardedAd on dismissal or show failure lets the next loadRewardedAd call
            // fetch a fresh ad.
            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    rewardedAd = null;
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    rewardedAd = null;
                }

                @Override
                public void onAdShowedFullScreenContent() {
                }
            });
            rewardedAd.show(
                    activityContext,
                    rewardItem -> {
                        // The reward turns off the watermark for later prints in this activity and
                        // hides the credit text and the remove-watermark button.
                        sudah = true;
                        kredit.setVisibility(View.GONE);
                        hapus.setVisibility(View.GONE);
                    });
        } else {
            Toast.makeText(getApplicationContext(), "Cek koneksi internet anda.", Toast.LENGTH_SHORT).show();
        }
    }

    private void showPrinterList() {
        // The Printama picker opens only when the running package name matches; otherwise nothing
        // happens.
        if (getApplicationContext().getPackageName().equals("com.talralio.strukpom")){
            int t = R.color.nav2;
            // Picker colour is nav2 by default, and nav when the saved theme value is "1".
            if (sharedPrefManager.getSpTheme().equals("1")){
                t = R.color.nav;
            }
            Printama.showPrinterList(this, t,
                    msg -> {
                        // Any callback message containing "failed" is shown as a toast. Every
                        // other message is taken as a successful connection and starts printing.
                        if (!msg.contains("failed")) {
                            printPrintama();
                        } else {
                            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                        }
                    }
            );
        }
    }

    public AsyncEscPosPrinter getAsyncEscPosPrinter(DeviceConnection printerConnection) {
        // Printer at 203 dpi with the width (pmm) and characters per line (pcr) chosen in goMm.
        // The text below uses [L]/[C] alignment tags and font/bold tags from the ESC/POS
        // formatted-text syntax.
        AsyncEscPosPrinter printer = new AsyncEscPosPrinter(printerConnection, 203, pmm, pcr);
        String text = "";
        if (tengah){
            text += "[C]<font size='tall'>" + tPom.getText().toString() + "</font>\n";
        }else {
            text += "[L]<font size='tall'>" + tPom.getText().toString() + "</font>\n";
        }
        if (tengah){
            // When centring, the address is split on the line separator and each line gets its own
            // [C] tag, because a tag applies to one line. Left-aligned text is sent whole with a
            // single [L].
            String[] parts = tAlamat.getText().toString().split(System.lineSeparator());
            for (String part : parts) {
                text += "[C]"+part+"\n";
            }
            text += "\n";
        }else {
            text += "[L]" + tAlamat.getText().toString() + "\n\n";
        }
        if (!tWaktu.getText().toString().trim().isEmpty()) {
            // The date and time in tWaktu are split on whitespace and set at the two ends of one
            // pcr-wide line. A single token is printed as-is.
            String[] part = tWaktu.getText().toString().split("\\s+");
            if (part.length > 1) {
                text += "[L]" + hiji(part[0], part[1], pcr) + "\n";
            } else {
                text += "[L]" + tWaktu.getText().toString() + "\n";
            }
        }
        // The receipt number is joined directly to its label, without padding. The rows below pad
        // label and value to the full line width through hiji.
        text += "[L]" + labelStruk.getText().toString() + eStruk.getText().toString() + "\n\n";
        text += "[L]" + hiji(labelPompa.getText().toString().trim(), ePompa.getText().toString().trim(), pcr) + "\n";
        text += "[L]" + hiji(labelGrade.getText().toString().trim(), eGrade.getText().toString().trim(), pcr) + "\n";
        text += "[L]" + hiji(labelVolume.getText().toString().trim(), eVolume.getText().toString().trim(), pcr) + "\n";
        text += "[L]" + hiji(labelPrice.getText().toString().trim(), ePrice.getText().toString().trim(), pcr) + "\n";
        text += "[L]<b>" + hiji(labelAmount.getText().toString().trim(), eAmount.getText().toString().trim(), pcr) + "</b>\n\n";

        // The plate row appears only while the switch is on, using the same "Not Entered" fallback
        // as onCreate.
        if (nopol_b.isChecked()){
            String nop = eNopol.getText().toString().trim();
            if (nop.isEmpty()){nop = "Not Entered";}
            text += "[L]" + hiji(labelNopol.getText().toString().trim(), nop, pcr) + "\n\n";
        }
        if (tengah){
            String[] parts = tFooter.getText().toString().split(System.lineSeparator());
            for (String part : parts) {
                text += "[C]"+part+"\n";
            }
        }else {
            text += "[L]" + tFooter.getText().toString() + "\n";
        }
        // The watermark line is added unless the rewarded ad has been watched in this activity.
        if (!sudah){
            text += "[C]*POWERED BY SAMPLE STUDIO*\n";
        }
        // Returns the value of addTextToPrint on the configured printer. Each caller passes that
        // directly to its print task's execute.
        return printer.addTextToPrint(text);
    }

    public void printPrintama() {
        // Connects through Printama and streams the same receipt as the ESC/POS path, line by
        // line, with the connection error message shown as a toast.
        Printama.with(this, con).connect(
                printama -> {
                    // Uses the paper settings from goMm, including pwd, which only this path uses.
                    // Tighter spacing of 29 is applied only when "Rapat" was picked in goJa.
                    printama.setLebar(pmm, pcr, pwd);
                    printama.normalText();
                    if (rapat) {
                        printama.setLineSpacing(29);
                    }
                    printama.setFontb(false);
                    printama.setTall();
                    if (tengah){
                        // When centring, the overload with a leading -1 is used. Unlike the
                        // ESC/POS path, the multi-line address and footer are sent as one block,
                        // not split per line.
                        printama.printText(-1, tPom.getText().toString() + "\n");
                    }else {
                        printama.printText(tPom.getText().toString() + "\n");
                    }
                    printama.normalText();
                    if (tengah){
                        printama.printText(-1, tAlamat.getText().toString() + "\n\n");
                    }else {
                        printama.printText(tAlamat.getText().toString() + "\n\n");
                    }
                    if (!tWaktu.getText().toString().trim().isEmpty()) {
                        String[] part = tWaktu.getText().toString().split("\\s+");
                        if (part.length > 1) {
                            printama.printText(hiji(part[0], part[1], pcr) + "\n");
                        } else {
                            printama.printText(tWaktu.getText().toString() + "\n");
                        }
                    }
                    printama.printText(labelStruk.getText().toString() + eStruk.getText().toString().trim() + "\n\n");
                    printama.printText(hiji(labelPompa.getText().toString().trim(), ePompa.getText().toString().trim(), pcr) + "\n");
                    printama.printText(hiji(labelGrade.getText().toString().trim(), eGrade.getText().toString().trim(), pcr) + "\n");
                    printama.printText(hiji(labelVolume.getText().toString().trim(), eVolume.getText().toString().trim(), pcr) + "\n");
                    printama.printText(hiji(labelPrice.getText().toString().trim(), ePrice.getText().toString().trim(), pcr) + "\n");
                    // Bold is turned on only for the amount row, and normalText resets it before
                    // the optional plate row.
                    printama.setBold();
                    printama.printText(hiji(labelAmount.getText().toString().trim(), eAmount.getText().toString().trim(), pcr) + "\n\n");
                    printama.normalText();
                    if (nopol_b.isChecked()) {
                        String nop = eNopol.getText().toString().trim();
                        if (nop.isEmpty()){nop = "Not Entered";}
                        printama.printText(hiji(labelNopol.getText().toString().trim(), nop, pcr) + "\n\n");
                    }
                    if (tengah){
                        printama.printText(-1, tFooter.getText().toString() + "\n");
                    }else {
                        printama.printText(tFooter.getText().toString() + "\n");
                    }
                    if (!sudah) {
                        printama.printText(-1, "*POWERED BY SAMPLE STUDIO*\n");
                    }
                    // Two blank lines are fed after the receipt before the connection is closed.
                    printama.addNewLine(2);
                    printama.close();
                },
                this::showToast
        );
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    // Pads between the two texts with spaces so the line is zxc characters wide
    String hiji(String get1, String get2,int zxc) {
        StringBuilder get12 = new StringBuilder();
        // When the two texts together reach or exceed zxc, get3 is zero or negative, the loop adds
        // nothing, and the texts touch. For example, 6 and 4 characters with zxc 32 give 22 spaces
        // and a 32-character line, while 20 and 15 give no spaces and 35 characters.
        int get3 = zxc-(get1.length()+get2.length());
        for (int i = 0; i < get3; i++) {
            get12.append(" ");
        }
        return get1 + get12 + get2;
    }
    /**
     * Callback passed to checkBluetoothPermissions from onCreate. It runs once all required
     * Bluetooth permissions are held.
     */
    void permisi(){
    }

    void opat(){
        // Sizes are set in pixels from dp times density. On a density of 2, the title is 72 px,
        // the other text is 36 px, and the -4 dp margin is -8 px.
        final float scale = con.getResources().getDisplayMetrics().density;
        int  pd = (int) (-4 * scale);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The negative bottom margin on the title and the negative top margin on badag2 pull the
        // neighbouring rows closer together.
        lp.setMargins(0, 0, 0, pd);
        tPom.setLayoutParams(lp);
        tPom.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36f * scale);
        labelStruk.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f * scale);
        labelPompa.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f * scale);
        labelGrade.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f * scale);
        labelVolume.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f * scale);
        labelPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f * scale);
        labelAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f * scale);
        labelNopol.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f * scale);
        tAlamat.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f * scale);
        tWaktu.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f * scale);
        ePompa.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f * scale);
        eStruk.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f * scale);
        eAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f * scale);
        ePrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f * scale);
        eVolume.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f * scale);
        eNopol.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f * scale);
        eGrade.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f * scale);
        tFooter.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f * scale);
        kredit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f * scale);
        extraText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f * scale);
        // Negative extra line spacing of -1.2 dp, converted to pixels, tightens multi-line address
        // and footer text in the preview only.
        float px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                -1.2f,
                getResources().getDisplayMetrics());
        tAlamat.setLineSpacing(px, 1);
        tFooter.setLineSpacing(px, 1);
        LinearLayout.LayoutParams lpp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpp.setMargins(0, pd, 0, 0);
        badag2.setLayoutParams(lpp);
    }

    void initV(){
        adContainerView = findViewById(R.id.ad_view_container);
        kredit = findViewById(R.id.kredit);
        handap = findViewById(R.id.handap);
        hapus = findViewById(R.id.hapus);
        badag2 = findViewById(R.id.badag2);
        extraText = findViewById(R.id.l62);
        b_back = findViewById(R.id.back);
        b_print = findViewById(R.id.print);
        b_store = findViewById(R.id.store);
        shot = findViewById(R.id.shot);
        cetak = findViewById(R.id.cetak);
        labelStruk = findViewById(R.id.a1);
        labelPompa = findViewById(R.id.a2);
        labelGrade = findViewById(R.id.a3);
        labelVolume = findViewById(R.id.a4);
        labelPrice = findViewById(R.id.a5);
        labelAmount = findViewById(R.id.a6);
        labelNopol = findViewById(R.id.a7);
        tPom = findViewById(R.id.pom);
        tAlamat = findViewById(R.id.alamat);
        tWaktu = findViewById(R.id.waktu);
        tFooter = findViewById(R.id.footer);
        ePompa  = findViewById(R.id.pompa);
        eStruk  = findViewById(R.id.struk);
        eGrade = findViewById(R.id.grade);
        eVolume = findViewById(R.id.volume);
        ePrice  = findViewById(R.id.price);
        eAmount  = findViewById(R.id.amount);
        eNopol  = findViewById(R.id.nopol);
        nopol_b   = findViewById(R.id.nopol_b);
        center_b   = findViewById(R.id.center_b);
        lpompa = findViewById(R.id.lpompa);
    }
    @Override
    public void onClick(View v) {
        // Only hapus is registered with this listener. Confirming shows the loading dialog and
        // starts the rewarded ad load.
        if (v.getId() == R.id.hapus) {
            new MaterialAlertDialogBuilder(con)
                    .setTitle("Hapus Watermark")
                    .setMessage("Tonton video iklan untuk menghapus watermark ?")
                    .setCancelable(false)
                    .setPositiveButton("Ya", (dialog, which) -> {
                        loading.show();
                        loadRewardedAd();
                    })
                    .setNegativeButton("Tidak", null)
                    .show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each grant continues the chain by calling checkBluetoothPermissions again, which asks
        // for the next missing permission or runs the stored callback. A denial or empty result
        // ends the chain, so the callback never runs.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == PERMISSION_BLUETOOTH || requestCode == PERMISSION_BLUETOOTH_ADMIN || requestCode == PERMISSION_BLUETOOTH_CONNECT || requestCode == PERMISSION_BLUETOOTH_SCAN) {
                checkBluetoothPermissions(onBluetoothPermissionsGranted);
            }
        }
    }

    public void checkBluetoothPermissions(OnBluetoothPermissionsGranted onBluetoothPermissionsGranted) {
        // The callback is stored so onRequestPermissionsResult can resume the chain with it after
        // each system prompt.
        this.onBluetoothPermissionsGranted = onBluetoothPermissionsGranted;
        // Before Android 12 (S), BLUETOOTH and then BLUETOOTH_ADMIN are required. From S on,
        // BLUETOOTH_CONNECT and then BLUETOOTH_SCAN are required. Each call requests only the
        // first one missing.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S) && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH}, PERMISSION_BLUETOOTH);
        } else if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S) && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_ADMIN}, PERMISSION_BLUETOOTH_ADMIN);
        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, PERMISSION_BLUETOOTH_CONNECT);
        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN}, PERMISSION_BLUETOOTH_SCAN);
        } else {
            this.onBluetoothPermissionsGranted.onPermissionsGranted();
        }
    }

    public void browseBluetoothDevice() {
        // If the library returns no list, no picker is shown.
        final BluetoothConnection[] bluetoothDevicesList = (new BluetoothPrintersConnections()).getList();

        if (bluetoothDevicesList != null) {
            // Row 0 is "Default printer", so each device sits one row below its array index. For
            // example, tapping row 2 selects bluetoothDevicesList[1].
            final String[] items = new String[bluetoothDevicesList.length + 1];
            items[0] = "Default printer";
            int i = 0;
            for (BluetoothConnection device : bluetoothDevicesList) {
                items[++i] = device.getDevice().getName();
            }

            MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(con);
            alertDialog.setTitle("Bluetooth printer selection");

            alertDialog.setItems(items, (dialogInterface, i1) -> {
                int index = i1 - 1;
                if (index == -1) {
                    selectedDevice = null;
                } else {
                    selectedDevice = bluetoothDevicesList[index];
                }
                AsyncBluetoothEscPosPrint printTask = new AsyncBluetoothEscPosPrint(this, new AsyncEscPosPrint.OnPrintFinished() {
                    @Override
                    public void onError(AsyncEscPosPrinter asyncEscPosPrinter, int codeException) {
                        Log.e("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : An error occurred !");
                    }

                    @Override
                    public void onSuccess(AsyncEscPosPrinter asyncEscPosPrinter) {
                        Log.i("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : Print is finished !");
                    }
                });
                // selectedDevice, possibly null for the default row, is passed to
                // getAsyncEscPosPrinter, and the print task's result is only logged.
                printTask.execute(getAsyncEscPosPrinter(selectedDevice));
            });

            AlertDialog alert = alertDialog.create();
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        }
    }

    public interface OnBluetoothPermissionsGranted {
        void onPermissionsGranted();
    }

    public void printUsb() {
        // Only the first connected USB printer is used. The method stops with a dialog if none is
        // found or the USB service is unavailable.
        UsbConnection usbConnection = UsbPrintersConnections.selectFirstConnected(this);
        UsbManager usbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);

        if (usbConnection == null || usbManager == null) {
            new MaterialAlertDialogBuilder(con)
                    .setTitle("USB Connection")
                    .setMessage("No USB printer found.")
                    .show();
            return;
        }
        Intent usbPermissionIntent = new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName());
        // On Android 12 and later the PendingIntent must be mutable, because the system adds the
        // device and the grant result to it. setPackage keeps the broadcast inside this app.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, usbPermissionIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // The receiver is registered as not exported, just before the request, and it unregisters
        // itself on the first matching broadcast. Each printUsb call therefore registers it
        // afresh.
        androidx.core.content.ContextCompat.registerReceiver(this.con, this.usbReceiver, filter, androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED);

        usbManager.requestPermission(usbConnection.getDevice(), permissionIntent);
    }

    @Override
    protected void onDestroy() {
        try {
            // Unregistering throws IllegalArgumentException when the receiver was never registered
            // or has already removed itself, so that case is ignored.
            unregisterReceiver(usbReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        super.onDestroy();
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Unregisters first, so one permission answer triggers at most one print.
                context.unregisterReceiver(this);
                synchronized (this) {
                    UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // Printing happens only when permission was granted and both the USB service
                    // and the device from the intent are available. A denial does nothing.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (usbManager != null && usbDevice != null) {
                            AsyncUsbEscPosPrint printTask = new AsyncUsbEscPosPrint(context, new AsyncEscPosPrint.OnPrintFinished() {
                                @Override
                                public void onError(AsyncEscPosPrinter asyncEscPosPrinter, int codeException) {
                                    Log.e("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : An error occurred !");
                                }

                                @Override
                                public void onSuccess(AsyncEscPosPrinter asyncEscPosPrinter) {
                                    Log.i("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : Print is finished !");
                                }
                            });

                            printTask.execute(getAsyncEscPosPrinter(new UsbConnection(usbManager, usbDevice)));
                        }
                    }
                }
            }
        }
    };
}
