/*
 * Builds an editable receipt preview from intent extras and a saved settings object, lets the user
 * restyle it, and outputs it in several ways: a shared image, a saved PNG, a system print job, or
 * a monochrome raster job over Bluetooth, TCP or USB. onCreate binds views, restores index 5 of
 * the stored JSON settings array, and derives and right-aligns the amounts; both back paths write
 * the same keys back. Seek bars and buttons update style fields, which setBes, setJar, setJar2,
 * setTt and setCar push onto the text views. Printing draws cetak into a bitmap, scales it to the
 * paper width chosen in goMm and packs it as raster bytes. Many views, plus fn, bold and cfile,
 * are static and rebound on each onCreate.
 */
package com.talralio.strukpom;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.print.PrintHelper;

import com.anggastudio.printama.Printama;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothPrintersConnections;
import com.dantsu.escposprinter.connection.tcp.TcpConnection;
import com.dantsu.escposprinter.connection.usb.UsbConnection;
import com.dantsu.escposprinter.connection.usb.UsbPrintersConnections;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;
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
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * One onClick serves only the hapus button. One onStopTrackingTouch serves all six seek bars and
 * tells them apart by identity with equals.
 */
public class Print11Activity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Index of the format last chosen in goFon, 0 to 5. The bold switch uses it to reapply the
     * matching title font, and any other value sends the title to tiluT. Being static, it outlives
     * this instance within the process.
     */
    public static int fn;
    /**
     * Font file read by tiluT and tilu. Both call exists() on it directly, so it must be assigned
     * before either runs.
     */
    public static File cfile;
    /**
     * Bold flag applied only to tPom by the title font methods. It is static, so onCreate copies
     * it back into bold_b.
     */
    static boolean bold;
    /**
     * Static view references that initV reassigns on every onCreate, so static methods such as
     * tilu always reach the views of the latest instance.
     */
    static TextView kredit, l62;
    static EditText a1, a2, a3, b1, b3, c2, c12, d1, d2, d3, d4, d5, d6, eOperator, l12, l4, l5, l6,
            ePompa, eStruk, l0, l1, l2, l3, odo, shift, tBeli, tHarga, tJenis, tLiter, tPlat, tWaktu;
    /**
     * Public as well as static, so code outside this class can read or set these fields through
     * the views of the most recently created instance.
     */
    public static EditText b5, tAlamat, tPom;
    static EditText x1, x2, y1, y2, y3, y4, z1, z2, z3, z4;

    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the Activity Result API requires. A picked image goes on to the cropper through
     * onPhotosReturned.
     */
    ActivityResultLauncher<PickVisualMediaRequest> launcher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
        // Callback is invoked after the user selects a media item or closes the
        // photo picker.
        if (uri != null) {
            onPhotosReturned(uri);
        } else {
            // con is assigned in onCreate, long before the picker can return, so it is set by the
            // time this runs.
            Toast.makeText(this.con, "No image Selected", Toast.LENGTH_SHORT).show();
        }
    });
    /**
     * The same action string builds the PendingIntent and the IntentFilter in printUsb, and
     * usbReceiver checks it again. All three must agree, or the permission answer is never
     * handled.
     */
    private final static String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Request codes passed to ActivityCompat.requestPermissions and matched in
     * onRequestPermissionsResult. A grant for any of the four only re-runs
     * checkBluetoothPermissions.
     */
    public static final int PERMISSION_BLUETOOTH = 0x01;
    public static final int PERMISSION_BLUETOOTH_ADMIN = 0x02;
    public static final int PERMISSION_BLUETOOTH_CONNECT = 0x03;
    public static final int PERMISSION_BLUETOOTH_SCAN = 0x04;
    /**
     * Whether lbok is currently shown. Each tap on lkaret flips it.
     */
    boolean karet = false;
    /**
     * sBayar starts as "0", so setKembalian has a number to parse. sLogo is the base name of the
     * logo JPEG under strukpom, shared by the startup load, the logo switch and SaveImage.
     */
    String sNo, sWaktu, sJenis, sHarga, sBeli, sBayar = "0", sLiter, sPlat, sOdo, sSubsidi, sLogo = "logo_6";
    /**
     * Horizontal text scale from the bes bar. It is 1.0 at progress 0 and 1 - progress/100
     * otherwise, so it ranges from 0.7 to 1.0.
     */
    float ibes = 1.0f;
    /**
     * Top margin in dp, computed as sjar / 10 - 6. The default sjar of 44 gives -1.6, stored here
     * as the nearest float.
     */
    float ijar = -1.5999999f;
    /**
     * Extra line spacing in dp, computed as sjar2 / 10 - 2.2. The default sjar2 of 44 gives 2.2,
     * matching this start value.
     */
    float ijar2 = 2.2f;
    /**
     * Logo width in dp, driven by the uk bar. 138 matches that bar's start position, releases
     * below 50 are raised to 50, and 310 means full width.
     */
    int esek = 138;
    /**
     * Becomes true once a rewarded ad grants its reward. onCreate resets it for each new instance.
     */
    boolean sudah = false;
    /**
     * Number of dashes setCar writes into the separators. The minus and plus buttons keep it
     * between 32 and 48.
     */
    int car = 32;
    /**
     * Base text size in dp for the body fields sized by awal. The title uses this value plus btit
     * / 10.
     */
    float it = 15.33f;
    /**
     * Seek bar positions for the two spacing bars and the title size. These are the values
     * persisted in the settings object; ijar and ijar2 are derived from them.
     */
    int sjar = 44, sjar2 = 44, btit = 45;
    SeekBar ut;
    private SeekBar bes, jar, jar2, uk;
    TextView tLb, tLj1, tLj2;
    SharedPrefManager sharedPrefManager;
    ImageButton b_back, b_print, b_share, b_save, b_store;
    Context con;
    /**
     * Paper settings chosen in goMm: pcr is characters per line, pwd is the bitmap width in
     * printer dots, and pmm is the printable width in millimetres. Until goMm runs, pwd is 0.
     */
    int pcr, pwd;
    float pmm;
    /**
     * Callback that checkBluetoothPermissions runs once every needed Bluetooth permission is held.
     * It is kept so onRequestPermissionsResult can resume the chain.
     */
    public OnBluetoothPermissionsGranted onBluetoothPermissionsGranted;
    /**
     * Printer picked in browseBluetoothDevice, or null for the "Default printer" entry.
     */
    private BluetoothConnection selectedDevice;
    TextView tes;
    LinearLayout lg, lt, nopol, hp, lpompa, badag2, shot, cetak, tukang, lhandap, j1, j2, lbok, lkaret;
    /**
     * One LayoutParams object for the logo, shared by the alignment bar and the size bar so each
     * change keeps the other's setting.
     */
    LinearLayout.LayoutParams lpl;
    ImageView logo, iKurang, iTambah;
    SwitchCompat logo_b, nopol_b, odo_b, center_b, title_b, kem_b, bold_b;
    SeekBar st;
    TextView tt, tnw;
    private RewardedAd rewardedAd;
    private Activity mActivity;
    MaterialButton hapus;
    /**
     * Non-cancelable dialog shown while a rewarded ad loads. Either load callback dismisses it.
     */
    public AlertDialog loading;
    private FrameLayout adContainerView;


    /**
     * Runs setup in a fixed order: views first, then ads, listeners, saved settings, intent data,
     * and finally fonts and measurements. Later steps read fields that earlier steps set; for
     * example, lpl must exist before the settings block sets its width.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draws the activity edge to edge before the layout is inflated.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_print11);
        // Every later step touches view fields, so initV must come first. Before it runs, the
        // instance fields are null and the static ones still point at a previous instance's views.
        initV();
        mActivity = this;
        // con is set here, after initV but before any dialog, toast or size calculation uses it.
        con = this;
        // Loads OpenCV's native code so onActivityResult can later call Utils and Imgproc.
        OpenCVLoader.initLocal();
        MaterialAlertDialogBuilder bBuilder = new MaterialAlertDialogBuilder(con);
        bBuilder.setCancelable(false);
        bBuilder.setMessage("Memuat iklan...");
        loading = bBuilder.create();
        // Starts the ads SDK. The completion callback is empty, so nothing waits on it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Posting defers the banner until the container is attached, so the adaptive size is
        // worked out with the activity ready.
        adContainerView.post(this::loadBanner);

        sharedPrefManager = new SharedPrefManager(this);

        // Saves the current layout choices into the settings object at index 5, then closes. The
        // keys mirror those the startup block reads, and the back callback at the end of onCreate
        // repeats this code.
        b_back.setOnClickListener(view -> {
            try {
                // The stored value must be a JSON array with at least six objects. Otherwise a
                // JSONException is swallowed, nothing is saved, and finish still runs.
                JSONArray ja = new JSONArray(sharedPrefManager.getSpSet());
                ja.getJSONObject(5).put("logo_r", logo_b.isChecked());
                ja.getJSONObject(5).put("logo", esek);
                ja.getJSONObject(5).put("title", tPom.getText().toString());
                ja.getJSONObject(5).put("subtitle", tAlamat.getText().toString());
                ja.getJSONObject(5).put("shift", shift.getText().toString());
                ja.getJSONObject(5).put("pompa", ePompa.getText().toString());
                ja.getJSONObject(5).put("operator", eOperator.getText().toString());
                ja.getJSONObject(5).put("nopol_r", nopol_b.isChecked());
                ja.getJSONObject(5).put("odo_r", odo_b.isChecked());
                ja.getJSONObject(5).put("odo", odo.getText().toString());
                ja.getJSONObject(5).put("footer", b5.getText().toString());
                ja.getJSONObject(5).put("sjar", sjar);
                ja.getJSONObject(5).put("sjar2", sjar2);
                ja.getJSONObject(5).put("btit", btit);
                // The whole array is written back, so the other objects keep their contents and
                // only index 5 changes.
                sharedPrefManager.saveSPString("spSet", ja.toString());
            } catch (JSONException ignored) {
            }
            finish();
        });
        // Clears focusability before output so no field is focused while the preview is captured.
        b_print.setOnClickListener(view -> {
            hilang();
            goAt();
        });
        // Share and save capture shot; the printer paths in goAt mostly capture cetak.
        b_share.setOnClickListener(view -> {
            hilang();
            cnv();
        });
        b_save.setOnClickListener(view -> {
            hilang();
            simpanImage();
        });
        b_store.setOnClickListener(view -> {
            // Opens DbpActivity with extra "a" set to "11", the same value goFon sends to
            // FontActivity.
            Intent intent = new Intent(con, DbpActivity.class);
            intent.putExtra("a", "11");
            startActivity(intent);
        });

        // Title size bar, 0 to 50, read by setTt as tenths of a dp.
        st.setMax(50);
        st.setProgress(btit);
        st.setOnSeekBarChangeListener(this);

        // Logo alignment bar: 0 is start, 1 centre, 2 end. It starts centred.
        ut.setMax(2);
        ut.setProgress(1);
        ut.setOnSeekBarChangeListener(this);

        // Text width bar, 0 to 30; see ibes for the mapping.
        bes.setMax(30);
        bes.setProgress(0);
        bes.setOnSeekBarChangeListener(this);

        // Margin bar, 0 to 100, mapped through ijar to -6 to 4 dp.
        jar.setMax(100);
        jar.setProgress(sjar);
        jar.setOnSeekBarChangeListener(this);

        // Line spacing bar, 0 to 120, mapped through ijar2 to -2.2 to 9.8 dp.
        jar2.setMax(120);
        jar2.setProgress(sjar2);
        jar2.setOnSeekBarChangeListener(this);

        // Logo width bar in dp. Its maximum, 310, is the value treated as full width.
        uk.setMax(310);
        uk.setProgress(138);
        uk.setOnSeekBarChangeListener(this);

        lpl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Cleared so a new instance starts without the reward flag.
        sudah = false;
        hapus.setOnClickListener(this);

        // Restores this layout's saved settings. Only sjar, sjar2 and btit are guarded by has().
        // Every other getter throws when its key is missing, which skips all remaining steps,
        // including the title and footer texts.
        try {
            JSONArray ja = new JSONArray(sharedPrefManager.getSpSet());
            JSONObject jo = ja.getJSONObject(5);
            if (jo.has("sjar")) {
                sjar = jo.getInt("sjar");
                // A saved sjar of 30 gives ijar = 3 - 6 = -3 dp.
                ijar = jo.getInt("sjar") / 10f - 6f;
                jar.setProgress(sjar);
            }
            if (jo.has("sjar2")) {
                sjar2 = jo.getInt("sjar2");
                ijar2 = jo.getInt("sjar2") / 10f - 2.2f;
                jar2.setProgress(sjar2);
            }
            if (jo.has("btit")) {
                btit = jo.getInt("btit");
                st.setProgress(btit);
            }
            // The switches are set before their listeners are attached further down, so restoring
            // them fires nothing. That is why this block applies the visibility itself below.
            logo_b.setChecked(jo.getBoolean("logo_r"));
            nopol_b.setChecked(jo.getBoolean("nopol_r"));
            odo_b.setChecked(jo.getBoolean("odo_r"));
            esek = jo.getInt("logo");
            uk.setProgress(jo.getInt("logo"));
            // Converts the saved dp width to pixels. For example, 138 dp at density 2.0 gives 276
            // px, truncated to int.
            float scale = con.getResources().getDisplayMetrics().density;
            int dpWidthInPx = (int) ((esek) * scale);
            // 310, the size bar's maximum, stands for full width rather than a fixed size.
            if (esek == 310) {
                lpl.width = LinearLayout.LayoutParams.MATCH_PARENT;
            } else {
                lpl.width = dpWidthInPx;
            }
            lpl.gravity = Gravity.CENTER_HORIZONTAL;
            logo.setLayoutParams(lpl);
            // Each row follows its own switch. lhandap holds both rows and is hidden only when
            // both are off.
            if (jo.getBoolean("nopol_r")) {
                nopol.setVisibility(View.VISIBLE);
            } else {
                nopol.setVisibility(View.GONE);
            }
            if (jo.getBoolean("odo_r")) {
                hp.setVisibility(View.VISIBLE);
            } else {
                hp.setVisibility(View.GONE);
            }
            if (jo.getBoolean("nopol_r") || jo.getBoolean("odo_r")) {
                lhandap.setVisibility(View.VISIBLE);
            } else {
                lhandap.setVisibility(View.GONE);
            }
            if (jo.getBoolean("logo_r")) {
                lg.setVisibility(View.VISIBLE);
                logo.setVisibility(View.VISIBLE);
                // SaveImage writes a picked logo to this path. Without that file, the bundled
                // drawable is shown.
                File file = new File(getExternalFilesDir(null), "/strukpom/" + sLogo + ".jpg");
                boolean fileNya = file.exists();
                Context con = this.con;
                if (fileNya) {
                    // Disk and memory caching are off, so a replaced file at the same path is
                    // decoded again rather than served from cache.
                    Glide.with(con).load(file.toString()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(logo);
                } else {
                    Glide.with(con).load(R.drawable.logo).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(logo);
                }
            } else {
                lg.setVisibility(View.GONE);
                logo.setVisibility(View.GONE);
            }
            // These text restores run only if every unguarded key above was present.
            tPom.setText(jo.getString("title"));
            tAlamat.setText(jo.getString("subtitle"));
            ePompa.setText(jo.getString("pompa"));
            shift.setText(jo.getString("shift"));
            eOperator.setText(jo.getString("operator"));
            b5.setText(jo.getString("footer"));
        } catch (JSONException e) {
        }
        // Opens the font format chooser.
        tes.setOnClickListener(view -> goFon());

        // Same show-and-load logic as the startup block, run whenever the logo switch changes.
        logo_b.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                lg.setVisibility(View.VISIBLE);
                logo.setVisibility(View.VISIBLE);
                File file = new File(getExternalFilesDir(null), "/strukpom/" + sLogo + ".jpg");
                boolean fileNya = file.exists();
                Context con = this.con;
                if (fileNya) {
                    Glide.with(con).load(file.toString()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(logo);
                } else {
                    Glide.with(con).load(R.drawable.logo).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(logo);
                }
            } else {
                lg.setVisibility(View.GONE);
                logo.setVisibility(View.GONE);
            }
        });
        // Turning nopol on shows lhandap and the nopol row, and keeps hp hidden unless odo is also
        // on. Turning it off hides lhandap only when odo is off; otherwise it hides just the nopol
        // row.
        nopol_b.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                lhandap.setVisibility(View.VISIBLE);
                nopol.setVisibility(View.VISIBLE);
                if (!odo_b.isChecked()) {
                    hp.setVisibility(View.GONE);
                }
            } else {
                if (!odo_b.isChecked()) {
                    lhandap.setVisibility(View.GONE);
                } else {
                    nopol.setVisibility(View.GONE);
                }
            }
        });
        // Mirror of the nopol listener with the roles of the two rows swapped.
        odo_b.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                lhandap.setVisibility(View.VISIBLE);
                hp.setVisibility(View.VISIBLE);
                if (!nopol_b.isChecked()) {
                    nopol.setVisibility(View.GONE);
                }
            } else {
                if (!nopol_b.isChecked()) {
                    lhandap.setVisibility(View.GONE);
                } else {
                    hp.setVisibility(View.GONE);
                }
            }
        });
        // Aligns the footer text in b5.
        center_b.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                b5.setGravity(Gravity.CENTER_HORIZONTAL);
            } else {
                b5.setGravity(Gravity.START);
            }
        });
        // Hides the title and its lt row together.
        title_b.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                tPom.setVisibility(View.VISIBLE);
                lt.setVisibility(View.VISIBLE);
            } else {
                tPom.setVisibility(View.GONE);
                lt.setVisibility(View.GONE);
            }
        });
        // Shows or hides the l12 and c12 pair. onCreate turns it on when the computed difference
        // is not zero.
        kem_b.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                l12.setVisibility(View.VISIBLE);
                c12.setVisibility(View.VISIBLE);
            } else {
                l12.setVisibility(View.GONE);
                c12.setVisibility(View.GONE);
            }
        });

        // Reapplies the title font for the current format so the new bold state takes effect. fn 0
        // to 2 use hijiT, hijiT2 and hijiT3; 3 to 5 use enolT, enolT2 and enolT3; anything else
        // uses the cfile font through tiluT.
        bold_b.setOnCheckedChangeListener((compoundButton, b) -> {
            bold = b;
            if (fn == 0) {
                hijiT();
            } else if (fn == 1) {
                hijiT2();
            } else if (fn == 2) {
                hijiT3();
            } else if (fn == 3) {
                enolT();
            } else if (fn == 4) {
                enolT2();
            } else if (fn == 5) {
                enolT3();
            } else {
                tiluT();
            }
        });

        // Set after the listener is attached, so a true value carried over from an earlier
        // instance fires it and restyles the title. Setting false on an unchecked switch fires
        // nothing.
        bold_b.setChecked(bold);

        // Tapping the logo starts a chain limited to images: picker, onPhotosReturned, cropper,
        // onActivityResult, then SaveImage.
        logo.setOnClickListener(view -> {
            // Launch the photo picker and allow the user to choose only images.
            launcher.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build());
        });

        // Each editable field's touch listener first makes every field unfocusable through hilang,
        // then lets only the touched one take focus. Returning false leaves the normal touch
        // handling to the EditText. The same pattern repeats for every field below.
        a1.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        a2.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        a3.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        shift.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        tPom.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        tAlamat.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        tWaktu.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        tJenis.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        tHarga.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        tBeli.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        tLiter.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        tPlat.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        odo.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        l0.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        l1.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        l2.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        l3.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        l4.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        l5.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        l6.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        c2.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        l12.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        c12.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        b1.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        b3.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        b5.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        ePompa.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        eStruk.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        eOperator.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        d1.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        d2.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        d3.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        d4.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        d5.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        d6.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        x1.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        x2.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        y1.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        y2.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        y3.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        y4.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        z1.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        z2.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        z3.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        z4.setOnTouchListener((v, event) -> {
            hilang();
            v.setFocusableInTouchMode(true);
            return false;
        });
        // Tapping the preview background makes all fields unfocusable again.
        shot.setOnClickListener(view -> {
            hilang();
        });


        // Runs only when the caller passed "waktu". The other extras are then read as numeric
        // strings, and a missing or non-numeric one throws from the parse calls below.
        if ((getIntent().hasExtra("waktu"))) {
            Bundle bd = getIntent().getExtras();
            // Bundle.getString returns null for an absent key, so sBayar loses its "0" default
            // when "bayar" is missing.
            sNo = bd.getString("no");
            sWaktu = bd.getString("waktu");
            sJenis = bd.getString("jenis");
            sHarga = bd.getString("harga");
            sBeli = bd.getString("beli");
            sBayar = bd.getString("bayar");
            sLiter = bd.getString("liter");
            sPlat = bd.getString("plat");
            sOdo = bd.getString("odo");
            sSubsidi = bd.getString("subsidi");

            // Rounds litres to three decimals, swaps a comma decimal mark for a dot, then drops
            // the last digit. For 2.5678, the format gives "2.568" and the result is "2.56"; that
            // litre count is used in the subsidy product below.
            String liter2 = "#.000";
            DecimalFormat df = new DecimalFormat(liter2);
            double dlt = Double.parseDouble(sLiter);
            // Menampilkan angka dengan format ke dalam String
            String literTxt = df.format(dlt).replace(",", ".");
            String literTxt2 = literTxt.substring(0, literTxt.length() - 1);
            double harga = Double.parseDouble(literTxt2);
            // Zero-pads the date and time parts. Day padding needs the space before the day, which
            // exists only while the weekday prefix is still present, so those replacements must
            // run before the weekday names are removed. Two-digit values such as " 10/" or ":12:"
            // match none of the patterns and stay as they are. The seconds field has no colon
            // after it, so it stays unpadded.
            tWaktu.setText(sWaktu.replace(" 1/", " 01/").replace(" 2/", " 02/").replace(" 3/", " 03/").replace(" 4/", " 04/").replace(" 5/", " 05/").replace(" 6/", " 06/").replace(" 7/", " 07/").replace(" 8/", " 08/").replace(" 9/", " 09/")
                    .replace("Senin, ", "")
                    .replace("Selasa, ", "")
                    .replace("Rabu, ", "")
                    .replace("Kamis, ", "")
                    .replace("Jum'at, ", "")
                    .replace("Sabtu, ", "")
                    .replace("Minggu, ", "")
                    .replace("/1/", "/01/")
                    .replace("/2/", "/02/")
                    .replace("/3/", "/03/")
                    .replace("/4/", "/04/")
                    .replace("/5/", "/05/")
                    .replace("/6/", "/06/")
                    .replace("/7/", "/07/")
                    .replace("/8/", "/08/")
                    .replace("/9/", "/09/")
                    .replace(" 0:", " 00:")
                    .replace(" 1:", " 01:")
                    .replace(" 2:", " 02:")
                    .replace(" 3:", " 03:")
                    .replace(" 4:", " 04:")
                    .replace(" 5:", " 05:")
                    .replace(" 6:", " 06:")
                    .replace(" 7:", " 07:")
                    .replace(" 8:", " 08:")
                    .replace(" 9:", " 09:")
                    .replace(":0:", ":00:")
                    .replace(":1:", ":01:")
                    .replace(":2:", ":02:")
                    .replace(":3:", ":03:")
                    .replace(":4:", ":04:")
                    .replace(":5:", ":05:")
                    .replace(":6:", ":06:")
                    .replace(":7:", ":07:")
                    .replace(":8:", ":08:")
                    .replace(":9:", ":09:")
            );
            eStruk.setText(sNo);
            tJenis.setText(sJenis.toUpperCase());
            // rupiah groups with dots, then every dot is swapped for a comma. For example, 50000
            // is shown as "50,000".
            String bayar = rupiah(sBayar).replace(".", ",");
            c2.setText(bayar);
            tLiter.setText(literTxt2 + " liter");
            tPlat.setText(sPlat.toUpperCase());
            odo.setText(sOdo);
            // setKembalian returns sBayar - sBeli, formatted like rupiah. c12 shows it with a
            // leading minus: 50000 paid and 25000 bought give "-25,000".
            String kembalian = setKembalian().replace(".", ",");
            c12.setText("-" + kembalian);
            // A zero result formats as "0" after the ",00" strip, so any other value turns on the
            // switch and both views.
            if (!setKembalian().equals("0")) {
                kem_b.setChecked(true);
                l12.setVisibility(View.VISIBLE);
                c12.setVisibility(View.VISIBLE);
            }
            // These three run after the settings block, so the intent values replace the ones just
            // restored.
            ePompa.setText(bd.getString("pompa"));
            shift.setText(bd.getString("shift"));
            eOperator.setText(bd.getString("operator"));

            // Both strings must parse as whole numbers. For 10000 and 1700, the sum 11700 is shown
            // in z1 as "11,700".
            long har = Long.parseLong(sHarga);
            long slit = Long.parseLong(sSubsidi);
            long jmh = (har) + (slit);
            String jumlah = String.valueOf(jmh);
            String jml = rupiah(jumlah).replace(".", ",");
            z1.setText(jml);
            String sub = rupiah(sSubsidi).replace(".", ",");
            // Right-aligns z2 under z1 by prefixing as many spaces as their lengths differ.
            // "11,700" and "1,700" differ by one, so one space is added.
            int spsi = jml.length() - sub.length();
            String spc = "";
            for (int i = 0; i < spsi; i++) {
                spc = spc + " ";
            }
            z2.setText(spc + sub);
            // The selling amount is padded to the same width as z1 in the same way.
            String jual = rupiah(sHarga).replace(".", ",");
            int lbr = jml.length() - jual.length();
            String lur = "";
            for (int i = 0; i < lbr; i++) {
                lur = lur + " ";
            }
            tHarga.setText(lur + jual);

            // Multiplies sSubsidi by the truncated litres held in harga and drops the fraction.
            // For example, 1700 × 2.56 gives 4352.
            double sls = Double.parseDouble(sSubsidi) * harga;
            long slissss = (long) sls;
            double sls2 = Double.parseDouble(sBeli);
            // Adds sBeli to that product and cuts the sum to a whole number. 25000 + 4352.0 gives
            // 29352, shown in z3 as "29,352".
            double tht = sls2 + sls;
            long months = (long) tht;
            String ttl = String.valueOf(months);
            String total = rupiah(ttl).replace(".", ",");
            z3.setText(total);

            String ssls = String.valueOf(slissss);
            String subsidi = rupiah(ssls).replace(".", ",");
            int tsls = total.length() - subsidi.length();
            String tsssss = "";
            for (int i = 0; i < tsls; i++) {
                tsssss = tsssss + " ";
            }
            // z4 is padded to the length of z3: "4,352" against "29,352" gets one space.
            z4.setText(tsssss + subsidi);
            String bello = rupiah(sBeli).replace(".", ",");
            int bel = total.length() - bello.length();
            String blo = "";
            for (int i = 0; i < bel; i++) {
                blo = blo + " ";
            }
            // tBeli is padded the same way; "25,000" against "29,352" gets none.
            tBeli.setText(blo + bello);
        }
        // Each tap toggles lbok, with karet tracking the current state.
        lkaret.setOnClickListener(view -> {
            if (!karet) {
                lbok.setVisibility(View.VISIBLE);
                karet = true;
            } else {
                lbok.setVisibility(View.GONE);
                karet = false;
            }
        });

        // Minus and plus keep car within 32 to 48 before redrawing the separators.
        iKurang.setOnClickListener(view -> {
            if (car > 32) {
                car--;
                setCar(car);
            }
        });
        iTambah.setOnClickListener(view -> {
            if (car < 48) {
                car++;
                setCar(car);
            }
        });
        // Startup always applies the format 0 fonts to the title and body, whatever fn holds from
        // an earlier instance.
        hijiT();
        hiji();
        // Starts the Bluetooth permission chain, with permisi as the final callback.
        checkBluetoothPermissions(this::permisi);
        // awal must run before the style setters. It sets the base sizes and the dotted separator
        // text; setTt then sizes the title, which awal leaves out.
        awal();
        // Pushes the current style fields, defaults or just restored, onto the views.
        setBes();
        setJar();
        setJar2();
        setTt();

        // Same save-and-finish as the back button, so the system back gesture also keeps the
        // settings.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Handle the back button event
                try {
                    JSONArray ja = new JSONArray(sharedPrefManager.getSpSet());
                    ja.getJSONObject(5).put("logo_r", logo_b.isChecked());
                    ja.getJSONObject(5).put("logo", esek);
                    ja.getJSONObject(5).put("title", tPom.getText().toString());
                    ja.getJSONObject(5).put("subtitle", tAlamat.getText().toString());
                    ja.getJSONObject(5).put("shift", shift.getText().toString());
                    ja.getJSONObject(5).put("pompa", ePompa.getText().toString());
                    ja.getJSONObject(5).put("operator", eOperator.getText().toString());
                    ja.getJSONObject(5).put("nopol_r", nopol_b.isChecked());
                    ja.getJSONObject(5).put("odo_r", odo_b.isChecked());
                    ja.getJSONObject(5).put("odo", odo.getText().toString());
                    ja.getJSONObject(5).put("footer", b5.getText().toString());
                    ja.getJSONObject(5).put("sjar", sjar);
                    ja.getJSONObject(5).put("sjar2", sjar2);
                    ja.getJSONObject(5).put("btit", btit);
                    sharedPrefManager.saveSPString("spSet", ja.toString());
                } catch (JSONException ignored) {
                }
                finish();
            }
        });
    }

    /**
     * Creates an adaptive anchored banner sized for a 360 dp width and puts it in the container.
     */
    private void loadBanner() {
        // Create the banner view and an ad request.
        AdView adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, 360));
        // Removes any previous banner so repeated calls never stack views.
        adContainerView.removeAllViews();
        adContainerView.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();

    }

    /**
     * Left empty, so the preview changes only when the user lets go of a bar.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Applies the released bar's value to its style field and refreshes the preview.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.equals(ut)) {
            // Writes gravity into the shared lpl, so the current logo width is kept.
            if (seekBar.getProgress() == 0) {
                lpl.gravity = Gravity.START;
                logo.setLayoutParams(lpl);
            } else if (seekBar.getProgress() == 1) {
                lpl.gravity = Gravity.CENTER_HORIZONTAL;
                logo.setLayoutParams(lpl);
            } else {
                lpl.gravity = Gravity.END;
                logo.setLayoutParams(lpl);
            }
        } else if (seekBar.equals(uk)) {
            // Values below 50 are raised to 50, so the logo never shrinks below 50 dp.
            esek = seekBar.getProgress();
            if (esek < 50) {
                esek = 50;
            }
            float scale = con.getResources().getDisplayMetrics().density;
            int dpWidthInPx = (int) ((esek) * scale);
            // Runs once before the next draw, then removes itself. It reads the logo's current
            // measured size and scales the height by the same factor as the width to keep the
            // aspect ratio. For example, going from 200 by 100 px to a target of 276 px wide gives
            // a factor of 1.38 and a height of 138 px.
            ViewTreeObserver vto = logo.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    logo.getViewTreeObserver().removeOnPreDrawListener(this);
                    int finalHeight = logo.getMeasuredHeight();
                    int finalWidth = logo.getMeasuredWidth();
                    float hh = ((float) dpWidthInPx / finalWidth);
                    // With a measured width of 0, the factor is never used and the height falls
                    // back to WRAP_CONTENT.
                    int dpHeightInPx = finalWidth > 0 ? (int) (finalHeight * hh) : LinearLayout.LayoutParams.WRAP_CONTENT;
                    // Checks the bar's own progress, so only the very end of the bar gives full
                    // width.
                    if (seekBar.getProgress() == 310) {
                        lpl.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    } else {
                        lpl.width = dpWidthInPx;
                    }
                    lpl.height = dpHeightInPx;
                    logo.setLayoutParams(lpl);
                    return true;
                }
            });

        } else if (seekBar.equals(bes)) {
            // Progress 0 maps to 1.0, and any other p maps to 1 - p/100; for example, 30 gives
            // 0.7.
            ibes = seekBar.getProgress() / 100f;

            if (ibes == 0) {
                ibes = 1f;
            } else {
                ibes = 1 - ibes;
            }
            setBes();
        } else if (seekBar.equals(jar)) {
            sjar = seekBar.getProgress();
            // Progress 44 gives 4.4 - 6 = -1.6 dp.
            ijar = (seekBar.getProgress() / 10f) - 6;
            setJar();
        } else if (seekBar.equals(jar2)) {
            sjar2 = seekBar.getProgress();
            // Progress 0 gives -2.2 dp, and 120 gives 9.8 dp.
            ijar2 = seekBar.getProgress() / 10f - 2.2f;
            setJar2();
        } else if (seekBar.equals(st)) {
            // btit is stored in tenths of a dp, so 45 adds 4.5 dp to the title.
            btit = seekBar.getProgress();
            setTt();
        }
    }

    /**
     * Writes c dashes into l62 and d1 to d6 and shows the count; for c = 40, that is forty dashes
     * and "40 char". Until the first tap of minus or plus, d1 to d6 keep the text awal set.
     */
    void setCar(int c) {
        tnw.setText(c + " char");
        StringBuilder l6b = new StringBuilder();
        StringBuilder dotb = new StringBuilder();
        for (int i = 0; i < c; i++) {
            l6b.append("-");
            if (i < c) {
                dotb.append("-");
            }
        }
        l62.setText(l6b.toString());
        d1.setText(dotb.toString());
        d2.setText(dotb.toString());
        d3.setText(dotb.toString());
        d4.setText(dotb.toString());
        d5.setText(dotb.toString());
        d6.setText(dotb.toString());
    }

    /**
     * Parses value and formats it with the default locale's currency pattern. The symbols are
     * first changed to an empty currency sign, a comma decimal mark and dot grouping. With a
     * two-decimal pattern, "15000" gives "15.000,00". Text that is not a number throws
     * NumberFormatException.
     */
    String rupiah(String value) {

        double parsed = Double.parseDouble(value);
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getCurrencyInstance();
        DecimalFormatSymbols formatRp = new DecimalFormatSymbols();
        formatRp.setCurrencySymbol("");
        formatRp.setMonetaryDecimalSeparator(',');
        formatRp.setGroupingSeparator('.');
        formatter.setDecimalFormatSymbols(formatRp);
        String s = formatter.format(parsed);

        // Drops a trailing ",00", so "15.000,00" becomes "15.000", while "1.500,50" keeps its
        // decimals.
        return s.replaceAll(",00$", "");
    }

    /**
     * Makes unfocusable every field that has a touch listener. The touch listeners then re-enable
     * only the field being touched.
     */
    void hilang() {
        a1.setFocusable(false);
        a2.setFocusable(false);
        a3.setFocusable(false);
        shift.setFocusable(false);
        tPom.setFocusable(false);
        tAlamat.setFocusable(false);
        tWaktu.setFocusable(false);
        tJenis.setFocusable(false);
        tHarga.setFocusable(false);
        tBeli.setFocusable(false);
        tLiter.setFocusable(false);
        tPlat.setFocusable(false);
        odo.setFocusable(false);
        l0.setFocusable(false);
        l1.setFocusable(false);
        l2.setFocusable(false);
        l3.setFocusable(false);
        l4.setFocusable(false);
        l5.setFocusable(false);
        l6.setFocusable(false);
        c2.setFocusable(false);
        l12.setFocusable(false);
        c12.setFocusable(false);
        b1.setFocusable(false);
        b3.setFocusable(false);
        b5.setFocusable(false);
        ePompa.setFocusable(false);
        eStruk.setFocusable(false);
        eOperator.setFocusable(false);
        d1.setFocusable(false);
        d2.setFocusable(false);
        d3.setFocusable(false);
        d4.setFocusable(false);
        d5.setFocusable(false);
        d6.setFocusable(false);
        x1.setFocusable(false);
        x2.setFocusable(false);
        y1.setFocusable(false);
        y2.setFocusable(false);
        y3.setFocusable(false);
        y4.setFocusable(false);
        z1.setFocusable(false);
        z2.setFocusable(false);
        z3.setFocusable(false);
        z4.setFocusable(false);
    }

    /**
     * Unregisters usbReceiver in case a permission answer never arrived. The receiver also
     * unregisters itself after the first answer, and the IllegalArgumentException for a receiver
     * that is no longer registered is ignored.
     */
    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(usbReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        super.onDestroy();
    }

    /**
     * Handles the system's answer to the USB permission request from printUsb and, when permission
     * is granted, prints over USB.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {
                // Unregisters at once, so each printUsb call gets one answer; printUsb registers
                // it again next time.
                context.unregisterReceiver(this);
                synchronized (this) {
                    // The manager comes from the activity, and the device from the broadcast's
                    // extras.
                    UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A denied request, or a missing device or manager, leaves nothing printed and
                    // nothing shown.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (usbManager != null && usbDevice != null) {
                            // Builds the job from cetak at the moment the answer arrives, using
                            // pwd and pmm from the last goMm choice. Success and failure are only
                            // logged.
                            new AsyncUsbEscPosPrint(context, new AsyncEscPosPrint.OnPrintFinished() {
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

    /**
     * Loads a rewarded ad only when none is held. On success it dismisses the loading dialog and
     * shows the ad through muncul; on failure it dismisses the dialog and shows a connection
     * message.
     */
    private void loadRewardedAd() {
        if (rewardedAd == null) {
            RewardedAd.load(this, "ca-app-pub-0000000000000000/0000000000",
                    new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull RewardedAd r) {
                            rewardedAd = r;
                            if (loading.isShowing()) {
                                loading.dismiss();
                            }
                            muncul();

                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            rewardedAd = null;
                            if (loading.isShowing()) {
                                loading.dismiss();
                            }
                            Toast.makeText(getApplicationContext(), "Cek koneksi internet anda.", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Shows the loaded ad. The reference is cleared when the ad is dismissed or fails to show, so
     * the next request loads a new one.
     */
    void muncul() {
        if (rewardedAd != null) {
            Activity activityContext = mActivity;
            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    // Called when ad fails to show.
                    // Don't forget to set the ad reference to null so you
                    // don't show the ad a second time.
                    rewardedAd = null;
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when ad is dismissed.
                    // Don't forget to set the ad reference to null so you
                    // don't show the ad a second time.
                    rewardedAd = null;
                }
            });
            // On reward, sets sudah and hides both the kredit text and the hapus button.
            rewardedAd.show(activityContext, rewardItem -> {

                sudah = true;
                kredit.setVisibility(View.GONE);
                hapus.setVisibility(View.GONE);
            });
        } else {
            // Reached when muncul runs without a loaded ad.
            Toast.makeText(getApplicationContext(), "Cek koneksi internet anda.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only the hapus button is wired here. Confirming the dialog shows the loading dialog and
     * starts the ad load.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.hapus) {
            MaterialAlertDialogBuilder aBuilder = new MaterialAlertDialogBuilder(con);
            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                loading.show();
                loadRewardedAd();
            };
            aBuilder.setTitle("Hapus Watermark");
            aBuilder.setMessage("Tonton video iklan untuk menghapus watermark ?");
            aBuilder.setCancelable(false);
            aBuilder.setPositiveButton("Ya", dialogClickListener);
            aBuilder.setNegativeButton("Tidak", null);
            aBuilder.show();
        }
    }

    /**
     * Draws shot into a bitmap, stores it as cache/images/image.png and offers it to a share
     * chooser.
     */
    public void cnv() {
        // shot must already be laid out, because createBitmap throws for a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(shot.getWidth(),
                shot.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        shot.draw(canvas);
        try {
            File cachePath = new File(getApplicationContext().getCacheDir(), "images");
            cachePath.mkdirs(); // don't forget to make the directory
            FileOutputStream stream = new FileOutputStream(cachePath + "/image.png"); // overwrites this image every time
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
        } catch (IOException ignored) {
        }
        // Rebuilds the path written above. If that write failed, it may point at a file left by an
        // earlier cnv or cus call.
        File imagePath = new File(getApplicationContext().getCacheDir(), "images");
        File newFile = new File(imagePath, "image.png");
        // The authority is the package name plus ".fileprovider". A matching provider whose paths
        // cover cache/images must be declared, or getUriForFile throws.
        Uri filesUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", newFile);

        if (filesUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // Lets the receiving app read the content URI without any storage permission of its
            // own.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setDataAndType(filesUri, getContentResolver().getType(filesUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, filesUri);
            startActivity(Intent.createChooser(shareIntent, "Choose an app"));
        }
    }
    /**
     * Sends the shot bitmap to the system print service, scaled to fit the page.
     */
    private void doPhotoPrint() {
        Bitmap b;
        {
            b = Bitmap.createBitmap(shot.getWidth(), shot.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            shot.draw(c);
        }
        PrintHelper photoPrinter = new PrintHelper(con);
        photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        // The first argument is the print job's name; the bitmap is the content.
        photoPrinter.printBitmap("strukpom.jpg - test print", b);
    }

    /**
     * Menu positions 4 and 5 act at once. Positions 0 to 3 first ask for the paper size in goMm,
     * which receives the position.
     */
    private void goAt() {
        String[] items = {"Bluetooth 1", "Bluetooth 2", "Lan/Wifi", "USB", "PDF", "Warna"};
        Integer[] imageId = {R.drawable.ic_bluetooth, R.drawable.ic_bluetooth, R.drawable.ic_wifi, R.drawable.ic_usb, R.drawable.ic_pdf, R.drawable.ic_color};
        ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(con, items, imageId);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(con);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 4) {
                    doPhotoPrint();
                } else if (which == 5) {
                    cus();
                } else goMm(which);
            }
        });
        builder.show();

    }

    /**
     * Sets the paper parameters, then dispatches on the goAt position: 0 opens the Printama list,
     * 1 the Bluetooth list, 2 the TCP dialog, 3 USB. Both widths work out to 8 dots per mm, close
     * to the 203 dpi passed in getAsyncEscPosPrinter (203 / 25.4 ≈ 8).
     */
    private void goMm(int position) {
        String[] items = {"58 mm", "80 mm"};
        Integer[] imageId = {R.drawable.ic_printer, R.drawable.ic_printer};
        ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(con, items, imageId);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(con);
        builder.setAdapter(adapter, (dialog, which) -> {
            if (which == 0) {
                // 58 mm paper: 48 mm printable, 32 characters, and 48 × 8 = 384 dots.
                pmm = 48f;
                pcr = 32;
                pwd = 384;
            } else {
                // 80 mm paper: 72 mm printable, 48 characters, and 72 × 8 = 576 dots.
                pmm = 72f;
                pcr = 48;
                pwd = 576;
            }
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

    /**
     * Asks for the printer's IP address and port, prefilled from preferences, and prints over TCP.
     */
    void dowifi() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(con);
        builder.setTitle("Lan/Wifi");

        // Here we create a horizontal LinearLayout to hold our EditText boxes
        // and set some padding on it so it looks nice as part of our Dialog box
        float scale = this.con.getResources().getDisplayMetrics().density;
        // Converts 21, 8 and 90 dp to pixels for the dialog padding and the fixed width of the
        // port column.
        int px21 = (int) (21 * scale);
        int px8 = (int) (8 * scale);
        int px90 = (int) (90 * scale);
        TextInputLayout ipLayout = new TextInputLayout(con);
        ipLayout.setPadding(0, 0, 0, 0);
        ipLayout.setHint("IP address");

        TextInputLayout portLayout = new TextInputLayout(con);
        portLayout.setPadding(0, 0, 0, 0);
        portLayout.setHint("Port");

        // Layout: g holds row w, and w holds the weighted IP column w1 beside the fixed-width port
        // column w2, with 8 dp of padding on each side between them.
        LinearLayout w1 = new LinearLayout(con);
        w1.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        w1.setOrientation(LinearLayout.VERTICAL);
        w1.setPadding(0, 0, px8, 0);

        LinearLayout w2 = new LinearLayout(con);
        w2.setLayoutParams(new LinearLayout.LayoutParams(px90, LinearLayout.LayoutParams.WRAP_CONTENT, 0f));
        w2.setOrientation(LinearLayout.VERTICAL);
        w2.setPadding(px8, 0, 0, 0);

        LinearLayout w = new LinearLayout(con);
        w.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f));
        w.setOrientation(LinearLayout.HORIZONTAL);
        w.setPadding(0, px21, 0, 0);

        LinearLayout g = new LinearLayout(con);
        g.setOrientation(LinearLayout.VERTICAL);
        g.setPadding(px21, 0, px21, px21);

        // Next we set up our Edittext boxes for our dialog
        final TextInputEditText ipEditText = new TextInputEditText(con);
        // Key listeners limit the address to digits and dots and the port to digits. The only
        // parse failure left for the port is a value too large for an int.
        ipEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
        ipEditText.setText(sharedPrefManager.getSpIp());
        final TextInputEditText portEditText = new TextInputEditText(con);
        portEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        portEditText.setText(sharedPrefManager.getSpPort());


        // Add the weighted EditText boxes to the horizontal LinearLayout
        ipLayout.addView(ipEditText);
        w1.addView(ipLayout);
        w.addView(w1);
        portLayout.addView(portEditText);
        w2.addView(portLayout);

        w.addView(w2);
        g.addView(w);
        // Add the horizontal LinearLayout to our Dialog
        builder.setView(g);

        builder.setPositiveButton("Print", (dialog, which) -> {
            String ipAddress = ipEditText.getText().toString().trim();
            String portStr = portEditText.getText().toString().trim();
            // An empty field shows a message and opens a fresh dialog, since the button has
            // already closed this one.
            if (ipAddress.isEmpty() || portStr.isEmpty()) {
                Toast.makeText(getApplicationContext(), "Wajib di isi ...", Toast.LENGTH_SHORT).show();
                dowifi();
            } else {
                try {
                    // Both values are saved before the port is parsed, so even a port that fails
                    // to parse is stored.
                    sharedPrefManager.saveSPString("spIp", ipAddress);
                    sharedPrefManager.saveSPString("spPort", portStr);
                    // Integer.parseInt runs while execute's argument is built, so a bad port
                    // throws before any printing starts, and cetak is captured on this thread.
                    new AsyncTcpEscPosPrint(con, new AsyncEscPosPrint.OnPrintFinished() {
                        @Override
                        public void onError(AsyncEscPosPrinter asyncEscPosPrinter, int codeException) {
                            Log.e("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : An error occurred !");
                        }

                        @Override
                        public void onSuccess(AsyncEscPosPrinter asyncEscPosPrinter) {
                            Log.i("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : Print is finished !");
                        }
                    }).execute(getAsyncEscPosPrinter(new TcpConnection(ipAddress, Integer.parseInt(portStr))));
                } catch (NumberFormatException e) {
                    // Reached for a port such as "99999999999" that exceeds the int range.
                    new MaterialAlertDialogBuilder(con)
                            .setTitle("Invalid TCP port address")
                            .setMessage("Port field must be a number.")
                            .show();
                }
            }
        });
        // Cancel just closes the dialog; nothing is saved.
        builder.setNegativeButton("Batal", (dialog, which) -> {
            dialog.cancel();
        });
        builder.show();
    }

    /**
     * Draws cetak into a bitmap, scales it to pwd dots wide, converts it to raster bytes and wraps
     * their hex in an img tag on a left-aligned line.
     */
    public AsyncEscPosPrinter getAsyncEscPosPrinter(DeviceConnection printerConnection) {
        // cetak must have a non-zero size, or createBitmap throws.
        Bitmap b = Bitmap.createBitmap(cetak.getWidth(), cetak.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        cetak.draw(c);

        // pwd is set by goMm; at its initial 0, the scaling call throws.
        b = getResizedBitmap(b, pwd);
        // 203 dpi, pmm millimetres of printable width, and pcr characters per line.
        AsyncEscPosPrinter printer = new AsyncEscPosPrinter(printerConnection, 203, pmm, pcr);
        return printer.addTextToPrint(
                "[L]<img>" + PrinterTextParserImg.bytesToHexadecimalString(bitmapToBytes(b)) + "</img>" + '\n'
        );
    }

    // Builds a "GS v 0" raster image command header followed by room for the image data
    public static byte[] initImageCommand(int width, int height) {
        // Splits each size into a low byte (value mod 256) and a high byte (value / 256). For
        // example, a 576-dot-wide image is 72 bytes wide, giving 72 and 0, and 1000 rows give 232
        // and 3.
        int package_number = 256;
        int widthlen = width / package_number;
        int heightlen = height / package_number;
        int select = 48;
        // After the command bytes come the width in bytes and the height in rows, each with its
        // low byte first.
        final byte PRINTER_COMMAND_PRINT_IMG[] = {29, 118, (byte) select, 0, (byte) (width - widthlen * package_number), (byte) widthlen, (byte) (height - heightlen * package_number), (byte) (heightlen)};
        int offset = PRINTER_COMMAND_PRINT_IMG.length;
        // One byte per 8 pixels per row, plus the 8 header bytes.
        byte[] result = new byte[width * height + offset];
        System.arraycopy(PRINTER_COMMAND_PRINT_IMG, 0, result, 0, offset);
        return result;
    }

    /**
     * Packs the bitmap into one bit per pixel, 8 pixels per byte, row by row, after the command
     * header.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rounds up so a partial last group still gets a byte; a row 385 px wide needs 49 bytes.
        int render_width = (int) Math.ceil((double) width / 8);
        byte[] data = initImageCommand(render_width, height);
        // Starts writing after the 8 header bytes.
        int offset = 8;
        for (int i = 0; i < height; ++i) {
            // Steps across the row in groups of 8 pixels; each group becomes one byte.
            for (int k = 0; k < width; k = k + 8) {
                StringBuilder eightBits = new StringBuilder();
                for (int j = 0; j < 8; ++j) {
                    // Pixels past the right edge are padded as blank.
                    if (k + j < width) {
                        int pixelColor = bitmap.getPixel(k + j, i);
                        int red = Color.red(pixelColor);
                        int green = Color.green(pixelColor);
                        int blue = Color.blue(pixelColor);

                        // A pixel is left blank only when all three channels exceed 160; anything
                        // darker is printed.
                        if (red > 160 && green > 160 && blue > 160)
                            eightBits.append("0");        // If color is white, we don't print
                        else
                            eightBits.append("1");        // Otherwise, print
                    } else {
                        eightBits.append("0");
                    }
                }
                // The first pixel becomes the highest bit. For example, "10000001" parses to 129
                // and is stored as the byte -127.
                data[offset++] = (byte) Integer.parseInt(eightBits.toString(), 2);
            }
        }

        return data;
    }

    /**
     * Draws cetak into the same cache file that cnv uses, then opens PrintActivity. If the write
     * fails, PrintActivity is not started.
     */
    public void cus() {

        Bitmap b = Bitmap.createBitmap(cetak.getWidth(), cetak.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        cetak.draw(c);
        try {
            File cachePath = new File(getApplicationContext().getCacheDir(), "images");
            cachePath.mkdirs(); // don't forget to make the directory
            FileOutputStream stream = new FileOutputStream(cachePath + "/image.png"); // overwrites this image every time
            b.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
            Intent intent = new Intent(getApplicationContext(), PrintActivity.class);
            startActivity(intent);
        } catch (IOException ignored) {
        }
    }

    /**
     * Scales to newWidth and keeps the aspect ratio with a truncated height; 720 by 1000 scaled to
     * 384 wide gives 533 high. Returns the input unchanged when the width already matches.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth) {
        Bitmap bitmap = bm;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width != newWidth) {

            float ratio = ((float) newWidth) / width;
            int newHeight = (int) (height * ratio);
            bitmap = Bitmap.createScaledBitmap(
                    bitmap, newWidth, newHeight, true);
        }
        return bitmap;
    }

    /**
     * Body font for format 3, paired with enolT. The body font methods cover every text field
     * except tPom, which the methods ending in T style with optional bold. Formats 0, 1 and 2 use
     * hiji, hiji2 and hiji3; formats 3, 4 and 5 use enol, enol2 and enol3.
     */
    void enol() {
        // The typeface is read from assets again on each call.
        Typeface fon = Typeface.createFromAsset(getAssets(), "fonts/struk3.ttf");
        a1.setTypeface(fon);
        a2.setTypeface(fon);
        a3.setTypeface(fon);
        shift.setTypeface(fon);
        tAlamat.setTypeface(fon);
        tWaktu.setTypeface(fon);
        ePompa.setTypeface(fon);
        eStruk.setTypeface(fon);
        tJenis.setTypeface(fon);
        tHarga.setTypeface(fon);
        tBeli.setTypeface(fon);
        tLiter.setTypeface(fon);
        eOperator.setTypeface(fon);
        tPlat.setTypeface(fon);
        odo.setTypeface(fon);
        l0.setTypeface(fon);
        l1.setTypeface(fon);
        l2.setTypeface(fon);
        l3.setTypeface(fon);
        l4.setTypeface(fon);
        l5.setTypeface(fon);
        l6.setTypeface(fon);
        c2.setTypeface(fon);
        l12.setTypeface(fon);
        c12.setTypeface(fon);
        d1.setTypeface(fon);
        d2.setTypeface(fon);
        d3.setTypeface(fon);
        d4.setTypeface(fon);
        d5.setTypeface(fon);
        d6.setTypeface(fon);
        b1.setTypeface(fon);
        b3.setTypeface(fon);
        b5.setTypeface(fon);
        kredit.setTypeface(fon);
        l62.setTypeface(fon);
        x1.setTypeface(fon);
        x2.setTypeface(fon);
        y1.setTypeface(fon);
        y2.setTypeface(fon);
        y3.setTypeface(fon);
        y4.setTypeface(fon);
        z1.setTypeface(fon);
        z2.setTypeface(fon);
        z3.setTypeface(fon);
        z4.setTypeface(fon);
    }
    /**
     * Body font for format 0, applied at startup and by goFon choice 0.
     */
    void hiji() {
        Typeface fon = Typeface.createFromAsset(getAssets(), "fonts/struk.ttf");
        a1.setTypeface(fon);
        a2.setTypeface(fon);
        a3.setTypeface(fon);
        shift.setTypeface(fon);
        tAlamat.setTypeface(fon);
        tWaktu.setTypeface(fon);
        ePompa.setTypeface(fon);
        eStruk.setTypeface(fon);
        tJenis.setTypeface(fon);
        tHarga.setTypeface(fon);
        tBeli.setTypeface(fon);
        tLiter.setTypeface(fon);
        eOperator.setTypeface(fon);
        tPlat.setTypeface(fon);
        odo.setTypeface(fon);
        l0.setTypeface(fon);
        l1.setTypeface(fon);
        l2.setTypeface(fon);
        l3.setTypeface(fon);
        l4.setTypeface(fon);
        l5.setTypeface(fon);
        l6.setTypeface(fon);
        c2.setTypeface(fon);
        l12.setTypeface(fon);
        c12.setTypeface(fon);
        d1.setTypeface(fon);
        d2.setTypeface(fon);
        d3.setTypeface(fon);
        d4.setTypeface(fon);
        d5.setTypeface(fon);
        d6.setTypeface(fon);
        b1.setTypeface(fon);
        b3.setTypeface(fon);
        b5.setTypeface(fon);
        kredit.setTypeface(fon);
        l62.setTypeface(fon);
        x1.setTypeface(fon);
        x2.setTypeface(fon);
        y1.setTypeface(fon);
        y2.setTypeface(fon);
        y3.setTypeface(fon);
        y4.setTypeface(fon);
        z1.setTypeface(fon);
        z2.setTypeface(fon);
        z3.setTypeface(fon);
        z4.setTypeface(fon);
    }

    /**
     * Handles the cropper's result by turning the cropped image into black and white and saving it
     * as the logo.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with code 203 are handled; any others get only the super call.
        if (requestCode == CAMERA_PIC_REQUEST) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                // Decodes the cropped file from the path of the returned URI.
                Bitmap myBitmap = BitmapFactory.decodeFile(result.getUri().getPath());
                Mat src = new Mat();
                Utils.bitmapToMat(myBitmap, src);

                // Convert the image to grayscale
                Mat gray = new Mat();
                // bitmapToMat yields four channels, hence the RGBA-to-gray conversion.
                Imgproc.cvtColor(src, gray, Imgproc.COLOR_RGBA2GRAY);

                // Apply a binary threshold to the image
                Mat binary = new Mat();
                // With THRESH_OTSU, OpenCV chooses the cut-off itself, so the 0 passed is ignored;
                // every pixel ends up as 0 or 255.
                Imgproc.threshold(gray, binary, 0, 255, Imgproc.THRESH_OTSU);

                // Convert the image back to a Bitmap
                Utils.matToBitmap(binary, myBitmap);
                src.release();
                gray.release();
                binary.release();
                // The thresholded image was written back into the same bitmap object, so it keeps
                // the cropped size.
                SaveImage(myBitmap);
            }
        }
    }

    /**
     * Request code that onActivityResult checks for the crop result.
     */
    private static final int CAMERA_PIC_REQUEST = 203;

    /**
     * Opens the crop screen for the picked image; the result comes back through onActivityResult.
     */
    private void onPhotosReturned(Uri uri) {
        CropImage.activity(uri).setBorderLineColor(0x702E7D32).setGuidelinesColor(0x702E7D32).setBorderCornerColor(0x702E7D32).start(this);
    }

    /**
     * Replaces strukpom/<sLogo>.jpg in app-specific storage and shows it in the logo view. The
     * startup block and the logo switch read this same file. Any write error is swallowed, and the
     * old image stays.
     */
    private void SaveImage(Bitmap finalBitmap) {

        // App-specific external storage needs no storage permission on the platform versions this
        // code targets.
        File myDir = getExternalFilesDir(null);
        myDir = new File(myDir, "/strukpom");
        if (!myDir.exists()) {
            myDir.mkdirs();
        }
        String fname = sLogo + ".jpg";
        File file = new File(myDir, fname);
        if (file.exists()) file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            String qwe = myDir + "/" + fname;
            // The same cache flags as the startup load, so the new file is shown instead of a
            // cached copy.
            Glide.with(con).load(qwe).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(logo);
        } catch (Exception e) {
        }
    }

    /**
     * Captures shot and writes it as a PNG twice: once in app-specific storage and once in the
     * public Pictures/StrukPom folder.
     */
    void simpanImage() {
        Bitmap bitmap = Bitmap.createBitmap(shot.getWidth(),
                shot.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        shot.draw(canvas);
        Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        int mHour = c.get(Calendar.HOUR_OF_DAY);
        int mMinute = c.get(Calendar.MINUTE);
        int mSecond = c.get(Calendar.SECOND);
        // Each part is zero-padded and the hour is the 24-hour field, so different seconds give
        // different names. The delete below replaces only a file saved in the same second.
        String hsl = String.format(Locale.US, "%04d%02d%02d%02d%02d%02d", mYear, mMonth + 1, mDay, mHour, mMinute, mSecond);
        File myDir = getExternalFilesDir(null);
        myDir = new File(myDir, "/strukpom");
        if (!myDir.exists()) {
            myDir.mkdirs();
        }
        String fname = "format6" + "_" + hsl + ".png";
        File file = new File(myDir, fname);
        if (file.exists()) file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
        }

        // This public folder is not created here. The second write, and its toast, succeed only if
        // Pictures/StrukPom already exists and storage access allows writing there; failures are
        // silent.
        File shareDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File shareDirs = new File(shareDir + "/StrukPom");

        // Uses the same file name as the app-specific copy.
        File shareFail = new File(shareDirs, fname);
        try {
            FileOutputStream out = new FileOutputStream(shareFail);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            Toast.makeText(this, "Saved to Pictures/StrukPom..", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    /**
     * Sets the title size to it + btit/10 dp, converted to pixels, and shows the added part. For
     * example, btit 45 gives 15.33 + 4.5 = 19.83 dp and the label "4.5".
     */
    void setTt() {
        float l6s = it + btit / 10f;
        float dpHeightInPx = l6s * this.con.getResources().getDisplayMetrics().density;
        tPom.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        DecimalFormat df = new DecimalFormat("#.#");
        tt.setText(df.format(l6s - it));
    }

    /**
     * Sets the dotted text of d1 to d6 and gives every body field the base size it, converted to
     * pixels by density.
     */
    void awal() {

        d1.setText(getResources().getString(R.string.dot5));
        d2.setText(getResources().getString(R.string.dot5));
        d3.setText(getResources().getString(R.string.dot5));
        d4.setText(getResources().getString(R.string.dot5));
        d5.setText(getResources().getString(R.string.dot5));
        d6.setText(getResources().getString(R.string.dot5));

        float scale = this.con.getResources().getDisplayMetrics().density;
        // 15.33 dp at density 2.0 is 30.66 px. Sizes in pixel units are not rescaled by the system
        // font-size setting.
        float dpHeightInPx = it * scale;

        a1.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        a2.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        a3.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        shift.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        tAlamat.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        tWaktu.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        ePompa.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        eStruk.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        tJenis.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        tHarga.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        tBeli.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        tLiter.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        eOperator.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        tPlat.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        odo.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        l0.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        l1.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        l2.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        l3.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        l4.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        l5.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        l6.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        c2.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        l12.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        c12.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        b1.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        b3.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        b5.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        kredit.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        l62.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        x1.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        x2.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        y1.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        y2.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        y3.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        y4.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        z1.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        z2.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        z3.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        z4.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        d1.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        d2.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        d3.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        d4.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        d5.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
        d6.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpHeightInPx);
    }

    /**
     * Applies ibes as the horizontal text scale, this time including tPom.
     */
    void setBes() {
        // Does nothing unless the app's package name is exactly com.talralio.strukpom. setJar,
        // setJar2 and showPrinterList carry the same check.
        if (getApplicationContext().getPackageName().equals("com.talralio.strukpom")) {
            tPom.setTextScaleX(ibes);
            a1.setTextScaleX(ibes);
            a2.setTextScaleX(ibes);
            a3.setTextScaleX(ibes);
            shift.setTextScaleX(ibes);
            tAlamat.setTextScaleX(ibes);
            tWaktu.setTextScaleX(ibes);
            ePompa.setTextScaleX(ibes);
            eStruk.setTextScaleX(ibes);
            tJenis.setTextScaleX(ibes);
            tHarga.setTextScaleX(ibes);
            tBeli.setTextScaleX(ibes);
            tLiter.setTextScaleX(ibes);
            eOperator.setTextScaleX(ibes);
            tPlat.setTextScaleX(ibes);
            odo.setTextScaleX(ibes);
            l0.setTextScaleX(ibes);
            l1.setTextScaleX(ibes);
            l2.setTextScaleX(ibes);
            l3.setTextScaleX(ibes);
            l4.setTextScaleX(ibes);
            l5.setTextScaleX(ibes);
            l6.setTextScaleX(ibes);
            c2.setTextScaleX(ibes);
            l12.setTextScaleX(ibes);
            c12.setTextScaleX(ibes);
            b1.setTextScaleX(ibes);
            b3.setTextScaleX(ibes);
            b5.setTextScaleX(ibes);
            kredit.setTextScaleX(ibes);
            l62.setTextScaleX(ibes);
            d1.setTextScaleX(ibes);
            d2.setTextScaleX(ibes);
            d3.setTextScaleX(ibes);
            d4.setTextScaleX(ibes);
            d5.setTextScaleX(ibes);
            d6.setTextScaleX(ibes);
            x1.setTextScaleX(ibes);
            x2.setTextScaleX(ibes);
            y1.setTextScaleX(ibes);
            y2.setTextScaleX(ibes);
            y3.setTextScaleX(ibes);
            y4.setTextScaleX(ibes);
            z1.setTextScaleX(ibes);
            z2.setTextScaleX(ibes);
            z3.setTextScaleX(ibes);
            z4.setTextScaleX(ibes);


            DecimalFormat df = new DecimalFormat("#.##");
            // Shows 2 - ibes, so the bar's range of 1.0 down to 0.7 reads as 1 up to 1.3.
            tLb.setText(df.format(2.0 - ibes));
        }
    }

    /**
     * Gives the listed views and rows a top margin of ijar dp. The label shows ijar + 7, so the
     * bar's -6 to 4 dp reads 1 to 11, with 5.4 as the default.
     */
    void setJar() {
        if (getApplicationContext().getPackageName().equals("com.talralio.strukpom")) {
            // One params object is shared by many views. A new one is built on each call, because
            // changing a shared object later would change every view holding it.
            ViewGroup.LayoutParams lp;
            float scale = this.con.getResources().getDisplayMetrics().density;
            // Truncates toward zero; -1.6 dp at density 2.0 is -3.2, stored as -3 px.
            int dp = (int) (ijar * scale);
            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ((LinearLayout.LayoutParams) lp).setMargins(0, dp, 0, 0);

            // Views given lpm keep their own content width; badag2 below gets an equivalent object
            // of its own.
            ViewGroup.LayoutParams lpm = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ((LinearLayout.LayoutParams) lpm).setMargins(0, dp, 0, 0);

            tAlamat.setLayoutParams(lp);
            j1.setLayoutParams(lp);
            j2.setLayoutParams(lp);
            d1.setLayoutParams(lp);
            lpompa.setLayoutParams(lp);
            l3.setLayoutParams(lp);
            l5.setLayoutParams(lpm);
            l4.setLayoutParams(lp);
            l6.setLayoutParams(lpm);
            tJenis.setLayoutParams(lp);
            tHarga.setLayoutParams(lp);
            tLiter.setLayoutParams(lp);
            tBeli.setLayoutParams(lp);
            tukang.setLayoutParams(lp);
            d2.setLayoutParams(lp);
            l2.setLayoutParams(lp);
            c2.setLayoutParams(lp);
            l12.setLayoutParams(lp);
            c12.setLayoutParams(lp);
            d3.setLayoutParams(lp);
            nopol.setLayoutParams(lp);
            hp.setLayoutParams(lp);
            d4.setLayoutParams(lp);
            b5.setLayoutParams(lp);
            kredit.setLayoutParams(lp);
            d5.setLayoutParams(lp);
            d6.setLayoutParams(lp);
            x1.setLayoutParams(lp);
            x2.setLayoutParams(lp);
            y1.setLayoutParams(lpm);
            y2.setLayoutParams(lpm);
            y3.setLayoutParams(lpm);
            y4.setLayoutParams(lpm);
            z1.setLayoutParams(lp);
            z2.setLayoutParams(lp);
            z3.setLayoutParams(lp);
            z4.setLayoutParams(lp);
            ViewGroup.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ((LinearLayout.LayoutParams) lp2).setMargins(0, dp, 0, 0);
            badag2.setLayoutParams(lp2);

            DecimalFormat df = new DecimalFormat("#.##");
            tLj1.setText(df.format(ijar + 7.0));
        }
    }

    /**
     * Adds ijar2 dp between the lines of the multi-line fields, with a multiplier of 1.
     */
    void setJar2() {
        if (getApplicationContext().getPackageName().equals("com.talralio.strukpom")) {
            // applyDimension converts the dp value to pixels for the current display.
            float spacingInPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ijar2, getResources().getDisplayMetrics());
            tPom.setLineSpacing(spacingInPixels, 1);
            tAlamat.setLineSpacing(spacingInPixels, 1);
            b5.setLineSpacing(spacingInPixels, 1);
            l2.setLineSpacing(spacingInPixels, 1);
            l12.setLineSpacing(spacingInPixels, 1);
            b3.setLineSpacing(spacingInPixels, 1);
            odo.setLineSpacing(spacingInPixels, 1);
            x1.setLineSpacing(spacingInPixels, 1);
            x2.setLineSpacing(spacingInPixels, 1);

            DecimalFormat df = new DecimalFormat("#.##");
            // The label shows ijar2 / 2.2 + 2: -2.2 reads 1, the default 2.2 reads 3, and 9.8
            // reads about 6.45.
            tLj2.setText(df.format(ijar2 / 2.2 + 2.0));
        }
    }

    /**
     * Any granted Bluetooth request re-runs the check, which either asks for the next missing
     * permission or calls the stored callback. A denial stops the chain.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each request asks for one permission, so checking the first result is enough.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case PERMISSION_BLUETOOTH:
                case PERMISSION_BLUETOOTH_ADMIN:
                case PERMISSION_BLUETOOTH_CONNECT:
                case PERMISSION_BLUETOOTH_SCAN:
                    this.checkBluetoothPermissions(this.onBluetoothPermissionsGranted);
                    break;
            }
        }
    }

    /**
     * Final callback of the permission chain. Its body is empty, so being granted has no further
     * effect here.
     */
    void permisi() {
    }

    /**
     * Asks for at most one permission per call. Before Android 12 it asks for BLUETOOTH, then
     * BLUETOOTH_ADMIN; from Android 12 on, BLUETOOTH_CONNECT, then BLUETOOTH_SCAN. Each grant
     * returns through onRequestPermissionsResult, and only when none is missing does it run the
     * callback.
     */
    public void checkBluetoothPermissions(OnBluetoothPermissionsGranted onBluetoothPermissionsGranted) {
        this.onBluetoothPermissionsGranted = onBluetoothPermissionsGranted;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.BLUETOOTH
            }, PERMISSION_BLUETOOTH);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.BLUETOOTH_ADMIN
            }, PERMISSION_BLUETOOTH_ADMIN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.BLUETOOTH_CONNECT
            }, PERMISSION_BLUETOOTH_CONNECT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.BLUETOOTH_SCAN
            }, PERMISSION_BLUETOOTH_SCAN);
        } else {
            this.onBluetoothPermissionsGranted.onPermissionsGranted();
        }
    }

    /**
     * Lists paired printers behind a "Default printer" entry and prints to the chosen one. When
     * the list is null, no dialog appears.
     */
    public void browseBluetoothDevice() {
        final BluetoothConnection[] bluetoothDevicesList = (new BluetoothPrintersConnections()).getList();

        if (bluetoothDevicesList != null) {
            String[] items = new String[bluetoothDevicesList.length + 1];
            items[0] = "Default printer";
            int i = 0;
            for (BluetoothConnection device : bluetoothDevicesList) {
                // The pre-increment fills from index 1 and leaves 0 for the default entry, so item
                // n is device n - 1.
                items[++i] = device.getDevice().getName();
            }

            MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(con);
            alertDialog.setTitle("Bluetooth printer selection");
            alertDialog.setItems(items,
                    (dialogInterface, which) -> {
                        // Entry 0 is the default and gives null; any other entry maps to device
                        // which - 1.
                        int index = which - 1;
                        if (index == -1) {
                            this.selectedDevice = null;
                        } else {
                            this.selectedDevice = bluetoothDevicesList[index];
                        }
                        // The print job is built from cetak before execute runs, with
                        // selectedDevice or null as the connection.
                        new AsyncBluetoothEscPosPrint(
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
                        )
                                .execute(this.getAsyncEscPosPrinter(selectedDevice));
                    }
            );

            AlertDialog alert = alertDialog.create();
            // Touching outside the list does not close it.
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        }
    }

    /**
     * Finds the first connected USB printer, registers usbReceiver and asks the system for
     * permission. Printing happens in usbReceiver once the answer arrives.
     */
    public void printUsb() {
        UsbConnection usbConnection = UsbPrintersConnections.selectFirstConnected(this);
        UsbManager usbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);

        // With no printer found, the method returns before registering the receiver.
        if (usbConnection == null || usbManager == null) {
            new MaterialAlertDialogBuilder(con)
                    .setTitle("USB Connection")
                    .setMessage("No USB printer found.")
                    .show();
            return;
        }

        // setPackage keeps the broadcast inside this app. From Android 12 on, the intent must be
        // FLAG_MUTABLE so the system can add the device and grant extras that the receiver reads.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        ContextCompat.registerReceiver(con, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // The user's answer comes back as the broadcast handled by usbReceiver.
        usbManager.requestPermission(usbConnection.getDevice(), permissionIntent);
    }

    /**
     * Picks a theme colour from the stored setting, then lets Printama show its printer list. A
     * message containing "failed" is shown as a toast; anything else starts printPrintama.
     */
    private void showPrinterList() {
        if (getApplicationContext().getPackageName().equals("com.talralio.strukpom")) {
            int t = R.color.nav2;
            // A stored theme of "1" selects nav; any other value keeps nav2.
            if (sharedPrefManager.getSpTheme().equals("1")) {
                t = R.color.nav;
            }
            Printama.showPrinterList(this, t, message -> {
                if (!message.contains("failed")) {
                    printPrintama();
                } else {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    /**
     * Captures cetak, scales it to pwd dots and sends it through Printama with the paper settings
     * from goMm. Connection errors come back through showToast.
     */
    public void printPrintama() {
        Bitmap b = Bitmap.createBitmap(cetak.getWidth(), cetak.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        cetak.draw(c);
        Bitmap resized = getResizedBitmap(b, pwd);
        Printama.with(this, this).connect(
                p -> {
                    p.setLebar(pmm, pcr, pwd);
                    p.printImage(resized);
                    // Feeds two blank lines after the image, then closes the connection.
                    p.addNewLine(2);
                    p.close();
                },
                this::showToast
        );
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns sBayar - sBeli, formatted like rupiah, with both trimmed first. With a two-decimal
     * currency pattern, a zero difference gives "0", which onCreate tests for.
     */
    String setKembalian() {
        double ky = Double.parseDouble(this.sBayar.trim()) - Double.parseDouble(this.sBeli.trim());
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getCurrencyInstance();
        DecimalFormatSymbols formatRp = new DecimalFormatSymbols();
        formatRp.setCurrencySymbol("");
        formatRp.setMonetaryDecimalSeparator(',');
        formatRp.setGroupingSeparator('.');
        formatter.setDecimalFormatSymbols(formatRp);
        String s = formatter.format(ky);
        return s.replaceAll(",00$", "");
    }

    /**
     * Single-method callback, so checkBluetoothPermissions can take a method reference such as
     * this::permisi.
     */
    public interface OnBluetoothPermissionsGranted {
        void onPermissionsGranted();
    }

    /**
     * Binds every view field to the layout. It must run after setContentView, and it overwrites
     * the static fields for each new instance.
     */
    void initV() {
        adContainerView = findViewById(R.id.ad_view_container);
        nopol = findViewById(R.id.nopol);
        tukang = findViewById(R.id.tukang);
        hp = findViewById(R.id.hp);
        lhandap = findViewById(R.id.lhandap);
        lg = findViewById(R.id.lg);
        badag2 = findViewById(R.id.badag2);
        l62 = findViewById(R.id.l62);
        b_back = findViewById(R.id.back);
        b_print = findViewById(R.id.print);
        b_share = findViewById(R.id.share);
        b_save = findViewById(R.id.save);
        b_store = findViewById(R.id.store);
        tLb = findViewById(R.id.tlB);
        tLj1 = findViewById(R.id.tlj1);
        tLj2 = findViewById(R.id.tlj2);
        iKurang = findViewById(R.id.kurang);
        iTambah = findViewById(R.id.tambah);
        ut = findViewById(R.id.ut);
        bes = findViewById(R.id.bes);
        jar = findViewById(R.id.jar);
        jar2 = findViewById(R.id.jar2);
        uk = findViewById(R.id.uk);
        logo = findViewById(R.id.logo);
        kredit = findViewById(R.id.kredit);
        hapus = findViewById(R.id.hapus);
        j1 = findViewById(R.id.j1);
        j2 = findViewById(R.id.j2);
        lpompa = findViewById(R.id.lpompa);
        lbok = findViewById(R.id.bok);
        lkaret = findViewById(R.id.karet);
        shot = findViewById(R.id.shot);
        cetak = findViewById(R.id.cetak);
        a1 = findViewById(R.id.a1);
        a2 = findViewById(R.id.a2);
        a3 = findViewById(R.id.a3);
        shift = findViewById(R.id.shift);
        tPom = findViewById(R.id.pom);
        tAlamat = findViewById(R.id.alamat);
        tWaktu = findViewById(R.id.waktu);
        tJenis = findViewById(R.id.jenis);
        tHarga = findViewById(R.id.harga);
        tBeli = findViewById(R.id.beli);
        tLiter = findViewById(R.id.liter);
        tPlat = findViewById(R.id.plat);
        odo = findViewById(R.id.odo);
        l0 = findViewById(R.id.l0);
        l1 = findViewById(R.id.l1);
        l2 = findViewById(R.id.l2);
        l3 = findViewById(R.id.l3);
        l4 = findViewById(R.id.l4);
        l5 = findViewById(R.id.l5);
        l6 = findViewById(R.id.l6);
        c2 = findViewById(R.id.c2);
        b1 = findViewById(R.id.b1);
        b3 = findViewById(R.id.b3);
        b5 = findViewById(R.id.b5);
        ePompa = findViewById(R.id.pompa);
        eStruk = findViewById(R.id.struk);
        eOperator = findViewById(R.id.operator);
        l12 = findViewById(R.id.l12);
        c12 = findViewById(R.id.c12);
        d1 = findViewById(R.id.d1);
        d2 = findViewById(R.id.d2);
        d3 = findViewById(R.id.d3);
        d4 = findViewById(R.id.d4);
        d5 = findViewById(R.id.d5);
        d6 = findViewById(R.id.d6);

        logo_b = findViewById(R.id.logo_b);
        nopol_b = findViewById(R.id.nopol_b);
        lpompa = findViewById(R.id.lpompa);
        odo_b = findViewById(R.id.odo_b);
        center_b = findViewById(R.id.center_b);
        tes = findViewById(R.id.tes);
        title_b = findViewById(R.id.title_b);
        kem_b = findViewById(R.id.kem_b);

        bold_b = findViewById(R.id.bold_b);
        tnw = findViewById(R.id.tnw);
        lt = findViewById(R.id.lt);
        st = findViewById(R.id.st);
        tt = findViewById(R.id.tt);

        x1 = findViewById(R.id.x1);
        x2 = findViewById(R.id.x2);
        y1 = findViewById(R.id.y1);
        y2 = findViewById(R.id.y2);
        y3 = findViewById(R.id.y3);
        y4 = findViewById(R.id.y4);
        z1 = findViewById(R.id.z1);
        z2 = findViewById(R.id.z2);
        z3 = findViewById(R.id.z3);
        z4 = findViewById(R.id.z4);
    }
    /**
     * Lets the user pick one of six bundled formats or another font. Choices 0 to 5 store fn and
     * set the title and body fonts together. The last entry opens FontActivity with "a" = "11" and
     * leaves fn unchanged here.
     */
    void goFon() {
        String[] items = {"Format 2", "Format 2 - Strip", "Format 2 - Dot", "Format 3", "Format 3 - Strip", "Format 3 - Dot", "Lainnya"};
        Integer[] imageId = {R.drawable.ic_font, R.drawable.ic_font, R.drawable.ic_font, R.drawable.ic_font, R.drawable.ic_font, R.drawable.ic_font, R.drawable.ic_cari};

        ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(con, items, imageId);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(con);
        builder.setTitle("Pilih Font");
        builder.setAdapter(adapter, (dialog, which) -> {
            if (which == 0) {
                fn = which;
                hijiT();
                hiji();
            } else if (which == 1) {
                fn = which;
                hijiT2();
                hiji2();
            } else if (which == 2) {
                fn = which;
                hijiT3();
                hiji3();
            } else if (which == 3) {
                fn = which;
                enolT();
                enol();
            } else if (which == 4) {
                fn = which;
                enolT2();
                enol2();
            } else if (which == 5) {
                fn = which;
                enolT3();
                enol3();
            } else {
                Intent intent = new Intent(con, FontActivity.class);
                intent.putExtra("a", "11");
                startActivity(intent);
            }
        });
        builder.show();
    }

    /**
     * Title font for format 3 (struk3.ttf), bold when the static flag is set. The other title
     * methods differ only in their asset file.
     */
    void enolT() {
        Typeface fon = Typeface.createFromAsset(getAssets(), "fonts/struk3.ttf");
        if (bold) {
            tPom.setTypeface(fon, Typeface.BOLD);
        } else {
            tPom.setTypeface(fon);
        }
    }

    /**
     * Title font for format 0 (struk.ttf), applied at startup.
     */
    void hijiT() {
        Typeface fon = Typeface.createFromAsset(getAssets(), "fonts/struk.ttf");
        if (bold) {
            tPom.setTypeface(fon, Typeface.BOLD);
        } else {
            tPom.setTypeface(fon);
        }
    }

    /**
     * Static, so it can run without an instance. It styles the latest instance's tPom with the
     * cfile font and does nothing when that file is missing.
     */
    public static void tiluT() {
        if (cfile.exists()) {
            Typeface fon = Typeface.createFromFile(cfile);
            if (bold) {
                tPom.setTypeface(fon, Typeface.BOLD);
            } else {
                tPom.setTypeface(fon);
            }
        }
    }

    /**
     * Static body-font counterpart of tiluT; it applies the cfile font to every field except tPom.
     */
    public static void tilu() {
        if (cfile.exists()) {
            Typeface fon = Typeface.createFromFile(cfile);
            a1.setTypeface(fon);
            a2.setTypeface(fon);
            a3.setTypeface(fon);
            shift.setTypeface(fon);
            tAlamat.setTypeface(fon);
            tWaktu.setTypeface(fon);
            ePompa.setTypeface(fon);
            eStruk.setTypeface(fon);
            tJenis.setTypeface(fon);
            tHarga.setTypeface(fon);
            tBeli.setTypeface(fon);
            tLiter.setTypeface(fon);
            eOperator.setTypeface(fon);
            tPlat.setTypeface(fon);
            odo.setTypeface(fon);
            l0.setTypeface(fon);
            l1.setTypeface(fon);
            l2.setTypeface(fon);
            l3.setTypeface(fon);
            l4.setTypeface(fon);
            l5.setTypeface(fon);
            l6.setTypeface(fon);
            c2.setTypeface(fon);
            l12.setTypeface(fon);
            c12.setTypeface(fon);
            d1.setTypeface(fon);
            d2.setTypeface(fon);
            d3.setTypeface(fon);
            d4.setTypeface(fon);
            d5.setTypeface(fon);
            d6.setTypeface(fon);
            b1.setTypeface(fon);
            b3.setTypeface(fon);
            b5.setTypeface(fon);
            kredit.setTypeface(fon);
            l62.setTypeface(fon);
            x1.setTypeface(fon);
            x2.setTypeface(fon);
            y1.setTypeface(fon);
            y2.setTypeface(fon);
            y3.setTypeface(fon);
            y4.setTypeface(fon);
            z1.setTypeface(fon);
            z2.setTypeface(fon);
            z3.setTypeface(fon);
            z4.setTypeface(fon);
        }
    }

    /**
     * Title font for format 4 (enol.ttf).
     */
    void enolT2() {
        Typeface fon = Typeface.createFromAsset(getAssets(), "fonts/enol.ttf");
        if (bold) {
            tPom.setTypeface(fon, Typeface.BOLD);
        } else {
            tPom.setTypeface(fon);
        }
    }

    /**
     * Title font for format 1 (enol2.ttf).
     */
    void hijiT2() {
        Typeface fon = Typeface.createFromAsset(getAssets(), "fonts/enol2.ttf");
        if (bold) {
            tPom.setTypeface(fon, Typeface.BOLD);
        } else {
            tPom.setTypeface(fon);
        }
    }

    /**
     * Title font for format 5 (titik2.ttf).
     */
    void enolT3() {
        Typeface fon = Typeface.createFromAsset(getAssets(), "fonts/titik2.ttf");
        if (bold) {
            tPom.setTypeface(fon, Typeface.BOLD);
        } else {
            tPom.setTypeface(fon);
        }
    }

    /**
     * Title font for format 2 (titik.ttf).
     */
    void hijiT3() {
        Typeface fon = Typeface.createFromAsset(getAssets(), "fonts/titik.ttf");
        if (bold) {
            tPom.setTypeface(fon, Typeface.BOLD);
        } else {
            tPom.setTypeface(fon);
        }
    }

    /**
     * Body font for format 4, paired with enolT2.
     */
    void enol2() {
        Typeface fon = Typeface.createFromAsset(getAssets(), "fonts/enol.ttf");
        a1.setTypeface(fon);
        a2.setTypeface(fon);
        a3.setTypeface(fon);
        shift.setTypeface(fon);
        tAlamat.setTypeface(fon);
        tWaktu.setTypeface(fon);
        ePompa.setTypeface(fon);
        eStruk.setTypeface(fon);
        tJenis.setTypeface(fon);
        tHarga.setTypeface(fon);
        tBeli.setTypeface(fon);
        tLiter.setTypeface(fon);
        eOperator.setTypeface(fon);
        tPlat.setTypeface(fon);
        odo.setTypeface(fon);
        l0.setTypeface(fon);
        l1.setTypeface(fon);
        l2.setTypeface(fon);
        l3.setTypeface(fon);
        l4.setTypeface(fon);
        l5.setTypeface(fon);
        l6.setTypeface(fon);
        c2.setTypeface(fon);
        l12.setTypeface(fon);
        c12.setTypeface(fon);
        d1.setTypeface(fon);
        d2.setTypeface(fon);
        d3.setTypeface(fon);
        d4.setTypeface(fon);
        d5.setTypeface(fon);
        d6.setTypeface(fon);
        b1.setTypeface(fon);
        b3.setTypeface(fon);
        b5.setTypeface(fon);
        kredit.setTypeface(fon);
        l62.setTypeface(fon);
        x1.setTypeface(fon);
        x2.setTypeface(fon);
        y1.setTypeface(fon);
        y2.setTypeface(fon);
        y3.setTypeface(fon);
        y4.setTypeface(fon);
        z1.setTypeface(fon);
        z2.setTypeface(fon);
        z3.setTypeface(fon);
        z4.setTypeface(fon);
    }

    /**
     * Body font for format 1, paired with hijiT2.
     */
    void hiji2() {
        Typeface fon = Typeface.createFromAsset(getAssets(), "fonts/enol2.ttf");
        a1.setTypeface(fon);
        a2.setTypeface(fon);
        a3.setTypeface(fon);
        shift.setTypeface(fon);
        tAlamat.setTypeface(fon);
        tWaktu.setTypeface(fon);
        ePompa.setTypeface(fon);
        eStruk.setTypeface(fon);
        tJenis.setTypeface(fon);
        tHarga.setTypeface(fon);
        tBeli.setTypeface(fon);
        tLiter.setTypeface(fon);
        eOperator.setTypeface(fon);
        tPlat.setTypeface(fon);
        odo.setTypeface(fon);
        l0.setTypeface(fon);
        l1.setTypeface(fon);
        l2.setTypeface(fon);
        l3.setTypeface(fon);
        l4.setTypeface(fon);
        l5.setTypeface(fon);
        l6.setTypeface(fon);
        c2.setTypeface(fon);
        l12.setTypeface(fon);
        c12.setTypeface(fon);
        d1.setTypeface(fon);
        d2.setTypeface(fon);
        d3.setTypeface(fon);
        d4.setTypeface(fon);
        d5.setTypeface(fon);
        d6.setTypeface(fon);
        b1.setTypeface(fon);
        b3.setTypeface(fon);
        b5.setTypeface(fon);
        kredit.setTypeface(fon);
        l62.setTypeface(fon);
        x1.setTypeface(fon);
        x2.setTypeface(fon);
        y1.setTypeface(fon);
        y2.setTypeface(fon);
        y3.setTypeface(fon);
        y4.setTypeface(fon);
        z1.setTypeface(fon);
        z2.setTypeface(fon);
        z3.setTypeface(fon);
        z4.setTypeface(fon);
    }

    /**
     * Body font for format 5, paired with enolT3.
     */
    void enol3() {
        Typeface fon = Typeface.createFromAsset(getAssets(), "fonts/titik2.ttf");
        a1.setTypeface(fon);
        a2.setTypeface(fon);
        a3.setTypeface(fon);
        shift.setTypeface(fon);
        tAlamat.setTypeface(fon);
        tWaktu.setTypeface(fon);
        ePompa.setTypeface(fon);
        eStruk.setTypeface(fon);
        tJenis.setTypeface(fon);
        tHarga.setTypeface(fon);
        tBeli.setTypeface(fon);
        tLiter.setTypeface(fon);
        eOperator.setTypeface(fon);
        tPlat.setTypeface(fon);
        odo.setTypeface(fon);
        l0.setTypeface(fon);
        l1.setTypeface(fon);
        l2.setTypeface(fon);
        l3.setTypeface(fon);
        l4.setTypeface(fon);
        l5.setTypeface(fon);
        l6.setTypeface(fon);
        c2.setTypeface(fon);
        l12.setTypeface(fon);
        c12.setTypeface(fon);
        d1.setTypeface(fon);
        d2.setTypeface(fon);
        d3.setTypeface(fon);
        d4.setTypeface(fon);
        d5.setTypeface(fon);
        d6.setTypeface(fon);
        b1.setTypeface(fon);
        b3.setTypeface(fon);
        b5.setTypeface(fon);
        kredit.setTypeface(fon);
        l62.setTypeface(fon);
        x1.setTypeface(fon);
        x2.setTypeface(fon);
        y1.setTypeface(fon);
        y2.setTypeface(fon);
        y3.setTypeface(fon);
        y4.setTypeface(fon);
        z1.setTypeface(fon);
        z2.setTypeface(fon);
        z3.setTypeface(fon);
        z4.setTypeface(fon);
    }

    /**
     * Body font for format 2, paired with hijiT3.
     */
    void hiji3() {
        Typeface fon = Typeface.createFromAsset(getAssets(), "fonts/titik.ttf");
        a1.setTypeface(fon);
        a2.setTypeface(fon);
        a3.setTypeface(fon);
        shift.setTypeface(fon);
        tAlamat.setTypeface(fon);
        tWaktu.setTypeface(fon);
        ePompa.setTypeface(fon);
        eStruk.setTypeface(fon);
        tJenis.setTypeface(fon);
        tHarga.setTypeface(fon);
        tBeli.setTypeface(fon);
        tLiter.setTypeface(fon);
        eOperator.setTypeface(fon);
        tPlat.setTypeface(fon);
        odo.setTypeface(fon);
        l0.setTypeface(fon);
        l1.setTypeface(fon);
        l2.setTypeface(fon);
        l3.setTypeface(fon);
        l4.setTypeface(fon);
        l5.setTypeface(fon);
        l6.setTypeface(fon);
        c2.setTypeface(fon);
        l12.setTypeface(fon);
        c12.setTypeface(fon);
        d1.setTypeface(fon);
        d2.setTypeface(fon);
        d3.setTypeface(fon);
        d4.setTypeface(fon);
        d5.setTypeface(fon);
        d6.setTypeface(fon);
        b1.setTypeface(fon);
        b3.setTypeface(fon);
        b5.setTypeface(fon);
        kredit.setTypeface(fon);
        l62.setTypeface(fon);
        x1.setTypeface(fon);
        x2.setTypeface(fon);
        y1.setTypeface(fon);
        y2.setTypeface(fon);
        y3.setTypeface(fon);
        y4.setTypeface(fon);
        z1.setTypeface(fon);
        z2.setTypeface(fon);
        z3.setTypeface(fon);
        z4.setTypeface(fon);
    }
}
