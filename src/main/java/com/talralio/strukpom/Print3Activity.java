/*
 * Shows an editable receipt layout, fills it from intent extras and from settings stored as JSON
 * in shared preferences, and turns the drawn layout into an image for output. Seek bars, switches
 * and the font menu change sizes, spacing, the logo and typefaces directly on the views. Leaving
 * the screen writes the header fields and spacing values back to element 2 of the stored JSON
 * array. Sharing, saving and system printing draw the shot view. The ESC/POS (Bluetooth, TCP,
 * USB), Printama and colour paths draw the cetak view, which ESC/POS output scales to the paper
 * width, packs one bit per pixel and sends as an image tag.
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
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Acts as its own click listener, which reacts only to the hapus button. It also listens to every
 * seek bar, but values are applied only when a touch on a bar ends, not while it is dragged.
 */
public class Print3Activity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Static so that the static tilu and tiluT methods can restyle them without an instance; initV
     * assigns them, so they point at the views of the most recently created activity.
     */
    static EditText itemLine1, itemLine2, itemLine3, shift, tWaktu, eStruk,
            labelLine1, labelLine2, labelLine3, labelLine4, labelLine5, labelLine6,
            ePompa, eOperator, tJenis, tHarga, tBeli, tLiter, tPlat, odo, bodyLine1, bodyLine3,
            labelLine0, changeLabel, changeAmount, paidAmount, dashLine1, dashLine2, dashLine3, dashLine4;
    public static EditText tAlamat;
    public static EditText b5;
    /**
     * Whether the title field tPom is drawn bold; only the title font methods read it. Being
     * static, the choice carries over to the next instance of the activity.
     */
    static boolean bold = true;
    static TextView kredit;
    static TextView dashCountLabel;
    /**
     * Font file read by tilu and tiluT; it has to be assigned before either of them runs.
     */
    public static File cfile;
    /**
     * Index of the chosen title font. Values 0, 1 and 2 select the bundled assets; any other value
     * makes the bold switch reload the title from cfile.
     */
    public static int fn;
    SharedPrefManager sharedPrefManager;
    ImageButton b_print, b_share, b_back, b_save, b_store;
    LinearLayout cetak, nopol, tukang, hp, lg, lt, lhandap, badag2;
    LinearLayout lpompa;
    LinearLayout shot;
    SwitchCompat logo_b, nopol_b, odo_b, center_b, title_b, kem_b, bold_b;
    SeekBar st;
    TextView tt, tLj1, tLj2, tLb, tes, tnw;
    ImageView iKurang, iTambah;
    private FrameLayout adContainerView;
    MaterialButton hapus;
    private RewardedAd rewardedAd;
    SeekBar ut;
    private SeekBar bes;
    private SeekBar jar2;
    private SeekBar jar;
    private SeekBar uk;
    ImageView logo;
    Context con;
    LinearLayout j1, j2, lbok, lkaret;
    LinearLayout.LayoutParams lpl;
    // məlumatlar
    String sNo, sWaktu, sJenis, sHarga, sBeli, sBayar = "0", sLogo = "logo_3", sLiter, sPlat, sOdo;
    boolean karet = false;
    /**
     * Values derived from the seek bars: ibes is the horizontal text scale (1 means unchanged),
     * ijar the top margin of each row in dp and ijar2 the extra line spacing in dp. The defaults
     * match progress 0 for bes and 44 for jar and jar2, e.g. 44 / 10 - 6.0 = -1.6.
     */
    float ibes = 1f, ijar = -1.5999999f, ijar2 = 2.2f;
    /**
     * Logo width in dp, the same number as the uk progress; 310, the bar's maximum, means full
     * width, and a released value below 50 is raised to 50.
     */
    int esek = 138;
    /**
     * Becomes true only when a rewarded ad grants its reward, and starts false for each new
     * instance.
     */
    boolean sudah = false;
    /**
     * Count of dash characters in the separator lines; the minus and plus buttons keep it between
     * 32 and 48.
     */
    int car = 32;
    /**
     * Base title size in density units; setTt adds btit / 10 to it.
     */
    float it = 15.33f;
    /**
     * paperColumns and paperWidthPx, like paperWidthMm, stay zero until a paper size is chosen,
     * and both ESC/POS and Printama output read them. sjar, sjar2 and btit hold the raw seek-bar
     * progress that is written to preferences.
     */
    int paperColumns, sjar = 44, sjar2 = 44, btit = 45;
    public static EditText tPom;
    float paperWidthMm;
    int paperWidthPx;
    /**
     * Non-cancelable dialog shown while a rewarded ad loads; both load callbacks close it.
     */
    public AlertDialog loading;
    private Activity mActivity;
    /**
     * Registered in a field initializer so registration happens before the activity starts, which
     * the result API requires. A picked image goes on to the cropper, while a cancelled picker
     * yields a null Uri and only shows a toast.
     */
    ActivityResultLauncher<PickVisualMediaRequest> launcher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
        if (uri == null) {
            Toast.makeText(con, "No image Selected", Toast.LENGTH_SHORT).show();
            return;
        }
        onPhotosReturned(uri);
    });
    /**
     * Connection picked in the Bluetooth list; null stands for the Default printer entry.
     */
    private BluetoothConnection selectedDevice;
    /**
     * Action of the PendingIntent given to the USB permission request; the receiver ignores
     * broadcasts with any other action.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    @Override
    protected void onDestroy() {
        try {
            // Only printUsb registers the receiver, and the receiver unregisters itself on its
            // first matching broadcast, so at this point it is often not registered and the
            // IllegalArgumentException thrown then is ignored.
            unregisterReceiver(usbReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        super.onDestroy();
    }

    /**
     * Handles the answer to the USB permission dialog opened by printUsb; on a grant it prints the
     * cetak view to the device named in the broadcast.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                // Unregisters at once, so one printUsb call leads to at most one print; the next
                // printUsb registers it again.
                context.unregisterReceiver(this);
                synchronized (this) {
                    UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // The device and the grant flag are extras the system adds to the permission
                    // intent; a denial falls through without any message.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (usbManager != null && usbDevice != null) {
                            // Printing runs in an async task, and both outcomes are only written
                            // to the log.
                            new AsyncUsbEscPosPrint(context, new AsyncEscPosPrint.OnPrintFinished() {
                                @Override
                                public void onError(AsyncEscPosPrinter asyncEscPosPrinter, int codeException) {
                                    Log.e("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : An error occurred !");
                                }

                                @Override
                                public void onSuccess(AsyncEscPosPrinter asyncEscPosPrinter) {
                                    Log.i("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : Print is finished !");
                                }
                            }).execute(getAsyncEscPosPrinter(new UsbConnection(usbManager, usbDevice)));

                        }
                    }
                }
            }
        }
    };
    /**
     * Request codes for the single-permission requests in checkBluetoothPermissions;
     * onRequestPermissionsResult uses them to recognise its own requests.
     */
    public static final int PERMISSION_BLUETOOTH = 1;
    public static final int PERMISSION_BLUETOOTH_ADMIN = 2;
    public static final int PERMISSION_BLUETOOTH_CONNECT = 3;
    public static final int PERMISSION_BLUETOOTH_SCAN = 4;
    /**
     * Çap etmə üçün səlahiyyətlərin təsdiqlənməsinin nəticəsini almaq üçün dinləyici.
     */
    public interface OnBluetoothPermissionsGranted {
        void onPermissionsGranted();
    }

    /**
     * Callback kept while the permission dialogs are open, so the chain can continue from
     * onRequestPermissionsResult.
     */
    public OnBluetoothPermissionsGranted onBluetoothPermissionsGranted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_print3);
        initV();
        mActivity = this;
        con = this;
        // OpenCV has to be loaded here because the crop result in onActivityResult converts the
        // logo with it.
        OpenCVLoader.initLocal();
        // Built once and reused for every rewarded-ad load; being non-cancelable, it blocks the
        // screen until a load callback closes it.
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(this);
        builder.setCancelable(false);
        builder.setMessage("Memuat iklan...");
        loading = builder.create();
        MobileAds.initialize(this, initializationStatus -> {
        });
        // Posted so the banner is built after the container is attached to the window.
        adContainerView.post(this::loadBanner);
        sharedPrefManager = new SharedPrefManager(this);
        // Saves the header texts, switch states, logo width and spacing values into element 2 of
        // the stored JSON array, then closes. A JSONException, for example when element 2 is
        // missing, skips the save but the activity still finishes. The system back callback below
        // runs the same code.
        b_back.setOnClickListener(v -> {
            try {
                JSONArray jsonArray = new JSONArray(sharedPrefManager.getSpSet());
                jsonArray.getJSONObject(2).put("logo_r", logo_b.isChecked());
                jsonArray.getJSONObject(2).put("logo", esek);
                jsonArray.getJSONObject(2).put("title", tPom.getText().toString());
                jsonArray.getJSONObject(2).put("subtitle", tAlamat.getText().toString());
                jsonArray.getJSONObject(2).put("shift", shift.getText().toString());
                jsonArray.getJSONObject(2).put("pompa", ePompa.getText().toString());
                jsonArray.getJSONObject(2).put("operator", eOperator.getText().toString());
                jsonArray.getJSONObject(2).put("nopol_r", nopol_b.isChecked());
                jsonArray.getJSONObject(2).put("odo_r", odo_b.isChecked());
                jsonArray.getJSONObject(2).put("odo", odo.getText().toString());
                jsonArray.getJSONObject(2).put("footer", b5.getText().toString());
                jsonArray.getJSONObject(2).put("sjar", sjar);
                jsonArray.getJSONObject(2).put("sjar2", sjar2);
                jsonArray.getJSONObject(2).put("btit", btit);
                sharedPrefManager.saveSPString("spSet", jsonArray.toString());
            } catch (JSONException ignored) {
            }
            finish();
        });
        // hilang runs before each capture so no field keeps focus while the layout is drawn.
        b_print.setOnClickListener(view -> {
            hilang();
            showPrintMenu();
        });
        b_share.setOnClickListener(view -> {
            hilang();
            cnv();
        });
        b_save.setOnClickListener(view -> {
            hilang();
            simpanImage();
        });
        // Opens DbpActivity with extra a set to 3, the same value the font menu passes to
        // FontActivity.
        b_store.setOnClickListener(v -> {
            Intent intent = new Intent(con, DbpActivity.class);
            intent.putExtra("a", "3");
            startActivity(intent);
        });
        // Ranges: st 0–50 for title size, ut 0–2 for logo alignment, bes 0–30 for text narrowing,
        // jar 0–100 and jar2 0–120 for spacing, uk 0–310 for logo width. The progress set here is
        // overwritten below when saved settings exist.
        st.setMax(50);
        st.setProgress(btit);
        st.setOnSeekBarChangeListener(this);
        ut.setMax(2);
        ut.setProgress(1);
        ut.setOnSeekBarChangeListener(this);
        bes.setMax(30);
        bes.setProgress(0);
        bes.setOnSeekBarChangeListener(this);
        jar.setMax(100);
        jar.setProgress(sjar);
        jar.setOnSeekBarChangeListener(this);
        jar2.setMax(120);
        jar2.setProgress(sjar2);
        jar2.setOnSeekBarChangeListener(this);
        uk.setMax(310);
        uk.setProgress(138);
        uk.setOnSeekBarChangeListener(this);
        // One LayoutParams object for the logo; the alignment and width handlers both modify and
        // reapply it, so a width change keeps the alignment and the other way round.
        lpl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // sudah starts false on every creation; only a granted reward sets it.
        sudah = false;
        hapus.setOnClickListener(this);
        try {
            // Restores from element 2 of the JSON array. sjar, sjar2 and btit are optional and
            // checked with has; the other keys use getters that throw when a key is missing, and
            // the first missing key jumps to the catch and skips every restore step after it.
            JSONArray objek = new JSONArray(sharedPrefManager.getSpSet());
            if (objek.getJSONObject(2).has("sjar")) {
                sjar = objek.getJSONObject(2).getInt("sjar");
                // Same mapping as the jar bar: progress 44 gives 44 / 10 - 6.0 = -1.6 dp.
                ijar = (float) sjar / 10 - 6.0f;
                jar.setProgress(sjar);
            }
            if (objek.getJSONObject(2).has("sjar2")) {
                sjar2 = objek.getJSONObject(2).getInt("sjar2");
                // Same mapping as the jar2 bar: progress 44 gives 4.4 - 2.2 = 2.2 dp, progress 0
                // gives -2.2 dp.
                ijar2 = (float) sjar2 / 10 - 2.2f;
                jar2.setProgress(sjar2);
            }
            if (objek.getJSONObject(2).has("btit")) {
                btit = objek.getJSONObject(2).getInt("btit");
                st.setProgress(btit);
            }
            logo_b.setChecked((objek.getJSONObject(2).getBoolean("logo_r")));
            nopol_b.setChecked((objek.getJSONObject(2).getBoolean("nopol_r")));
            odo_b.setChecked((objek.getJSONObject(2).getBoolean("odo_r")));
            esek = objek.getJSONObject(2).getInt("logo");
            uk.setProgress((objek.getJSONObject(2).getInt("logo")));
            // Converts the saved width from dp to pixels, e.g. 138 dp at density 2.0 gives 276 px;
            // 310 is the bar's maximum and means full width.
            float scale = con.getResources().getDisplayMetrics().density;
            int newWidth = (int) (esek * scale);
            if (esek == 310) {
                lpl.width = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                lpl.width = newWidth;
            }
            lpl.gravity = Gravity.CENTER_HORIZONTAL;
            logo.setLayoutParams(lpl);
            if (objek.getJSONObject(2).getBoolean("nopol_r")) {
                nopol.setVisibility(View.VISIBLE);
            } else {
                nopol.setVisibility(View.GONE);
            }
            if (objek.getJSONObject(2).getBoolean("odo_r")) {
                hp.setVisibility(View.VISIBLE);
            } else {
                hp.setVisibility(View.GONE);
            }
            // lhandap holds both rows and stays visible while either switch is on.
            if (objek.getJSONObject(2).getBoolean("nopol_r") || objek.getJSONObject(2).getBoolean("odo_r")) {
                lhandap.setVisibility(View.VISIBLE);
            } else {
                lhandap.setVisibility(View.GONE);
            }
            if (objek.getJSONObject(2).getBoolean("logo_r")) {
                lg.setVisibility(View.VISIBLE);
                logo.setVisibility(View.VISIBLE);
                // The file written by SaveImage; without a saved custom logo the bundled drawable
                // is shown. Glide caching is off so a file replaced at the same path is loaded
                // fresh.
                File f = new File(getExternalFilesDir(null), "/strukpom/" + sLogo + ".jpg");
                if (f.exists()) {
                    Glide
                            .with(con)
                            .load(f.toString())
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .into(logo);
                } else {
                    Glide
                            .with(con)
                            .load(R.drawable.logo)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .into(logo);
                }
            } else {
                lg.setVisibility(View.GONE);
                logo.setVisibility(View.GONE);
            }
            tPom.setText(objek.getJSONObject(2).getString("title"));
            tAlamat.setText(objek.getJSONObject(2).getString("subtitle"));
            ePompa.setText(objek.getJSONObject(2).getString("pompa"));
            shift.setText(objek.getJSONObject(2).getString("shift"));
            eOperator.setText(objek.getJSONObject(2).getString("operator"));
            b5.setText(objek.getJSONObject(2).getString("footer"));

        } catch (JSONException ignored) {

        }
        tes.setOnClickListener(v -> showFontMenu());

        // Same visibility and loading steps as the restore code above, run each time the switch
        // changes.
        logo_b.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                lg.setVisibility(View.VISIBLE);
                logo.setVisibility(View.VISIBLE);
                File f = new File(getExternalFilesDir(null), "/strukpom/" + sLogo + ".jpg");
                if (f.exists()) {
                    Glide
                            .with(con)
                            .load(f.toString())
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .into(logo);
                } else {
                    Glide
                            .with(con)
                            .load(R.drawable.logo)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .into(logo);
                }

            } else {
                lg.setVisibility(View.GONE);
                logo.setVisibility(View.GONE);
            }
        });
        // nopol and hp share the lhandap container. Turning nopol on shows the container and hides
        // hp unless odo is also on; turning it off hides the whole container when odo is off,
        // otherwise only the nopol row.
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
        // Mirror of the nopol switch, with the roles of hp and nopol swapped.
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
        center_b.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b)
                b5.setGravity(Gravity.CENTER_HORIZONTAL);
            else
                b5.setGravity(Gravity.START);
        });
        title_b.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                tPom.setVisibility(View.VISIBLE);
                lt.setVisibility(View.VISIBLE);
            } else {
                tPom.setVisibility(View.GONE);
                lt.setVisibility(View.GONE);
            }
        });
        kem_b.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                changeLabel.setVisibility(View.VISIBLE);
                changeAmount.setVisibility(View.VISIBLE);
            } else {
                changeLabel.setVisibility(View.GONE);
                changeAmount.setVisibility(View.GONE);
            }
        });
        // Reapplies the current title font with or without bold: fn 0, 1 and 2 use the bundled
        // fonts, any other value the custom file through tiluT.
        bold_b.setOnCheckedChangeListener((compoundButton, b) -> {
            bold = b;
            if (fn == 0)
                enolT();
            else if (fn == 1)
                applyHijiFontToTitle();
            else if (fn == 2)
                applyDuaFontToTitle();
            else tiluT();

        });
        // Syncs the switch with the static bold value; the listener above fires only if this
        // changes the checked state.
        bold_b.setChecked(bold);
        logo.setOnClickListener(v -> {
            PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build();
            launcher.launch(request);
        });
        // Each editable field first makes every field unfocusable through hilang, then lets only
        // the touched one take focus again. Returning false leaves the touch to the field, so it
        // still places the cursor and opens the keyboard.
        itemLine1.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        itemLine2.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        itemLine3.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        shift.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        tPom.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        tAlamat.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        tWaktu.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        tJenis.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        tHarga.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        tBeli.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        tLiter.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        tPlat.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        odo.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        labelLine0.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        labelLine1.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        labelLine2.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        labelLine3.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        labelLine4.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        labelLine5.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        labelLine6.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        paidAmount.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        changeLabel.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        changeAmount.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        bodyLine1.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        bodyLine3.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        b5.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        ePompa.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        eStruk.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        eOperator.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        dashLine1.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        dashLine2.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        dashLine3.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        dashLine4.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        // A tap on the receipt outside the fields takes focus away from all of them.
        shot.setOnClickListener(v -> {
            hilang();
        });
        // Transaction data is read only when the extras include waktu; without it the fields keep
        // their layout or restored values.
        if (getIntent().hasExtra("waktu")) {

            Bundle bun = getIntent().getExtras();
            sNo = bun.getString("no");
            sWaktu = bun.getString("waktu");
            sJenis = bun.getString("jenis");
            sHarga = bun.getString("harga");
            sBeli = bun.getString("beli");
            sBayar = bun.getString("bayar");
            sLiter = bun.getString("liter");
            sPlat = bun.getString("plat");
            sOdo = bun.getString("odo");
            // Pads one-digit day, month, hour and minute values with a zero and drops a leading
            // weekday name with its comma. Day patterns run first because they need the space
            // after that comma; once the weekday is gone the day starts the string with nothing
            // before it. Minutes match only between two colons, so one-digit seconds stay as they
            // are. For example " 5/" becomes " 05/", "/3/" becomes "/03/", and " 9:7:" becomes "
            // 09:7:" and then " 09:07:".
            tWaktu.setText(sWaktu
                    .replace(" 1/", " 01/").replace(" 2/", " 02/")
                    .replace(" 3/", " 03/").replace(" 4/", " 04/")
                    .replace(" 5/", " 05/").replace(" 6/", " 06/")
                    .replace(" 7/", " 07/").replace(" 8/", " 08/")
                    .replace(" 9/", " 09/").replace("Senin, ", "")
                    .replace("Selasa, ", "").replace("Rabu, ", "")
                    .replace("Kamis, ", "").replace("Jum'at, ", "")
                    .replace("Sabtu, ", "").replace("Minggu, ", "")
                    .replace("/1/", "/01/").replace("/2/", "/02/").replace("/3/", "/03/").replace("/4/", "/04/")
                    .replace("/5/", "/05/").replace("/6/", "/06/").replace("/7/", "/07/").replace("/8/", "/08/")
                    .replace("/9/", "/09/")
                    .replace(" 0:", " 00:").replace(" 1:", " 01:").replace(" 2:", " 02:")
                    .replace(" 3:", " 03:").replace(" 4:", " 04:")
                    .replace(" 5:", " 05:").replace(" 6:", " 06:")
                    .replace(" 7:", " 07:").replace(" 8:", " 08:")
                    .replace(" 9:", " 09:")
                    .replace(":0:", ":00:").replace(":1:", ":01:").replace(":2:", ":02:")
                    .replace(":3:", ":03:").replace(":4:", ":04:")
                    .replace(":5:", ":05:").replace(":6:", ":06:")
                    .replace(":7:", ":07:").replace(":8:", ":08:")
                    .replace(":9:", ":09:")
            );
            eStruk.setText(sNo);
            tJenis.setText(sJenis.toUpperCase());
            // rupiah groups thousands with dots, which are then turned into commas: "15000" gives
            // "15.000" and then "Rp. 15,000". A missing or non-numeric extra makes parseDouble
            // throw, and nothing here catches it.
            tHarga.setText("Rp. " + rupiah(sHarga).replace(".", ","));
            tBeli.setText("Rp. " + rupiah(sBeli).replace(".", ","));
            paidAmount.setText(rupiah(sBayar).replace(".", ","));
            // Here commas become dots, the opposite direction from the amounts.
            tLiter.setText("(L) " + bun.getString("liter").replace(",", "."));
            tPlat.setText(sPlat.toUpperCase());
            odo.setText(sOdo);
            // Change is paid minus price with a leading minus, e.g. paid 50000 and price 45000
            // give "5.000", then "-5,000". The switch and change rows are turned on only when the
            // result is not exactly "0".
            String kembalianStr = setKembalian().replace(".", ",");
            changeAmount.setText("-" + kembalianStr);
            if (!setKembalian().equals("0")) {
                kem_b.setChecked(true);
                changeLabel.setVisibility(View.VISIBLE);
                changeAmount.setVisibility(View.VISIBLE);
            }
            // Header values from the extras overwrite the ones restored from preferences above.
            ePompa.setText(bun.getString("pompa"));
            shift.setText(bun.getString("shift"));
            eOperator.setText(bun.getString("operator"));
        }
        lkaret.setOnClickListener(v -> {
            if (!karet) {
                lbok.setVisibility(View.VISIBLE);
                karet = true;
            } else {
                lbok.setVisibility(View.GONE);
                karet = false;
            }
        });
        // The minus and plus buttons step the dash count by one within 32 to 48 and redraw every
        // separator through setCar.
        iKurang.setOnClickListener(v -> {
            if (car > 32) {
                car -= 1;
                setCar(car);
            }
        });
        iTambah.setOnClickListener(v -> {
            if (car < 48) {
                car += 1;
                setCar(car);
            }
        });
        // Applies the first bundled font to title and body, starts the Bluetooth permission chain,
        // sets the base sizes and separator text, then applies the restored scale, spacing and
        // title size.
        enolT();
        enol();
        checkBluetoothPermissions(this::permisi);
        awal();
        setBes();
        setJar();
        setJar2();
        setTt();
        // Same save-and-finish as the back button, so the system back action also keeps the
        // settings.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                try {
                    JSONArray jsonArray = new JSONArray(sharedPrefManager.getSpSet());
                    jsonArray.getJSONObject(2).put("logo_r", logo_b.isChecked());
                    jsonArray.getJSONObject(2).put("logo", esek);
                    jsonArray.getJSONObject(2).put("title", tPom.getText().toString());
                    jsonArray.getJSONObject(2).put("subtitle", tAlamat.getText().toString());
                    jsonArray.getJSONObject(2).put("shift", shift.getText().toString());
                    jsonArray.getJSONObject(2).put("pompa", ePompa.getText().toString());
                    jsonArray.getJSONObject(2).put("operator", eOperator.getText().toString());
                    jsonArray.getJSONObject(2).put("nopol_r", nopol_b.isChecked());
                    jsonArray.getJSONObject(2).put("odo_r", odo_b.isChecked());
                    jsonArray.getJSONObject(2).put("odo", odo.getText().toString());
                    jsonArray.getJSONObject(2).put("footer", b5.getText().toString());
                    jsonArray.getJSONObject(2).put("sjar", sjar);
                    jsonArray.getJSONObject(2).put("sjar2", sjar2);
                    jsonArray.getJSONObject(2).put("btit", btit);
                    sharedPrefManager.saveSPString("spSet", jsonArray.toString());
                } catch (JSONException ignored) {

                }
                finish();
            }
        });
    }

    /**
     * Builds an anchored adaptive banner sized for 360 dp and makes it the container's only child.
     */
    private void loadBanner() {
        AdView adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, 360));
        adContainerView.removeAllViews();
        adContainerView.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();

    }


    /**
     * Nothing is applied while dragging; every seek bar takes effect in onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {


    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Picks the released seek bar, stores its progress in the matching field and reapplies that
     * setting.
     */
    @Override
    public void onStopTrackingTouch(@NonNull SeekBar seekBar) {
        // Progress 0 aligns the logo to the start, 1 centers it, 2 aligns it to the end.
        if (seekBar.equals(ut)) {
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
            // Width is raised to at least 50 dp and converted to pixels, e.g. 100 dp at density
            // 3.0 gives 300 px.
            esek = seekBar.getProgress();
            if (esek < 50) esek = 50;
            float scale = con.getResources().getDisplayMetrics().density;
            int originalWidthPixels = (int) (esek * scale);
            // The height is computed at the next pre-draw, once the logo has a measured size,
            // keeping its current ratio: measured 200 × 100 px and a target width of 300 px give
            // 100 × 300 / 200 = 150 px. The listener removes itself so it runs once, and returning
            // true lets the frame draw. A logo not yet measured (width 0) gets a wrap-content
            // height.
            ViewTreeObserver vto = logo.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    logo.getViewTreeObserver().removeOnPreDrawListener(this);
                    int height = logo.getMeasuredHeight();
                    int width = logo.getMeasuredWidth();
                    int newHeight = width > 0 ? (int) (height * (originalWidthPixels / (float) width)) : ViewGroup.LayoutParams.WRAP_CONTENT;
                    // The maximum progress 310 switches to full width; the height still comes from
                    // the ratio above.
                    if (seekBar.getProgress() == 310)
                        lpl.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    else lpl.width = originalWidthPixels;
                    lpl.height = newHeight;
                    logo.setLayoutParams(lpl);
                    return true;
                }
            });
        } else if (seekBar.equals(bes)) {
            // Progress p gives a text scale of 1 - p / 100, so 0 keeps 1.0 and 30, the maximum,
            // gives 0.7.
            ibes = (float) seekBar.getProgress() / 100;
            if (ibes == 0) {
                ibes = 1f;
            } else {
                ibes = 1 - ibes;
            }
            setBes();
        } else if (seekBar.equals(jar)) {
            sjar = seekBar.getProgress();
            // Progress p becomes a top margin of p / 10 - 6 dp: 0 gives -6, 60 gives 0, 100 gives
            // 4.
            ijar = (float) seekBar.getProgress() / 10 - 6.0f;
            setJar();
        } else if (seekBar.equals(jar2)) {
            sjar2 = seekBar.getProgress();
            // Progress p becomes extra line spacing of p / 10 - 2.2 dp: 22 gives 0, 120 gives 9.8.
            ijar2 = (float) seekBar.getProgress() / 10 - 2.2f;
            setJar2();
        } else if (seekBar.equals(st)) {
            // btit is both the saved value and the title size offset setTt reads.
            btit = seekBar.getProgress();
            setTt();
        }
    }

    /**
     * Writes n dashes into dashCountLabel and n - 2 into each of the four separator fields, e.g.
     * 40 gives 40 and 38 dashes, and shows the count in tnw.
     */
    void setCar(int n) {
        tnw.setText(n + " char");
        int m = n - 2;
        StringBuilder l62 = new StringBuilder();
        StringBuilder g = new StringBuilder();
        for (int i = 0; i < n; i++) {
            l62.append("-");
            if (i < m)
                g.append("-");
        }
        dashCountLabel.setText(l62.toString());
        dashLine1.setText(g.toString());
        dashLine2.setText(g.toString());
        dashLine3.setText(g.toString());
        dashLine4.setText(g.toString());
    }

    /**
     * Formats a numeric string with the default locale's currency pattern, but with the symbol
     * emptied, ',' as decimal and '.' as grouping separator, then drops a trailing ",00". With a
     * two-decimal currency, "15000" becomes "15.000" and "1500.5" stays "1.500,50". Any other
     * prefix, suffix or negative form of the locale's pattern stays in the result.
     */
    String rupiah(String f) {

        double nil = Double.parseDouble(f);
        DecimalFormat formatter = (DecimalFormat) DecimalFormat.getCurrencyInstance();

        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setCurrencySymbol("");
        symbols.setMonetaryDecimalSeparator(',');
        symbols.setGroupingSeparator('.');

        formatter.setDecimalFormatSymbols(symbols);

        String formattedString = formatter.format(nil);
        formattedString = formattedString.replaceAll(",00$", "");
        return formattedString;
    }

    /**
     * Makes every editable field unfocusable, which also takes focus from the one holding it.
     * Called before the layout is captured and at the start of each field's touch handler, which
     * then re-enables only the touched field.
     */
    void hilang() {
        itemLine1.setFocusable(false);
        itemLine2.setFocusable(false);
        itemLine3.setFocusable(false);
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
        labelLine0.setFocusable(false);
        labelLine1.setFocusable(false);
        labelLine2.setFocusable(false);
        labelLine3.setFocusable(false);
        labelLine4.setFocusable(false);
        labelLine5.setFocusable(false);
        labelLine6.setFocusable(false);
        paidAmount.setFocusable(false);
        changeLabel.setFocusable(false);
        changeAmount.setFocusable(false);
        bodyLine1.setFocusable(false);
        bodyLine3.setFocusable(false);
        b5.setFocusable(false);
        ePompa.setFocusable(false);
        eStruk.setFocusable(false);
        eOperator.setFocusable(false);
        dashLine1.setFocusable(false);
        dashLine2.setFocusable(false);
        dashLine3.setFocusable(false);
        dashLine4.setFocusable(false);
    }

    /**
     * Loads a rewarded ad only when none is held. On success it closes the loading dialog and
     * shows the ad at once through muncul; on failure it drops the reference, closes the dialog
     * and asks the user to check the connection.
     */
    private void loadRewardedAd() {
        if (rewardedAd == null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            RewardedAd.load(
                    this,
                    "ca-app-pub-0000000000000000/0000000000",
                    adRequest,
                    new RewardedAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull RewardedAd mRewardedAd) {
                            rewardedAd = mRewardedAd;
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
     * Shows the held ad. The dismiss and show-failure callbacks both drop the reference, because a
     * rewarded ad object can be shown only once, so the next request loads a new one.
     */
    void muncul() {
        if (rewardedAd != null) {
            Activity activityContext = mActivity;
            rewardedAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Called when fullscreen content is dismissed.
                            rewardedAd = null;

                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                            // Called when fullscreen content failed to show.
                            rewardedAd = null;
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when fullscreen content is shown.
                        }
                    });
            // Only an earned reward hides the watermark text kredit and the hapus button; closing
            // the ad early leaves them visible.
            rewardedAd.show(
                    activityContext,
                    rewardItem -> {
                        // Handle the reward.
                        sudah = true;
                        kredit.setVisibility(View.GONE);
                        hapus.setVisibility(View.GONE);
                    });
        } else {
            Toast.makeText(getApplicationContext(), "Cek koneksi internet anda.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles the hapus button only: after confirmation it opens the loading dialog and starts the
     * rewarded-ad load.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.hapus) {
            MaterialAlertDialogBuilder narr = new MaterialAlertDialogBuilder(con);
            narr.setTitle("Hapus Watermark");
            narr.setMessage("Tonton video iklan untuk menghapus watermark ?");
            narr.setCancelable(false);
            narr.setPositiveButton("Ya", (dialogInterface, i) -> {
                loading.show();
                loadRewardedAd();
            });
            narr.setNegativeButton("Tidak", null);
            narr.show();
        }
    }

    /**
     * Renders the receipt to a cached PNG and shares it through an app chooser.
     */
    public void cnv() {
        // The bitmap takes the view's current size, so the view must already be laid out; a zero
        // size makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(shot.getWidth(),
                shot.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        shot.draw(canvas);

        try {
            // Every share writes the same cache file image.png, replacing the previous one.
            File file = new File(this.getApplicationContext().getCacheDir(), "images"); // Overwrite file
            file.mkdirs();
            FileOutputStream stream =
                    new FileOutputStream(file + "/image.png");
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
        } catch (IOException ignored) {

        }

        File imagePath = new File(getApplicationContext().getCacheDir(), "images");
        File newFile = new File(imagePath, "image.png");
        // The authority must match a FileProvider the app declares with access to the cache images
        // folder; the receiving app gets a content Uri with read permission instead of a file
        // path.
        Uri contentUri =
                FileProvider.getUriForFile(
                        getApplicationContext(),
                        getPackageName() + ".fileprovider",
                        newFile);

        if (contentUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(shareIntent, "Choose an app"));
        }
    }

    /**
     * Sends the drawn shot view to the Android print framework, scaled to fit the page; this is
     * the PDF entry of the print menu.
     */
    private void doPhotoPrint() {
        Bitmap bitmap = Bitmap.createBitmap(shot.getWidth(),
                shot.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        shot.draw(canvas);

        PrintHelper photoPrinter = new PrintHelper(con);
        photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        photoPrinter.printBitmap("strukpom.jpg - test print", bitmap);
    }

    /**
     * Entries 0 to 3 first ask for a paper size and pass their index along; 4 opens the system
     * print dialog and 5 the colour print screen through cus.
     */
    private void showPrintMenu() {
        String[] items = {"Bluetooth 1", "Bluetooth 2", "Lan/Wifi", "USB", "PDF", "Warna"};
        Integer[] images = {
                R.drawable.ic_bluetooth,
                R.drawable.ic_bluetooth,
                R.drawable.ic_wifi,
                R.drawable.ic_usb,
                R.drawable.ic_pdf,
                R.drawable.ic_color
        };
        ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(con, items, images);
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder =
                new com.google.android.material.dialog.MaterialAlertDialogBuilder(con);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 4) {
                    doPhotoPrint();
                } else if (which == 5) {
                    cus();
                } else {
                    showPaperSizeMenu(which);
                }
            }
        });
        builder.show();
    }

    /**
     * Sets the paper fields before dispatching, since every printer path reads them. At about 8
     * dots per mm (203 dpi), 58 mm paper prints 48 mm, that is 384 dots and 32 columns; 80 mm
     * paper prints 72 mm, 576 dots and 48 columns. Position 0 uses the Printama picker, 1 the
     * ESC/POS Bluetooth list, 2 the TCP dialog and any other value USB.
     */
    private void showPaperSizeMenu(int position) {
        String[] paperOptions = {"58 mm", "80 mm"};
        Integer[] images = {
                R.drawable.ic_printer,
                R.drawable.ic_printer
        };
        ArrayAdapterWithIcon innerAdapter = new ArrayAdapterWithIcon(con, paperOptions, images);
        com.google.android.material.dialog.MaterialAlertDialogBuilder innerBuilder =
                new com.google.android.material.dialog.MaterialAlertDialogBuilder(con);
        innerBuilder.setAdapter(innerAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog1, int which1) {
                if (which1 == 0) {
                    paperWidthMm = 48;
                    paperColumns = 32;
                    paperWidthPx = 384;
                } else {
                    paperWidthMm = 72;
                    paperColumns = 48;
                    paperWidthPx = 576;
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
            }
        });
        innerBuilder.show();
    }

    /**
     * Builds a dialog with a wide IP field and a narrow port field side by side, prefilled with
     * the last saved values. The key listeners accept only digits and dots for the IP and only
     * digits for the port.
     */
    void dowifi() {
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder =
                new com.google.android.material.dialog.MaterialAlertDialogBuilder(con);
        builder.setTitle("Lan/Wifi");
        float scale = con.getResources().getDisplayMetrics().density;
        // Dialog spacing in dp converted to pixels, e.g. 21 dp at density 2.0 is 42 px.
        int d21 = (int) (21 * scale);
        int d8 = (int) (8 * scale);
        int d90 = (int) (90 * scale);
        TextInputLayout ipl = new TextInputLayout(con);
        ipl.setPadding(0, 0, 0, 0);
        ipl.setHint("IP address");
        TextInputLayout pl = new TextInputLayout(con);
        pl.setPadding(0, 0, 0, 0);
        pl.setHint("Port");
        LinearLayout ll1 = new LinearLayout(con);
        ll1.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        ll1.setOrientation(LinearLayout.VERTICAL);
        ll1.setPadding(0, 0, d8, 0);
        LinearLayout ll2 = new LinearLayout(con);
        ll2.setLayoutParams(new LinearLayout.LayoutParams(d90, ViewGroup.LayoutParams.WRAP_CONTENT, 0f));
        ll2.setOrientation(LinearLayout.VERTICAL);
        ll2.setPadding(d8, 0, 0, 0);
        LinearLayout ll = new LinearLayout(con);
        ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setPadding(0, d21, 0, 0);
        LinearLayout lt = new LinearLayout(con);
        lt.setOrientation(LinearLayout.VERTICAL);
        lt.setPadding(d21, 0, d21, d21);
        TextInputEditText ipInput = new TextInputEditText(con);
        ipInput.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
        ipInput.setText(sharedPrefManager.getSpIp());
        TextInputEditText portInput = new TextInputEditText(con);
        portInput.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        portInput.setText(sharedPrefManager.getSpPort());
        ipl.addView(ipInput);
        ll1.addView(ipl);
        ll.addView(ll1);
        pl.addView(portInput);
        ll2.addView(pl);
        ll.addView(ll2);
        lt.addView(ll);
        builder.setView(lt);
        builder.setPositiveButton("Print", (dialog, id) -> {
            String ip = ipInput.getText().toString().trim();
            String port = portInput.getText().toString().trim();
            // An empty field shows a toast and opens the dialog again, because the positive button
            // has already closed it.
            if (ip.isEmpty() || port.isEmpty()) {
                Toast.makeText(getApplicationContext(), "Wajib di isi ...", Toast.LENGTH_SHORT).show();
                dowifi();
            } else {
                try {
                    // Both values are saved before connecting, so they are prefilled next time
                    // even if printing fails. A port that does not parse as an int is reported in
                    // a dialog, while its text stays saved.
                    sharedPrefManager.saveSPString("spIp", ip);
                    sharedPrefManager.saveSPString("spPort", port);

                    new AsyncTcpEscPosPrint(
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
                            }
                    )
                            .execute(getAsyncEscPosPrinter(new TcpConnection(ip, Integer.parseInt(port))));
                } catch (NumberFormatException e) {
                    new com.google.android.material.dialog.MaterialAlertDialogBuilder(con)
                            .setTitle("Invalid TCP port address")
                            .setMessage("Port field must be a number.")
                            .show();
                }
            }
        });
        builder.setNegativeButton("Batal", (dialog, id) -> {
            dialog.cancel();
        });
        builder.show();
    }

    /**
     * Draws the cetak view, scales it to the paper width in dots and wraps it as one left-aligned
     * image tag for the ESC/POS text parser, at 203 dpi with the chosen width and column count.
     * showPaperSizeMenu must have set the paper fields, and the view must be laid out.
     */
    public AsyncEscPosPrinter getAsyncEscPosPrinter(DeviceConnection printerConnection) {
        Bitmap b = Bitmap.createBitmap(cetak.getWidth(),
                cetak.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        cetak.draw(canvas);
        Bitmap bp = getResizedBitmap(b, paperWidthPx);
        AsyncEscPosPrinter printer = new AsyncEscPosPrinter(printerConnection, 203, paperWidthMm, paperColumns);
        return printer.addTextToPrint("[L]<img>" + PrinterTextParserImg.bytesToHexadecimalString(bitmapToBytes(bp)) + "</img>\n");
    }

    /**
     * Allocates the raster buffer: an 8-byte header followed by width × height data bytes, where
     * width counts bytes of 8 pixels. Width and height go into the header as low byte then high
     * byte, e.g. 48 × 300 gives 48, 0 and 44, 1, since 300 = 256 + 44. Only the header is filled;
     * the caller writes pixel bytes from index 8.
     */
    public static byte[] initImageCommand(int width, int height) {
        int widthHigh = width / 256;
        int widthLow = width - (widthHigh * 256);

        int heightHigh = height / 256;
        int heightLow = height - (heightHigh * 256);

        int imageStartArrayLength = 8;
        byte[] imageHeadArray = new byte[width * height + imageStartArrayLength];

        byte[] c = {29, 118, 48, 0, (byte) widthLow, (byte) widthHigh, (byte) heightLow, (byte) heightHigh};
        byte[] image = imageHeadArray;
        System.arraycopy(c, 0, image, 0, c.length);

        return image;
    }

    /**
     * Packs each row into ceil(width / 8) bytes, leftmost pixel in the highest bit. A pixel
     * becomes 0 only when red, green and blue are all above 160, anything darker becomes 1; alpha
     * is not read, so fully transparent black pixels count as dark. Bits past the right edge are
     * 0: a 10-pixel row needs 2 bytes, the second holding 2 pixels and 6 padding zeros. The write
     * index covers exactly the width × height bytes after the header.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        int isWidth = bitmap.getWidth();
        int isHeight = bitmap.getHeight();
        float v = isWidth / 8f;
        int width = (int) Math.ceil(v);
        byte[] image = initImageCommand(width, isHeight);
        int colorR, colorG, colorB;
        int imageIndex = 8;
        for (int i = 0; i < isHeight; i++) {

            int colorCount = 0;
            while (colorCount < bitmap.getWidth()) {

                StringBuilder s = new StringBuilder();
                for (int j = 0; j < 8; j++) {

                    if (colorCount + j < isWidth) {

                        int pixelColor = bitmap.getPixel(colorCount + j, i);
                        colorR = (pixelColor >> 16) & 0xff;
                        colorG = (pixelColor >> 8) & 0xff;
                        colorB = pixelColor & 0xff;

                        if (colorR > 160 && colorG > 160 && colorB > 160) {

                            s.append("0");

                        } else {

                            s.append("1");
                        }
                    } else {
                        s.append("0");
                    }
                }
                // The eight characters are read as a binary number, e.g. "10000001" gives 129,
                // which the byte cast stores as -127.
                image[imageIndex] = (byte) Integer.parseInt(s.toString(), 2);
                colorCount = colorCount + 8;
                imageIndex = imageIndex + 1;
            }
        }
        return image;
    }

    /**
     * Writes the cetak view to the same cache file cnv uses, then opens PrintActivity; an
     * IOException while writing skips opening it.
     */
    public void cus() {
        Bitmap b = Bitmap.createBitmap(cetak.getWidth(),
                cetak.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        cetak.draw(canvas);

        try {
            File file = new File(this.getApplicationContext().getCacheDir(), "images"); // Overwrite file
            file.mkdirs();
            FileOutputStream stream =
                    new FileOutputStream(file + "/image.png");
            b.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();

            startActivity(new Intent(getApplicationContext(), PrintActivity.class));
        } catch (IOException ignored) {

        }

    }

    /**
     * Scales to newWidth keeping the ratio, e.g. 720 × 1500 to 384 wide gives a factor of 0.5333
     * and a height of 800; the height is truncated. A bitmap already at that width comes back
     * unchanged as the same object.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth) {
        int width = bm.getWidth();
        if (width != newWidth) {
            float scaleWidth = ((float) newWidth) / width;
            int newHeight = (int) (bm.getHeight() * scaleWidth);
            bm = Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
        }
        return bm;
    }

    /**
     * Applies the bundled struk3 font to every body field, label and separator but not the title,
     * which enolT sets together with the bold flag. applyHijiFont, applyDuaFont and tilu cover the
     * same views with other fonts.
     */
    void enol() {
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/struk3.ttf");
        itemLine1.setTypeface(tf);
        itemLine2.setTypeface(tf);
        itemLine3.setTypeface(tf);
        shift.setTypeface(tf);
        tAlamat.setTypeface(tf);
        tWaktu.setTypeface(tf);
        ePompa.setTypeface(tf);
        eStruk.setTypeface(tf);
        tJenis.setTypeface(tf);
        tHarga.setTypeface(tf);
        tBeli.setTypeface(tf);
        tLiter.setTypeface(tf);
        eOperator.setTypeface(tf);
        tPlat.setTypeface(tf);
        odo.setTypeface(tf);
        labelLine0.setTypeface(tf);
        labelLine1.setTypeface(tf);
        labelLine2.setTypeface(tf);
        labelLine3.setTypeface(tf);
        labelLine4.setTypeface(tf);
        labelLine5.setTypeface(tf);
        labelLine6.setTypeface(tf);
        paidAmount.setTypeface(tf);
        changeLabel.setTypeface(tf);
        changeAmount.setTypeface(tf);
        dashLine1.setTypeface(tf);
        dashLine2.setTypeface(tf);
        dashLine3.setTypeface(tf);
        dashLine4.setTypeface(tf);
        bodyLine1.setTypeface(tf);
        bodyLine3.setTypeface(tf);
        b5.setTypeface(tf);
        kredit.setTypeface(tf);
        dashCountLabel.setTypeface(tf);
    }

    /**
     * Body font for font menu entry 1, paired with applyHijiFontToTitle for the title.
     */
    void applyHijiFont() {
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/enol.ttf");
        itemLine1.setTypeface(tf);
        itemLine2.setTypeface(tf);
        itemLine3.setTypeface(tf);
        shift.setTypeface(tf);
        tAlamat.setTypeface(tf);
        tWaktu.setTypeface(tf);
        ePompa.setTypeface(tf);
        eStruk.setTypeface(tf);
        tJenis.setTypeface(tf);
        tHarga.setTypeface(tf);
        tBeli.setTypeface(tf);
        tLiter.setTypeface(tf);
        eOperator.setTypeface(tf);
        tPlat.setTypeface(tf);
        odo.setTypeface(tf);
        labelLine0.setTypeface(tf);
        labelLine1.setTypeface(tf);
        labelLine2.setTypeface(tf);
        labelLine3.setTypeface(tf);
        labelLine4.setTypeface(tf);
        labelLine5.setTypeface(tf);
        labelLine6.setTypeface(tf);
        paidAmount.setTypeface(tf);
        changeLabel.setTypeface(tf);
        changeAmount.setTypeface(tf);
        dashLine1.setTypeface(tf);
        dashLine2.setTypeface(tf);
        dashLine3.setTypeface(tf);
        dashLine4.setTypeface(tf);
        bodyLine1.setTypeface(tf);
        bodyLine3.setTypeface(tf);
        b5.setTypeface(tf);
        kredit.setTypeface(tf);
        dashCountLabel.setTypeface(tf);
    }

    /**
     * Body font for font menu entry 2, paired with applyDuaFontToTitle for the title.
     */
    void applyDuaFont() {
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/titik2.ttf");
        itemLine1.setTypeface(tf);
        itemLine2.setTypeface(tf);
        itemLine3.setTypeface(tf);
        shift.setTypeface(tf);
        tAlamat.setTypeface(tf);
        tWaktu.setTypeface(tf);
        ePompa.setTypeface(tf);
        eStruk.setTypeface(tf);
        tJenis.setTypeface(tf);
        tHarga.setTypeface(tf);
        tBeli.setTypeface(tf);
        tLiter.setTypeface(tf);
        eOperator.setTypeface(tf);
        tPlat.setTypeface(tf);
        odo.setTypeface(tf);
        labelLine0.setTypeface(tf);
        labelLine1.setTypeface(tf);
        labelLine2.setTypeface(tf);
        labelLine3.setTypeface(tf);
        labelLine4.setTypeface(tf);
        labelLine5.setTypeface(tf);
        labelLine6.setTypeface(tf);
        paidAmount.setTypeface(tf);
        changeLabel.setTypeface(tf);
        changeAmount.setTypeface(tf);
        dashLine1.setTypeface(tf);
        dashLine2.setTypeface(tf);
        dashLine3.setTypeface(tf);
        dashLine4.setTypeface(tf);
        bodyLine1.setTypeface(tf);
        bodyLine3.setTypeface(tf);
        b5.setTypeface(tf);
        kredit.setTypeface(tf);
        dashCountLabel.setTypeface(tf);
    }

    /**
     * Receives the cropped logo and turns it gray, then thresholds it with Otsu's method, which
     * picks the cut-off itself and ignores the 0 passed in, so the logo becomes pure black and
     * white. The result is written back into the same bitmap, the native Mats are released, and
     * SaveImage stores and shows it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                String uriString = resultUri.getPath();
                Bitmap bitmap = BitmapFactory.decodeFile(uriString);
                Mat src = new Mat();
                Utils.bitmapToMat(bitmap, src);
                Mat grayMat = new Mat();
                Imgproc.cvtColor(src, grayMat, Imgproc.COLOR_RGBA2GRAY);
                Mat bw = new Mat();
                Imgproc.threshold(grayMat, bw, 0, 255, Imgproc.THRESH_OTSU);
                Utils.matToBitmap(bw, bitmap);
                src.release();
                grayMat.release();
                bw.release();
                SaveImage(bitmap);
            }
        }
    }

    /**
     * Opens the cropper on the picked image; its result comes back through onActivityResult with
     * the crop request code.
     */
    private void onPhotosReturned(Uri uri) {
        CropImage.activity(uri)
                .setBorderLineColor(0x702E7D32)
                .setGuidelinesColor(0x702E7D32)
                .setBorderCornerColor(0x702E7D32)
                .start(this);
    }

    /**
     * Replaces the logo file under the sLogo name in the app's external files folder, the path
     * onCreate and the logo switch load from. Glide skips its caches so the new content at the
     * unchanged path is shown. Any exception is ignored.
     */
    private void SaveImage(Bitmap finalBitmap) {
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
            Glide
                    .with(con)
                    .load(myDir + "/" + fname)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(logo);
        } catch (Exception ignored) {

        }
    }

    /**
     * Saves the drawn shot view as a PNG twice: in the app's external files folder and in the
     * public Pictures/StrukPom folder. Failures of either write are ignored, and the toast appears
     * only after the second write succeeds.
     */
    void simpanImage() {
        Bitmap bitmap = Bitmap.createBitmap(shot.getWidth(),
                shot.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        shot.draw(canvas);
        Calendar now = Calendar.getInstance();
        int tahun = now.get(Calendar.YEAR);
        int bulan = now.get(Calendar.MONTH);
        int tanggal = now.get(Calendar.DAY_OF_MONTH);
        int jam = now.get(Calendar.HOUR_OF_DAY);
        int mnt = now.get(Calendar.MINUTE);
        int dtk = now.get(Calendar.SECOND);
        // Month is 0-based, hence + 1, and HOUR_OF_DAY is the 24-hour clock. The parts are
        // zero-padded, so different times give different names. An existing file with that name
        // is replaced.
        String wakty = String.format(Locale.US, "%04d%02d%02d%02d%02d%02d", tahun, bulan + 1, tanggal, jam, mnt, dtk);
        File myDir = getExternalFilesDir(null);
        myDir = new File(myDir, "/strukpom");
        if (!myDir.exists()) {
            myDir.mkdirs();
        }
        // The name is format3_ followed by the fourteen-digit timestamp, so saves within the same
        // second replace each other.
        String fname = "format3_" + wakty + ".png";
        File file = new File(myDir, fname);
        if (file.exists()) file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception ignored) {

        }

        File dirPathy = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File myPicDir = new File(dirPathy + "/StrukPom");

        File fileImage = new File(myPicDir, fname);
        try {
            FileOutputStream out = new FileOutputStream(fileImage);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            Toast.makeText(this, "Saved to Pictures/StrukPom..", Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {

        }
    }

    /**
     * Title size is it + btit / 10 units, converted to pixels with the display density so it does
     * not follow the system font scale. E.g. btit 45 gives 15.33 + 4.5 = 19.83, or 39.66 px at
     * density 2.0; tt shows the added part, 4.5.
     */
    void setTt() {
        float nilt = it + (float) btit / 10;
        float scale = con.getResources().getDisplayMetrics().density;
        float newSize = (nilt) * scale;
        tPom.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);

        DecimalFormat formatFloat = new DecimalFormat("#.#");
        tt.setText(formatFloat.format(nilt - it));
    }

    /**
     * Fills the four separators from the dot string resource and sets every body field to 15.33 ×
     * density pixels, the same base the title uses before its offset.
     */
    void awal() {
        dashLine1.setText(getResources().getString(R.string.dot));
        dashLine2.setText(getResources().getString(R.string.dot));
        dashLine3.setText(getResources().getString(R.string.dot));
        dashLine4.setText(getResources().getString(R.string.dot));
        float scale = con.getResources().getDisplayMetrics().density;
        float newSize = 15.33f * scale;
        itemLine1.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        itemLine2.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        itemLine3.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        shift.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        tAlamat.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        tWaktu.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        ePompa.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        eStruk.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        tJenis.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        tHarga.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        tBeli.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        tLiter.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        eOperator.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        tPlat.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        odo.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        labelLine0.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        labelLine1.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        labelLine2.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        labelLine3.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        labelLine4.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        labelLine5.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        labelLine6.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        paidAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        changeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        changeAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        bodyLine1.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        bodyLine3.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        b5.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        kredit.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        dashCountLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        dashLine1.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        dashLine2.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        dashLine3.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        dashLine4.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
    }

    /**
     * Applies the horizontal text scale ibes to every field, title included, and only when the
     * running package name matches the one checked; otherwise nothing changes. tLb shows 2 - ibes,
     * so a scale of 0.8 appears as 1.2.
     */
    void setBes() {
        if (getApplicationContext().getPackageName().equals("com.talralio.strukpom")) {
            tPom.setTextScaleX(ibes);
            itemLine1.setTextScaleX(ibes);
            itemLine2.setTextScaleX(ibes);
            itemLine3.setTextScaleX(ibes);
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
            labelLine0.setTextScaleX(ibes);
            labelLine1.setTextScaleX(ibes);
            labelLine2.setTextScaleX(ibes);
            labelLine3.setTextScaleX(ibes);
            labelLine4.setTextScaleX(ibes);
            labelLine5.setTextScaleX(ibes);
            labelLine6.setTextScaleX(ibes);
            paidAmount.setTextScaleX(ibes);
            changeLabel.setTextScaleX(ibes);
            changeAmount.setTextScaleX(ibes);
            bodyLine1.setTextScaleX(ibes);
            bodyLine3.setTextScaleX(ibes);
            b5.setTextScaleX(ibes);
            kredit.setTextScaleX(ibes);
            dashCountLabel.setTextScaleX(ibes);
            dashLine1.setTextScaleX(ibes);
            dashLine2.setTextScaleX(ibes);
            dashLine3.setTextScaleX(ibes);
            dashLine4.setTextScaleX(ibes);
            DecimalFormat formatFloat = new DecimalFormat("#.##");
            tLb.setText(formatFloat.format((2.0 - ibes)));
        }
    }

    /**
     * Sets the top margin of each receipt row to ijar dp, truncated to whole pixels: -1.6 dp at
     * density 2.0 gives -3 px, so negative values pull rows closer. All rows share one full-width
     * LayoutParams; badag2 gets its own with wrap-content width. tLj1 shows ijar + 7, e.g. 5.4.
     * Same package-name condition as setBes.
     */
    void setJar() {
        if (getApplicationContext().getPackageName().equals("com.talralio.strukpom")) {
            float scale = con.getResources().getDisplayMetrics().density;
            int newSi = (int) (ijar * scale);
            LinearLayout.LayoutParams lpl2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpl2.setMargins(0, newSi, 0, 0);
            tAlamat.setLayoutParams(lpl2);
            j1.setLayoutParams(lpl2);
            j2.setLayoutParams(lpl2);
            dashLine1.setLayoutParams(lpl2);
            lpompa.setLayoutParams(lpl2);
            labelLine3.setLayoutParams(lpl2);
            labelLine5.setLayoutParams(lpl2);
            labelLine4.setLayoutParams(lpl2);
            labelLine6.setLayoutParams(lpl2);
            tJenis.setLayoutParams(lpl2);
            tHarga.setLayoutParams(lpl2);
            tLiter.setLayoutParams(lpl2);
            tBeli.setLayoutParams(lpl2);
            tukang.setLayoutParams(lpl2);
            dashLine2.setLayoutParams(lpl2);
            labelLine2.setLayoutParams(lpl2);
            paidAmount.setLayoutParams(lpl2);
            changeLabel.setLayoutParams(lpl2);
            changeAmount.setLayoutParams(lpl2);
            dashLine3.setLayoutParams(lpl2);
            nopol.setLayoutParams(lpl2);
            hp.setLayoutParams(lpl2);
            dashLine4.setLayoutParams(lpl2);
            b5.setLayoutParams(lpl2);
            kredit.setLayoutParams(lpl2);
            LinearLayout.LayoutParams lpl22 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpl22.setMargins(0, newSi, 0, 0);
            badag2.setLayoutParams(lpl22);
            DecimalFormat formatFloat = new DecimalFormat("#.##");
            tLj1.setText(formatFloat.format(ijar + 7.0));
        }

    }

    /**
     * Adds ijar2 dp of line spacing to the multi-line fields, with a multiplier of 1. tLj2 shows 2
     * + ijar2 / 2.2, so the default 2.2 dp appears as 3. Same package-name condition as setBes.
     */
    void setJar2() {
        if (getApplicationContext().getPackageName().equals("com.talralio.strukpom")) {
            tPom.setLineSpacing(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, ijar2, getResources().getDisplayMetrics()), 1);
            tAlamat.setLineSpacing(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, ijar2, getResources().getDisplayMetrics()), 1);
            b5.setLineSpacing(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, ijar2, getResources().getDisplayMetrics()), 1);
            labelLine2.setLineSpacing(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, ijar2, getResources().getDisplayMetrics()), 1);
            changeLabel.setLineSpacing(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, ijar2, getResources().getDisplayMetrics()), 1);
            bodyLine3.setLineSpacing(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, ijar2, getResources().getDisplayMetrics()), 1);
            odo.setLineSpacing(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, ijar2, getResources().getDisplayMetrics()), 1);
            DecimalFormat formatFloat = new DecimalFormat("#.##");
            tLj2.setText(formatFloat.format(2.0 + ijar2 / 2.2));
        }
    }

    void permisi() {
    }

    /**
     * Each request asks for one permission, so only the first result is checked. A grant for one
     * of the four codes runs checkBluetoothPermissions again, which requests the next missing
     * permission or, when none is left, calls the stored callback; a denial ends the chain without
     * calling it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == PERMISSION_BLUETOOTH || requestCode == PERMISSION_BLUETOOTH_ADMIN || requestCode == PERMISSION_BLUETOOTH_CONNECT || requestCode == PERMISSION_BLUETOOTH_SCAN) {
                checkBluetoothPermissions(onBluetoothPermissionsGranted);
            }
        }
    }

    /**
     * Asks for Bluetooth permissions one at a time and returns after each request; the chain
     * continues in onRequestPermissionsResult. Below API 31 it needs BLUETOOTH and
     * BLUETOOTH_ADMIN, from 31 on BLUETOOTH_CONNECT and BLUETOOTH_SCAN. The callback runs only
     * once every permission for the running version is held.
     */
    public void checkBluetoothPermissions(OnBluetoothPermissionsGranted onBluetoothPermissionsGranted) {
        this.onBluetoothPermissionsGranted = onBluetoothPermissionsGranted;

        if (Build.VERSION.SDK_INT < 31) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH}, PERMISSION_BLUETOOTH);
                return;
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_ADMIN}, PERMISSION_BLUETOOTH_ADMIN);
                return;
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, PERMISSION_BLUETOOTH_CONNECT);
                return;
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN}, PERMISSION_BLUETOOTH_SCAN);
                return;
            }
        }
        this.onBluetoothPermissionsGranted.onPermissionsGranted();
    }

    /**
     * Lists paired Bluetooth printers behind a Default printer entry and prints as soon as one is
     * tapped; nothing is shown when the library returns no list.
     */
    public void browseBluetoothDevice() {
        final BluetoothConnection[] bluetoothDevicesList = (new BluetoothPrintersConnections()).getList();

        if (bluetoothDevicesList != null) {
            final String[] items = new String[bluetoothDevicesList.length + 1];
            items[0] = "Default printer";
            int i = 0;
            for (BluetoothConnection device : bluetoothDevicesList) {
                items[++i] = device.getDevice().getName();
            }

            AlertDialog.Builder alertDialog = new com.google.android.material.dialog.MaterialAlertDialogBuilder(con);
            alertDialog.setTitle("Bluetooth printer selection");
            alertDialog.setItems(
                    items,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Entry 0 is Default printer, so list entry i maps to device i - 1,
                            // and entry 0 leaves selectedDevice null, which is passed on as the
                            // connection.
                            int index = i - 1;
                            if (index == -1) {
                                selectedDevice = null;
                            } else {
                                selectedDevice = bluetoothDevicesList[index];
                            }
                            new AsyncBluetoothEscPosPrint(
                                    Print3Activity.this,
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
                                    .execute(getAsyncEscPosPrinter(selectedDevice));
                        }
                    }
            );

            AlertDialog alert = alertDialog.create();
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        }
    }

    /**
     * Takes the first connected USB printer and asks the user for access; printing happens later
     * in usbReceiver. Without a printer or USB service it shows a dialog and stops.
     */
    public void printUsb() {
        UsbConnection usbConnection = UsbPrintersConnections.selectFirstConnected(this);
        UsbManager usbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);

        if (usbConnection == null || usbManager == null) {
            new com.google.android.material.dialog.MaterialAlertDialogBuilder(con)
                    .setTitle("USB Connection")
                    .setMessage("No USB printer found.")
                    .show();
            return;
        }

        // The intent is limited to this package, and from Android 12 on it must be mutable so the
        // system can add the device and grant extras the receiver reads.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // Registered just before the request so it is listening when the answer arrives; not
        // exported, so other apps cannot send it this action.
        ContextCompat.registerReceiver(con, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        usbManager.requestPermission(usbConnection.getDevice(), permissionIntent);
    }

    /**
     * Opens the Printama printer picker in the nav colour when the saved theme is 1 and nav2
     * otherwise. A message containing failed is shown as a toast, any other message starts
     * printing. Same package-name condition as setBes.
     */
    private void showPrinterList() {
        if (getApplicationContext().getPackageName().equals("com.talralio.strukpom")) {
            int color;
            int c = R.color.nav2;
            if (sharedPrefManager.getSpTheme().equals("1"))
                c = R.color.nav;
            color = c;

            Printama.showPrinterList(this, color, msg -> {
                if (!msg.contains("failed")) {
                    printPrintama();
                } else {
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Draws cetak, scales it to the paper width in dots and prints it through Printama with the
     * chosen width and columns, adds two line feeds and closes the connection. Connection errors
     * go to showToast.
     */
    public void printPrintama() {
        Bitmap b = Bitmap.createBitmap(cetak.getWidth(),
                cetak.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        cetak.draw(canvas);
        Bitmap bm = getResizedBitmap(b, paperWidthPx);
        Printama.with(this, this).connect(
                printama -> {
                    printama.setLebar(paperWidthMm, paperColumns, paperWidthPx);
                    printama.printImage(bm);
                    printama.addNewLine(2);
                    printama.close();
                },
                this::showToast
        );
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns paid minus price, formatted as in rupiah. sBayar defaults to "0", but sBeli has no
     * default and must be set from the extras first; blank or non-numeric values make parseDouble
     * throw.
     */
    String setKembalian() {
        double nbayar = Double.parseDouble(sBayar.trim());
        double nbeli = Double.parseDouble(sBeli.trim());
        double c = nbayar - (nbeli);
        DecimalFormat formatter = (DecimalFormat) DecimalFormat.getCurrencyInstance();

        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setCurrencySymbol("");
        symbols.setMonetaryDecimalSeparator(',');
        symbols.setGroupingSeparator('.');

        formatter.setDecimalFormatSymbols(symbols);

        String formattedString = formatter.format(c);
        formattedString = formattedString.replaceAll(",00$", "");
        return formattedString;
    }

    /**
     * Looks up every view by id; it must run right after setContentView, before any view field is
     * used. The static fields receive this instance's views.
     */
    void initV() {
        adContainerView = findViewById(R.id.ad_view_container);
        nopol = findViewById(R.id.nopol);
        tukang = findViewById(R.id.tukang);
        hp = findViewById(R.id.hp);
        lhandap = findViewById(R.id.lhandap);
        lg = findViewById(R.id.lg);
        badag2 = findViewById(R.id.badag2);
        dashCountLabel = findViewById(R.id.l62);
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
        itemLine1 = findViewById(R.id.a1);
        itemLine2 = findViewById(R.id.a2);
        itemLine3 = findViewById(R.id.a3);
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
        labelLine0 = findViewById(R.id.l0);
        labelLine1 = findViewById(R.id.l1);
        labelLine2 = findViewById(R.id.l2);
        labelLine3 = findViewById(R.id.l3);
        labelLine4 = findViewById(R.id.l4);
        labelLine5 = findViewById(R.id.l5);
        labelLine6 = findViewById(R.id.l6);
        paidAmount = findViewById(R.id.c2);
        bodyLine1 = findViewById(R.id.b1);
        bodyLine3 = findViewById(R.id.b3);
        b5 = findViewById(R.id.b5);
        ePompa = findViewById(R.id.pompa);
        eStruk = findViewById(R.id.struk);
        eOperator = findViewById(R.id.operator);
        changeLabel = findViewById(R.id.l12);
        changeAmount = findViewById(R.id.c12);
        dashLine1 = findViewById(R.id.d1);
        dashLine2 = findViewById(R.id.d2);
        dashLine3 = findViewById(R.id.d3);
        dashLine4 = findViewById(R.id.d4);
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
    }


    /**
     * Entries 0 to 2 store their index in fn and apply the matching bundled title and body fonts;
     * the fourth opens FontActivity with extra a set to 3 and leaves fn unchanged.
     */
    void showFontMenu() {
        String[] items = {"Enol Reguler", "Enol Strip", "Enol Dot", "Lainnya"};
        Integer[] images = {
                R.drawable.ic_font,
                R.drawable.ic_font,
                R.drawable.ic_font,
                R.drawable.ic_cari
        };
        ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(con, items, images);
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder =
                new com.google.android.material.dialog.MaterialAlertDialogBuilder(con);
        builder.setTitle("Pilih Font");
        builder.setAdapter(adapter, (dialog, which) -> {
            if (which == 0) {
                fn = which;
                enolT();
                enol();
            } else if (which == 1) {
                fn = which;
                applyHijiFontToTitle();
                applyHijiFont();
            } else if (which == 2) {
                fn = which;
                applyDuaFontToTitle();
                applyDuaFont();
            } else {
                Intent i = new Intent(con, FontActivity.class);
                i.putExtra("a", "3");
                startActivity(i);
            }
        });
        builder.show();
    }

    /**
     * Title font for entry 0, bold when bold is set; the three title methods differ only in the
     * asset they load.
     */
    void enolT() {
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/struk3.ttf");
        if (bold) {
            tPom.setTypeface(tf, Typeface.BOLD);
        } else {
            tPom.setTypeface(tf);
        }
    }

    void applyHijiFontToTitle() {
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/enol.ttf");
        if (bold) {
            tPom.setTypeface(tf, Typeface.BOLD);
        } else {
            tPom.setTypeface(tf);
        }
    }

    void applyDuaFontToTitle() {
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/titik2.ttf");
        if (bold) {
            tPom.setTypeface(tf, Typeface.BOLD);
        } else {
            tPom.setTypeface(tf);
        }
    }

    /**
     * Static title variant for the custom file in cfile; it does nothing when the file does not
     * exist. The bold switch reaches it when fn is not 0, 1 or 2.
     */
    public static void tiluT() {
        if (cfile.exists()) {
            Typeface tf = Typeface.createFromFile(cfile);
            if (bold) {
                tPom.setTypeface(tf, Typeface.BOLD);
            } else {
                tPom.setTypeface(tf);
            }
        }
    }

    /**
     * Static body variant for the custom font file; like tiluT it skips a missing file and reaches
     * the views through the static fields.
     */
    public static void tilu() {
        if (cfile.exists()) {
            Typeface tf = Typeface.createFromFile(cfile);
            itemLine1.setTypeface(tf);
            itemLine2.setTypeface(tf);
            itemLine3.setTypeface(tf);
            shift.setTypeface(tf);
            tAlamat.setTypeface(tf);
            tWaktu.setTypeface(tf);
            ePompa.setTypeface(tf);
            eStruk.setTypeface(tf);
            tJenis.setTypeface(tf);
            tHarga.setTypeface(tf);
            tBeli.setTypeface(tf);
            tLiter.setTypeface(tf);
            eOperator.setTypeface(tf);
            tPlat.setTypeface(tf);
            odo.setTypeface(tf);
            labelLine0.setTypeface(tf);
            labelLine1.setTypeface(tf);
            labelLine2.setTypeface(tf);
            labelLine3.setTypeface(tf);
            labelLine4.setTypeface(tf);
            labelLine5.setTypeface(tf);
            labelLine6.setTypeface(tf);
            paidAmount.setTypeface(tf);
            changeLabel.setTypeface(tf);
            changeAmount.setTypeface(tf);
            dashLine1.setTypeface(tf);
            dashLine2.setTypeface(tf);
            dashLine3.setTypeface(tf);
            dashLine4.setTypeface(tf);
            bodyLine1.setTypeface(tf);
            bodyLine3.setTypeface(tf);
            b5.setTypeface(tf);
            kredit.setTypeface(tf);
            dashCountLabel.setTypeface(tf);
        }
    }
}
