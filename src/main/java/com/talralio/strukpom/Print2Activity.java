/*
 * Shows a fuel receipt as editable text fields, fills it from the launching intent's extras when a
 * "waktu" extra is present, and lets the user tune fonts, letter scale, row spacing, title size,
 * logo size and logo alignment through switches and seek bars. Layout settings are read from
 * element 1 of the JSON array returned by getSpSet in onCreate and written back under "spSet" when
 * the user leaves through the back button or the back gesture. Every output starts from a bitmap
 * drawn from a view: shot for sharing, saving and system printing, and cetak for the thermal and
 * "Warna" paths. The Bluetooth 2, TCP and USB paths turn that bitmap into an ESC/POS raster
 * command through getAsyncEscPosPrinter and bitmapToBytes. Many view fields are static so the
 * static tilu and tiluT can restyle text from a font file, and initV must fill them before any
 * other method touches a view.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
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
import androidx.annotation.Nullable;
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
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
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
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Serves as the click listener for the watermark button and as the one SeekBar listener for all
 * six seek bars. onStopTrackingTouch tells the bars apart by identity, so a new bar needs its own
 * branch there.
 */
public class Print2Activity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    ImageView logo, iKurang, iTambah;
    LinearLayout lg,nopol,tukang,badag2,hp,j1,j2,lpompa,lbok,lkaret,shot,cetak,lt,lhandap;
    ImageButton b_back,b_print,b_share,b_save,b_store;
    LinearLayout.LayoutParams lpl;
    /**
     * Holds a row of dashes whose length setCar sets to the current character count.
     */
    static TextView dashLine;
    Context con;
    /**
     * Tracks whether lbok is shown; the lkaret click flips it and the visibility together.
     */
    boolean karet=false;
    private SeekBar bes,jar,jar2,uk;
    static TextView kredit;
    TextView tLb,tLj1,tLj2,tes,tnw,tt;
    static EditText shift,labelLine2;
    /**
     * These are static so the static tilu and tiluT can reach them without an instance. They point
     * at the views of the most recently created instance of this screen.
     */
    public static EditText tPom,tAlamat,b5;
    static EditText tWaktu,ePompa,eStruk,eOperator;
    static EditText tJenis,tHarga,tBeli,changeLabel,tLiter,tPlat,odo;
    static EditText headerLine1,headerLine2,headerLine3,separatorLine1,separatorLine2,separatorLine3,separatorLine4,paidText,changeText;
    static EditText labelLine0,labelLine1,labelLine3,labelLine4,labelLine5,labelLine6,bodyLine1,bodyLine3;
    MaterialButton hapus;
    private FrameLayout adContainerView;
    private RewardedAd rewardedAd;
    public AlertDialog loading;
    private Activity mActivity;
    SwitchCompat logo_b,nopol_b,odo_b,center_b,title_b,kem_b;
    static SwitchCompat bold_b;
    /**
     * Base name of the logo file under the app's external files directory in "/strukpom/".
     * SaveImage writes it and the logo loaders read it, so all of them must use the same name.
     */
    String sLogo="logo_2";
    /**
     * Values derived from seek bar positions. ijar is sjar/10 - 6, so the default sjar of 5 gives
     * -5.5. ijar2 is sjar2/10 - 2.2, so the default sjar2 of 19 gives the float -0.30000007 stored
     * here.
     */
    float ibes=1,ijar=-5.5f,ijar2=-0.30000007f;
    /**
     * Logo width in dp, the same units as the uk seek bar. It is kept between 50 and 310, and 310
     * means the logo fills the parent width.
     */
    int esek=138;
    /**
     * Set to true once a rewarded ad grants its reward, at the same time as the watermark views
     * are hidden.
     */
    boolean sudah=false;
    /**
     * Index of the chosen font: 0 regular, 1 strip, 2 dot, any other value the custom font file.
     * The bold switch reads it to rebuild the title typeface.
     */
    public static int fn = 0;
    SharedPrefManager sharedPrefManager;
    /**
     * Custom font file read by tilu and tiluT. Both call exists on it directly, so it has to be
     * assigned before either of them runs.
     */
    public static File cfile;
    /**
     * Raw receipt values copied from the intent extras. sBayar and sBeli are parsed as doubles by
     * setKembalian and rupiah, so they must hold plain numeric text.
     */
    String sNo,sWaktu,sJenis,sHarga,sBeli,sBayar="0",sLiter,sPlat,sOdo;
    /**
     * car is the on-screen character count, kept between 32 and 48 by the plus and minus buttons.
     * pcr, pwd and pmm are set by the paper-size menu and passed to the printers.
     */
    int car=32,pcr,pwd;
    float pmm;
    /**
     * Base title size in dp. setTt adds btit/10 to it.
     */
    float it = 20.5f;
    /**
     * Raw seek bar progress values that are saved to preferences and restored in onCreate. The
     * floats above are derived from them.
     */
    int sjar=5,sjar2=19,btit=45;
    SeekBar st,ut;

    /**
     * Used both as the action of the permission PendingIntent and in the receiver's filter, so the
     * two must stay identical for the USB print to start.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    /**
     * Bluetooth printer picked in browseBluetoothDevice. Choosing "Default printer" leaves it
     * null, and that null is handed to getAsyncEscPosPrinter.
     */
    private BluetoothConnection selectedDevice;
    public final static int PERMISSION_BLUETOOTH = 1;
    public final static int PERMISSION_BLUETOOTH_ADMIN = 2;
    public final static int PERMISSION_BLUETOOTH_CONNECT = 3;
    public final static int PERMISSION_BLUETOOTH_SCAN = 4;

    /**
     * All four request codes are handled alike. A grant calls checkBluetoothPermissions again with
     * the stored callback, so the next missing permission is requested. A denial stops the chain
     * and the callback never runs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_BLUETOOTH:
            case PERMISSION_BLUETOOTH_ADMIN:
            case PERMISSION_BLUETOOTH_CONNECT:
            case PERMISSION_BLUETOOTH_SCAN:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.checkBluetoothPermissions(this.onBluetoothPermissionsGranted);
                }
                break;
        }
    }
    void permisi(){

    }

    /**
     * Callback run once every Bluetooth permission needed on this API level is held.
     */
    public interface OnBluetoothPermissionsGranted {
        public void onPermissionsGranted();
    }
    /**
     * Kept on the activity so onRequestPermissionsResult can resume the chain with the same
     * callback after each system dialog.
     */
    public OnBluetoothPermissionsGranted onBluetoothPermissionsGranted;

    /**
     * Asks for at most one missing permission per call and returns straight away. Below API 31 it
     * checks BLUETOOTH and then BLUETOOTH_ADMIN; from 31 on it checks BLUETOOTH_CONNECT and then
     * BLUETOOTH_SCAN. The callback is invoked only when both permissions for the running API level
     * are granted, either right away or after the result handler re-enters here.
     */
    public void checkBluetoothPermissions(OnBluetoothPermissionsGranted onBluetoothPermissionsGranted) {
        this.onBluetoothPermissionsGranted = onBluetoothPermissionsGranted;
        if (Build.VERSION.SDK_INT < 31) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH}, Print2Activity.PERMISSION_BLUETOOTH);
                return;
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_ADMIN}, Print2Activity.PERMISSION_BLUETOOTH_ADMIN);
                return;
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, Print2Activity.PERMISSION_BLUETOOTH_CONNECT);
                return;
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN}, Print2Activity.PERMISSION_BLUETOOTH_SCAN);
                return;
            }
        }

        this.onBluetoothPermissionsGranted.onPermissionsGranted();
    }

    /**
     * Registered in a field initializer, so the registration happens during construction, before
     * the activity is started, as the Activity Result API requires. A null uri means the picker
     * was closed without a choice. Any other uri goes on to the crop screen.
     */
    ActivityResultLauncher<PickVisualMediaRequest> launcher =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                if (uri == null) {
                    Toast.makeText(con, "No image Selected", Toast.LENGTH_SHORT).show();
                    return;
                }

                Print2Activity.this.onPhotosReturned(uri);
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_print2);

        // Must come right after setContentView. Every later step uses the view fields that initV
        // fills, and findViewById finds nothing before the layout is set.
        initV();

        mActivity=this;
        con=this;

        // Loads the native OpenCV library that onActivityResult needs to convert a cropped logo.
        OpenCVLoader.initLocal();

        // The dialog cannot be dismissed by the user. It is shown when the user agrees to watch an
        // ad and is dismissed only by the ad load callbacks.
        MaterialAlertDialogBuilder loadiklan=new MaterialAlertDialogBuilder(this);
        loadiklan.setCancelable(false);
        loadiklan.setMessage("Memuat iklan...");
        loading=loadiklan.create();

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Posting to the container's queue runs loadBanner after onCreate has returned rather than
        // during it.
        adContainerView.post(this::loadBanner);

        sharedPrefManager = new SharedPrefManager(this);
        sudah=false;

        // Copies the current switch states, texts and spacing values into element 1 of the stored
        // JSON array and saves the array under "spSet". The keys match those read back further
        // down. If the stored string does not parse or has no element 1, the JSONException is
        // swallowed, nothing is saved and the screen still closes.
        b_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    JSONArray spj=new JSONArray(sharedPrefManager.getSpSet());

                    spj.getJSONObject(1).put("logo_r", logo_b.isChecked());
                    spj.getJSONObject(1).put("logo", esek);
                    spj.getJSONObject(1).put("title", tPom.getText().toString());
                    spj.getJSONObject(1).put("subtitle", tAlamat.getText().toString());
                    spj.getJSONObject(1).put("shift", shift.getText().toString());

                    spj.getJSONObject(1).put("pompa", ePompa.getText().toString());
                    spj.getJSONObject(1).put("operator", eOperator.getText().toString());
                    spj.getJSONObject(1).put("nopol_r", nopol_b.isChecked());
                    spj.getJSONObject(1).put("odo_r", odo_b.isChecked());
                    spj.getJSONObject(1).put("odo", odo.getText().toString());
                    spj.getJSONObject(1).put("footer", b5.getText().toString());
                    spj.getJSONObject(1).put("sjar", sjar);
                    spj.getJSONObject(1).put("sjar2", sjar2);
                    spj.getJSONObject(1).put("btit", btit);

                    sharedPrefManager.saveSPString("spSet", spj.toString());
                } catch (JSONException e) {
                }
                finish();
            }
        });

        // hilang runs first because making a field unfocusable drops its focus, so no cursor or
        // selection ends up in the captured bitmap.
        b_print.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hilang();
                showPrintMethodMenu();
            }
        });

        b_share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hilang();
                cnv();
            }
        });

        b_save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hilang();
                simpanImage();
            }
        });
        // Opens DbpActivity with extra "a" set to "2".
        b_store.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent pindah = new Intent(con, DbpActivity.class);
                pindah.putExtra("a","2");
                startActivity(pindah);
            }
        });

        tes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFontMenu();
            }
        });

        // Seek bar ranges: st 0 to 50 for title size, ut 0 to 2 for logo alignment, bes 0 to 30
        // for letter scale, jar 0 to 100 and jar2 0 to 120 for spacing, and uk 0 to 310 for logo
        // width. The stored values restored below may move these starting positions.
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

        // One shared LayoutParams object for the logo. The alignment bar, the width bar and the
        // restore code below all change it, so a gravity change keeps the width and a width change
        // keeps the gravity.
        lpl = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );

        hapus.setOnClickListener(this);
        JSONObject o;
        try {
            // sjar, sjar2 and btit are read only when present, so a stored object without them
            // keeps the defaults. The other keys are read with getBoolean, getInt and getString,
            // which throw when a key is missing. That skips the rest of this block, and the texts
            // below stay as the layout defines them.
            JSONArray spj=new JSONArray(sharedPrefManager.getSpSet());
            o = spj.getJSONObject(1);
            if(o.has("sjar")){
                sjar=o.getInt("sjar");
                // Example: a stored sjar of 30 gives 3.0 - 6 = -3.0 dp of top margin once setJar
                // runs.
                ijar=(float) (sjar / 10d) - 6f;
                jar.setProgress(sjar);
            }
            if(o.has("sjar2")){
                sjar2=o.getInt("sjar2");
                ijar2=(float) (sjar2 / 10d) - 2.2f;
                jar2.setProgress(sjar2);
            }
            if(o.has("btit")){
                btit=o.getInt("btit");
                st.setProgress(btit);
            }
            logo_b.setChecked(o.getBoolean("logo_r"));
            nopol_b.setChecked(o.getBoolean("nopol_r"));
            odo_b.setChecked(o.getBoolean("odo_r"));
            esek=o.getInt("logo");
            uk.setProgress(o.getInt("logo"));
            // Converts dp to pixels. At a density of 2.0 the default 138 becomes 276 px. The value
            // 310 is used as "fill the width" instead of a fixed size.
            final float scale = con.getResources().getDisplayMetrics().density;
            int wdth = (int) (esek * scale);
            if(esek==310) {
                lpl.width = LinearLayout.LayoutParams.MATCH_PARENT;
            }else {
                lpl.width = wdth;
            }
            lpl.gravity= Gravity.CENTER_HORIZONTAL;
            logo.setLayoutParams(lpl);
            // nopol and hp sit inside lhandap, so the container is shown whenever either of the
            // two rows is on.
            if (o.getBoolean("nopol_r")) {
                nopol.setVisibility(View.VISIBLE);
            } else {
                nopol.setVisibility(View.GONE);
            }
            if (o.getBoolean("odo_r")) {
                hp.setVisibility(View.VISIBLE);
            } else {
                hp.setVisibility(View.GONE);
            }
            if (o.getBoolean("nopol_r") || o.getBoolean("odo_r")) {
                lhandap.setVisibility(View.VISIBLE);
            } else {
                lhandap.setVisibility(View.GONE);
            }
            if (o.getBoolean("logo_r")) {
                lg.setVisibility(View.VISIBLE);
                logo.setVisibility(View.VISIBLE);
                // The logo comes from the file saved by SaveImage, or from the bundled drawable
                // when no file exists yet. Caching is turned off because SaveImage rewrites the
                // same path, and a cached copy would show the old logo.
                File file = new File(getExternalFilesDir(null), "/strukpom/" + sLogo+".jpg");
                if (file.exists()) {
                    Glide.with(con).load(file.toString())
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .into(logo);
                } else {
                    Glide.with(con).load(R.drawable.logo)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .into(logo);
                }
            } else {
                lg.setVisibility(View.GONE);
                logo.setVisibility(View.GONE);
            }
            b5.setText(o.getString("footer"));
            tPom.setText(o.getString("title"));
            tAlamat.setText(o.getString("subtitle"));
            ePompa.setText(o.getString("pompa"));
            shift.setText(o.getString("shift"));
            eOperator.setText(o.getString("operator"));
        }catch (JSONException e){

        }

        // Switches the footer text between centered and start-aligned.
        center_b.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    b5.setGravity(Gravity.CENTER_HORIZONTAL);
                } else {
                    b5.setGravity(Gravity.START);
                }
            }
        });

        // Hides the title field together with its surrounding lt container.
        title_b.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    tPom.setVisibility(View.VISIBLE);
                    lt.setVisibility(View.VISIBLE);
                } else {
                    tPom.setVisibility(View.GONE);
                    lt.setVisibility(View.GONE);
                }
            }
        });

        // Shows or hides the change label and change amount as a pair.
        kem_b.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    changeLabel.setVisibility(View.VISIBLE);
                    changeText.setVisibility(View.VISIBLE);
                } else {
                    changeLabel.setVisibility(View.GONE);
                    changeText.setVisibility(View.GONE);
                }
            }
        });

        // Loads the logo the same way as the restore code above when the switch is turned on.
        logo_b.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    lg.setVisibility(View.VISIBLE);
                    logo.setVisibility(View.VISIBLE);
                    File file = new File(getExternalFilesDir(null), "/strukpom/" + sLogo+".jpg");
                    if (file.exists()) {
                        Glide.with(con).load(file.toString())
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .into(logo);
                    } else {
                        Glide.with(con).load(R.drawable.logo)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .into(logo);
                    }
                } else {
                    lg.setVisibility(View.GONE);
                    logo.setVisibility(View.GONE);
                }
            }
        });

        // lhandap holds the nopol and hp rows. Turning this on shows the container and hides hp if
        // odometer is off. Turning it off hides the whole container when odometer is also off, and
        // otherwise hides only the nopol row. odo_b below mirrors this logic.
        nopol_b.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    lhandap.setVisibility(View.VISIBLE);
                    nopol.setVisibility(View.VISIBLE);
                    if(odo_b.isChecked()==false){
                        hp.setVisibility(View.GONE);
                    }
                } else {
                    if(odo_b.isChecked()==false){
                        lhandap.setVisibility(View.GONE);
                    }else{
                        nopol.setVisibility(View.GONE);
                    }
                }
            }
        });

        odo_b.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    lhandap.setVisibility(View.VISIBLE);
                    hp.setVisibility(View.VISIBLE);
                    if(nopol_b.isChecked()==false){
                        nopol.setVisibility(View.GONE);
                    }
                } else {
                    if(nopol_b.isChecked()==false){
                        lhandap.setVisibility(View.GONE);
                    }else{
                        hp.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Tapping the logo opens the system photo picker limited to images. The result goes
        // through the launcher above to cropping, conversion and saving.
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launcher.launch(new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                        .build());
            }
        });

        // hilang makes every editable field unfocusable, and this listener lets the touched field
        // become focusable again. Returning false leaves the touch to the EditText itself, so it
        // still gains focus and opens the keyboard. The listeners that follow repeat this pattern
        // for each of the other fields.
        headerLine1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hilang();
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        headerLine2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hilang();
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        headerLine3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hilang();
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        shift.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hilang();
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        tPom.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hilang();
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        tAlamat.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hilang();
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        tWaktu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hilang();
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        tJenis.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hilang();
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        tHarga.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hilang();
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        tBeli.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hilang();
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        tLiter.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hilang();
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        tPlat.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hilang();
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        odo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hilang();
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        labelLine0.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hilang();
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        labelLine1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hilang();
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        labelLine2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hilang();
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        labelLine3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hilang();
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        labelLine4.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hilang();
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        labelLine5.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hilang();
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        labelLine6.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hilang();
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        paidText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hilang();
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        changeLabel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hilang();
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        changeText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hilang();
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        bodyLine1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hilang();
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        bodyLine3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hilang();
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        b5.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hilang();
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        ePompa.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hilang();
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        eStruk.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hilang();
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        eOperator.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hilang();
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        separatorLine1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hilang();
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        separatorLine2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hilang();
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        separatorLine3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hilang();
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        separatorLine4.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hilang();
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        // Tapping the receipt outside a field drops focus from all fields.
        shot.setOnClickListener(new View.OnClickListener() {
            public void onClick (View V){
                hilang();
            }
        });

        // Only a launch that carries "waktu" fills the receipt. The other extras are then used
        // without null checks: no, jenis, harga, beli, bayar, liter and plat have to be present,
        // and harga, beli and bayar must parse as numbers.
        if(getIntent().hasExtra("waktu")){
            Bundle extras = getIntent().getExtras();
            sNo=extras.getString("no");
            sWaktu=extras.getString("waktu");
            sJenis=extras.getString("jenis");
            sHarga=extras.getString("harga");
            sBeli=extras.getString("beli");
            sBayar=extras.getString("bayar");
            sLiter=extras.getString("liter");
            sPlat=extras.getString("plat");
            sOdo=extras.getString("odo");

            // zero-pad day, month and time parts and drop the weekday name
            String d=sWaktu.replace(" 1/", " 01/");
            // Each replacement needs the space or slash on both sides, so two-digit parts are left
            // alone: " 5/" becomes " 05/" while " 15/" does not match. The day patterns also match
            // after a weekday prefix because ", 5/" contains " 5/".
            d=d.replace(" 2/", " 02/");
            d=d.replace(" 3/", " 03/");
            d=d.replace(" 4/", " 04/");
            d=d.replace(" 5/", " 05/");
            d=d.replace(" 6/", " 06/");
            d=d.replace(" 7/", " 07/");
            d=d.replace(" 8/", " 08/");
            d=d.replace(" 9/", " 09/");
            // Removes the Indonesian weekday name together with its comma and space.
            d=d.replace("Senin, ", "");
            d=d.replace("Selasa, ", "");
            d=d.replace("Rabu, ", "");
            d=d.replace("Kamis, ", "");
            d=d.replace("Jum'at, ", "");
            d=d.replace("Sabtu, ", "");
            d=d.replace("Minggu, ", "");
            d=d.replace("/1/", "/01/");
            d=d.replace("/2/", "/02/");
            d=d.replace("/3/", "/03/");
            d=d.replace("/4/", "/04/");
            d=d.replace("/5/", "/05/");
            d=d.replace("/6/", "/06/");
            d=d.replace("/7/", "/07/");
            d=d.replace("/8/", "/08/");
            d=d.replace("/9/", "/09/");
            // Hours follow a space and minutes sit between colons. For example, " 7:4:" becomes "
            // 07:4:" and then " 07:04:".
            d=d.replace(" 0:", " 00:");
            d=d.replace(" 1:", " 01:");
            d=d.replace(" 2:", " 02:");
            d=d.replace(" 3:", " 03:");
            d=d.replace(" 4:", " 04:");
            d=d.replace(" 5:", " 05:");
            d=d.replace(" 6:", " 06:");
            d=d.replace(" 7:", " 07:");
            d=d.replace(" 8:", " 08:");
            d=d.replace(" 9:", " 09:");
            d=d.replace(":0:", ":00:");
            d=d.replace(":1:", ":01:");
            d=d.replace(":2:", ":02:");
            d=d.replace(":3:", ":03:");
            d=d.replace(":4:", ":04:");
            d=d.replace(":5:", ":05:");
            d=d.replace(":6:", ":06:");
            d=d.replace(":7:", ":07:");
            d=d.replace(":8:", ":08:");
            d=d.replace(":9:", ":09:");
            tWaktu.setText(d);
            eStruk.setText(sNo);
            tJenis.setText(sJenis.toUpperCase());
            // rupiah groups with dots, and the replace here turns them into commas. For example,
            // 10000 formats as "10.000" and is shown as "Rp. 10,000".
            tHarga.setText("Rp. "+rupiah(sHarga).replace(".",","));
            tBeli.setText("Rp. "+rupiah(sBeli).replace(".",","));
            paidText.setText(rupiah(sBayar).replace(".",","));

            // Commas in the litre value become dots, so "12,5" is shown as "(L) 12.5".
            tLiter.setText("(L) "+extras.getString("liter").replace(",","."));
            tPlat.setText(sPlat.toUpperCase());
            odo.setText(sOdo);
            // Change is payment minus price, shown with a leading minus. With bayar 50000 and beli
            // 35000 setKembalian returns "15.000", which is shown as "-15,000". When the change
            // formats as "0" the change switch and rows are left as they were.
            String kembalian=setKembalian().replace(".",",");
            changeText.setText(kembalian.isEmpty()?"-":"-"+kembalian);
            if(!setKembalian().equals("0")){
                kem_b.setChecked(true);
                changeLabel.setVisibility(View.VISIBLE);
                changeText.setVisibility(View.VISIBLE);
            }
            ePompa.setText(extras.getString("pompa"));
            shift.setText(extras.getString("shift"));
            eOperator.setText(extras.getString("operator"));
        }

        // Toggles lbok and keeps karet in step with its visibility.
        lkaret.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (karet==false){
                    lbok.setVisibility(View.VISIBLE);
                    karet=true;
                }else{
                    lbok.setVisibility(View.GONE);
                    karet=false;
                }

            }
        });

        // The bounds checks keep car between 32 and 48. The field is changed before setCar runs,
        // so setCar sees the new count in its argument and in the field alike.
        iKurang.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(car > 32) {
                    setCar(--car);
                }
            }
        });

        iTambah.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(car < 48) {
                    setCar(++car);
                }
            }
        });

        // Rebuilds only the title typeface in the current font family so the bold style applies.
        // Body fields are not touched, because the bold switch affects only the title.
        bold_b.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (fn == 0) {
                    enolT();
                } else
                if (fn == 1) {
                    applyStripFontToTitle();
                } else
                if (fn == 2) {
                    applyDotFontToTitle();
                } else {
                    tiluT();
                }
            }
        });

        // Applies the regular font to the title and the body, matching fn's starting value of 0.
        enolT();

        enol();
        // Requests the Bluetooth permissions up front with a callback that does nothing, so they
        // are already held when a Bluetooth print is chosen later.
        checkBluetoothPermissions(this::permisi);
        // These run after the saved settings are loaded, so the restored sjar, sjar2 and btit
        // values reach the views. awal also sets the base text sizes that setBes and setTt then
        // adjust.
        awal();
        setBes();
        setJar();
        setJar2();
        setTt();

        // Saves and closes in the same way as the back button above, so the gesture and the button
        // leave the same stored state behind.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                try {
                    JSONArray spj=new JSONArray(sharedPrefManager.getSpSet());

                    spj.getJSONObject(1).put("logo_r", logo_b.isChecked());
                    spj.getJSONObject(1).put("logo", esek);
                    spj.getJSONObject(1).put("title", tPom.getText().toString());
                    spj.getJSONObject(1).put("subtitle", tAlamat.getText().toString());
                    spj.getJSONObject(1).put("shift", shift.getText().toString());

                    spj.getJSONObject(1).put("pompa", ePompa.getText().toString());
                    spj.getJSONObject(1).put("operator", eOperator.getText().toString());
                    spj.getJSONObject(1).put("nopol_r", nopol_b.isChecked());
                    spj.getJSONObject(1).put("odo_r", odo_b.isChecked());
                    spj.getJSONObject(1).put("odo", odo.getText().toString());
                    spj.getJSONObject(1).put("footer", b5.getText().toString());
                    spj.getJSONObject(1).put("sjar", sjar);
                    spj.getJSONObject(1).put("sjar2", sjar2);
                    spj.getJSONObject(1).put("btit", btit);

                    sharedPrefManager.saveSPString("spSet", spj.toString());
                } catch (JSONException e) {
                }
                finish();
            }
        });
    }

    /**
     * Creates an anchored adaptive banner sized for a 360 dp width and replaces any view already
     * in the container.
     */
    private void loadBanner() {
        AdView adView=new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, 360));
        adContainerView.removeAllViews();
        adContainerView.addView(adView);
        AdRequest adRequest=new AdRequest.Builder().build();
    }

    /**
     * Left empty because settings change only when the user lets go of a bar, in
     * onStopTrackingTouch, not on each step of a drag.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Runs when the finger lifts and applies the change for whichever bar was moved, found by
     * identity. Each branch updates its derived field and then calls the matching setter.
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Position 0 aligns the logo to the start, 1 centers it, and 2 aligns it to the end.
        if(seekBar.equals(ut)){
            if(seekBar.getProgress()==0){
                lpl.gravity =  Gravity.START;
                logo.setLayoutParams(lpl);
            }else{
                if(seekBar.getProgress()==1){
                    lpl.gravity =  Gravity.CENTER_HORIZONTAL;
                    logo.setLayoutParams(lpl);
                }else{
                    lpl.gravity =  Gravity.END;
                    logo.setLayoutParams(lpl);
                }
            }

        }else{
            if(seekBar.equals(uk)){
                // Widths below 50 dp are raised to 50, so the logo cannot shrink to almost
                // nothing.
                esek=seekBar.getProgress();
                if(esek < 50){
                    esek=50;
                }
                final float scale = con.getResources().getDisplayMetrics().density;
                int wdth = (int) (esek * scale);
                // The height is set just before the next draw, when the logo has a measured size,
                // so its aspect ratio is kept. For example, measured 200x100 px with a new width
                // of 300 px gives 100 * 300 / 200 = 150 px. An unmeasured logo, such as a hidden
                // one, falls back to WRAP_CONTENT.
                logo.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                // Remove after the first run so it doesn't fire forever
                                logo.getViewTreeObserver().removeOnPreDrawListener(this);
                                int iv_height = logo.getMeasuredHeight();
                                int iv_width = logo.getMeasuredWidth();
                                int lh = (iv_width > 0 && iv_height > 0) ? (int) (iv_height * ((float) wdth / iv_width)) : LinearLayout.LayoutParams.WRAP_CONTENT;
                                if(seekBar.getProgress()==310) {
                                    lpl.width = LinearLayout.LayoutParams.MATCH_PARENT;
                                }else {
                                    lpl.width = wdth;
                                }
                                lpl.height = lh;
                                logo.setLayoutParams(lpl);
                                return true;
                            }
                        });
            }else{
                if(seekBar.equals(bes)){
                    // Maps progress to a horizontal text scale of 1 - progress/100. Progress 20
                    // gives 0.8, and the maximum of 30 gives 0.7. Progress 0 would give 1 either
                    // way; the explicit branch sets it directly.
                    ibes = seekBar.getProgress() / 100f;
                    if(ibes==0){
                        ibes = 1;
                    }else{
                        ibes = 1-ibes;
                    }

                    setBes();
                }else{
                    if(seekBar.equals(jar)) {
                        sjar=seekBar.getProgress();
                        // Example: progress 30 gives 3.0 - 6 = -3.0 dp, a negative top margin that
                        // pulls each row up into the one above.
                        ijar=(float)(sjar/10d)-6f;
                        setJar();
                    }else{
                        if(seekBar.equals(jar2)) {
                            sjar2=seekBar.getProgress();
                            // Example: progress 30 gives 3.0 - 2.2 = 0.8 dp of extra line spacing,
                            // and progress 0 gives -2.2 dp.
                            ijar2=(float)(sjar2/10d) - 2.2f;
                            setJar2();
                            }else{
                                if(seekBar.equals(st)){
                                    btit=seekBar.getProgress();
                                    setTt();
                                }
                        }
                    }
                }
            }
        }
    }

    /**
     * Title size is it plus btit/10 dp, converted to pixels with the screen density. The default
     * btit of 45 gives 20.5 + 4.5 = 25 dp, which is 50 px at density 2.0. The label shows only the
     * added part, here "4.5".
     */
    void setTt(){
        float res= it  + (float)btit / 10f;
        final float scale = con.getResources().getDisplayMetrics().density;
        float tres = res * scale;
        tPom.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);

        DecimalFormat df=new DecimalFormat("#.#");
        tt.setText(df.format(res-it));
    }

    /**
     * dashLine gets car dashes and the four separator rows get car - 2 dashes. At 32 characters
     * that is 32 and 30. The label shows the count passed in, before the subtraction.
     */
    void setCar(int c){
        tnw.setText(c+" char");
        c=c-2;
        StringBuilder sB = new StringBuilder();
        StringBuilder sB2 = new StringBuilder();
        for(int n = 0; n < car; n++ ){
            sB.append("-");
            if(n<c) {
                sB2.append("-");
            }
        }
        dashLine.setText( sB.toString());

        separatorLine1.setText(sB2.toString());
        separatorLine2.setText(sB2.toString());
        separatorLine3.setText(sB2.toString());
        separatorLine4.setText(sB2.toString());
    }

    /**
     * Parses the amount, so null or non-numeric text throws. The symbols use an empty currency
     * sign, dot grouping and comma decimals, and a trailing ",00" is removed. That turns 10000
     * into "10.000", while a fractional amount keeps its decimals.
     */
    String rupiah(String s){
        double a=Double.parseDouble(s);
        DecimalFormat kursIndonesia = (DecimalFormat) DecimalFormat.getCurrencyInstance();
        DecimalFormatSymbols formatRp = new DecimalFormatSymbols();

        formatRp.setCurrencySymbol("");
        formatRp.setMonetaryDecimalSeparator(',');
        formatRp.setGroupingSeparator('.');
        kursIndonesia.setDecimalFormatSymbols(formatRp);
        return kursIndonesia.format(a).replaceAll(",00$", "");
    }

    /**
     * Covers the same fields that have touch listeners in onCreate. Those listeners restore
     * focusability one field at a time when a field is touched.
     */
    void hilang() {
        tPom.setFocusable(false);
        tAlamat.setFocusable(false);
        tWaktu.setFocusable(false);
        ePompa.setFocusable(false);
        odo.setFocusable(false);
        eStruk.setFocusable(false);
        eOperator.setFocusable(false);
        tJenis.setFocusable(false);
        tHarga.setFocusable(false);
        tBeli.setFocusable(false);
        tLiter.setFocusable(false);
        tPlat.setFocusable(false);
        b5.setFocusable(false);
        paidText.setFocusable(false);
        changeLabel.setFocusable(false);
        changeText.setFocusable(false);
        shift.setFocusable(false);
        labelLine2.setFocusable(false);
        headerLine1.setFocusable(false);
        headerLine2.setFocusable(false);
        headerLine3.setFocusable(false);
        labelLine0.setFocusable(false);
        labelLine1.setFocusable(false);
        labelLine3.setFocusable(false);
        labelLine4.setFocusable(false);
        labelLine5.setFocusable(false);
        labelLine6.setFocusable(false);
        bodyLine1.setFocusable(false);
        bodyLine3.setFocusable(false);

        separatorLine1.setFocusable(false);
        separatorLine2.setFocusable(false);
        separatorLine3.setFocusable(false);
        separatorLine4.setFocusable(false);
    }

    /**
     * Loads only when no ad is held. On success it stores the ad, dismisses the loading dialog and
     * shows the ad straight away through muncul. On failure it clears the ad, dismisses the dialog
     * and shows a toast asking the user to check the connection.
     */
    private void loadRewardedAd() {
        if (rewardedAd==null) {
            RewardedAd.load(this, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(),
                    new RewardedAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            rewardedAd = null;
                            if (loading.isShowing()) {
                                loading.dismiss();
                            }
                            Toast.makeText(getApplicationContext(), "Cek koneksi internet anda.", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onAdLoaded(@NonNull RewardedAd ad) {
                            rewardedAd = ad;
                            if (loading.isShowing()) {
                                loading.dismiss();
                            }
                            muncul();
                        }
                    });
        }
    }

    /**
     * Both content callbacks clear rewardedAd once the ad is closed or fails to show, so the next
     * request loads a fresh ad. The reward hides the kredit watermark and the button that offers
     * its removal, so later captures of the receipt leave them out.
     */
    void muncul(){
        if (rewardedAd != null) {
            Activity activityContext = mActivity;
            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when fullscreen content failed to show.
                    rewardedAd = null;
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    rewardedAd = null;
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                }
            });
            rewardedAd.show(activityContext, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    // Handle the reward.
                    sudah = true;

                    kredit.setVisibility(View.GONE);
                    hapus.setVisibility(View.GONE);

                }
            });
        } else {
            Toast.makeText(getApplicationContext(), "Cek koneksi internet anda.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The hapus button is the only view that registers this listener. It asks for confirmation,
     * then shows the loading dialog and starts the ad load.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.hapus) {
            new MaterialAlertDialogBuilder(con)
                    .setTitle("Hapus Watermark")
                    .setMessage("Tonton video iklan untuk menghapus watermark ?")
                    .setCancelable(false)
                    .setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            loading.show();
                            loadRewardedAd();
                        }
                    })
                    .setNegativeButton("Tidak", null)
                    .show();
        }
    }

    /**
     * Draws shot at its current on-screen size into a bitmap and writes it as PNG to
     * images/image.png in the cache directory, replacing the previous file. It then shares the
     * file through a FileProvider URI. The authority built here, package name plus
     * ".fileprovider", has to match the provider the app declares, and the read-grant flag lets
     * the receiving app open the URI.
     */
    public void cnv() {
        int h = shot.getHeight();
        Bitmap bmb = Bitmap.createBitmap(shot.getWidth(),h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmb);
        shot.draw(c);
        try {
            File cachePath = new File(getApplicationContext().getCacheDir() , "images");
            cachePath.mkdirs(); // don't forget to make the directory
            FileOutputStream stream = new FileOutputStream(cachePath + "/image.png"); // overwrites this image every time
            bmb.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
        } catch (IOException e) {
        }
        File imagePath = new File(getApplicationContext().getCacheDir(), "images");
        File newFile = new File(imagePath, "image.png");
        Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", newFile);

        if (contentUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
            shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(shareIntent, "Choose an app"));
        }
    }

    /**
     * Sends a capture of shot to the system print framework, scaled to fit the page.
     */
    private void doPhotoPrint() {
        int h = shot.getHeight();
        Bitmap bmb = Bitmap.createBitmap(shot.getWidth(),h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmb);
        shot.draw(c);
        PrintHelper photoPrinter = new PrintHelper(con);
        photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        photoPrinter.printBitmap("strukpom.jpg - test print", bmb);
    }
    /**
     * Menu positions: 0 Bluetooth through Printama, 1 Bluetooth through the ESC/POS library, 2
     * TCP, 3 USB, 4 system print, and 5 the image handoff to PrintActivity. Positions 0 to 3 first
     * go through the paper-size menu, which receives the position.
     */
    private void showPrintMethodMenu() {
        // array of available printer list items
        String[] printerList = {"Bluetooth 1", "Bluetooth 2", "Lan/Wifi", "USB","PDF","Warna"};
        Integer[] printerIcons = new Integer[]{R.drawable.ic_bluetooth,R.drawable.ic_bluetooth,R.drawable.ic_wifi,R.drawable.ic_usb,R.drawable.ic_pdf,R.drawable.ic_color};
        ArrayAdapterWithIcon menuAdapter = new ArrayAdapterWithIcon(con, printerList,printerIcons);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(con);
        builder.setAdapter(menuAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                if (position == 4) { // user has clicked the pdf
                    doPhotoPrint();
                }else{
                    if (position == 5) {
                        cus();
                    }else {
                        showPaperSizeMenu(position);
                    }
                }
            }
        });
        builder.show();
    }

    /**
     * Sets the printable width, characters per line and dot width for the chosen paper. At 203
     * dpi, 48 mm is about 384 dots (48 * 203 / 25.4 ≈ 383.6) and 72 mm is about 576. The method
     * then starts the connection chosen in the previous menu.
     */
    private void showPaperSizeMenu(int lastPosition) {

        // array of available paper widths
        String[] printerList = {"58 mm","80 mm"};
        Integer[] printerIcons = new Integer[]{R.drawable.ic_printer,R.drawable.ic_printer};
        ArrayAdapterWithIcon menuAdapter = new ArrayAdapterWithIcon(con, printerList,printerIcons);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(con);
        builder.setAdapter(menuAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                if (position ==0){
                    pmm = 48f;
                    pcr=32;
                    pwd=384;
                }else{
                    pmm = 72f;
                    pcr=48;
                    pwd=576;
                }

                if (lastPosition == 0){
                    showPrinterList();
                }else if(lastPosition == 1){
                    browseBluetoothDevice();
                }else if(lastPosition == 2){
                    dowifi();
                }else{
                    printUsb();
                }
            }
        });
        builder.show();
    }

    /**
     * Builds the IP and port dialog in code. The IP field takes digits and dots, the port field
     * takes digits only, and both start with the saved values. The padding p is 21 dp and the gap
     * h is 8 dp, both converted to pixels.
     */
    void dowifi() {
            final int p = (int) (21 * con.getResources().getDisplayMetrics().density);
            final int h = (int) (8 * con.getResources().getDisplayMetrics().density);
            final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(con);
            builder.setTitle("Lan/Wifi");

            final TextInputLayout tilIp = new TextInputLayout(con);
            tilIp.setPadding(0, 0, 0, 0);
            tilIp.setHint("IP address");

            final TextInputLayout tilPort = new TextInputLayout(con);
            tilPort.setPadding(0, 0, 0, 0);
            tilPort.setHint("Port");

            final LinearLayout barPortLayout = new LinearLayout(con);
            barPortLayout.setLayoutParams(new LinearLayout.LayoutParams((int) (90 * con.getResources().getDisplayMetrics().density), LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
            barPortLayout.setOrientation(LinearLayout.VERTICAL);
            barPortLayout.setPadding(h, 0, 0, 0);

            final LinearLayout barIpLayout = new LinearLayout(con);
            barIpLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            barIpLayout.setOrientation(LinearLayout.VERTICAL);
            barIpLayout.setPadding(0, 0, h, 0);

            final LinearLayout lyBarIpPort = new LinearLayout(con);
            final LinearLayout.LayoutParams lpBar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
            lyBarIpPort.setLayoutParams(lpBar);
            lyBarIpPort.setOrientation(LinearLayout.HORIZONTAL);
            lyBarIpPort.setPadding(0, p, 0, 0);

            final LinearLayout linearlayoutVertikal = new LinearLayout(con);
            linearlayoutVertikal.setOrientation(LinearLayout.VERTICAL);
            linearlayoutVertikal.setPadding(p, 0, p, p);

            final TextInputEditText ipInput = new TextInputEditText(con);
            ipInput.setKeyListener(DigitsKeyListener.getInstance("0123456789."));

            final TextInputEditText portInput = new TextInputEditText(con);
            portInput.setKeyListener(DigitsKeyListener.getInstance("0123456789"));

            ipInput.setText(sharedPrefManager.getSpIp());
            portInput.setText(sharedPrefManager.getSpPort());

            tilIp.addView(ipInput);
            barIpLayout.addView(tilIp);
            lyBarIpPort.addView(barIpLayout);
            tilPort.addView(portInput);
            barPortLayout.addView(tilPort);
            lyBarIpPort.addView(barPortLayout);
            linearlayoutVertikal.addView(lyBarIpPort);

            builder.setView(linearlayoutVertikal);
            builder.setPositiveButton("Print", (d, w) -> {
                String strIp = ipInput.getText().toString().trim();
                String strPort = portInput.getText().toString().trim();
                // An empty field shows a toast and reopens the dialog. Otherwise both strings are
                // saved before the port is parsed, so a port that fails to parse as an int is
                // still saved, and the user sees the error dialog.
                if (!(strIp.isEmpty() || strPort.isEmpty())) {
                    int port = 0;
                    try {
                        sharedPrefManager.saveSPString("spIp", strIp);
                        sharedPrefManager.saveSPString("spPort", strPort);
                        port = Integer.parseInt(strPort);
                        // Printing runs asynchronously. Success and failure are only logged, with
                        // no message to the user.
                        new AsyncTcpEscPosPrint(con, new AsyncEscPosPrint.OnPrintFinished() {
                            @Override
                            public void onError(AsyncEscPosPrinter asyncEscPosPrinter, int codeException) {
                                Log.e("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : An error occurred !");
                            }

                            @Override
                            public void onSuccess(AsyncEscPosPrinter asyncEscPosPrinter) {
                                Log.i("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : Print is finished !");
                            }
                        }).execute(getAsyncEscPosPrinter(new TcpConnection(strIp, port)));
                    } catch (NumberFormatException e) {
                        new MaterialAlertDialogBuilder(con)
                                .setTitle("Invalid TCP port address")
                                .setMessage("Port field must be a number.")
                                .show();
                        return;
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Wajib di isi ...", Toast.LENGTH_SHORT).show();
                    dowifi();
                }
            });
            builder.setNegativeButton("Batal", (d, w) -> d.cancel());
            builder.show();
        }

    /**
     * Captures cetak, scales it to the dot width pwd, and wraps the raster command from
     * bitmapToBytes in a single left-aligned img tag as hex text. It is reached only after the
     * paper-size menu has set pwd, pmm and pcr; before that pwd is 0.
     */
    public AsyncEscPosPrinter getAsyncEscPosPrinter(DeviceConnection printerConnection) {
        int h = cetak.getHeight();
        Bitmap bmb = Bitmap.createBitmap(cetak.getWidth(),h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmb);
        cetak.draw(c);
        bmb=getResizedBitmap(bmb, pwd);
        AsyncEscPosPrinter printer = new AsyncEscPosPrinter(printerConnection, 203, pmm, pcr);

        return printer.addTextToPrint("[L]<img>" + PrinterTextParserImg.bytesToHexadecimalString(bitmapToBytes(bmb)) + "</img>\n");
    }

    // ESC/POS "GS v 0" raster image header followed by room for the image data
    public static byte[] initImageCommand(int wd, int ht) {
        int wL, wH, hL, hH;
        wL = wd % 256;
        wH = wd / 256;
        hL = ht % 256;
        hH = ht / 256;
        byte[] d = new byte[wd*ht+8];
        byte[] imgInit={0x1d, 0x76, 0x30, 0x00, (byte) wL, (byte) wH, (byte) hL, (byte) hH};
        System.arraycopy(imgInit,0,d,0,8);
        return d;
    }

    /**
     * Packs each row into bytes of eight pixels, with the leftmost pixel in the highest bit.
     * Pixels beyond the bitmap width become 0 bits, so a 390-dot row takes 49 bytes and the last
     * byte carries 6 real pixels. Rows are written after the 8-byte header, at offset 8 + nWidth *
     * row.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap){
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int nWidth = (int) Math.ceil(width/8f);
        int loopHeight=height;
        byte[] b = initImageCommand(nWidth, height);
        int src_scr = 8;
        for (int i = 0; i < loopHeight; i++) {
            int k=0;
            for (int j = 0; j < nWidth; j++) {
                StringBuilder bt= new StringBuilder();
                for (int a = 0; a < src_scr; a++) {
                    // k grows by 8 for each byte, so k + a equals the pixel's x position, j*8 + a,
                    // and the check stops reads past the right edge.
                    if(k+a < width && i < height) {
                        int color = bitmap.getPixel(j*src_scr + a, i);
                        int r = (color >> 16) & 0xff;
                        int g = (color >> 8) & 0xff;
                        int blue = color & 0xff;

                        // light pixels stay blank, everything else is printed
                        if (r > 160 && g > 160 && blue > 160) {
                            bt.append("0");
                        } else {
                            bt.append("1");
                        }

                    }else{
                        bt.append("0");
                    }
                }
                k=k+src_scr;
                // The eight characters are read as a binary number and cut to a signed byte. For
                // example, "10000000" gives 128, stored as -128.
                int bi = Integer.parseInt(bt.toString(), 2);
                b[j + 8 + (nWidth*i)] = (byte) bi;
            }
        }
        return b;
    }

    /**
     * Writes a capture of cetak to the same cache file that cnv uses, replacing it, and opens
     * PrintActivity only if the write succeeded. An IOException skips the launch without any
     * message.
     */
    public void cus()  {
        int h = cetak.getHeight();
        Bitmap bmb = Bitmap.createBitmap(cetak.getWidth(),h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmb);
        cetak.draw(c);
        try {
            File cachePath = new File(getApplicationContext().getCacheDir() , "images");
            cachePath.mkdirs(); // don't forget to make the directory
            FileOutputStream stream = new FileOutputStream(cachePath + "/image.png"); // overwrites this image every time
            bmb.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
            Intent intent = new Intent(getApplicationContext(), PrintActivity.class);
            startActivity(intent);
        } catch (IOException e) {
        }
    }

    /**
     * Scales to the target width and keeps the aspect ratio, enlarging narrower images as well.
     * 720x1500 scaled to 384 becomes 384x800. The same object is returned when the width already
     * matches.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxWidth) {
        Bitmap newImage = image;
        if(image.getWidth() != maxWidth) {
            int width = image.getWidth();
            int height = image.getHeight();
            newImage = Bitmap.createScaledBitmap(image, maxWidth, (int)(height * ((float) maxWidth / width)), true);
        }
        return newImage;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful crop result is handled. A cancelled or failed crop leaves the current
        // logo unchanged.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Bitmap btmp=BitmapFactory.decodeFile(result.getUri().getPath());

                // convert the cropped logo to black and white
                Mat srcMat = new Mat();
                Utils.bitmapToMat(btmp, srcMat);

                Mat grayMat = new Mat();
                Imgproc.cvtColor(srcMat, grayMat, Imgproc.COLOR_RGBA2GRAY);

                Mat binMat = new Mat();
                // With THRESH_OTSU the threshold is computed from the image, so the 0 passed here
                // is ignored. Pixels end up as 0 or 255. The result is written back into the
                // decoded bitmap, which has the same size.
                Imgproc.threshold(grayMat, binMat, 0, 255, Imgproc.THRESH_OTSU);
                        Utils.matToBitmap(binMat, btmp);
                srcMat.release();
                grayMat.release();
                binMat.release();

                SaveImage(btmp);
            }
        }
    }

    /**
     * Opens the crop screen with custom line colors. Its result comes back to onActivityResult
     * under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void onPhotosReturned(Uri uri) {
        CropImage.activity(uri).setBorderLineColor(0x702E7D32).setGuidelinesColor(0x702E7D32).setBorderCornerColor(0x702E7D32).start(this);
    }

    /**
     * Replaces the logo file with a quality-100 JPEG and reloads it with caching off. Any
     * exception is swallowed, and the logo view then keeps its previous image.
     */
    private void SaveImage(Bitmap finalBitmap) {
        File path = getExternalFilesDir(null);
        File myDir = new File(path,"/strukpom");
        if ( ! myDir.exists()){
            myDir.mkdirs();
        }
        String fname = sLogo+".jpg";
        File file = new File (myDir, fname);
        if (file.exists()){
            file.delete();
        }

        try {
            FileOutputStream out = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            String lpath= path + "/"+"strukpom" + "/" +fname;

            Glide.with(con).load(lpath)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(logo);
        } catch (Exception e) {
        }
    }

    /**
     * The file name is the zero-padded time fields joined without separators, with the hour on a
     * 24-hour clock. Two saves in the same second reuse the same name, and the delete below lets
     * the newer one replace the older.
     */
    void simpanImage() {
        int h = shot.getHeight();
        Bitmap bmb = Bitmap.createBitmap(shot.getWidth(),h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmb);
        shot.draw(c);
        Calendar cal = Calendar.getInstance();
        int y  =cal.get(Calendar.YEAR);
        // Calendar months start at 0, hence the m+1 when the name is formatted.
        int m   = cal.get(Calendar.MONTH);
        int d  =cal.get(Calendar.DAY_OF_MONTH);
        int h2=cal.get(Calendar.HOUR_OF_DAY);
        int mn=cal.get(Calendar.MINUTE);
        int s=cal.get(Calendar.SECOND);
        String fname = String.format(Locale.US, "%04d%02d%02d%02d%02d%02d", y, m+1, d, h2, mn, s);
        File path = getExternalFilesDir(null);
        File myDir = new File(path,"/strukpom");
        if ( ! myDir.exists()){
            myDir.mkdirs();
        }
        // The prefix marks files from this receipt layout. The same name is used for the copy in
        // the app folder and the copy in the public Pictures folder.
        fname = "format2_"+fname+".png";
        File file = new File (myDir, fname);
        if (file.exists()){
            file.delete();
        }

        try {
            FileOutputStream out = new FileOutputStream(file);
            bmb.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();

        } catch (Exception e) {
        }

        // A second copy goes to StrukPom under the public Pictures directory. Only this write
        // controls the toast: it appears when the write completes, and any failure is silent.
        File fpath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        File aDir = new File(fpath + "/" + "StrukPom");

        File bfile = new File (aDir, fname);

        try {

            FileOutputStream outBfile = new FileOutputStream(bfile);
            bmb.compress(Bitmap.CompressFormat.PNG, 100, outBfile);
            outBfile.flush();
            outBfile.close();

            Toast.makeText(this, "Saved to Pictures/StrukPom..", Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
        }
    }

    /**
     * Title typeface for font 0. The bold switch decides the style, so this runs again whenever
     * the switch changes.
     */
    void enolT(){
        Typeface myFont=Typeface.createFromAsset(getAssets(), "fonts/struk.ttf");
        if (bold_b.isChecked()) {
            tPom.setTypeface(myFont ,Typeface.BOLD);
        }else{
            tPom.setTypeface(myFont);
        }
    }

    /**
     * Applies the regular asset font to every receipt text view except the title. The title is
     * handled by enolT, so that bold can be applied to it alone.
     */
    void enol(){
        Typeface myFont=Typeface.createFromAsset(getAssets(), "fonts/struk.ttf");
        headerLine1.setTypeface(myFont);
        headerLine2.setTypeface(myFont);
        headerLine3.setTypeface(myFont);
        shift.setTypeface(myFont);
        tAlamat.setTypeface(myFont);
        tWaktu.setTypeface(myFont);
        ePompa.setTypeface(myFont);
        eStruk.setTypeface(myFont);
        tJenis.setTypeface(myFont);
        tHarga.setTypeface(myFont);
        tBeli.setTypeface(myFont);
        tLiter.setTypeface(myFont);
        eOperator.setTypeface(myFont);
        tPlat.setTypeface(myFont);
        odo.setTypeface(myFont);
        labelLine0.setTypeface(myFont);
        labelLine1.setTypeface(myFont);
        labelLine2.setTypeface(myFont);
        labelLine3.setTypeface(myFont);
        labelLine4.setTypeface(myFont);
        labelLine5.setTypeface(myFont);
        labelLine6.setTypeface(myFont);
        paidText.setTypeface(myFont);
        changeLabel.setTypeface(myFont);
        changeText.setTypeface(myFont);
        separatorLine1.setTypeface(myFont);
        separatorLine2.setTypeface(myFont);
        separatorLine3.setTypeface(myFont);
        separatorLine4.setTypeface(myFont);
        bodyLine1.setTypeface(myFont);
        bodyLine3.setTypeface(myFont);
        b5.setTypeface(myFont);
        kredit.setTypeface(myFont);
        dashLine.setTypeface(myFont);
    }
    /**
     * Title typeface for font 1, bold or not depending on the switch.
     */
    void applyStripFontToTitle(){
        Typeface myFont=Typeface.createFromAsset(getAssets(), "fonts/enol2.ttf");
        if (bold_b.isChecked()) {
            tPom.setTypeface(myFont ,Typeface.BOLD);
        }else{
            tPom.setTypeface(myFont);
        }
    }
    /**
     * Applies the strip asset font to every receipt text view except the title.
     */
    void applyStripFont(){
        Typeface myFont=Typeface.createFromAsset(getAssets(), "fonts/enol2.ttf");
        headerLine1.setTypeface(myFont);
        headerLine2.setTypeface(myFont);
        headerLine3.setTypeface(myFont);
        shift.setTypeface(myFont);
        tAlamat.setTypeface(myFont);
        tWaktu.setTypeface(myFont);
        ePompa.setTypeface(myFont);
        eStruk.setTypeface(myFont);
        tJenis.setTypeface(myFont);
        tHarga.setTypeface(myFont);
        tBeli.setTypeface(myFont);
        tLiter.setTypeface(myFont);
        eOperator.setTypeface(myFont);
        tPlat.setTypeface(myFont);
        odo.setTypeface(myFont);
        labelLine0.setTypeface(myFont);
        labelLine1.setTypeface(myFont);
        labelLine2.setTypeface(myFont);
        labelLine3.setTypeface(myFont);
        labelLine4.setTypeface(myFont);
        labelLine5.setTypeface(myFont);
        labelLine6.setTypeface(myFont);
        paidText.setTypeface(myFont);
        changeLabel.setTypeface(myFont);
        changeText.setTypeface(myFont);
        separatorLine1.setTypeface(myFont);
        separatorLine2.setTypeface(myFont);
        separatorLine3.setTypeface(myFont);
        separatorLine4.setTypeface(myFont);
        bodyLine1.setTypeface(myFont);
        bodyLine3.setTypeface(myFont);
        b5.setTypeface(myFont);
        kredit.setTypeface(myFont);
        dashLine.setTypeface(myFont);
    }
    /**
     * Title typeface for font 2, bold or not depending on the switch.
     */
    void applyDotFontToTitle(){
        Typeface myFont=Typeface.createFromAsset(getAssets(), "fonts/titik.ttf");
        if (bold_b.isChecked()) {
            tPom.setTypeface(myFont ,Typeface.BOLD);
        }else{
            tPom.setTypeface(myFont);
        }
    }
    /**
     * Applies the dot asset font to every receipt text view except the title.
     */
    void applyDotFont(){
        Typeface myFont=Typeface.createFromAsset(getAssets(), "fonts/titik.ttf");
        headerLine1.setTypeface(myFont);
        headerLine2.setTypeface(myFont);
        headerLine3.setTypeface(myFont);
        shift.setTypeface(myFont);
        tAlamat.setTypeface(myFont);
        tWaktu.setTypeface(myFont);
        ePompa.setTypeface(myFont);
        eStruk.setTypeface(myFont);
        tJenis.setTypeface(myFont);
        tHarga.setTypeface(myFont);
        tBeli.setTypeface(myFont);
        tLiter.setTypeface(myFont);
        eOperator.setTypeface(myFont);
        tPlat.setTypeface(myFont);
        odo.setTypeface(myFont);
        labelLine0.setTypeface(myFont);
        labelLine1.setTypeface(myFont);
        labelLine2.setTypeface(myFont);
        labelLine3.setTypeface(myFont);
        labelLine4.setTypeface(myFont);
        labelLine5.setTypeface(myFont);
        labelLine6.setTypeface(myFont);
        paidText.setTypeface(myFont);
        changeLabel.setTypeface(myFont);
        changeText.setTypeface(myFont);
        separatorLine1.setTypeface(myFont);
        separatorLine2.setTypeface(myFont);
        separatorLine3.setTypeface(myFont);
        separatorLine4.setTypeface(myFont);
        bodyLine1.setTypeface(myFont);
        bodyLine3.setTypeface(myFont);
        b5.setTypeface(myFont);
        kredit.setTypeface(myFont);
        dashLine.setTypeface(myFont);
    }

    /**
     * Static, so it reaches the views only through the static fields set by the latest initV. If
     * the font file does not exist it does nothing.
     */
    public static void tiluT(){
        if(cfile.exists()) {
            Typeface myFont = Typeface.createFromFile(cfile);
            if (bold_b.isChecked()) {
                tPom.setTypeface(myFont ,Typeface.BOLD);
            }else{
                tPom.setTypeface(myFont);
            }
        }
    }
    /**
     * Applies the font from cfile to every receipt text view except the title, and does nothing
     * when the file is missing.
     */
    public static void tilu(){
        if(cfile.exists()) {
            Typeface myFont = Typeface.createFromFile(cfile);
            headerLine1.setTypeface(myFont);
            headerLine2.setTypeface(myFont);
            headerLine3.setTypeface(myFont);
            shift.setTypeface(myFont);
            tAlamat.setTypeface(myFont);
            tWaktu.setTypeface(myFont);
            ePompa.setTypeface(myFont);
            eStruk.setTypeface(myFont);
            tJenis.setTypeface(myFont);
            tHarga.setTypeface(myFont);
            tBeli.setTypeface(myFont);
            tLiter.setTypeface(myFont);
            eOperator.setTypeface(myFont);
            tPlat.setTypeface(myFont);
            odo.setTypeface(myFont);
            labelLine0.setTypeface(myFont);
            labelLine1.setTypeface(myFont);
            labelLine2.setTypeface(myFont);
            labelLine3.setTypeface(myFont);
            labelLine4.setTypeface(myFont);
            labelLine5.setTypeface(myFont);
            labelLine6.setTypeface(myFont);
            paidText.setTypeface(myFont);
            changeLabel.setTypeface(myFont);
            changeText.setTypeface(myFont);
            separatorLine1.setTypeface(myFont);
            separatorLine2.setTypeface(myFont);
            separatorLine3.setTypeface(myFont);
            separatorLine4.setTypeface(myFont);
            bodyLine1.setTypeface(myFont);
            bodyLine3.setTypeface(myFont);
            b5.setTypeface(myFont);
            kredit.setTypeface(myFont);
            dashLine.setTypeface(myFont);
        }
    }

    /**
     * Acts only when the package name equals the literal. The label shows 2 - ibes, so a scale of
     * 0.8 reads "1.2" and the default 1 reads "1".
     */
    void setBes(){
        if (getApplicationContext().getPackageName().equals("com.talralio.strukpom")) {
            tPom.setTextScaleX(ibes);
            headerLine1.setTextScaleX(ibes);
            headerLine2.setTextScaleX(ibes);
            headerLine3.setTextScaleX(ibes);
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
            paidText.setTextScaleX(ibes);
            changeLabel.setTextScaleX(ibes);
            changeText.setTextScaleX(ibes);
            bodyLine1.setTextScaleX(ibes);
            bodyLine3.setTextScaleX(ibes);
            b5.setTextScaleX(ibes);
            kredit.setTextScaleX(ibes);
            dashLine.setTextScaleX(ibes);

            separatorLine1.setTextScaleX(ibes);
            separatorLine2.setTextScaleX(ibes);
            separatorLine3.setTextScaleX(ibes);
            separatorLine4.setTextScaleX(ibes);
            DecimalFormat df=new DecimalFormat("#.##");
            tLb.setText(df.format(2.0-ibes));
        }
    }

    /**
     * Acts only when the package name equals the literal. Every listed row gets the same new
     * LayoutParams, with full width, wrapped height and top margin ijar dp in pixels truncated
     * toward zero. At density 2.75 the default -5.5 gives -15 px. The label shows 7 + ijar, so
     * -5.5 reads "1.5".
     */
    void setJar(){
        if (getApplicationContext().getPackageName().equals("com.talralio.strukpom")) {
            final float scale = con.getResources().getDisplayMetrics().density;
            int sp = (int) (ijar * scale);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, sp, 0, 0);
            tAlamat.setLayoutParams(lp);
            j1.setLayoutParams(lp);
            j2.setLayoutParams(lp);
            separatorLine1.setLayoutParams(lp);
            lpompa.setLayoutParams(lp);
            labelLine3.setLayoutParams(lp);
            labelLine5.setLayoutParams(lp);
            labelLine4.setLayoutParams(lp);
            labelLine6.setLayoutParams(lp);
            tJenis.setLayoutParams(lp);
            tHarga.setLayoutParams(lp);
            tLiter.setLayoutParams(lp);
            tBeli.setLayoutParams(lp);
            tukang.setLayoutParams(lp);
            separatorLine2.setLayoutParams(lp);
            labelLine2.setLayoutParams(lp);
            paidText.setLayoutParams(lp);
            changeLabel.setLayoutParams(lp);
            changeText.setLayoutParams(lp);
            separatorLine3.setLayoutParams(lp);
            nopol.setLayoutParams(lp);
            hp.setLayoutParams(lp);
            separatorLine4.setLayoutParams(lp);
            b5.setLayoutParams(lp);
            kredit.setLayoutParams(lp);

            // badag2 gets the same top margin but keeps a wrapped width.
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp2.setMargins(0, sp, 0, 0);
            badag2.setLayoutParams(lp2);
            DecimalFormat df=new DecimalFormat("#.##");
            tLj1.setText(df.format(7.0+ijar));
        }
    }

    /**
     * Acts only when the package name equals the literal. ijar2 dp becomes extra line spacing in
     * pixels for the listed multi-line fields. The label shows 2 + ijar2/2.2, so the default -0.3
     * reads "1.86".
     */
    void setJar2(){
        if (getApplicationContext().getPackageName().equals("com.talralio.strukpom")) {

            float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ijar2, getResources().getDisplayMetrics());
            tPom.setLineSpacing(sp, 1.0f);
            tAlamat.setLineSpacing(sp, 1.0f);
            b5.setLineSpacing(sp, 1.0f);
            labelLine2.setLineSpacing(sp, 1.0f);
            changeLabel.setLineSpacing(sp, 1.0f);
            bodyLine3.setLineSpacing(sp, 1.0f);
            odo.setLineSpacing(sp, 1.0f);
            DecimalFormat df=new DecimalFormat("#.##");
            tLj2.setText(df.format(2.0+(ijar2/ 2.2)));
        }
    }

    /**
     * Fills the four separators with the dot string and gives the body fields a fixed 18.9 dp size
     * in pixels. The title is sized separately by setTt.
     */
    void awal(){
        separatorLine1.setText(getResources().getString(R.string.dot));
        separatorLine2.setText(getResources().getString(R.string.dot));
        separatorLine3.setText(getResources().getString(R.string.dot));
        separatorLine4.setText(getResources().getString(R.string.dot));

        final float scale = con.getResources().getDisplayMetrics().density;
        float mytxtsiz = 18.9f;
        float tres = mytxtsiz * scale;
        headerLine1.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);
        headerLine2.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);
        headerLine3.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);
        shift.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);
        tAlamat.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);
        tWaktu.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);
        ePompa.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);
        eStruk.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);
        tJenis.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);
        tHarga.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);
        tBeli.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);
        tLiter.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);
        eOperator.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);
        tPlat.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);
        odo.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);
        labelLine0.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);
        labelLine1.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);
        labelLine2.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);
        labelLine3.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);
        labelLine4.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);
        labelLine5.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);
        labelLine6.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);
        paidText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);
        changeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);
        changeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);
        bodyLine1.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);
        bodyLine3.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);
        b5.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);
        kredit.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);
        separatorLine1.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);
        separatorLine2.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);
        separatorLine3.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);
        separatorLine4.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);
        tHarga.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);
        tBeli.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);
        tLiter.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);
        dashLine.setTextSize(TypedValue.COMPLEX_UNIT_PX, tres);

    }

	/**
	 * Must run after setContentView. The static fields assigned here are the ones tilu and tiluT
	 * use.
	 */
	void initV(){
        adContainerView = findViewById(R.id.ad_view_container);
        nopol = findViewById(R.id.nopol);
        tukang = findViewById(R.id.tukang);
        hp = findViewById(R.id.hp);
        lhandap = findViewById(R.id.lhandap);
        lg = findViewById(R.id.lg);
        badag2 = findViewById(R.id.badag2);
        dashLine =(TextView) findViewById(R.id.l62);
        b_back=(ImageButton) findViewById(R.id.back);
        b_print=(ImageButton) findViewById(R.id.print);
        b_share=(ImageButton) findViewById(R.id.share);
        b_save=(ImageButton) findViewById(R.id.save);
        b_store=(ImageButton) findViewById(R.id.store);
        tLb = findViewById(R.id.tlB);
        tLj1 = findViewById(R.id.tlj1);
        tLj2 = findViewById(R.id.tlj2);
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

        headerLine1 = findViewById(R.id.a1);
        headerLine2 = findViewById(R.id.a2);
        headerLine3 = findViewById(R.id.a3);
        shift = findViewById(R.id.shift);
        tPom = findViewById(R.id.pom);
        tAlamat = findViewById(R.id.alamat);
        tWaktu = findViewById(R.id.waktu);
        tJenis = findViewById(R.id.jenis);
        tHarga = findViewById(R.id.harga);
        tBeli  = findViewById(R.id.beli);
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
        paidText = findViewById(R.id.c2);
        bodyLine1 = findViewById(R.id.b1);
        bodyLine3 = findViewById(R.id.b3);
        b5 = findViewById(R.id.b5);
        ePompa = findViewById(R.id.pompa);
        eStruk = findViewById(R.id.struk);
        eOperator = findViewById(R.id.operator);
        changeLabel = findViewById(R.id.l12);
        changeText = findViewById(R.id.c12);

        separatorLine1 = findViewById(R.id.d1);
        separatorLine2 = findViewById(R.id.d2);
        separatorLine3 = findViewById(R.id.d3);
        separatorLine4 = findViewById(R.id.d4);

        logo_b = findViewById(R.id.logo_b);
        nopol_b = findViewById(R.id.nopol_b);
        lpompa  = findViewById(R.id.lpompa);
        odo_b = findViewById(R.id.odo_b);
        center_b = findViewById(R.id.center_b);
        tes = findViewById(R.id.tes);
        title_b = findViewById(R.id.title_b);
        kem_b = findViewById(R.id.kem_b);
        iKurang=(ImageView) findViewById(R.id.kurang);
        iTambah=(ImageView) findViewById(R.id.tambah);
        tnw = findViewById(R.id.tnw);
        lt = findViewById(R.id.lt);
        st= findViewById(R.id.st);
        tt = findViewById(R.id.tt);
        bold_b = findViewById(R.id.bold_b);
    }

    /**
     * Choices 0 to 2 store the index in fn and restyle the title and the body. "Lainnya" opens
     * FontActivity and leaves fn unchanged here.
     */
    void showFontMenu() {
        // array of available font list items
        String[] printerList = {"Enol Reguler", "Enol Strip", "Enol Dot", "Lainnya"};
        Integer[] printerIcons = new Integer[]{R.drawable.ic_font, R.drawable.ic_font, R.drawable.ic_font, R.drawable.ic_cari};
        ArrayAdapterWithIcon menuAdapter = new ArrayAdapterWithIcon(con, printerList,printerIcons);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(con);
        builder.setTitle("Pilih Font");
        builder.setAdapter(menuAdapter, (dialog, position) -> {
            if (position == 0) {
                fn = position;
                enolT();
                enol();
            }else
                if (position == 1) {
                    fn = position;
                    applyStripFontToTitle();
                    applyStripFont();
                }else
                    if (position == 2) {
                        fn = position;
                        applyDotFontToTitle();
                        applyDotFont();
                    }else{
                        Intent pindah = new Intent(con, FontActivity.class);
                        pindah.putExtra("a","2");
                        startActivity(pindah);
                    }
        });
        builder.show();
    }

    /**
     * The printer list opens only when the package name equals the literal. A reply containing
     * "failed" is shown as a toast; any other reply starts printPrintama.
     */
    private void showPrinterList() {
        if (getApplicationContext().getPackageName().equals("com.talralio.strukpom")) {
            // Theme "1" uses the nav color for the printer list, and any other value uses nav2.
            int primaryColor = R.color.nav2;
            if (sharedPrefManager.getSpTheme().equals("1")) {
                primaryColor = R.color.nav;
            }
    Printama.showPrinterList(this, primaryColor, message -> {
                // message may contain error message
                if (!message.contains("failed"))
                    printPrintama();
                else
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * Captures cetak, scales it to pwd, and inside the connect callback sets the paper values from
     * the size menu, prints the image, feeds two blank lines and closes. Connection errors go to
     * showToast.
     */
    public void printPrintama() {
        int h = cetak.getHeight();
        Bitmap bmb = Bitmap.createBitmap(cetak.getWidth(),h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmb);
        cetak.draw(c);
        final Bitmap printBitmap = getResizedBitmap(bmb, pwd);
        Printama.with(this, this).connect(printama -> {
            printama.setLebar(pmm, pcr, pwd);
            printama.printImage(printBitmap);
            printama.addNewLine(2);
            printama.close();
        }, this::showToast);
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Lists paired Bluetooth printers with "Default printer" first, so a tapped item's position
     * minus one is the index into the device list. Reading device names needs the connect
     * permission from API 31 on, which onCreate requests at startup. Nothing is shown when the
     * list is null.
     */
    @SuppressLint("MissingPermission")
    public void browseBluetoothDevice() {
        final BluetoothConnection[] bluetoothDevicesList = (new BluetoothPrintersConnections()).getList();

        if (bluetoothDevicesList != null) {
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

                // print thermal
                new AsyncBluetoothEscPosPrint(
                        Print2Activity.this,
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
                ).execute(this.getAsyncEscPosPrinter(selectedDevice));
            });

            final AlertDialog alert = alertDialog.create();
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        }
    }

    /**
     * Uses the first connected USB printer. A receiver for the permission action is registered,
     * and then permission is requested. From API 31 the PendingIntent must be mutable so the
     * system can add the device and grant extras to the broadcast. Setting the package keeps the
     * broadcast inside this app.
     */
    public void printUsb(){
        UsbConnection usbConnection = UsbPrintersConnections.selectFirstConnected(this);
        UsbManager usbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);

        if ((usbConnection != null) && (usbManager != null)) {
            PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_MUTABLE : 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            ContextCompat.registerReceiver(con, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

            usbManager.requestPermission(usbConnection.getDevice(), permissionIntent);
        }else {
            new MaterialAlertDialogBuilder(con)
                    .setTitle("USB Connection")
                    .setMessage("No USB printer found.")
                    .show();
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
     * which is the case when no USB print was started or the receiver has already removed itself.
     * That exception is ignored.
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
     * Removes itself on the first matching broadcast, so each printUsb call registers one receiver
     * for one answer. Printing starts only when permission was granted and the manager confirms it
     * for the device.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                context.unregisterReceiver(this);
                synchronized (this) {
                    UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if ((usbManager != null) && (usbDevice != null) && usbManager.hasPermission(usbDevice)) {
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
                                    }
                            ).execute(getAsyncEscPosPrinter(new UsbConnection(usbManager, usbDevice)));
                        }
                    }
                }
            }
        }
    };

    /**
     * Subtracts the price from the payment after trimming both, using the same formatting as
     * rupiah. A payment of 50000 against a price of 35000 gives "15.000", and equal amounts give
     * "0".
     */
    String setKembalian() {
        double k=Double.parseDouble(sBayar.trim()) - Double.parseDouble(sBeli.trim());
        DecimalFormat kursIndonesia = (DecimalFormat) DecimalFormat.getCurrencyInstance();
        DecimalFormatSymbols formatRp = new DecimalFormatSymbols();

        formatRp.setCurrencySymbol("");
        formatRp.setMonetaryDecimalSeparator(',');
        formatRp.setGroupingSeparator('.');
        kursIndonesia.setDecimalFormatSymbols(formatRp);
        return kursIndonesia.format(k).replaceAll(",00$", "");
    }
}
