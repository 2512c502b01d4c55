/*
 * Lets the user edit a fuel-pump receipt on screen and print it on a thermal printer over
 * Bluetooth, LAN/Wi-Fi or USB. onCreate binds the views, restores the layout settings kept as
 * object 6 of the JSON array in shared preferences, and, when the launching intent carries a
 * transaction, fills the fields and works out the derived amounts. The print button first fixes
 * the paper width fields, and only then can a transport be chosen. Most transports send ESC/POS
 * markup built by getAsyncEscPosPrinter, while the first Bluetooth choice sends the same lines
 * through Printama's direct calls. A logo picked from the gallery is cropped, turned black and
 * white, saved as a JPEG and drawn from its view at print time. Watching a rewarded ad removes the
 * watermark line until the activity is created again.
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
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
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
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;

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
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Acts as the click listener for the watermark button and as the listener for both logo seek bars.
 * onClick tells its sources apart by view id, and onStopTrackingTouch tells them apart by seek bar
 * identity.
 */
public class Print12Activity extends AppCompatActivity
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Request codes for the one-permission-at-a-time chain in checkBluetoothPermissions.
     * onRequestPermissionsResult treats codes 1 to 4 alike, so their values only need to stay
     * distinct from other request codes this activity uses.
     */
    public static final int PERMISSION_BLUETOOTH = 1;
    public static final int PERMISSION_BLUETOOTH_ADMIN = 2;
    public static final int PERMISSION_BLUETOOTH_CONNECT = 3;
    public static final int PERMISSION_BLUETOOTH_SCAN = 4;
    /**
     * Action of the broadcast that the USB permission PendingIntent sends back. Both the
     * PendingIntent in printUsb and the receiver filter use this same string, so they must stay
     * equal.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * These three are static, so each one holds the view from whichever instance ran initV last.
     */
    public static EditText b5;
    public static EditText tAlamat;
    public static EditText tPom;
    EditText a1;
    EditText a2;
    EditText a3;
    private FrameLayout adContainerView;
    SwitchCompat atas_b;
    EditText b1;
    EditText b3;
    ImageButton b_back;
    ImageButton b_print;
    ImageButton b_store;
    LinearLayout badag2;
    EditText c12;
    EditText c2;
    LinearLayout cetak;
    Context con;
    EditText d1;
    EditText d2;
    EditText d3;
    EditText d4;
    EditText d5;
    EditText d6;
    EditText eOperator;
    EditText ePompa;
    EditText eStruk;
    SwitchCompat footer_b;
    LinearLayout gj;
    MaterialButton hapus;
    LinearLayout hp;
    LinearLayout j1;
    LinearLayout j2;
    SwitchCompat kem_b;
    TextView kredit;
    EditText l0;
    EditText l1;
    EditText l12;
    EditText l2;
    EditText l3;
    EditText l4;
    EditText l5;
    EditText l6;
    TextView l62;
    LinearLayout lbok;
    SwitchCompat lebar_b;
    LinearLayout lg;
    LinearLayout lhandap;
    LinearLayout lkaret;
    /**
     * Non-cancelable "loading ad" dialog. It is shown when the user agrees to watch the ad, and
     * only the rewarded-ad load callbacks dismiss it.
     */
    public AlertDialog loading;
    ImageView logo;
    SwitchCompat logo_b;
    /**
     * Layout params shared by every logo size and alignment change. Width, height and gravity
     * therefore build up in one object, and each setLayoutParams call applies all three together.
     */
    LinearLayout.LayoutParams lpl;
    LinearLayout lpompa;
    LinearLayout lt;
    private Activity mActivity;
    LinearLayout nopol;
    SwitchCompat nopol_b;
    EditText odo;
    SwitchCompat odo_b;
    /**
     * Kept so that onRequestPermissionsResult can restart the permission chain with the same
     * callback after each single grant.
     */
    public OnBluetoothPermissionsGranted onBluetoothPermissionsGranted;
    /**
     * Paper geometry that both print paths read. Only the print button sets these fields, choosing
     * 72 mm, 48 columns and 576 dots or 48 mm, 32 columns and 384 dots. Until then they stay zero.
     */
    int printColumns;
    float printMillimeters;
    int printWidthDots;
    private RewardedAd rewardedAd;
    /**
     * Transaction values copied from the intent extras. They stay null unless the intent carries a
     * "waktu" extra.
     */
    String sBeli;
    String sHarga;
    String sJenis;
    String sLiter;
    String sNo;
    String sOdo;
    String sPlat;
    String sSubsidi;
    String sWaktu;
    /**
     * Printer chosen in browseBluetoothDevice. Null stands for the "Default printer" entry and is
     * passed on as the connection as it is.
     */
    private BluetoothConnection selectedDevice;
    SharedPrefManager sharedPrefManager;
    EditText shift;
    LinearLayout shot;
    EditText tBeli;
    TextView tBig;
    EditText tHarga;
    EditText tJenis;
    EditText tLiter;
    EditText tPlat;
    EditText tWaktu;
    LinearLayout tukang;
    private SeekBar logoSizeSeekBar;
    SeekBar logoAlignSeekBar;
    EditText x1;
    EditText x2;
    EditText y1;
    EditText y2;
    EditText y3;
    EditText y4;
    EditText z1;
    EditText z2;
    EditText z3;
    EditText z4;
    /**
     * Toggle state for the lbok panel. Each tap on lkaret flips this flag and the panel's
     * visibility together.
     */
    boolean karet = false;
    /**
     * Starts as "0" so the change amount has a number to parse. An intent extra replaces it.
     */
    String sBayar = "0";
    /**
     * Base name of the logo file. The logo is saved and loaded as <external files
     * dir>/strukpom/logo_7.jpg.
     */
    String sLogo = "logo_7";
    /**
     * Logo width in dp, stored under "logo". The default 138 equals the size seek bar's starting
     * progress. 310 means full width, and a value below 50 set by dragging is raised to 50.
     */
    int esek = 138;
    /**
     * Becomes true once the rewarded ad pays out, and then both print paths skip the watermark
     * line. It is never saved, and onCreate resets it to false.
     */
    boolean sudah = false;
    /**
     * Title style: 0 is Big, 1 is Tall, and any other value is Bold. The default 2 gives Bold.
     * goFon sets it from the list position, and it is persisted under "tipe".
     */
    int tipe = 2;
    /**
     * Set in goJa when "Rapat" is chosen. Only printPrintama reads it.
     */
    boolean rapat = false;
    /**
     * Registered as a field initialiser so the launcher exists before the activity starts, which
     * registerForActivityResult requires. A null uri means the picker was closed without a choice.
     */
    ActivityResultLauncher<PickVisualMediaRequest> launcher = registerForActivityResult(
            new ActivityResultContracts.PickVisualMedia(), uri -> {
                if (uri == null) {
                    Toast.makeText(con, "No image Selected", Toast.LENGTH_SHORT).show();
                } else {
                    onPhotosReturned(uri);
                }
            });

    /**
     * The receiver is registered only while a USB permission request is pending. Unregistering a
     * receiver that is not registered throws IllegalArgumentException, which is ignored here.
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
     * Handles the answer to printUsb's permission request. If permission was granted, it builds a
     * printer from the current field values and prints on the device named in the broadcast. Print
     * errors are only logged.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (Print12Activity.ACTION_USB_PERMISSION.equals(intent.getAction())) {
                // Unregistering first means one permission request leads to at most one print. A
                // later printUsb call registers the receiver again.
                context.unregisterReceiver(this);
                synchronized (this) {
                    UsbManager usbManager = (UsbManager) Print12Activity.this.getSystemService(Context.USB_SERVICE);
                    // "device" and "permission" are the extra keys UsbManager uses for the device
                    // and for the granted flag in a permission broadcast.
                    UsbDevice usbDevice = intent.getParcelableExtra("device");
                    if (intent.getBooleanExtra("permission", false) && usbManager != null && usbDevice != null) {
                        new AsyncUsbEscPosPrint(context, new AsyncEscPosPrint.OnPrintFinished() {
                            public void onError(AsyncEscPosPrinter asyncUsbEscPosPrinter, int codeException) {
                                Log.e("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : An error occurred !");
                            }

                            public void onSuccess(AsyncEscPosPrinter asyncUsbEscPosPrinter) {
                                Log.i("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : Print is finished !");
                            }
                        }).execute(new AsyncEscPosPrinter[]{Print12Activity.this.getAsyncEscPosPrinter(new UsbConnection(usbManager, usbDevice))});
                    }
                }
            }
        }
    };

    /**
     * The order of steps matters. setContentView must come before initV so that findViewById finds
     * the views. Settings are restored before enol and awal, so awal's text sizes replace any
     * restored sizes, but tPom is not among awal's views, so the title style set by refon
     * survives.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_print12);
        initV();
        this.mActivity = this;
        this.con = this;
        // Loads OpenCV's native code. The Mat and Imgproc calls in onActivityResult depend on it.
        OpenCVLoader.initLocal();
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setCancelable(false);
        builder.setMessage("Memuat iklan...");
        this.loading = builder.create();
        MobileAds.initialize(this, initializationStatus -> {
        });
        // Posted so the banner is created only after the container is attached to the window.
        this.adContainerView.post(this::loadBanner);
        this.sharedPrefManager = new SharedPrefManager(this);
        // Writes the current layout choices into object 6 of the stored settings array and saves
        // the whole array as "spSet", then closes the screen. The back-press callback below
        // repeats the same keys, so both must change together. If a JSONException occurs, nothing
        // is saved, but the activity still finishes.
        this.b_back.setOnClickListener(view -> {
            try {
                // The settings of this receipt layout are stored at index 6
                JSONArray appSettingsArray = new JSONArray(this.sharedPrefManager.getSpSet());
                // getJSONObject(6) throws JSONException when the stored array has fewer than seven
                // entries, and that skips every put below it.
                appSettingsArray.getJSONObject(6).put("logo_r", this.logo_b.isChecked());
                appSettingsArray.getJSONObject(6).put("logo", this.esek);
                appSettingsArray.getJSONObject(6).put("title", tPom.getText().toString());
                appSettingsArray.getJSONObject(6).put("subtitle", tAlamat.getText().toString());
                appSettingsArray.getJSONObject(6).put("shift", this.shift.getText().toString());
                appSettingsArray.getJSONObject(6).put("pompa", this.ePompa.getText().toString());
                appSettingsArray.getJSONObject(6).put("operator", this.eOperator.getText().toString());
                appSettingsArray.getJSONObject(6).put("nopol_r", this.nopol_b.isChecked());
                appSettingsArray.getJSONObject(6).put("odo_r", this.odo_b.isChecked());
                appSettingsArray.getJSONObject(6).put("odo", this.odo.getText().toString());
                appSettingsArray.getJSONObject(6).put("footer", b5.getText().toString());
                appSettingsArray.getJSONObject(6).put("tipe", this.tipe);
                this.sharedPrefManager.saveSPString("spSet", appSettingsArray.toString());
            } catch (JSONException jSONException) {
            }
            finish();
        });
        // The width presets follow 8 dots per millimetre at 203 dpi: 72 mm × 8 = 576 dots and 48
        // mm × 8 = 384 dots. The column counts are 48 and 32.
        this.b_print.setOnClickListener(view -> {
            if (this.lebar_b.isChecked()) {
                this.printMillimeters = 72.0f;
                this.printColumns = 48;
                this.printWidthDots = 576;
            } else {
                this.printMillimeters = 48.0f;
                this.printColumns = 32;
                this.printWidthDots = 384;
            }
            // goAt has to run after the three width fields are set, because every transport reads
            // them when it builds the job.
            goAt();
        });
        // Opens the DbpActivity screen, passing "12" as extra "a".
        this.b_store.setOnClickListener(view -> {
            Intent storeIntent = new Intent(this.con, DbpActivity.class);
            storeIntent.putExtra("a", "12");
            startActivity(storeIntent);
        });
        // Alignment has three stops. onStopTrackingTouch maps 0 to start, 1 to centre and 2 to
        // end. It starts at centre, which matches the restore code below.
        this.logoAlignSeekBar.setMax(2);
        this.logoAlignSeekBar.setProgress(1);
        this.logoAlignSeekBar.setOnSeekBarChangeListener(this);
        // Size ranges from 0 to 310 dp. The listener is attached after setProgress, and it acts
        // only on touch release, so these calls change no layout.
        this.logoSizeSeekBar.setMax(310);
        this.logoSizeSeekBar.setProgress(138);
        this.logoSizeSeekBar.setOnSeekBarChangeListener(this);
        // lpl is shared by every later change to the logo's size and gravity.
        this.lpl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The watermark returns on every new creation, because the reward flag lives only in
        // memory.
        this.sudah = false;
        this.hapus.setOnClickListener(this);
        // Sets the ruler row and the six divider rows to exactly 48 or 32 characters, matching
        // printColumns for each width. awal later fills the dividers from R.string.dot5, so these
        // lengths apply only once the switch is toggled.
        this.lebar_b.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                this.l62.setText("123456789012345678901234567890123456789012345678");
                this.d1.setText("------------------------------------------------");
                this.d2.setText("------------------------------------------------");
                this.d3.setText("------------------------------------------------");
                this.d4.setText("------------------------------------------------");
                this.d5.setText("------------------------------------------------");
                this.d6.setText("------------------------------------------------");
                return;
            }
            this.l62.setText("12345678901234567890123456789012");
            this.d1.setText("--------------------------------");
            this.d2.setText("--------------------------------");
            this.d3.setText("--------------------------------");
            this.d4.setText("--------------------------------");
            this.d5.setText("--------------------------------");
            this.d6.setText("--------------------------------");
        });
        // Every restored value comes from object 6. A missing key throws, which skips every later
        // line in this block. Fields after that key keep their layout defaults, and tipe stays at
        // 2.
        try {
            JSONArray storedSettingsArray = new JSONArray(this.sharedPrefManager.getSpSet());
            JSONObject storedSettings = storedSettingsArray.getJSONObject(6);
            this.logo_b.setChecked(storedSettings.getBoolean("logo_r"));
            this.nopol_b.setChecked(storedSettings.getBoolean("nopol_r"));
            this.odo_b.setChecked(storedSettings.getBoolean("odo_r"));
            // The stored width is used as it is here. The minimum of 50 is applied only when the
            // seek bar is released.
            this.esek = storedSettings.getInt("logo");
            this.logoSizeSeekBar.setProgress(storedSettings.getInt("logo"));
            // dp are converted to pixels by multiplying by density. For example, 138 dp at density
            // 2.0 gives 276 px.
            int logoWidthPx = (int) (((float) this.esek) * this.con.getResources().getDisplayMetrics().density);
            // 310 is the seek bar's maximum, which means fill the parent width instead of a fixed
            // pixel width.
            if (this.esek == 310) {
                this.lpl.width = LinearLayout.LayoutParams.MATCH_PARENT;
            } else {
                this.lpl.width = logoWidthPx;
            }
            // Alignment is not stored, so a restored logo is always centred, in line with the
            // align seek bar's starting progress of 1.
            this.lpl.gravity = Gravity.CENTER_HORIZONTAL;
            this.logo.setLayoutParams(this.lpl);
            if (storedSettings.getBoolean("nopol_r")) {
                this.nopol.setVisibility(View.VISIBLE);
            } else {
                this.nopol.setVisibility(View.GONE);
            }
            if (storedSettings.getBoolean("odo_r")) {
                this.hp.setVisibility(View.VISIBLE);
            } else {
                this.hp.setVisibility(View.GONE);
            }
            // lhandap wraps both the plate row and the odometer row. It is hidden only when both
            // switches are off.
            if (storedSettings.getBoolean("nopol_r") || storedSettings.getBoolean("odo_r")) {
                this.lhandap.setVisibility(View.VISIBLE);
            } else {
                this.lhandap.setVisibility(View.GONE);
            }
            if (storedSettings.getBoolean("logo_r")) {
                this.lg.setVisibility(View.VISIBLE);
                this.logo.setVisibility(View.VISIBLE);
                // Both caches are turned off so Glide reads the file again. SaveImage rewrites the
                // same path, and a cached copy would show the old logo.
                File logoFile = new File(getExternalFilesDir(null), "/strukpom/" + this.sLogo + ".jpg");
                if (logoFile.exists()) {
                    Glide.with(this.con).load(logoFile.toString()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(this.logo);
                } else {
                    Glide.with(this.con).load(R.drawable.logo).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(this.logo);
                }
            } else {
                this.lg.setVisibility(View.GONE);
                this.logo.setVisibility(View.GONE);
            }
            tPom.setText(storedSettings.getString("title"));
            tAlamat.setText(storedSettings.getString("subtitle"));
            this.ePompa.setText(storedSettings.getString("pompa"));
            this.shift.setText(storedSettings.getString("shift"));
            this.eOperator.setText(storedSettings.getString("operator"));
            b5.setText(storedSettings.getString("footer"));
            // Objects saved without "tipe" fall back to a bold 12 dp title. In that case refon
            // does not run, so the tBig label is left as it is.
            if (storedSettings.has("tipe")) {
                this.tipe = storedSettings.getInt("tipe");
                refon();
            } else {
                Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/df.ttf");
                tPom.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.con.getResources().getDisplayMetrics().density * 12.0f);
                tPom.setTextScaleX(1.0f);
                tPom.setTypeface(typeface, Typeface.BOLD);
            }
        } catch (JSONException jSONException2) {
        }
        // Changes only the preview's gravity. Both print paths read footer_b's state themselves
        // when they build the job.
        this.footer_b.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                b5.setGravity(Gravity.CENTER_HORIZONTAL);
            } else {
                b5.setGravity(GravityCompat.START);
            }
        });
        // Same display and load logic as the restore block: the saved logo if the file exists,
        // otherwise the bundled drawable.
        this.logo_b.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                this.lg.setVisibility(View.VISIBLE);
                this.logo.setVisibility(View.VISIBLE);
                File logoFile = new File(getExternalFilesDir(null), "/strukpom/" + this.sLogo + ".jpg");
                if (logoFile.exists()) {
                    Glide.with(this.con).load(logoFile.toString()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(this.logo);
                } else {
                    Glide.with(this.con).load(R.drawable.logo).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(this.logo);
                }
            } else {
                this.lg.setVisibility(View.GONE);
                this.logo.setVisibility(View.GONE);
            }
        });
        // Keeps lhandap consistent with both switches. When nopol is unchecked while odo is off,
        // only the parent lhandap is hidden and the nopol row stays VISIBLE inside it. Because of
        // that, checking odo later hides nopol explicitly.
        this.nopol_b.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                this.lhandap.setVisibility(View.VISIBLE);
                this.nopol.setVisibility(View.VISIBLE);
                if (!this.odo_b.isChecked()) {
                    this.hp.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            // For example, with odo on, unchecking nopol hides just the plate row. With odo off,
            // it hides the whole lower block instead.
            if (!this.odo_b.isChecked()) {
                this.lhandap.setVisibility(View.GONE);
            } else {
                this.nopol.setVisibility(View.GONE);
            }
        });
        // Mirrors the nopol_b listener, with the roles of the two rows swapped.
        this.odo_b.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                this.lhandap.setVisibility(View.VISIBLE);
                this.hp.setVisibility(View.VISIBLE);
                if (!this.nopol_b.isChecked()) {
                    this.nopol.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            if (!this.nopol_b.isChecked()) {
                this.lhandap.setVisibility(View.GONE);
            } else {
                this.hp.setVisibility(View.GONE);
            }
        });
        // Shows or hides the change rows. getAsyncEscPosPrinter and printPrintama print them only
        // while this switch is checked.
        this.kem_b.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                this.l12.setVisibility(View.VISIBLE);
                this.c12.setVisibility(View.VISIBLE);
            } else {
                this.l12.setVisibility(View.GONE);
                this.c12.setVisibility(View.GONE);
            }
        });
        // Opens the title style list. The choice updates tipe and the preview through refon.
        this.tBig.setOnClickListener(view -> goFon());
        // Opens the photo picker limited to images. The chosen uri goes on to cropping through
        // onPhotosReturned.
        this.logo.setOnClickListener(view -> {
            this.launcher.launch(new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
        });
        // The "waktu" extra marks that a transaction was passed in. Every numeric extra is then
        // parsed, so a missing or non-numeric value throws here.
        if (getIntent().hasExtra("waktu")) {
            Bundle extras = getIntent().getExtras();
            this.sNo = extras.getString("no");
            this.sWaktu = extras.getString("waktu");
            this.sJenis = extras.getString("jenis");
            this.sHarga = extras.getString("harga");
            this.sBeli = extras.getString("beli");
            this.sBayar = extras.getString("bayar");
            this.sLiter = extras.getString("liter");
            this.sPlat = extras.getString("plat");
            this.sOdo = extras.getString("odo");
            this.sSubsidi = extras.getString("subsidi");
            // Liters are cut to two decimals. "#.000" first rounds to three places and the last
            // digit is then dropped. For example, 12.3456 becomes "12.346" and then "12.34". 0.5
            // becomes ".500" and then ".50", because "#" prints no leading zero.
            double literValue = Double.parseDouble(this.sLiter);
            // The replace turns a locale decimal comma into a dot so that Double.parseDouble can
            // read the text back.
            String formattedLiter = new DecimalFormat("#.000").format(literValue).replace(",", ".");
            String formattedLiter2 = formattedLiter.substring(0, formattedLiter.length() - 1);
            double literNumber = Double.parseDouble(formattedLiter2);
            EditText editText = this.tWaktu;
            // Zero-pad day, month and time parts and drop the weekday name
            String replace = this.sWaktu.replace(" 1/", " 01/").replace(" 2/", " 02/").replace(" 3/", " 03/").replace(" 4/", " 04/").replace(" 5/", " 05/").replace(" 6/", " 06/").replace(" 7/", " 07/").replace(" 8/", " 08/").replace(" 9/", " 09/");
            // Padding runs before the weekday names are removed, so the space after "Senin, "
            // still marks the day. For example, " 5/" becomes " 05/", "/3/" becomes "/03/", " 7:"
            // becomes " 07:" and ":5:" becomes ":05:". A single-digit part at the very end has no
            // colon after it, so none of these patterns match it.
            editText.setText(replace.replace("Senin, ", "").replace("Selasa, ", "").replace("Rabu, ", "").replace("Kamis, ", "").replace("Jum'at, ", "").replace("Sabtu, ", "").replace("Minggu, ", "").replace("/1/", "/01/").replace("/2/", "/02/").replace("/3/", "/03/").replace("/4/", "/04/").replace("/5/", "/05/").replace("/6/", "/06/").replace("/7/", "/07/").replace("/8/", "/08/").replace("/9/", "/09/").replace(" 0:", " 00:").replace(" 1:", " 01:").replace(" 2:", " 02:").replace(" 3:", " 03:").replace(" 4:", " 04:").replace(" 5:", " 05:").replace(" 6:", " 06:").replace(" 7:", " 07:").replace(" 8:", " 08:").replace(" 9:", " 09:").replace(":0:", ":00:").replace(":1:", ":01:").replace(":2:", ":02:").replace(":3:", ":03:").replace(":4:", ":04:").replace(":5:", ":05:").replace(":6:", ":06:").replace(":7:", ":07:").replace(":8:", ":08:").replace(":9:", ":09:"));
            this.eStruk.setText(this.sNo);
            this.tJenis.setText(this.sJenis.toUpperCase());
            // rupiah groups with dots, and swapping them for commas gives the printed form. For
            // example, "50000" becomes "50.000" and then "50,000".
            this.c2.setText(rupiah(this.sBayar).replace(".", ","));
            this.tLiter.setText(formattedLiter2 + " liter");
            this.tPlat.setText(this.sPlat.toUpperCase());
            this.odo.setText(this.sOdo);
            // The change is paid minus purchase, and the row gets a minus sign. For example, paid
            // 100000 and purchase 75000 give "25.000", then "25,000", printed as "-25,000".
            String changeFormatted = setKembalian().replace(".", ",");
            this.c12.setText("-" + changeFormatted);
            // Any result other than exactly "0" turns the change rows on. A zero change leaves
            // kem_b as the layout set it.
            if (!setKembalian().equals("0")) {
                this.kem_b.setChecked(true);
                this.l12.setVisibility(View.VISIBLE);
                this.c12.setVisibility(View.VISIBLE);
            }
            // Pump, shift and operator from the intent replace the values just restored from the
            // settings.
            this.ePompa.setText(extras.getString("pompa"));
            this.shift.setText(extras.getString("shift"));
            this.eOperator.setText(extras.getString("operator"));
            // The first block's total is harga plus subsidi. The two parts below it are
            // left-padded with spaces to the total's length so their digits line up on the right.
            // For example, 10000 + 3500 gives "13,500" (6 characters), and the subsidy "3,500" (5
            // characters) gets one space. When a part is as long as or longer than the total, the
            // loop does not run and no padding is added.
            long priceTotal = Long.parseLong(this.sHarga) + Long.parseLong(this.sSubsidi);
            String priceTotalFormatted = rupiah(String.valueOf(priceTotal)).replace(".", ",");
            this.z1.setText(priceTotalFormatted);
            String subsidyFormatted = rupiah(this.sSubsidi).replace(".", ",");
            int spacesNeeded = priceTotalFormatted.length() - subsidyFormatted.length();
            String subsidyPadding = "";
            for (int i = 0; i < spacesNeeded; i++) {
                subsidyPadding = subsidyPadding + " ";
            }
            this.z2.setText(subsidyPadding + subsidyFormatted);
            String priceFormatted = rupiah(this.sHarga).replace(".", ",");
            int priceSpaces = priceTotalFormatted.length() - priceFormatted.length();
            String pricePadding = "";
            for (int i2 = 0; i2 < priceSpaces; i2++) {
                pricePadding = pricePadding + " ";
            }
            this.tHarga.setText(pricePadding + priceFormatted);
            // The second block multiplies subsidi by the two-decimal liters. For example, 3500 ×
            // 10.00 = 35000, and with beli 100000 the total is 135000. The (long) casts drop any
            // fraction before formatting.
            double subsidyCostValue = Double.parseDouble(this.sSubsidi) * literNumber;
            long costTotal = (long) (Double.parseDouble(this.sBeli) + subsidyCostValue);
            String costTotalFormatted = rupiah(String.valueOf(costTotal)).replace(".", ",");
            this.z3.setText(costTotalFormatted);
            String subsidyCostFormatted = rupiah(String.valueOf((long) subsidyCostValue)).replace(".", ",");
            int costSpaces = costTotalFormatted.length() - subsidyCostFormatted.length();
            String costPadding = "";
            for (int i3 = 0; i3 < costSpaces; i3++) {
                costPadding = costPadding + " ";
            }
            this.z4.setText(costPadding + subsidyCostFormatted);
            // The purchase row is padded against the second block's total, not the first block's,
            // so each block aligns on its own.
            String purchaseFormatted = rupiah(this.sBeli).replace(".", ",");
            int purchaseSpaces = costTotalFormatted.length() - purchaseFormatted.length();
            String purchasePadding = "";
            for (int i4 = 0; i4 < purchaseSpaces; i4++) {
                purchasePadding = purchasePadding + " ";
            }
            this.tBeli.setText(purchasePadding + purchaseFormatted);
        }
        // Each tap shows or hides the lbok panel by flipping karet.
        this.lkaret.setOnClickListener(view -> {
            if (!this.karet) {
                this.lbok.setVisibility(View.VISIBLE);
                this.karet = true;
                return;
            }
            this.lbok.setVisibility(View.GONE);
            this.karet = false;
        });
        // enol sets the typeface, and awal sets sizes and dividers. Calling them after the restore
        // means their values replace any the restore set on the same views.
        enol();
        // Starts the Bluetooth permission chain when the screen opens. Its final callback,
        // permisi, does nothing, so this only asks for permissions.
        checkBluetoothPermissions(this::permisi);
        awal();
        // System back saves the same object-6 keys as b_back and then finishes. Keep the two key
        // lists identical.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                try {
                    JSONArray appSettingsArray = new JSONArray(Print12Activity.this.sharedPrefManager.getSpSet());
                    appSettingsArray.getJSONObject(6).put("logo_r", Print12Activity.this.logo_b.isChecked());
                    appSettingsArray.getJSONObject(6).put("logo", Print12Activity.this.esek);
                    appSettingsArray.getJSONObject(6).put("title", Print12Activity.tPom.getText().toString());
                    appSettingsArray.getJSONObject(6).put("subtitle", Print12Activity.tAlamat.getText().toString());
                    appSettingsArray.getJSONObject(6).put("shift", Print12Activity.this.shift.getText().toString());
                    appSettingsArray.getJSONObject(6).put("pompa", Print12Activity.this.ePompa.getText().toString());
                    appSettingsArray.getJSONObject(6).put("operator", Print12Activity.this.eOperator.getText().toString());
                    appSettingsArray.getJSONObject(6).put("nopol_r", Print12Activity.this.nopol_b.isChecked());
                    appSettingsArray.getJSONObject(6).put("odo_r", Print12Activity.this.odo_b.isChecked());
                    appSettingsArray.getJSONObject(6).put("odo", Print12Activity.this.odo.getText().toString());
                    appSettingsArray.getJSONObject(6).put("footer", Print12Activity.b5.getText().toString());
                    appSettingsArray.getJSONObject(6).put("tipe", Print12Activity.this.tipe);
                    Print12Activity.this.sharedPrefManager.saveSPString("spSet", appSettingsArray.toString());
                } catch (JSONException jSONException) {
                }
                Print12Activity.this.finish();
            }
        });
    }

    /**
     * Creates an anchored adaptive banner sized for a 360 dp width and makes it the container's
     * only child. removeAllViews drops any earlier banner.
     */
    private void loadBanner() {
        AdView adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, 360));
        this.adContainerView.removeAllViews();
        this.adContainerView.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Drag progress is ignored. The logo is resized and realigned only when the finger lifts.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    /**
     * Handles both seek bars. Alignment updates only lpl's gravity. Size waits for the next
     * pre-draw pass so the new height can keep the logo's current aspect ratio.
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.equals(this.logoAlignSeekBar)) {
            if (seekBar.getProgress() == 0) {
                this.lpl.gravity = GravityCompat.START;
                this.logo.setLayoutParams(this.lpl);
            } else if (seekBar.getProgress() == 1) {
                this.lpl.gravity = Gravity.CENTER_HORIZONTAL;
                this.logo.setLayoutParams(this.lpl);
            } else {
                this.lpl.gravity = GravityCompat.END;
                this.logo.setLayoutParams(this.lpl);
            }
        } else if (seekBar.equals(this.logoSizeSeekBar)) {
            // esek takes the released value and is then raised to a minimum of 50. For example,
            // releasing at 20 stores 50.
            if ((this.esek = seekBar.getProgress()) < 50) {
                this.esek = 50;
            }
            // Fixed before the listener is added so that the inner class can capture it as final.
            // For example, 100 dp at density 3 gives 300 px.
            final int logoWidthPx = (int) (((float) this.esek) * this.con.getResources().getDisplayMetrics().density);
            // Resize once the logo has been measured, keeping its aspect ratio
            this.logo.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                // Removes itself first so that it runs once per release. Otherwise it would resize
                // the logo again on every frame.
                public boolean onPreDraw() {
                    Print12Activity.this.logo.getViewTreeObserver().removeOnPreDrawListener(this);
                    int originalHeight = Print12Activity.this.logo.getMeasuredHeight();
                    int originalWidth = Print12Activity.this.logo.getMeasuredWidth();
                    // Height scales by target width divided by measured width. For example, a logo
                    // measured at 200 × 100 px with a 300 px target gives a ratio of 1.5 and a
                    // height of 150 px.
                    float heightRatio = ((float) logoWidthPx) / ((float) originalWidth);
                    // A zero measured width would divide by zero, so height falls back to
                    // wrap_content in that case.
                    int calculatedHeight = originalWidth > 0 ? (int) (((float) originalHeight) * heightRatio) : LinearLayout.LayoutParams.WRAP_CONTENT;
                    // This reads the raw progress, not esek, to decide on full width. The height
                    // is still computed from the fixed pixel width.
                    if (seekBar.getProgress() == 310) {
                        Print12Activity.this.lpl.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    } else {
                        Print12Activity.this.lpl.width = logoWidthPx;
                    }
                    Print12Activity.this.lpl.height = calculatedHeight;
                    Print12Activity.this.logo.setLayoutParams(Print12Activity.this.lpl);
                    return true;
                }
            });
        }
    }

    /**
     * Parses the text as a double and formats it with the default locale's currency pattern, using
     * an empty symbol, a comma decimal separator and dot grouping. A trailing ",00" is then
     * removed. With a two-decimal pattern, "13500" becomes "13.500,00" and then "13.500". Text
     * that is not a number throws NumberFormatException.
     */
    String rupiah(String strDouble) {
        double rp = Double.parseDouble(strDouble);
        DecimalFormat formatRupiah = (DecimalFormat) DecimalFormat.getCurrencyInstance();
        DecimalFormatSymbols formatRp = new DecimalFormatSymbols();
        formatRp.setCurrencySymbol("");
        formatRp.setMonetaryDecimalSeparator(',');
        formatRp.setGroupingSeparator('.');
        formatRupiah.setDecimalFormatSymbols(formatRp);
        return formatRupiah.format(rp).replaceAll(",00$", "");
    }

    /**
     * Loads only when no ad is held. On success the ad is shown at once through muncul. On failure
     * the reference is cleared, the loading dialog is closed and a connection hint is shown.
     */
    private void loadRewardedAd() {
        if (this.rewardedAd == null) {
            RewardedAd.load(this, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Print12Activity.this.rewardedAd = null;
                    if (Print12Activity.this.loading.isShowing()) {
                        Print12Activity.this.loading.dismiss();
                    }
                    Toast.makeText(Print12Activity.this.getApplicationContext(), "Cek koneksi internet anda.", Toast.LENGTH_SHORT).show();
                }

                public void onAdLoaded(RewardedAd ad) {
                    Print12Activity.this.rewardedAd = ad;
                    if (Print12Activity.this.loading.isShowing()) {
                        Print12Activity.this.loading.dismiss();
                    }
                    Print12Activity.this.muncul();
                }
            });
        }
    }

    /**
     * Clears the ad reference after it is dismissed or fails to show, so the next tap loads a
     * fresh one. Earning the reward turns off the watermark for both print paths and hides the
     * watermark label and its button.
     */
    void muncul() {
        if (this.rewardedAd != null) {
            this.rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                public void onAdDismissedFullScreenContent() {
                    Print12Activity.this.rewardedAd = null;
                }

                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    Print12Activity.this.rewardedAd = null;
                }

                public void onAdShowedFullScreenContent() {
                }
            });
            this.rewardedAd.show(this.mActivity, rewardItem -> {
                Print12Activity.this.sudah = true;
                Print12Activity.this.kredit.setVisibility(View.GONE);
                Print12Activity.this.hapus.setVisibility(View.GONE);
            });
        } else {
            Toast.makeText(getApplicationContext(), "Cek koneksi internet anda.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only the watermark button is routed here. Agreeing shows the loading dialog and then starts
     * loading the ad.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.hapus) {
            new MaterialAlertDialogBuilder(this.con)
                    .setTitle("Hapus Watermark")
                    .setMessage("Tonton video iklan untuk menghapus watermark ?")
                    .setCancelable(false)
                    .setPositiveButton("Ya", (dialog, id) -> {
                        Print12Activity.this.loading.show();
                        Print12Activity.this.loadRewardedAd();
                    })
                    .setNegativeButton("Tidak", null)
                    .show();
        }
    }

    /**
     * Each list position picks a transport: 0 leads to the line-spacing choice and then Printama,
     * 1 to the Bluetooth device list, 2 to the TCP dialog, and any other position to USB. The
     * items and icons arrays must stay in the same order.
     */
    private void goAt() {
        final String[] items = {"Bluetooth 1", "Bluetooth 2", "Lan/Wifi", "USB"};
        final Integer[] itemIcons = {R.drawable.ic_bluetooth, R.drawable.ic_bluetooth, R.drawable.ic_wifi, R.drawable.ic_usb};
        ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(this.con, items, itemIcons);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.con);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    Print12Activity.this.goJa();
                } else if (item == 1) {
                    Print12Activity.this.browseBluetoothDevice();
                } else if (item == 2) {
                    Print12Activity.this.dowifi();
                } else {
                    Print12Activity.this.printUsb();
                }
            }
        });
        builder.show();
    }

    /**
     * The "Rapat" choice sets the tight line spacing, which only printPrintama uses.
     */
    private void goJa() {
        final String[] items = {"Rapat", "Normal"};
        final Integer[] itemIcons = {R.drawable.ic_jarak, R.drawable.ic_jarak};
        ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(this.con, items, itemIcons);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.con);
        builder.setTitle("Jarak Baris");
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Position 0 is "Rapat". Printama's own printer list opens right after the choice.
                Print12Activity.this.rapat = item == 0;
                Print12Activity.this.showPrinterList();
            }
        });
        builder.show();
    }

    /**
     * Builds the IP and port form in code. The IP field takes the remaining width (weight 1) and
     * the port field a fixed 90 dp. Both start with the last saved values. On Print, an empty
     * field shows a toast and opens a new dialog. Otherwise both values are saved and a TCP print
     * job starts.
     */
    void dowifi() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.con);
        builder.setTitle("Lan/Wifi");
        // Spacing in dp is converted to px. For example, at density 2.0 the 21 dp padding is 42 px
        // and the 8 dp gap is 16 px.
        float density = this.con.getResources().getDisplayMetrics().density;
        int linearLayout1LeftPadding = (int) (21.0f * density);
        int linearLayout1MiddlePadding = (int) (density * 8.0f);
        TextInputLayout ipInputLayout = new TextInputLayout(this.con);
        ipInputLayout.setPadding(0, 0, 0, 0);
        ipInputLayout.setHint("IP address");
        TextInputLayout portInputLayout = new TextInputLayout(this.con);
        portInputLayout.setPadding(0, 0, 0, 0);
        portInputLayout.setHint("Port");
        LinearLayout linearLayout2 = new LinearLayout(this.con);
        linearLayout2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        linearLayout2.setOrientation(LinearLayout.VERTICAL);
        linearLayout2.setPadding(0, 0, linearLayout1MiddlePadding, 0);
        LinearLayout linearLayout3 = new LinearLayout(this.con);
        linearLayout3.setLayoutParams(new LinearLayout.LayoutParams((int) (density * 90.0f), LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
        linearLayout3.setOrientation(LinearLayout.VERTICAL);
        linearLayout3.setPadding(linearLayout1MiddlePadding, 0, 0, 0);
        LinearLayout linearLayoutParent = new LinearLayout(this.con);
        linearLayoutParent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
        linearLayoutParent.setOrientation(LinearLayout.HORIZONTAL);
        linearLayoutParent.setPadding(0, linearLayout1LeftPadding, 0, 0);
        LinearLayout linearLayout4 = new LinearLayout(this.con);
        linearLayout4.setOrientation(LinearLayout.VERTICAL);
        linearLayout4.setPadding(linearLayout1LeftPadding, 0, linearLayout1LeftPadding, linearLayout1LeftPadding);
        final TextInputEditText ipEditText = new TextInputEditText(this.con);
        // The key listeners allow only digits and dots for the IP and only digits for the port. An
        // empty port or one too large for an int can still reach parseInt.
        ipEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
        ipEditText.setText(this.sharedPrefManager.getSpIp());
        final TextInputEditText portEditText = new TextInputEditText(this.con);
        portEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        portEditText.setText(this.sharedPrefManager.getSpPort());
        ipInputLayout.addView(ipEditText);
        linearLayout2.addView(ipInputLayout);
        linearLayoutParent.addView(linearLayout2);
        portInputLayout.addView(portEditText);
        linearLayout3.addView(portInputLayout);
        linearLayoutParent.addView(linearLayout3);
        linearLayout4.addView(linearLayoutParent);
        builder.setView(linearLayout4);
        builder.setPositiveButton("Print", (dialog, id) -> {
            String ipAddress = ipEditText.getText().toString().trim();
            String tcpPort = portEditText.getText().toString().trim();
            // Both fields are trimmed before the check, so text made only of spaces counts as
            // empty.
            if (ipAddress.isEmpty() || tcpPort.isEmpty()) {
                Toast.makeText(Print12Activity.this.getApplicationContext(), "Wajib di isi ...", Toast.LENGTH_SHORT).show();
                Print12Activity.this.dowifi();
                return;
            }
            try {
                // The values are saved before the port is parsed, so a port that fails parsing is
                // still stored and will fill the next dialog.
                Print12Activity.this.sharedPrefManager.saveSPString("spIp", ipAddress);
                Print12Activity.this.sharedPrefManager.saveSPString("spPort", tcpPort);
                new AsyncTcpEscPosPrint(Print12Activity.this.con, new AsyncEscPosPrint.OnPrintFinished() {
                    public void onError(AsyncEscPosPrinter asyncTcpEscPosPrinter, int codeException) {
                        Log.e("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : An error occurred !");
                    }

                    public void onSuccess(AsyncEscPosPrinter asyncTcpEscPosPrinter) {
                        Log.i("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : Print is finished !");
                    }
                }).execute(Print12Activity.this.getAsyncEscPosPrinter(new TcpConnection(ipAddress, Integer.parseInt(tcpPort))));
            } catch (NumberFormatException e) {
                // Integer.parseInt throws for an out-of-int-range number, for example
                // "99999999999". That case ends here with no print.
                new MaterialAlertDialogBuilder(Print12Activity.this.con)
                        .setTitle("Invalid TCP port address")
                        .setMessage("Port field must be a number.")
                        .show();
            }
        }).setNegativeButton("Batal", (dialog, id) -> {
            dialog.cancel();
        });
        builder.show();
    }

    /**
     * Builds the job as escposprinter markup. [C], [L] and [R] set each line's alignment, <font>
     * and <b> style the title, and <img> carries a hex-encoded raster logo. The printer uses 203
     * dpi and the width fields, so those fields must be set first. The line order matches
     * printPrintama, so any change to the receipt layout has to be made in both places.
     */
    public AsyncEscPosPrinter getAsyncEscPosPrinter(DeviceConnection printerConnection) {
        AsyncEscPosPrinter printer = new AsyncEscPosPrinter(printerConnection, 203, this.printMillimeters, this.printColumns);
        String text = "";
        // Without atas_b the logo goes first; with it, the logo goes after the footer. The image
        // is taken from what the gj view currently shows, so gj must be laid out with a non-zero
        // size, since createBitmap rejects zero dimensions.
        if (this.logo_b.isChecked() && !this.atas_b.isChecked()) {
            int totalHeight = this.gj.getHeight();
            Bitmap logoBitmap = Bitmap.createBitmap(this.gj.getWidth(), totalHeight, Bitmap.Config.ARGB_8888);
            Canvas logoCanvas = new Canvas(logoBitmap);
            this.gj.draw(logoCanvas);
            text = "[C]<img>" + PrinterTextParserImg.bytesToHexadecimalString(bitmapToBytes(getResizedBitmap(logoBitmap, this.printWidthDots))) + "</img>\n";
        }
        // Splitting on the line separator, which is "\n" on Android, lets each title line carry
        // its own alignment and style tags.
        for (String line : tPom.getText().toString().split(System.lineSeparator())) {
            if (this.tipe == 0) {
                text = text + "[C]<font size='big'>" + line + "</font>\n";
            } else if (this.tipe == 1) {
                text = text + "[C]<font size='tall'>" + line + "</font>\n";
            } else {
                text = text + "[C]<b>" + line + "</b>\n";
            }
        }
        for (String line2 : tAlamat.getText().toString().split(System.lineSeparator())) {
            text = text + "[C]" + line2 + "\n";
        }
        // The shift text is padded with spaces to 5 characters so that the receipt number after it
        // starts in a fixed column. For example, "A" becomes "A" plus four spaces, and longer text
        // stays as it is.
        String spaces = this.shift.getText().toString().trim();
        int spaceLength = spaces.length();
        for (int ii = 5; ii > spaceLength; ii--) {
            spaces = spaces + " ";
        }
        String text2 = text + "[L]" + this.a1.getText().toString() + spaces + this.a2.getText().toString() + this.eStruk.getText().toString().trim() + "\n";
        String text3 = text2 + "[L]" + this.a3.getText().toString() + this.tWaktu.getText().toString().trim() + "\n";
        String text4 = text3 + "[L]" + this.d1.getText().toString() + "\n";
        String text5 = text4 + "[L]" + this.l0.getText().toString() + this.ePompa.getText().toString().trim() + "\n";
        String text6 = text5 + "[L]" + this.l1.getText().toString() + this.eOperator.getText().toString().trim() + "\n";
        String text7 = text6 + "[L]" + this.l3.getText().toString() + this.tJenis.getText().toString().trim() + "\n";
        String text8 = text7 + "[L]" + this.l4.getText().toString() + this.tLiter.getText().toString().trim() + "\n";
        String text9 = text8 + "[L]" + this.d2.getText().toString() + "\n";
        String text10 = text9 + "[L]" + this.x1.getText().toString() + "\n";
        String text11 = text10 + "[L]" + this.y1.getText().toString() + this.z1.getText().toString() + "\n";
        String text12 = text11 + "[L]" + this.y2.getText().toString() + this.z2.getText().toString() + "\n";
        String text13 = text12 + "[L]" + this.l5.getText().toString() + this.tHarga.getText().toString() + "\n";
        String text14 = text13 + "[L]" + this.d5.getText().toString() + "\n";
        String text15 = text14 + "[L]" + this.x2.getText().toString() + "\n";
        String text16 = text15 + "[L]" + this.y3.getText().toString() + this.z3.getText().toString() + "\n";
        String text17 = text16 + "[L]" + this.y4.getText().toString() + this.z4.getText().toString() + "\n";
        String text18 = text17 + "[L]" + this.l6.getText().toString() + this.tBeli.getText().toString() + "\n";
        String text19 = text18 + "[L]" + this.d6.getText().toString() + "\n";
        String text20 = text19 + "[L]" + this.l2.getText().toString() + "\n";
        // The paid amount is right-aligned on its own line under its label.
        String text21 = text20 + "[R]" + this.c2.getText().toString() + "\n";
        if (this.kem_b.isChecked()) {
            text21 = text21 + "[L]" + this.l12.getText().toString() + "\n";
            text21 = text21 + "[R]" + this.c12.getText().toString() + "\n";
        }
        String text22 = text21 + "[L]" + this.d3.getText().toString() + "\n";
        // The plate and odometer rows follow their switches, and the divider after them is added
        // only when at least one of the two is on.
        if (this.nopol_b.isChecked()) {
            text22 = text22 + "[L]" + this.b1.getText().toString() + this.tPlat.getText().toString().trim() + "\n";
        }
        if (this.odo_b.isChecked()) {
            text22 = text22 + "[L]" + this.b3.getText().toString() + this.odo.getText().toString().trim() + "\n";
        }
        if (this.nopol_b.isChecked() || this.odo_b.isChecked()) {
            text22 = text22 + "[L]" + this.d4.getText().toString() + "\n";
        }
        // The watermark line prints until the reward sets sudah.
        if (!this.sudah) {
            text22 = text22 + "[C]*POWERED BY SAMPLE STUDIO*\n";
        }
        // When centred, each footer line gets its own [C] tag. Otherwise the whole footer text
        // follows a single [L] tag.
        if (this.footer_b.isChecked()) {
            for (String line3 : b5.getText().toString().split(System.lineSeparator())) {
                text22 = text22 + "[C]" + line3 + "\n";
            }
        } else {
            text22 = text22 + "[L]" + b5.getText().toString() + "\n";
        }
        if (this.logo_b.isChecked() && this.atas_b.isChecked()) {
            int totalHeight2 = this.gj.getHeight();
            Bitmap logoBitmap2 = Bitmap.createBitmap(this.gj.getWidth(), totalHeight2, Bitmap.Config.ARGB_8888);
            Canvas logoCanvas2 = new Canvas(logoBitmap2);
            this.gj.draw(logoCanvas2);
            text22 = text22 + "[C]<img>" + PrinterTextParserImg.bytesToHexadecimalString(bitmapToBytes(getResizedBitmap(logoBitmap2, this.printWidthDots))) + "</img>\n";
        }
        // addTextToPrint returns the same printer object loaded with the markup, ready for an
        // async print task.
        return printer.addTextToPrint(text22);
    }

    // ESC/POS "GS v 0" raster image header followed by room for the image data
    public static byte[] initImageCommand(int widthBytes, int heightDots) {
        // Width and height are split into low and high bytes. For example, a height of 300 gives a
        // high byte of 1 and a low byte of 44 (1 × 256 + 44). The buffer holds 8 header bytes plus
        // one byte per 8-pixel group per row.
        int xh = widthBytes / 256;
        int yh = heightDots / 256;
        byte[] bs = new byte[((widthBytes * heightDots) + 8)];
        byte[] bytes = {29, 118, 48, 0, (byte) (widthBytes - (xh * 256)), (byte) xh, (byte) (heightDots - (yh * 256)), (byte) yh};
        System.arraycopy(bytes, 0, bs, 0, bytes.length);
        return bs;
    }

    // Packs the bitmap one bit per pixel; pixels that are not light in every channel are printed
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Row width in bytes is rounded up. For example, 576 px gives 72 bytes, and 577 px would
        // give 73.
        byte[] bs = initImageCommand((int) Math.ceil((double) (((float) width) / 8.0f)), height);
        // Image data starts right after the 8-byte header that initImageCommand wrote.
        int bsIndex = 8;
        for (int y = 0; y < height; y++) {
            int x = 0;
            while (x < width) {
                StringBuilder stringBuilder = new StringBuilder();
                // Each byte covers 8 pixels with the leftmost pixel in the highest bit. Positions
                // past the right edge are filled with 0, which stays unprinted.
                for (int xb = 0; xb < 8; xb++) {
                    int xbb = x + xb;
                    if (xbb < width) {
                        int pixel = bitmap.getPixel(xbb, y);
                        int red = (pixel >> 16) & 255;
                        int green = (pixel >> 8) & 255;
                        int blue = pixel & 255;
                        // A pixel is printed when any colour channel is 160 or less. Only pixels
                        // whose three channels are all above 160 stay blank. Alpha is not looked
                        // at.
                        if (red <= 160 || green <= 160 || blue <= 160) {
                            stringBuilder.append("1");
                        } else {
                            stringBuilder.append("0");
                        }
                    } else {
                        stringBuilder.append("0");
                    }
                }
                // Eight binary digits give a value from 0 to 255, which is cast to a signed byte.
                // For example, "10000000" gives 128, stored as -128.
                byte b = (byte) Integer.parseInt(stringBuilder.toString(), 2);
                bs[bsIndex] = b;
                x += 8;
                bsIndex++;
            }
        }
        return bs;
    }

    /**
     * Scales to the given width while keeping the aspect ratio. For example, 300 × 150 scaled to
     * 384 becomes 384 × 192. A bitmap already that wide is returned as the same object.
     */
    public Bitmap getResizedBitmap(Bitmap bitmap, int newWidth) {
        Bitmap resizedBitmap = bitmap;
        if (bitmap.getWidth() != newWidth) {
            int oldWidth = bitmap.getWidth();
            resizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, (int) (((float) bitmap.getHeight()) * (((float) newWidth) / ((float) oldWidth))), true);
        }
        return resizedBitmap;
    }

    /**
     * Applies the df.ttf font to every receipt field except the title. refon and the restore
     * fallback set the title's typeface.
     */
    void enol() {
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/df.ttf");
        this.a1.setTypeface(typeface);
        this.a2.setTypeface(typeface);
        this.a3.setTypeface(typeface);
        this.shift.setTypeface(typeface);
        tAlamat.setTypeface(typeface);
        this.tWaktu.setTypeface(typeface);
        this.ePompa.setTypeface(typeface);
        this.eStruk.setTypeface(typeface);
        this.tJenis.setTypeface(typeface);
        this.tHarga.setTypeface(typeface);
        this.tBeli.setTypeface(typeface);
        this.tLiter.setTypeface(typeface);
        this.eOperator.setTypeface(typeface);
        this.tPlat.setTypeface(typeface);
        this.odo.setTypeface(typeface);
        this.l0.setTypeface(typeface);
        this.l1.setTypeface(typeface);
        this.l2.setTypeface(typeface);
        this.l3.setTypeface(typeface);
        this.l4.setTypeface(typeface);
        this.l5.setTypeface(typeface);
        this.l6.setTypeface(typeface);
        this.c2.setTypeface(typeface);
        this.l12.setTypeface(typeface);
        this.c12.setTypeface(typeface);
        this.d1.setTypeface(typeface);
        this.d2.setTypeface(typeface);
        this.d3.setTypeface(typeface);
        this.d4.setTypeface(typeface);
        this.d5.setTypeface(typeface);
        this.d6.setTypeface(typeface);
        this.b1.setTypeface(typeface);
        this.b3.setTypeface(typeface);
        b5.setTypeface(typeface);
        this.kredit.setTypeface(typeface);
        this.l62.setTypeface(typeface);
        this.x1.setTypeface(typeface);
        this.x2.setTypeface(typeface);
        this.y1.setTypeface(typeface);
        this.y2.setTypeface(typeface);
        this.y3.setTypeface(typeface);
        this.y4.setTypeface(typeface);
        this.z1.setTypeface(typeface);
        this.z2.setTypeface(typeface);
        this.z3.setTypeface(typeface);
        this.z4.setTypeface(typeface);
    }

    /**
     * Thresholding runs on the bitmap decoded from the crop output file, and the result is written
     * back into that same bitmap. Mat and bitmap have the same size, so matToBitmap can fill it.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the crop screen's answer is handled, and only when it is RESULT_OK.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                // Convert the cropped logo to a black and white image (Otsu threshold)
                Bitmap bmp = BitmapFactory.decodeFile(result.getUri().getPath());
                Mat mRgba = new Mat();
                Utils.bitmapToMat(bmp, mRgba);
                Mat mGray = new Mat();
                Imgproc.cvtColor(mRgba, mGray, Imgproc.COLOR_RGBA2GRAY);
                Mat mBw = new Mat();
                // Otsu picks the threshold itself, so the 0.0 passed is ignored and every pixel ends
                // up 0 or 255.
                Imgproc.threshold(mGray, mBw, 0.0d, 255.0d, Imgproc.THRESH_OTSU);
                Utils.matToBitmap(mBw, bmp);
                // Mat memory is native, so each Mat is released once the bitmap holds the result.
                mRgba.release();
                mGray.release();
                mBw.release();
                // Saves the black and white result over the logo file and shows it at once.
                SaveImage(bmp);
            }
        }
    }

    /**
     * Starts the cropper. Its result comes back in onActivityResult under
     * CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void onPhotosReturned(Uri uri) {
        CropImage.activity(uri).setBorderLineColor(1882094898).setGuidelinesColor(1882094898).setBorderCornerColor(1882094898).start((Activity) this);
    }

    /**
     * Creates the strukpom directory if needed, replaces the logo file with a quality-100 JPEG and
     * reloads the preview with caching off. Any exception is ignored, and the preview keeps its
     * previous image.
     */
    private void SaveImage(Bitmap finalBitmap) {
        File myDir = new File(getExternalFilesDir(null), "/strukpom");
        if (!myDir.exists()) {
            myDir.mkdirs();
        }
        File file = new File(myDir, this.sLogo + ".jpg");
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            // Loads from the path just written. Turning both caches off keeps Glide from showing
            // the earlier logo stored under the same path.
            Glide.with(this.con).load(myDir + "/" + this.sLogo + ".jpg").diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(this.logo);
        } catch (Exception e) {
        }
    }

    /**
     * Sets the dividers from R.string.dot5 and gives every body field the same size.
     * COMPLEX_UNIT_PX with density × 12 means 12 dp, so the user's font scale does not change the
     * preview.
     */
    void awal() {
        this.d1.setText(getResources().getString(R.string.dot5));
        this.d2.setText(getResources().getString(R.string.dot5));
        this.d3.setText(getResources().getString(R.string.dot5));
        this.d4.setText(getResources().getString(R.string.dot5));
        this.d5.setText(getResources().getString(R.string.dot5));
        this.d6.setText(getResources().getString(R.string.dot5));
        float fontSizeDp = this.con.getResources().getDisplayMetrics().density * 12.0f;
        this.a1.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.a2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.a3.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.shift.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        tAlamat.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.tWaktu.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.ePompa.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.eStruk.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.tJenis.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.tHarga.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.tBeli.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.tLiter.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.eOperator.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.tPlat.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.odo.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.l0.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.l1.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.l2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.l3.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.l4.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.l5.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.l6.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.c2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.l12.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.c12.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.b1.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.b3.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        b5.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.kredit.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.l62.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.x1.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.x2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.y1.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.y2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.y3.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.y4.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.z1.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.z2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.z3.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.z4.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.d1.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.d2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.d3.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.d4.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.d5.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
        this.d6.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeDp);
    }

    /**
     * Final callback of the permission chain started in onCreate. It has no body, so the chain
     * only requests permissions.
     */
    void permisi() {
    }

    /**
     * A grant under any of the four codes runs the check again, which then asks for the next
     * missing permission. For example, on Android 12 and later, granting CONNECT leads straight to
     * a SCAN request. A denial, or an empty result when the request is interrupted, ends the
     * chain.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                case 2:
                case 3:
                case 4:
                    checkBluetoothPermissions(this.onBluetoothPermissionsGranted);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Asks for one missing permission per call. Below Android 12 it checks BLUETOOTH and then
     * BLUETOOTH_ADMIN; from Android 12 on it checks BLUETOOTH_CONNECT and then BLUETOOTH_SCAN. The
     * stored callback runs only when the whole set for that version is granted.
     */
    public void checkBluetoothPermissions(OnBluetoothPermissionsGranted onBluetoothPermissionsGranted) {
        this.onBluetoothPermissionsGranted = onBluetoothPermissionsGranted;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH}, PERMISSION_BLUETOOTH);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_ADMIN}, PERMISSION_BLUETOOTH_ADMIN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, PERMISSION_BLUETOOTH_CONNECT);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
            this.onBluetoothPermissionsGranted.onPermissionsGranted();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN}, PERMISSION_BLUETOOTH_SCAN);
        }
    }

    /**
     * Lists the paired printers behind a leading "Default printer" entry and prints right away on
     * the chosen one. If the library returns null, no dialog appears.
     */
    public void browseBluetoothDevice() {
        final BluetoothConnection[] bluetoothDevicesList = new BluetoothPrintersConnections().getList();
        if (bluetoothDevicesList != null) {
            // One extra slot holds the default entry, so each device name sits one place later
            // than in the list.
            String[] items = new String[(bluetoothDevicesList.length + 1)];
            items[0] = "Default printer";
            int i = 0;
            for (BluetoothConnection device : bluetoothDevicesList) {
                i++;
                items[i] = device.getDevice().getName();
            }
            MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(this.con);
            alertDialog.setTitle("Bluetooth printer selection");
            alertDialog.setItems(items, (dialogInterface, index) -> {
                // Shifting back by one makes the default entry -1, which becomes a null selection.
                // For example, list item 2 is bluetoothDevicesList[1].
                int index2 = index - 1;
                if (index2 == -1) {
                    this.selectedDevice = null;
                } else {
                    this.selectedDevice = bluetoothDevicesList[index2];
                }
                new AsyncBluetoothEscPosPrint(this, new AsyncEscPosPrint.OnPrintFinished() {
                    public void onError(AsyncEscPosPrinter asyncEscPosPrinter, int codeException) {
                        Log.e("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : An error occurred !");
                    }

                    public void onSuccess(AsyncEscPosPrinter asyncEscPosPrinter) {
                        Log.i("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : Print is finished !");
                    }
                }).execute(this.getAsyncEscPosPrinter(this.selectedDevice));
            });
            AlertDialog alert = alertDialog.create();
            // Tapping outside does not dismiss the list. The user has to pick an entry or press
            // back.
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        }
    }

    /**
     * Uses the first connected USB printer. It asks the system for access to it, and the print
     * itself happens in usbReceiver once the answer arrives.
     */
    public void printUsb() {
        UsbConnection usbConnection = UsbPrintersConnections.selectFirstConnected(this);
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        if (usbConnection == null || usbManager == null) {
            new MaterialAlertDialogBuilder(this.con)
                    .setTitle("USB Connection")
                    .setMessage("No USB printer found.")
                    .show();
            return;
        }
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = 33554432;
        }
        // setPackage keeps the permission broadcast inside this app, in line with the not-exported
        // receiver below.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), flags);
        // The receiver must be registered before the request. It unregisters itself when the
        // answer comes.
        ContextCompat.registerReceiver(this.con, this.usbReceiver, new IntentFilter(ACTION_USB_PERMISSION), ContextCompat.RECEIVER_NOT_EXPORTED);
        usbManager.requestPermission(usbConnection.getDevice(), permissionIntent);
    }

    /**
     * Change is paid minus purchase, with both values trimmed and formatted like rupiah. For
     * example, 100000 − 75000 gives "25.000". A purchase above the paid amount gives a negative
     * result.
     */
    String setKembalian() {
        double klmbl = Double.parseDouble(this.sBayar.trim()) - Double.parseDouble(this.sBeli.trim());
        DecimalFormat formatRupiah = (DecimalFormat) DecimalFormat.getCurrencyInstance();
        DecimalFormatSymbols formatRp = new DecimalFormatSymbols();
        formatRp.setCurrencySymbol("");
        formatRp.setMonetaryDecimalSeparator(',');
        formatRp.setGroupingSeparator('.');
        formatRupiah.setDecimalFormatSymbols(formatRp);
        return formatRupiah.format(klmbl).replaceAll(",00$", "");
    }

    /**
     * Binds all views. This must run after setContentView and before any field is used. The align
     * seek bar is R.id.ut, the size bar is R.id.uk, and footer_b is the R.id.center_b switch.
     */
    void initV() {
        this.adContainerView = findViewById(R.id.ad_view_container);
        this.nopol = findViewById(R.id.nopol);
        this.tukang = findViewById(R.id.tukang);
        this.hp = findViewById(R.id.hp);
        this.lhandap = findViewById(R.id.lhandap);
        this.lg = findViewById(R.id.lg);
        this.badag2 = findViewById(R.id.badag2);
        this.l62 = findViewById(R.id.l62);
        this.b_back = findViewById(R.id.back);
        this.b_print = findViewById(R.id.print);
        this.b_store = findViewById(R.id.store);
        this.logoAlignSeekBar = findViewById(R.id.ut);
        this.logoSizeSeekBar = findViewById(R.id.uk);
        this.logo = findViewById(R.id.logo);
        this.kredit = findViewById(R.id.kredit);
        this.hapus = findViewById(R.id.hapus);
        this.j1 = findViewById(R.id.j1);
        this.j2 = findViewById(R.id.j2);
        this.lpompa = findViewById(R.id.lpompa);
        this.lbok = findViewById(R.id.bok);
        this.lkaret = findViewById(R.id.karet);
        this.shot = findViewById(R.id.shot);
        this.cetak = findViewById(R.id.cetak);
        this.a1 = findViewById(R.id.a1);
        this.a2 = findViewById(R.id.a2);
        this.a3 = findViewById(R.id.a3);
        this.shift = findViewById(R.id.shift);
        tPom = findViewById(R.id.pom);
        tAlamat = findViewById(R.id.alamat);
        this.tWaktu = findViewById(R.id.waktu);
        this.tJenis = findViewById(R.id.jenis);
        this.tHarga = findViewById(R.id.harga);
        this.tBeli = findViewById(R.id.beli);
        this.tLiter = findViewById(R.id.liter);
        this.tPlat = findViewById(R.id.plat);
        this.odo = findViewById(R.id.odo);
        this.l0 = findViewById(R.id.l0);
        this.l1 = findViewById(R.id.l1);
        this.l2 = findViewById(R.id.l2);
        this.l3 = findViewById(R.id.l3);
        this.l4 = findViewById(R.id.l4);
        this.l5 = findViewById(R.id.l5);
        this.l6 = findViewById(R.id.l6);
        this.c2 = findViewById(R.id.c2);
        this.b1 = findViewById(R.id.b1);
        this.b3 = findViewById(R.id.b3);
        b5 = findViewById(R.id.b5);
        this.ePompa = findViewById(R.id.pompa);
        this.eStruk = findViewById(R.id.struk);
        this.eOperator = findViewById(R.id.operator);
        this.l12 = findViewById(R.id.l12);
        this.c12 = findViewById(R.id.c12);
        this.d1 = findViewById(R.id.d1);
        this.d2 = findViewById(R.id.d2);
        this.d3 = findViewById(R.id.d3);
        this.d4 = findViewById(R.id.d4);
        this.d5 = findViewById(R.id.d5);
        this.d6 = findViewById(R.id.d6);
        this.logo_b = findViewById(R.id.logo_b);
        this.nopol_b = findViewById(R.id.nopol_b);
        this.lpompa = findViewById(R.id.lpompa);
        this.odo_b = findViewById(R.id.odo_b);
        this.kem_b = findViewById(R.id.kem_b);
        this.lt = findViewById(R.id.lt);
        this.x1 = findViewById(R.id.x1);
        this.x2 = findViewById(R.id.x2);
        this.y1 = findViewById(R.id.y1);
        this.y2 = findViewById(R.id.y2);
        this.y3 = findViewById(R.id.y3);
        this.y4 = findViewById(R.id.y4);
        this.z1 = findViewById(R.id.z1);
        this.z2 = findViewById(R.id.z2);
        this.z3 = findViewById(R.id.z3);
        this.z4 = findViewById(R.id.z4);
        this.gj = findViewById(R.id.gj);
        this.footer_b = findViewById(R.id.center_b);
        this.atas_b = findViewById(R.id.atas_b);
        this.tBig = findViewById(R.id.big);
        this.lebar_b = findViewById(R.id.lebar_b);
    }

    private void showPrinterList() {
        // Printing through Printama happens only when the package name is com.talralio.strukpom;
        // otherwise nothing is done.
        if (getApplicationContext().getPackageName().equals("com.talralio.strukpom")) {
            // Theme "1" colours Printama's printer list with nav; any other value uses nav2.
            int type = R.color.nav2;
            if (this.sharedPrefManager.getSpTheme().equals("1")) {
                type = R.color.nav;
            }
            Printama.showPrinterList(this, type, message -> {
                // A message containing "failed" is shown as a toast. Any other message means a
                // printer was chosen, and printing starts.
                if (!message.contains("failed")) {
                    printPrintama();
                } else {
                    showToast(message);
                }
            });
        }
    }

    /**
     * Prints the same lines as getAsyncEscPosPrinter, in the same order, through direct Printama
     * calls. The alignment arguments follow that path's tags: -1 where it uses [C], 0 for [L] and
     * -2 for [R]. Connection errors go to showToast.
     */
    public void printPrintama() {
        Printama.with(this, this.con)
                .connect(
                        printama -> {
                            // Passes the width fields set by the print button, so the print button
                            // must have run first.
                            printama.setLebar(this.printMillimeters, this.printColumns, this.printWidthDots);
                            if (this.logo_b.isChecked() && !this.atas_b.isChecked()) {
                                int totalHeight = this.gj.getHeight();
                                Bitmap logoBitmap = Bitmap.createBitmap(this.gj.getWidth(), totalHeight, Bitmap.Config.ARGB_8888);
                                Canvas logoCanvas = new Canvas(logoBitmap);
                                this.gj.draw(logoCanvas);
                                printama.printImage(getResizedBitmap(logoBitmap, printWidthDots));
                            }

                            printama.normalText();
                            // Tight line spacing applies only when "Rapat" was chosen in goJa.
                            if (this.rapat) {
                                printama.setLineSpacing(29);
                            }

                            // Title style follows tipe: 0 uses setWideTall, 1 uses setTall and any
                            // other value uses setBold, matching the ESC/POS path's big, tall and
                            // bold tags.
                            printama.setFontb(false);
                            if (this.tipe == 0) {
                                printama.setWideTall();
                            } else if (this.tipe == 1) {
                                printama.setTall();
                            } else {
                                printama.setBold();
                            }

                            for (String header : tPom.getText().toString().split(System.lineSeparator())) {
                                printama.printText(-1, header + "\n");
                            }

                            // Resets the title style so the address and body print as normal text.
                            printama.normalText();
                            for (String alamat : tAlamat.getText().toString().split(System.lineSeparator())) {
                                printama.printText(-1, alamat + "\n");
                            }
                            // Shift is padded to 5 characters as in the ESC/POS path, so both
                            // paths line up the receipt number the same way.
                            String shiftText = this.shift.getText().toString().trim();
                            int spaceLength = shiftText.length();
                            for (int i = 5; i > spaceLength; i--) {
                                shiftText = shiftText + " ";
                            }

                            printama.printText(0, this.a1.getText().toString() + shiftText + this.a2.getText().toString() + this.eStruk.getText().toString().trim() + "\n");
                            printama.printText(0, this.a3.getText().toString() + this.tWaktu.getText().toString().trim() + "\n");
                            printama.printText(0, this.d1.getText().toString() + "\n");
                            printama.printText(0, this.l0.getText().toString() + this.ePompa.getText().toString().trim() + "\n");
                            printama.printText(0, this.l1.getText().toString() + this.eOperator.getText().toString().trim() + "\n");
                            printama.printText(0, this.l3.getText().toString() + this.tJenis.getText().toString().trim() + "\n");
                            printama.printText(0, this.l4.getText().toString() + this.tLiter.getText().toString().trim() + "\n");
                            printama.printText(0, this.d2.getText().toString() + "\n");
                            printama.printText(0, this.x1.getText().toString() + "\n");
                            printama.printText(0, this.y1.getText().toString() + this.z1.getText().toString() + "\n");
                            printama.printText(0, this.y2.getText().toString() + this.z2.getText().toString() + "\n");
                            printama.printText(0, this.l5.getText().toString() + this.tHarga.getText().toString() + "\n");
                            printama.printText(0, this.d5.getText().toString() + "\n");
                            printama.printText(0, this.x2.getText().toString() + "\n");
                            printama.printText(0, this.y3.getText().toString() + this.z3.getText().toString() + "\n");
                            printama.printText(0, this.y4.getText().toString() + this.z4.getText().toString() + "\n");
                            printama.printText(0, this.l6.getText().toString() + this.tBeli.getText().toString() + "\n");
                            printama.printText(0, this.d6.getText().toString() + "\n");
                            printama.printText(0, this.l2.getText().toString() + "\n");
                            // The paid amount and the change use -2, printing right-aligned like
                            // the [R] lines of the other path.
                            printama.printText(-2, this.c2.getText().toString() + "\n");
                            if (this.kem_b.isChecked()) {
                                printama.printText(0, this.l12.getText().toString() + "\n");
                                printama.printText(-2, this.c12.getText().toString() + "\n");
                            }
                            printama.printText(0, this.d3.getText().toString() + "\n");
                            if (this.nopol_b.isChecked()) {
                                printama.printText(0, this.b1.getText().toString() + this.tPlat.getText().toString().trim() + "\n");
                            }

                            if (this.odo_b.isChecked()) {
                                printama.printText(0, this.b3.getText().toString() + this.odo.getText().toString().trim() + "\n");
                            }

                            if (this.nopol_b.isChecked() || this.odo_b.isChecked()) {
                                printama.printText(0, this.d4.getText().toString() + "\n");
                            }

                            // The watermark prints until the reward sets sudah.
                            if (!this.sudah) {
                                printama.printText(-1, "*POWERED BY SAMPLE STUDIO*\n");
                            }

                            // A centred footer is printed line by line; a left-aligned footer is
                            // sent as one block.
                            if (this.footer_b.isChecked()) {
                                for (String footer : b5.getText().toString().split(System.lineSeparator())) {
                                    printama.printText(-1, footer + "\n");
                                }
                            } else {
                                printama.printText(0, b5.getText().toString() + "\n");
                            }

                            // A bottom logo prints after the footer, using the same snapshot of gj
                            // scaled to printWidthDots.
                            if (this.logo_b.isChecked() && this.atas_b.isChecked()) {
                                int totalHeight2 = this.gj.getHeight();
                                Bitmap logoBitmap2 = Bitmap.createBitmap(this.gj.getWidth(), totalHeight2, Bitmap.Config.ARGB_8888);
                                Canvas logoCanvas2 = new Canvas(logoBitmap2);
                                this.gj.draw(logoCanvas2);
                                printama.printImage(getResizedBitmap(logoBitmap2, printWidthDots));
                            }

                            // Feeds two blank lines and closes the connection, so each print opens
                            // its own connection.
                            printama.addNewLine(2);
                            printama.close();
                        },
                        this::showToast
                );
    }

    /**
     * Used as Printama's error callback and for its printer-list failure message.
     */
    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * The list position becomes tipe, so the order Big, Tall, Bold must match the tipe checks in
     * refon, getAsyncEscPosPrinter and printPrintama.
     */
    void goFon() {
        String[] items = {"Big", "Tall", "Bold"};
        Integer[] itemIcons = {R.drawable.ic_title, R.drawable.ic_title, R.drawable.ic_title};
        ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(this.con, items, itemIcons);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.con);
        builder.setTitle("Title");
        builder.setAdapter(adapter, (dialog, item) -> {
            this.tipe = item;
            refon();
        });
        builder.show();
    }

    /**
     * Changes only the on-screen title and the tBig label. Printing reads tipe directly. Big and
     * Tall both use 24 dp; Tall also squeezes the text to half width, while Bold keeps 12 dp with
     * a bold face. At density 2.0 the sizes are 48 px and 24 px.
     */
    void refon() {
        float density = this.con.getResources().getDisplayMetrics().density;
        float fontSizeBig = density * 24.0f;
        float fontSizeNormal = density * 12.0f;
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/df.ttf");
        if (this.tipe == 0) {
            this.tBig.setText("Title - Big");
            tPom.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeBig);
            tPom.setTextScaleX(1.0f);
            tPom.setTypeface(typeface);
        } else if (this.tipe == 1) {
            this.tBig.setText("Title - Tall");
            tPom.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeBig);
            tPom.setTextScaleX(0.5f);
            tPom.setTypeface(typeface);
        } else {
            this.tBig.setText("Title - Bold");
            tPom.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeNormal);
            tPom.setTextScaleX(1.0f);
            tPom.setTypeface(typeface, Typeface.BOLD);
        }
    }

    /**
     * Callback that checkBluetoothPermissions runs once every permission it needs is granted.
     */
    public interface OnBluetoothPermissionsGranted {
        void onPermissionsGranted();
    }
}
