/*
 * Edits and prints a receipt layout stored as JSON text in the static field json. loadData parses
 * that text with Gson into the row list dj and feeds it to the shared CasAdapter. Each row edit
 * (edit, edit2, tambah, tambah2, delete in goAs, and the OCR import in onActivityResult) rewrites
 * json, saves it under "spCus", then calls adapter.clear followed by loadData so the preview list
 * and dj stay in step. Printing goes goAt, then goMm, which sets the paper fields pmm, pcr and
 * pwd, then one of the Bluetooth, TCP or USB paths, all of which call getAsyncEscPosPrinter to
 * turn the optional logo snapshot and every row of dj into ESC/POS markup text. A picked logo is
 * cropped, reduced to black and white with OpenCV and saved as logo_6.jpg, and watching a rewarded
 * ad sets sudah so the trailing credit line is left off.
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
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.talralio.strukpom.adapter.CasAdapter;
import com.talralio.strukpom.model.DataKasir;
import com.talralio.strukpom.pos.AsyncBluetoothEscPosPrint;
import com.talralio.strukpom.pos.AsyncEscPosPrint;
import com.talralio.strukpom.pos.AsyncEscPosPrinter;
import com.talralio.strukpom.pos.AsyncTcpEscPosPrint;
import com.talralio.strukpom.pos.AsyncUsbEscPosPrint;
import com.talralio.strukpom.util.RecyclerTouchListener;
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Print10Activity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * The layout as a JSON array of row objects with keys nama, tebal, scale, center, fontb, wide,
     * tipe and posisi. It is the master copy: dj is always rebuilt from it, and it is static, so
     * the static loadData can read it.
     */
    static String json;
    /**
     * Static because the static loadData adds rows to it; it must be created in onCreate before
     * the first loadData call.
     */
    public static CasAdapter adapter;
    SwitchCompat atas_b;
    ImageButton b_back, b_lis, b_print, b_save, b_ocr;
    View batas;
    LinearLayout cetak;
    Context con;
    LinearLayout gj;
    SwitchCompat garis;
    LinearLayout ukl, lbok;
    ImageView logo;
    MaterialButton hapus;
    private SeekBar ut, uk, jar;
    LinearLayout lkaret;
    LinearLayout.LayoutParams lpl;
    /**
     * Set to true only by the rewarded-ad reward callback in muncul; while it is false,
     * getAsyncEscPosPrinter appends the credit line to every print.
     */
    boolean sudah = false;
    LinearLayout shot;
    SwitchCompat onof;
    SwitchCompat lebar_b;
    TextView kredit, l62;
    SharedPrefManager sharedPrefManager;
    TextView tLj;
    private FrameLayout adContainerView;
    private RewardedAd rewardedAd;
    TextRecognizer recognizer;
    public AlertDialog loading;
    private Activity mActivity;
    /**
     * QR code size passed into the qrcode markup, computed as 20 plus the jar seek bar progress (0
     * to 28), so it stays within 20 to 48.
     */
    int car = 20;
    /**
     * Tracks whether the lbok panel is open, so each click on lkaret flips both this flag and the
     * panel's visibility.
     */
    boolean karet = false;
    /**
     * Alignment chosen in the text row dialog: "0" prints as [L], "1" as [C], anything else as
     * [R]. The icon click handlers and the save callback share this field, so one dialog at a time
     * depends on it.
     */
    String posisi = "0";
    /**
     * Picks what the crop result is used for: false saves it as the logo, true runs text
     * recognition on it and replaces the layout.
     */
    boolean sken = false;
    /**
     * Image picker for the logo; clears sken before cropping so onActivityResult takes the logo
     * branch.
     */
    ActivityResultLauncher<PickVisualMediaRequest> launcher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), (ActivityResultCallback<Uri>) uri -> {
        if (uri == null) {
            Toast.makeText(con, "No image Selected", Toast.LENGTH_SHORT).show();
        } else {
            sken = false;
            onPhotosReturned(uri);
        }
    });
    /**
     * Image picker for OCR import; sets sken before cropping so onActivityResult takes the
     * recognition branch.
     */
    ActivityResultLauncher<PickVisualMediaRequest> launcher2 = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), (ActivityResultCallback<Uri>) uri -> {
        if (uri == null) {
            Toast.makeText(con, "No image Selected", Toast.LENGTH_SHORT).show();
        } else {
            sken = true;
            onPhotosReturned(uri);
        }
    });
    /**
     * Paper parameters that getAsyncEscPosPrinter reads: characters per line, width in millimetres
     * and width in pixels. Only goMm sets them, so a print must start there.
     */
    int pcr;
    float pmm;
    int pwd;
    public static final int PERMISSION_BLUETOOTH = 1;
    public static final int PERMISSION_BLUETOOTH_ADMIN = 2;
    public static final int PERMISSION_BLUETOOTH_CONNECT = 3;
    public static final int PERMISSION_BLUETOOTH_SCAN = 4;
    /**
     * Action of the broadcast that UsbManager.requestPermission sends back; printUsb registers
     * usbReceiver with a filter for exactly this action.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Parsed rows of json, replaced on every loadData call. The print loop and the garis toggle
     * read it directly.
     */
    private static List<DataKasir> dj = new ArrayList<>();

    @Override
    protected void onDestroy() {
        // The receiver is registered only by printUsb and unregisters itself after its first
        // result, so it is often not registered here; unregistering a receiver that is not
        // registered throws IllegalArgumentException, which is ignored.
        try {
            unregisterReceiver(usbReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        super.onDestroy();
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                // Unregistering on the first matching broadcast means each printUsb registration
                // handles exactly one permission answer; the next USB print registers it again.
                context.unregisterReceiver(this);
                synchronized (this) {
                    UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // Printing starts only when the system reports the permission as granted; a
                    // denial ends the flow without any message.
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
                                    }
                            )
                                    .execute(Print10Activity.this.getAsyncEscPosPrinter(new UsbConnection(usbManager, usbDevice)));
                        }
                    }
                }
            }
        }
    };
    /**
     * Kept so onRequestPermissionsResult can restart the permission chain with the same callback
     * after each grant.
     */
    public Print10Activity.OnBluetoothPermissionsGranted onBluetoothPermissionsGranted;
    private BluetoothConnection selectedDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_print10);
        initV();
        mActivity = this;
        con = this;
        // Loads the native OpenCV library that the Mat and Imgproc calls in the logo branch of
        // onActivityResult need.
        OpenCVLoader.initLocal();
        // Non-cancelable dialog shown while a rewarded ad loads; both load callbacks dismiss it.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setCancelable(false);
        builder.setMessage("Memuat iklan...");
        loading = builder.create();
        MobileAds.initialize(this, initializationStatus -> {
        });
        // Posted so the banner is built after the container has been attached and laid out.
        adContainerView.post(this::loadBanner);
        sharedPrefManager = new SharedPrefManager(this);
        // Resets the stored column count to "32" each time the screen opens, so the first enol
        // call picks the 32-column font size.
        sharedPrefManager.saveSPString("spCar", "32");
        // A layout passed in the intent takes precedence over the last layout saved under "spCus".
        if (getIntent().hasExtra("json")) {
            json = getIntent().getExtras().getString("json");
        } else {
            json = sharedPrefManager.getSpCus();
        }
        recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        // 310 is the top of the logo size range; onStopTrackingTouch treats exactly 310 as full
        // width.
        uk.setMax(310);
        uk.setProgress(310);
        ut.setProgress(0);
        ut.setOnSeekBarChangeListener(this);
        uk.setOnSeekBarChangeListener(this);
        // Gives car a range of 20 to 48 once onStopTrackingTouch adds the progress to 20.
        jar.setMax(28);
        jar.setProgress(0);
        jar.setOnSeekBarChangeListener(this);
        // Shared logo layout params, starting with width MATCH_PARENT (-1) and height WRAP_CONTENT
        // (-2). The ut and uk handlers change its gravity, width and height in place and reapply
        // it.
        lpl = new LinearLayout.LayoutParams(-1, -2);
        tLj.setText(String.valueOf(car));
        b_back.setOnClickListener(v -> {
            // Saves the current layout before leaving so the next visit can restore it from
            // "spCus".
            sharedPrefManager.saveSPString("spCus", json);
            finish();
        });
        b_print.setOnClickListener(v -> goAt());
        b_save.setOnClickListener(v -> ayo());
        b_lis.setOnClickListener(v -> {
            Intent intent = new Intent(con, FormatActivity.class);
            intent.putExtra("a", "10");
            startActivity(intent);
        });
        b_ocr.setOnClickListener(v -> launcher2.launch(new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build()));
        hapus.setOnClickListener(this);
        // Shows the divider and pushes the credit text down 10dp when checked. For example, a
        // density of 2.0 gives 20px of top padding. It then rebinds the adapter from the current
        // dj with the new line setting, without reparsing json.
        garis.setOnClickListener(v -> {
            boolean aBoolean = garis.isChecked();
            float density = getResources().getDisplayMetrics().density;
            int b = 0;
            if (aBoolean) {
                b = 10;
                batas.setVisibility(View.VISIBLE);
            } else {
                batas.setVisibility(View.GONE);
            }
            b = (int) (b * density);
            kredit.setPadding(0, b, 0, 0);
            adapter.clear();
            adapter.setGaris(aBoolean);
            adapter.addAll(dj);
        });
        // Must exist before loadData runs below; the garis listener above uses it only when
        // clicked.
        adapter = new CasAdapter(this);
        LinearLayoutManager layoutManager3 = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        RecyclerView recyclerView = findViewById(R.id.rcv);
        recyclerView.setLayoutManager(layoutManager3);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                goAs(position);
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));
        logo.setOnClickListener(view -> launcher.launch(new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build()));
        // Same path SaveImage writes to. Glide's caches are turned off so a file overwritten at
        // this path shows its new contents instead of a cached image.
        File imgFile = new File(getExternalFilesDir(null), "/strukpom/logo_6.jpg");
        if (imgFile.exists()) {
            Glide.with(con).load(imgFile.toString()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(logo);
        } else {
            Glide.with(con).load(R.drawable.logo).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(logo);
        }
        // Also controls printing: getAsyncEscPosPrinter adds the logo snapshot only while this
        // switch is on. Turning it on reloads the image in case it changed while hidden.
        onof.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                ukl.setVisibility(View.VISIBLE);
                logo.setVisibility(View.VISIBLE);
                File imgFile1 = new File(getExternalFilesDir(null), "/strukpom/logo_6.jpg");
                if (imgFile1.exists()) {
                    Glide.with(con).load(imgFile1.toString()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(logo);
                } else {
                    Glide.with(con).load(R.drawable.logo).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(logo);
                }
            } else {
                ukl.setVisibility(View.GONE);
                logo.setVisibility(View.GONE);
            }
        });
        lkaret.setOnClickListener(view -> {
            if (!karet) {
                lbok.setVisibility(View.VISIBLE);
                karet = true;
            } else {
                lbok.setVisibility(View.GONE);
                karet = false;
            }
        });
        // Switches between a 48-column and a 32-column ruler and stores the count for enol. The
        // adapter is cleared first because loadData only appends rows.
        lebar_b.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                l62.setText("123456789012345678901234567890123456789012345678");
                sharedPrefManager.saveSPString("spCar", "48");
            } else {
                l62.setText("12345678901234567890123456789012");
                sharedPrefManager.saveSPString("spCar", "32");
            }
            adapter.clear();
            loadData();
            enol();
        });
        loadData();
        enol();
        // Requests the Bluetooth permissions up front with a callback that does nothing once they
        // are all granted.
        checkBluetoothPermissions(this::permisi);
        // Mirrors the back button, saving the layout before finishing.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                sharedPrefManager.saveSPString("spCus", json);
                finish();
            }
        });
    }

    void permisi() {
        // Do nothing
    }

    /**
     * Builds an anchored adaptive banner sized for a 360dp width and places it as the only child
     * of the container.
     */
    private void loadBanner() {
        AdView adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, 360);
        adView.setAdSize(adSize);
        adContainerView.removeAllViews();
        adContainerView.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
    }

    /**
     * Saves the current layout as a named format by appending {nama, data} to the JSON array
     * stored under "spDbc3". An empty name is rejected with a toast, and a JSON parse failure
     * drops the save without notice.
     */
    void ayo() {
        View view = LayoutInflater.from(con).inflate(R.layout.dialog_format, null);
        final TextInputEditText t = view.findViewById(R.id.nama);
        new MaterialAlertDialogBuilder(con).setTitle("Format").setView(view).setPositiveButton("Simpan", (dialog, which) -> {
            String nam = t.getText().toString();
            if (nam.isEmpty()) {
                Toast.makeText(getApplicationContext(), "Jangan kosong...", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    JSONArray jsonArray = new JSONArray(sharedPrefManager.getSpDbc3());
                    JSONArray jsonArray1 = new JSONArray(json);
                    JSONObject obj = new JSONObject();
                    obj.put("nama", nam);
                    obj.put("data", jsonArray1);
                    jsonArray.put(obj);
                    sharedPrefManager.saveSPString("spDbc3", jsonArray.toString());
                } catch (JSONException ignored) {
                }
            }
        }).setNegativeButton("Batal", null).show();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Logo alignment: progress 0 is start, 1 is center, and any other value is end.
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
            // Size is clamped to at least 50dp and then converted to pixels with the screen
            // density.
            int prog = seekBar.getProgress();
            if (prog < 50) {
                prog = 50;
            }
            final int wdth = (int) (prog * con.getResources().getDisplayMetrics().density);
            // A one-shot pre-draw listener, removed on its first call, reads the logo's measured
            // size and keeps its aspect ratio. For example, a measured 600x300 logo with wdth 200
            // gets height 300 * (200 / 600) = 100.
            logo.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    logo.getViewTreeObserver().removeOnPreDrawListener(this);
                    int siz_h = logo.getMeasuredHeight();
                    int siz_w = logo.getMeasuredWidth();
                    int rs_h = (int) ((siz_h) * ((float) wdth / (float) siz_w));
                    // At the maximum of 310 the width becomes MATCH_PARENT, but the height is
                    // still derived from 310dp.
                    if (seekBar.getProgress() == 310) {
                        lpl.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    } else {
                        lpl.width = wdth;
                    }
                    lpl.height = rs_h;
                    logo.setLayoutParams(lpl);
                    return true;
                }
            });
        } else if (seekBar.equals(jar)) {
            // For example, progress 12 gives car = 20 + 12 = 32, which is shown in tLj and used as
            // the QR size.
            car = 20;
            car += seekBar.getProgress();
            tLj.setText(String.valueOf(car));
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Requests an ad only when none is held. A successful load shows it at once through muncul; a
     * failure clears the field and asks the user to check the connection.
     */
    private void loadRewardedAd() {
        if (rewardedAd == null) {
            RewardedAd.load(this, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull RewardedAd ad) {
                    rewardedAd = ad;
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
     * Shows the loaded ad. The field is cleared after the ad is dismissed or fails to show, so the
     * next request loads a fresh ad. Earning the reward sets sudah and hides the credit text and
     * its remove button.
     */
    void muncul() {
        if (rewardedAd != null) {
            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    rewardedAd = null;
                }

                @Override
                public void onAdShowedFullScreenContent() {
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    rewardedAd = null;
                }
            });
            Activity activityContext = mActivity;
            rewardedAd.show(activityContext, rewardItem -> {
                sudah = true;
                kredit.setVisibility(View.GONE);
                hapus.setVisibility(View.GONE);
            });
        } else {
            Toast.makeText(getApplicationContext(), "Cek koneksi internet anda.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view) {
        // Asks for confirmation before showing the loading dialog and requesting the rewarded ad.
        if (view.getId() == R.id.hapus) {
            new MaterialAlertDialogBuilder(Print10Activity.this.con).setTitle("Hapus Watermark").setMessage("Tonton video iklan untuk menghapus watermark ?").setCancelable(false).setPositiveButton("Ya", (dialog, which) -> {
                loading.show();
                loadRewardedAd();
            }).setNegativeButton("Tidak", null).show();
        }
    }

    /**
     * Replaces dj with the rows parsed from json and appends them to the adapter. It does not
     * clear the adapter, so every caller clears it first to avoid duplicate rows.
     */
    static void loadData() {
        Type listType = new TypeToken<List<DataKasir>>() {
        }.getType();
        Gson gson = new Gson();
        dj = gson.fromJson(json, listType);
        adapter.addAll(dj);
    }

    /**
     * Row menu: index 0 edits, 1 and 2 insert above or below, and 3 deletes. Edit reads the row's
     * tipe, so barcode and QR rows (tipe 2 and 3) get the single-field editor edit2.
     */
    private void goAs(int posi) {
        String[] mobileArray = {"Edit", "Tambah di atas", "Tambah di bawah", "Hapus"};
        Integer[] imgid = {R.drawable.ic_edit, R.drawable.ic_atas, R.drawable.ic_bawah, R.drawable.ic_sampah};
        ArrayAdapterWithIcon adapterWithIcon = new ArrayAdapterWithIcon(con, mobileArray, imgid);
        MaterialAlertDialogBuilder win = new MaterialAlertDialogBuilder(con);
        win.setTitle("Baris #" + (posi + 1));
        win.setAdapter(adapterWithIcon, (dialog, which) -> {
            try {
                if (which == 0) {
                    JSONArray array = new JSONArray(json);
                    JSONObject obj = array.getJSONObject(posi);
                    int tipe = obj.getInt("tipe");
                    if (tipe > 1) {
                        edit2(posi, tipe);
                    } else {
                        edit(posi);
                    }
                } else if (which == 3) {
                    JSONArray jsonArray = new JSONArray(json);
                    // Deleting rewrites and saves json, then rebuilds the list the same way as the
                    // other edits.
                    jsonArray.remove(posi);
                    json = jsonArray.toString();
                    sharedPrefManager.saveSPString("spCus", json);
                    adapter.clear();
                    loadData();
                } else {
                    goAk(posi, which);
                }
            } catch (JSONException ignored) {
            }
        });
        win.show();
    }

    /**
     * gg is the row menu index: 1 inserts at posi (above the row) and 2 at posi + 1 (below it).
     * The type index maps to tipe by adding one, so 1 becomes barcode tipe 2 and 2 becomes QR tipe
     * 3.
     */
    private void goAk(int posi, int gg) {
        String[] mobileArray = {"Text", "Barcode", "QR Code"};
        Integer[] imgid = {R.drawable.ic_d_text, R.drawable.ic_d_barcode, R.drawable.ic_d_qr};
        ArrayAdapterWithIcon adapterWithIcon = new ArrayAdapterWithIcon(con, mobileArray, imgid);
        MaterialAlertDialogBuilder win2 = new MaterialAlertDialogBuilder(con);
        win2.setAdapter(adapterWithIcon, (dialog, which) -> {
            if (which == 0) {
                if (gg == 1) {
                    tambah(posi);
                } else if (gg == 2) {
                    tambah(posi + 1);
                }
            } else {
                if (gg == 1) {
                    tambah2(posi, which + 1);
                } else if (gg == 2) {
                    tambah2(posi + 1, which + 1);
                }
            }
        });
        win2.show();
    }

    /**
     * Opens the text row editor filled from the row at posi. posisi is loaded from the row, and
     * the icon with the _a suffix marks the current alignment. The small font switch is hidden.
     */
    void edit(int posi) {
        try {
            JSONArray array = new JSONArray(json);
            JSONObject obj = array.getJSONObject(posi);
            View view = LayoutInflater.from(con).inflate(R.layout.dialog_custom, null);
            final TextInputEditText t = view.findViewById(R.id.text);
            final ImageView posisiL = view.findViewById(R.id.posisiL);
            final ImageView posisiC = view.findViewById(R.id.posisiC);
            final ImageView posisiR = view.findViewById(R.id.posisiR);
            final SwitchCompat b = view.findViewById(R.id.bold);
            final SwitchCompat f = view.findViewById(R.id.tall);
            final SwitchCompat w1 = view.findViewById(R.id.wide);
            final SwitchCompat fonB = view.findViewById(R.id.small);
            final TextView tr = view.findViewById(R.id.tsmall);
            posisi = obj.getString("posisi");
            fonB.setVisibility(View.GONE);
            tr.setVisibility(View.GONE);
            t.setText(obj.getString("nama"));
            if (posisi.equals("0")) {
                posisiL.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_left_a));
                posisiC.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_center));
                posisiR.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_right));
            } else if (posisi.equals("1")) {
                posisiL.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_left));
                posisiC.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_center_a));
                posisiR.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_right));
            } else {
                posisiL.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_left));
                posisiC.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_center));
                posisiR.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_right_a));
            }
            b.setChecked(obj.getBoolean("tebal"));
            f.setChecked(obj.getBoolean("scale"));
            w1.setChecked(obj.getBoolean("wide"));
            posisiL.setOnClickListener(v -> {
                posisi = "0";
                posisiL.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_left_a));
                posisiC.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_center));
                posisiR.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_right));
            });
            posisiC.setOnClickListener(v -> {
                posisi = "1";
                posisiL.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_left));
                posisiC.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_center_a));
                posisiR.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_right));
            });
            posisiR.setOnClickListener(v -> {
                posisi = "2";
                posisiL.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_left));
                posisiC.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_center));
                posisiR.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_right_a));
            });
            // On save, json is parsed again and only this row's fields change. The center flag is
            // written to agree with posisi.
            new MaterialAlertDialogBuilder(con).setTitle("Edit #" + (posi + 1)).setView(view).setPositiveButton("Simpan", (dialog, which) -> {
                String nam = t.getText().toString();
                try {
                    JSONArray array2 = new JSONArray(json);
                    array2.getJSONObject(posi).put("nama", nam);
                    array2.getJSONObject(posi).put("tebal", b.isChecked());
                    array2.getJSONObject(posi).put("scale", f.isChecked());
                    array2.getJSONObject(posi).put("center", posisi.equals("1"));
                    array2.getJSONObject(posi).put("wide", w1.isChecked());
                    array2.getJSONObject(posi).put("posisi", posisi);
                    json = array2.toString();
                    sharedPrefManager.saveSPString("spCus", json);
                    adapter.clear();
                    loadData();
                } catch (JSONException ignored) {

                }
            }).setNegativeButton("Batal", null).show();
        } catch (JSONException ignored) {
        }
    }

    /**
     * Editor for barcode and QR rows. The l1 and l2 layouts are hidden so only the text field
     * shows; barcodes get a single line without suggestions, while QR text may span lines. The
     * saved value is trimmed.
     */
    void edit2(int posi, int tipe) {
        try {
            JSONArray array = new JSONArray(json);
            JSONObject obj = array.getJSONObject(posi);
            View view = LayoutInflater.from(con).inflate(R.layout.dialog_custom, null);
            final TextInputEditText t = view.findViewById(R.id.text);
            final TextInputLayout tt = view.findViewById(R.id.ttext);
            final LinearLayout l1 = view.findViewById(R.id.l1);
            final LinearLayout l2 = view.findViewById(R.id.l2);
            l1.setVisibility(View.GONE);
            l2.setVisibility(View.GONE);
            String ttt = "Barcode";
            if (tipe == 3) {
                ttt = "QR Code";
            } else {
                t.setSingleLine(true);
                t.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }
            t.setText(obj.getString("nama"));
            tt.setHint(ttt);
            new MaterialAlertDialogBuilder(con).setTitle("Edit #" + (posi + 1)).setView(view).setPositiveButton("Simpan", (dialog, which) -> {
                String nam = t.getText().toString();
                try {
                    JSONArray array2 = new JSONArray(json);
                    array2.getJSONObject(posi).put("nama", nam.trim());
                    json = array2.toString();
                    sharedPrefManager.saveSPString("spCus", json);
                    adapter.clear();
                    loadData();
                } catch (JSONException ignored) {
                }
            }).setNegativeButton("Batal", null).show();
        } catch (JSONException ignored) {
        }
    }

    /**
     * Dialog for inserting a new text row at posi. posisi is reset to "0" so the row starts
     * left-aligned unless an icon is tapped.
     */
    void tambah(int posi) {
        View view = LayoutInflater.from(con).inflate(R.layout.dialog_custom, null);
        final TextInputEditText t = view.findViewById(R.id.text);
        final ImageView posisiL = view.findViewById(R.id.posisiL);
        final ImageView posisiC = view.findViewById(R.id.posisiC);
        final ImageView posisiR = view.findViewById(R.id.posisiR);
        final SwitchCompat b = view.findViewById(R.id.bold);
        final SwitchCompat f = view.findViewById(R.id.tall);
        final SwitchCompat w1 = view.findViewById(R.id.wide);
        final SwitchCompat fonB = view.findViewById(R.id.small);
        final TextView tr = view.findViewById(R.id.tsmall);
        posisi = "0";
        fonB.setVisibility(View.GONE);
        tr.setVisibility(View.GONE);
        posisiL.setOnClickListener(v -> {
            posisi = "0";
            posisiL.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_left_a));
            posisiC.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_center));
            posisiR.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_right));
        });
        posisiC.setOnClickListener(v -> {
            posisi = "1";
            posisiL.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_left));
            posisiC.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_center_a));
            posisiR.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_right));
        });
        posisiR.setOnClickListener(v -> {
            posisi = "2";
            posisiL.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_left));
            posisiC.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_center));
            posisiR.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_right_a));
        });
        new MaterialAlertDialogBuilder(con).setTitle("Tambah #" + (posi + 1)).setView(view).setPositiveButton("Simpan", (dialog, which) -> {
            String txt = t.getText().toString();
            try {
                JSONArray array = new JSONArray(json);
                // shift the rows after the insert position one place down
                for (int tbh = array.length(); tbh > posi; tbh--) {
                    array.put(tbh, array.getJSONObject(tbh - 1));
                }
                JSONObject obj = new JSONObject();
                obj.put("nama", txt);
                obj.put("tebal", b.isChecked());
                obj.put("scale", f.isChecked());
                obj.put("center", posisi.equals("1"));
                obj.put("fontb", false);
                obj.put("wide", w1.isChecked());
                obj.put("tipe", 1);
                obj.put("posisi", posisi);
                // The shift loop has made room, so this put overwrites slot posi. For example, [a,
                // b, c] with posi 1 becomes [a, b, b, c] after the loop and [a, new, b, c] after
                // this put. With posi equal to the length, the loop does not run and this appends.
                array.put(posi, obj);
                json = array.toString();
                sharedPrefManager.saveSPString("spCus", json);
                adapter.clear();
                loadData();
            } catch (JSONException ignored) {

            }
        }).setNegativeButton("Batal", null).show();
    }

    /**
     * Dialog for inserting a barcode (tipe 2) or QR (tipe 3) row. Such rows are always stored
     * centered with posisi "1" and no text styling.
     */
    void tambah2(int posi, int tipe) {
        View view = LayoutInflater.from(con).inflate(R.layout.dialog_custom, null);
        final TextInputEditText t = view.findViewById(R.id.text);
        final TextInputLayout tt = view.findViewById(R.id.ttext);
        final LinearLayout l1 = view.findViewById(R.id.l1);
        final LinearLayout l2 = view.findViewById(R.id.l2);
        l1.setVisibility(View.GONE);
        l2.setVisibility(View.GONE);
        String ttt;
        if (tipe == 3) {
            ttt = "QR Code";
        } else {
            ttt = "Barcode";
            t.setSingleLine(true);
            t.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        tt.setHint(ttt);
        new MaterialAlertDialogBuilder(con).setTitle("Tambah #" + (posi + 1)).setView(view).setPositiveButton("Simpan", (dialog, which) -> {
            String nam = t.getText().toString();
            try {
                JSONArray array = new JSONArray(json);
                // shift the rows after the insert position one place down
                for (int tbh = array.length(); tbh > posi; tbh--) {
                    array.put(tbh, array.getJSONObject(tbh - 1));
                }
                JSONObject obj = new JSONObject();
                obj.put("nama", nam.trim());
                obj.put("tebal", false);
                obj.put("scale", false);
                obj.put("center", true);
                obj.put("fontb", false);
                obj.put("wide", false);
                obj.put("tipe", tipe);
                obj.put("posisi", "1");
                array.put(posi, obj);
                json = array.toString();
                sharedPrefManager.saveSPString("spCus", json);
                adapter.clear();
                loadData();
            } catch (JSONException ignored) {

            }
        }).setNegativeButton("Batal", null).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the crop screen's result; a cancelled crop or any other request code changes
        // nothing.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult res = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                if (sken) {
                    Bitmap my = BitmapFactory.decodeFile(res.getUri().getPath());
                    if (my != null) {
                        InputImage inputImage = InputImage.fromBitmap(my, 0);
                        // Recognition runs asynchronously, and its callbacks replace the whole
                        // layout. A result that is blank after trimming keeps the old layout.
                        recognizer.process(inputImage).addOnSuccessListener(visionText -> {
                            String teks = visionText.getText();
                            if (teks.trim().isEmpty()) {
                                Toast.makeText(this, "Tidak ada teks...", Toast.LENGTH_SHORT).show();
                            } else {
                                try {
                                    JSONArray array2 = new JSONArray();
                                    // Splitting on an optional \r before \n handles both line
                                    // endings. For example, "Toko\r\nTotal" becomes two plain
                                    // left-aligned rows.
                                    String[] lines = teks.split("\\r?\\n");
                                    int tbh = 0;
                                    for (String line : lines) {
                                        JSONObject obj = new JSONObject();
                                        obj.put("nama", line);
                                        obj.put("tebal", false);
                                        obj.put("scale", false);
                                        obj.put("center", false);
                                        obj.put("fontb", false);
                                        obj.put("wide", false);
                                        obj.put("tipe", 1);
                                        obj.put("posisi", "0");
                                        array2.put(tbh, obj);
                                        tbh++;
                                    }
                                    json = array2.toString();
                                    sharedPrefManager.saveSPString("spCus", json);
                                    adapter.clear();
                                    loadData();
                                } catch (JSONException ignored) {

                                }
                            }
                        }).addOnFailureListener(e -> Toast.makeText(this, "OCR Gagal...", Toast.LENGTH_SHORT).show());
                    }
                } else {
                    // Logo branch: converts the crop to grayscale, then applies an Otsu threshold,
                    // which picks the cut-off itself and ignores the 0 given, so each pixel ends
                    // up 0 or 255.
                    Bitmap my = BitmapFactory.decodeFile(res.getUri().getPath());
                    Mat src = new Mat();
                    Mat dst = new Mat();
                    Mat bnw = new Mat();
                    Utils.bitmapToMat(my, src);
                    Imgproc.cvtColor(src, dst, Imgproc.COLOR_RGBA2GRAY);
                    Imgproc.threshold(dst, bnw, 0, 255, Imgproc.THRESH_OTSU);
                    Bitmap bmp;
                    bmp = my;
                    // Writes the black-and-white result back into the decoded bitmap object
                    // itself, since bmp and my are the same reference.
                    Utils.matToBitmap(bnw, bmp);
                    src.release();
                    dst.release();
                    bnw.release();
                    // The Mats hold native memory, so they are released before the bitmap is
                    // saved.
                    SaveImage(bmp);
                }
            }
        }
    }

    /**
     * Creates the folder when needed, replaces logo_6.jpg with a JPEG at quality 100 and reloads
     * the preview from it. Any failure leaves the preview as it was.
     */
    private void SaveImage(Bitmap finalBitmap) {
        File mFolder = getExternalFilesDir(null);
        File myDir = new File(mFolder, "/strukpom");
        if (!myDir.exists()) {
            myDir.mkdirs();
        }
        File file = new File(myDir, "logo_6.jpg");
        if (file.exists()) file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            String imgg = myDir + "/logo_6.jpg";
            Glide.with(con).load(imgg).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(logo);
        } catch (Exception ignored) {
        }

    }

    /**
     * Opens the crop screen on the picked image; its result comes back to onActivityResult with
     * CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void onPhotosReturned(Uri uri) {
        int lu = 1882094898;
        CropImage.activity(uri).setBorderLineColor(lu).setGuidelinesColor(lu).setBorderCornerColor(lu).start(this);
    }

    /**
     * Sizes the credit text and the ruler for the stored column count: 18dp for "32" and 12dp for
     * any other value. For example, a density of 2.0 gives 36px or 24px. Both use the receipt
     * typeface so the ruler digits show how many characters fit on a line.
     */
    void enol() {
        float ss;
        if (sharedPrefManager.getSpCar().equals("32")) {
            ss = 18;
        } else {
            ss = 12;
        }
        float skl = ss * con.getResources().getDisplayMetrics().density;
        Typeface typefS = Typeface.createFromAsset(con.getAssets(), "fonts/struk3.ttf");
        kredit.setTypeface(typefS);
        kredit.setTextSize(TypedValue.COMPLEX_UNIT_PX, skl);
        l62.setTypeface(typefS);
        l62.setTextSize(TypedValue.COMPLEX_UNIT_PX, skl);
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private void goAt() {
        String[] mobileArray = {"Bluetooth", "Lan/Wifi", "USB"};
        Integer[] imgid = {R.drawable.ic_bluetooth, R.drawable.ic_wifi, R.drawable.ic_usb};
        ArrayAdapterWithIcon adapterWithIcon = new ArrayAdapterWithIcon(con, mobileArray, imgid);
        MaterialAlertDialogBuilder win2 = new MaterialAlertDialogBuilder(con);
        win2.setAdapter(adapterWithIcon, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goMm(which);
            }
        });
        win2.show();
    }

    /**
     * Sets the paper fields before any connection starts: 72mm, 48 characters and 576px when
     * lebar_b is on, otherwise 48mm, 32 characters and 384px. Both widths work out to 8 pixels per
     * millimetre.
     */
    private void goMm(int which) {
        if (lebar_b.isChecked()) {
            pmm = 72F;
            pcr = 48;
            pwd = 576;
        } else {
            pmm = 48F;
            pcr = 32;
            pwd = 384;
        }
        if (which == 0) {
            browseBluetoothDevice();
        } else if (which == 1) {
            dowifi();
        } else {
            printUsb();
        }
    }

    /**
     * Builds the IP and port form in code, with the IP field limited to digits and dots and the
     * port field to digits, both prefilled from the saved values.
     */
    void dowifi() {
        MaterialAlertDialogBuilder dialogBluetooth = new MaterialAlertDialogBuilder(con);
        dialogBluetooth.setTitle("Lan/Wifi");
        float densitaPixel = con.getResources().getDisplayMetrics().density;
        int padSpace = (int) (21 * densitaPixel);
        int padSpaceH = (int) (8 * densitaPixel);
        TextInputLayout textInputLayout = new TextInputLayout(con);
        textInputLayout.setPadding(0, 0, 0, 0);
        textInputLayout.setHint("IP address");
        TextInputLayout textInputLayout1 = new TextInputLayout(con);
        textInputLayout1.setPadding(0, 0, 0, 0);
        textInputLayout1.setHint("Port");
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        LinearLayout linearLayout2 = new LinearLayout(con);
        linearLayout2.setLayoutParams(layoutParams1);
        linearLayout2.setOrientation(LinearLayout.VERTICAL);
        linearLayout2.setPadding(0, 0, padSpaceH, 0);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(((int) (90 * densitaPixel)), LinearLayout.LayoutParams.WRAP_CONTENT, 0);
        LinearLayout linearLayout3 = new LinearLayout(con);
        linearLayout3.setLayoutParams(layoutParams2);
        linearLayout3.setOrientation(LinearLayout.VERTICAL);
        linearLayout3.setPadding(padSpaceH, 0, 0, 0);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
        LinearLayout linearLayout = new LinearLayout(con);
        linearLayout.setLayoutParams(layoutParams3);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setPadding(0, padSpace, 0, 0);
        LinearLayout linearLayout1 = new LinearLayout(con);
        linearLayout1.setOrientation(LinearLayout.VERTICAL);
        linearLayout1.setPadding(padSpace, 0, padSpace, padSpace);
        TextInputEditText inputIp = new TextInputEditText(con);
        inputIp.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
        inputIp.setText(sharedPrefManager.getSpIp());
        TextInputEditText inputPort = new TextInputEditText(con);
        inputPort.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        inputPort.setText(sharedPrefManager.getSpPort());
        textInputLayout.addView(inputIp);
        linearLayout2.addView(textInputLayout);
        linearLayout.addView(linearLayout2);
        textInputLayout1.addView(inputPort);
        linearLayout3.addView(textInputLayout1);
        linearLayout.addView(linearLayout3);
        linearLayout1.addView(linearLayout);
        dialogBluetooth.setView(linearLayout1);
        dialogBluetooth.setPositiveButton("Print", (dialog, which) -> {
            String stringIp = inputIp.getText().toString().trim();
            String stringPort = inputPort.getText().toString().trim();
            // If either field is empty, the dialog is opened again rather than starting a
            // connection.
            if (stringIp.isEmpty() || stringPort.isEmpty()) {
                Toast.makeText(getApplicationContext(), "Wajib di isi ...", Toast.LENGTH_SHORT).show();
                dowifi();
            } else {
                try {
                    // The address is saved before the port is parsed, so a bad port is still
                    // stored for the next visit.
                    sharedPrefManager.saveSPString("spIp", stringIp);
                    sharedPrefManager.saveSPString("spPort", stringPort);
                    new AsyncTcpEscPosPrint(con, new AsyncEscPosPrint.OnPrintFinished() {
                        @Override
                        public void onError(AsyncEscPosPrinter asyncEscPosPrinter, int codeException) {
                            Log.e("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : An error occurred !");
                        }

                        @Override
                        public void onSuccess(AsyncEscPosPrinter asyncEscPosPrinter) {
                            Log.i("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : Print is finished !");
                        }
                    }).execute(getAsyncEscPosPrinter(new TcpConnection(stringIp, Integer.parseInt(stringPort))));
                } catch (NumberFormatException e) {
                    new MaterialAlertDialogBuilder(con).setTitle("Invalid TCP port address").setMessage("Port field must be a number.").show();
                }
            }
        });
        dialogBluetooth.setNegativeButton("Batal", (dialog, which) -> dialog.cancel());
        dialogBluetooth.show();
    }

    // GS v 0 raster image header, followed by room for the image data
    public static byte[] initImageCommand(int header1, int header2) {
        // Sized as the 8-byte header plus one byte per 8-pixel group in each row.
        byte[] ss = new byte[header1 * header2 + 8];
        // Splits each size into a low and a high byte. For example, 300 gives 300 - 256 = 44 and
        // 300 / 256 = 1.
        byte[] s = new byte[]{0x1D, 0x76, 0x30, 0x00, (byte) (header1 - (header1 / 256 * 256)), (byte) (header1 / 256), (byte) (header2 - (header2 / 256 * 256)), (byte) (header2 / 256)};
        System.arraycopy(s, 0, ss, 0, 8);
        return ss;
    }

    /**
     * Packs the bitmap into the raster command, one bit per pixel with the leftmost pixel as the
     * high bit. The data starts at index 8, after the header.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        int _width = bitmap.getWidth();
        int _height = bitmap.getHeight();
        byte[] datas = initImageCommand((int) Math.ceil(_width / 8f), _height);
        int index = 8;
        for (int h = 0; h < _height; h++) {
            int valueInt = 0;
            for (int w = 0; w < _width; w += 8) {
                StringBuilder sb = new StringBuilder();
                for (int ww = 0; ww < 8; ww++) {
                    if (w + ww < _width) {
                        int p = bitmap.getPixel(w + ww, h);
                        int r = (p >> 16) & 0xff;
                        int g = (p >> 8) & 0xff;
                        int b = p & 0xff;
                        // A pixel counts as white (0) only when red, green and blue are all above
                        // 160; any darker pixel is printed as black (1).
                        if (r > 160 && g > 160 && b > 160) {
                            sb.append("0");
                        } else {
                            sb.append("1");
                        }
                    } else {
                        // Rows are padded to a whole byte. For example, a width of 10 gives
                        // ceil(10 / 8) = 2 bytes per row, and the second byte holds 2 real pixels
                        // followed by 6 zero bits.
                        sb.append("0");
                    }
                }
                // Reads the eight-character bit string as binary, so "10000000" becomes 128, which
                // is stored as the signed byte -128.
                valueInt = Integer.parseInt(sb.toString(), 2);
                datas[index] = (byte) valueInt;
                index++;
            }
        }
        return datas;
    }

    /**
     * Scales to the new width and keeps the aspect ratio. For example, 720x360 scaled to 384 uses
     * a factor of about 0.5333 and a height of 192. The bitmap is returned unchanged when its
     * width already matches.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = scaleWidth;
        int newHeight = (int) (height * scaleHeight);
        if (width != newWidth) {
            bm = Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
        }
        return bm;
    }

    /**
     * Builds the whole receipt as markup text for the printer library, using the paper fields set
     * by goMm.
     */
    public AsyncEscPosPrinter getAsyncEscPosPrinter(DeviceConnection printerConnection) {
        Bitmap myBit = null;
        if (onof.isChecked()) {
            // Snapshots the gj view as it is drawn on screen. It must have been laid out, because
            // Bitmap.createBitmap throws when the width or height is 0.
            int hi = gj.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(gj.getWidth(), hi, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            gj.draw(canvas);
            myBit = getResizedBitmap(bitmap, pwd);
        }
        // 203 is the printer resolution in dpi, together with the paper width in millimetres and
        // the characters per line.
        AsyncEscPosPrinter printer = new AsyncEscPosPrinter(printerConnection, 203, this.pmm, pcr);
        String texs = "";
        if (myBit != null) {
            // With atas_b off, the logo prints before the rows; with it on, the same image is
            // added after them instead.
            if (!atas_b.isChecked()) {
                texs += "[C]<img>" + PrinterTextParserImg.bytesToHexadecimalString(bitmapToBytes(myBit)) + "</img>\n";
            }
        }
        // Once any barcode row has been added, later QR rows are left-aligned instead of centered.
        boolean cod = false;
        for (DataKasir s : dj) {
            if (s.getTipe() == 2) {
                texs += "[C]<barcode type='128' width='40'>" + s.getNama() + "</barcode>\n";
                cod = true;
            } else if (s.getTipe() == 3) {
                if (cod) {
                    // Line separators inside the QR content are replaced with \r so the whole tag
                    // stays on a single markup line.
                    texs += "[L]<qrcode size='" + car + "'>" + s.getNama().replaceAll(System.lineSeparator(), "\r") + "</qrcode>\n";
                } else {
                    texs += "[C]<qrcode size='" + car + "'>" + s.getNama().replaceAll(System.lineSeparator(), "\r") + "</qrcode>\n";
                }
            } else {
                // Each line of a text row becomes its own markup line with the row's alignment and
                // size. Wide plus tall gives big. For example, a bold wide row at posisi "0" with
                // text "Total" produces "[L]<b><font size='wide'>Total</font></b>".
                String[] lines = s.getNama().split(System.lineSeparator());
                for (String line : lines) {
                    if (s.getPosisi().equals("1")) {
                        texs += "[C]";
                    } else if (s.getPosisi().equals("2")) {
                        texs += "[R]";
                    } else {
                        texs += "[L]";
                    }
                    if (s.getTebal()) {
                        texs += "<b>";
                        if (s.getWide() && s.getScale()) {
                            texs += "<font size='big'>" + line + "</font>";
                        } else if (s.getWide()) {
                            texs += "<font size='wide'>" + line + "</font>";
                        } else if (s.getScale()) {
                            texs += "<font size='tall'>" + line + "</font>";
                        } else {
                            texs += "<font size='normal'>" + line + "</font>";
                        }
                        texs += "</b>\n";
                    } else {
                        if (s.getWide() && s.getScale()) {
                            texs += "<font size='big'>" + line + "</font>\n";
                        } else if (s.getWide()) {
                            texs += "<font size='wide'>" + line + "</font>\n";
                        } else if (s.getScale()) {
                            texs += "<font size='tall'>" + line + "</font>\n";
                        } else {
                            texs += "<font size='normal'>" + line + "</font>\n";
                        }
                    }
                }
            }
        }
        if (myBit != null) {
            if (atas_b.isChecked()) {
                texs += "[C]<img>" + PrinterTextParserImg.bytesToHexadecimalString(bitmapToBytes(myBit)) + "</img>\n";
            }
        }
        if (!sudah) {
            // Added at the end of every receipt until sudah is set by the rewarded ad.
            texs += "[C]*POWERED BY EXAMPLE STUDIO*\n";
        }
        return printer.addTextToPrint(texs);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked. A grant restarts the chain so the next missing
        // permission is requested; a denial ends it without calling the callback.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == PERMISSION_BLUETOOTH || requestCode == PERMISSION_BLUETOOTH_ADMIN || requestCode == PERMISSION_BLUETOOTH_CONNECT || requestCode == PERMISSION_BLUETOOTH_SCAN) {
                this.checkBluetoothPermissions(this.onBluetoothPermissionsGranted);
            }
        }
    }

    /**
     * Requests at most one permission per call: BLUETOOTH and then BLUETOOTH_ADMIN below API 31,
     * or BLUETOOTH_CONNECT and then BLUETOOTH_SCAN from API 31 on. Each grant re-enters here
     * through onRequestPermissionsResult, and the callback runs only once nothing is missing.
     */
    public void checkBluetoothPermissions(Print10Activity.OnBluetoothPermissionsGranted onBluetoothPermissionsGranted) {
        this.onBluetoothPermissionsGranted = onBluetoothPermissionsGranted;
        if (Build.VERSION.SDK_INT < 31 && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH}, PERMISSION_BLUETOOTH);
        } else if (Build.VERSION.SDK_INT < 31 && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_ADMIN}, PERMISSION_BLUETOOTH_ADMIN);
        } else if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, PERMISSION_BLUETOOTH_CONNECT);
        } else if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN}, PERMISSION_BLUETOOTH_SCAN);
        } else {
            this.onBluetoothPermissionsGranted.onPermissionsGranted();
        }
    }

    /**
     * Callback run once checkBluetoothPermissions finds every needed permission already granted.
     */
    public interface OnBluetoothPermissionsGranted {
        void onPermissionsGranted();
    }

    /**
     * Lists the paired printers behind a leading "Default printer" entry, so a menu index maps to
     * list index minus one. For example, index 3 selects bluetoothDevicesList[2]. When the library
     * returns no list, no dialog appears.
     */
    public void browseBluetoothDevice() {
        final BluetoothConnection[] bluetoothDevicesList = (new BluetoothPrintersConnections()).getList();
        if (bluetoothDevicesList != null) {
            String[] items = new String[bluetoothDevicesList.length + 1];
            items[0] = "Default printer";
            int i = 0;
            for (BluetoothConnection device : bluetoothDevicesList) {
                @SuppressLint("MissingPermission") String deviceName = device.getDevice().getName();
                items[++i] = deviceName;
            }
            AlertDialog dialog = (new MaterialAlertDialogBuilder(this.con))
                    .setTitle("Bluetooth printer selection")
                    .setItems(items, (dialogInterface, index) -> {
                        int i1 = index - 1;
                        // The first entry leaves selectedDevice null, and that null connection is
                        // passed on to the Bluetooth print task.
                        if (i1 == -1) {
                            selectedDevice = null;
                        } else {
                            selectedDevice = bluetoothDevicesList[i1];
                        }
                        (new AsyncBluetoothEscPosPrint(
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
                        )).execute(this.getAsyncEscPosPrinter(selectedDevice));
                    })
                    .create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Uses the first connected USB printer and asks the system for access to it. Printing happens
     * later in usbReceiver, once the answer arrives.
     */
    public void printUsb() {
        UsbConnection usbConnection = UsbPrintersConnections.selectFirstConnected(this);
        UsbManager usbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
        if (usbConnection != null && usbManager != null) {
            int flag;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From API 31 the PendingIntent is mutable so the system can add the device and
                // grant extras that usbReceiver reads.
                flag = PendingIntent.FLAG_MUTABLE;
            } else {
                flag = 0;
            }
            Intent usbPermission = new Intent(ACTION_USB_PERMISSION);
            // Setting the package makes the broadcast explicit, so it can reach the receiver
            // registered as not exported.
            usbPermission.setPackage(getPackageName());
            PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, usbPermission, flag);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            ContextCompat.registerReceiver(con, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            usbManager.requestPermission(usbConnection.getDevice(), permissionIntent);
        } else {
            (new MaterialAlertDialogBuilder(this.con)).setTitle("USB Connection").setMessage("No USB printer found.").show();
        }
    }

    /**
     * Binds every view field; onCreate calls it right after setContentView and before any listener
     * or seek bar setup uses the fields.
     */
    void initV() {
        adContainerView = findViewById(R.id.ad_view_container);
        ukl = findViewById(R.id.ukl);
        ut = findViewById(R.id.ut);
        uk = findViewById(R.id.uk);
        l62 = findViewById(R.id.l62);
        b_back = findViewById(R.id.back);
        b_print = findViewById(R.id.print);
        b_save = findViewById(R.id.save);
        b_lis = findViewById(R.id.lis);
        b_ocr = findViewById(R.id.ocr);
        shot = findViewById(R.id.shot);
        cetak = findViewById(R.id.cetak);
        logo = findViewById(R.id.logo);
        onof = findViewById(R.id.onof);
        kredit = findViewById(R.id.kredit);
        hapus = findViewById(R.id.hapus);
        batas = findViewById(R.id.batas);
        garis = findViewById(R.id.garis);
        gj = findViewById(R.id.gj);
        jar = findViewById(R.id.jar);
        tLj = findViewById(R.id.tlj);
        lbok = findViewById(R.id.bok);
        lkaret = findViewById(R.id.karet);
        atas_b = findViewById(R.id.atas_b);
        lebar_b = findViewById(R.id.lebar_b);
    }
}
