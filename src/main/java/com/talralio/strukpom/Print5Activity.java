/*
 * Lets the user edit a receipt made of styled text rows and an optional logo, then print it, share
 * it or save it as an image or as a named format. The rows are held as a JSON array in the static
 * json string. Each row change parses that string, changes it, saves it under spPrn and rebuilds
 * the static adapter through loadData. The ESC/POS paths (Printama, DantSu Bluetooth, TCP, USB)
 * render cetak and scale it to the dot width picked in showPaperSizeDialog; the Warna path writes
 * cetak unscaled, and system printing, sharing and image saving render shot. Picked images go
 * through the cropper and come back in onActivityResult, where the sken flag decides between OCR
 * into rows and a thresholded logo.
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
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.talralio.strukpom.adapter.KasirAdapter;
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
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Print5Activity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * The same action string is used for the PendingIntent in printUsb and for the IntentFilter of
     * usbReceiver, so the permission reply only arrives if the two match.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Request codes for the four Bluetooth permissions; onRequestPermissionsResult treats all four
     * alike and resumes the permission chain after any of them is granted.
     */
    public static final int PERMISSION_BLUETOOTH = 1;
    public static final int PERMISSION_BLUETOOTH_ADMIN = 2;
    public static final int PERMISSION_BLUETOOTH_CONNECT = 3;
    public static final int PERMISSION_BLUETOOTH_SCAN = 4;
    ImageButton b_back,b_print,b_save,b_share,b_lis,b_ocr;
    TextView tes,tLb,tLj,kredit;
    /**
     * One LayoutParams object shared by every change to the logo: the ut bar sets its gravity and
     * the uk bar its width and height, so each change keeps what the other last set.
     */
    LinearLayout.LayoutParams lpl;
    /**
     * cetak is the area rendered for ESC/POS printing and for the Warna path; shot is the area
     * rendered for system printing, sharing and saving images.
     */
    LinearLayout ukl,cetak,shot,lbok,lkaret;
    private Activity mActivity;

    MaterialButton hapus;
    /**
     * Tracks whether lbok is shown; each tap on lkaret flips it together with the visibility.
     */
    boolean karet = false;
    private RewardedAd rewardedAd;
    SwitchCompat onof;
    /**
     * The row list as JSON text, shared by the static loadData and ripFon. Each row is an object
     * with the keys nama, tebal, size, scale, center, space, kolor, fontb, wide and posisi.
     */
    static String json;
    /**
     * Text size and line spacing stamped onto new rows and, through setS and setL, onto every
     * existing row. They start at 16 and 0 and change only when the fs or ls bar is released.
     */
    Float lin = 0f,size = 16f;
    /**
     * Font choice index: onCreate resets it to 0 and goFon sets it to 0, 1 or 2.
     */
    public static int pon;
    /**
     * Static so that loadData and ripFon, which are static, can refill it; it holds whatever
     * onCreate last created.
     */
    public static KasirAdapter adapter;
    ImageView logo;
    private SeekBar fs, ls,ut,uk;
    /**
     * Set to true once a rewarded ad has granted its reward, at the same time as kredit and hapus
     * are hidden.
     */
    boolean sudah = false;
    /**
     * Non-cancelable dialog shown while a rewarded ad loads; both load callbacks dismiss it.
     */
    public AlertDialog loading;

    /**
     * Alignment of the row being edited or added: "0", "1" or "2", switched by the three alignment
     * icons. The center key is stored as posisi.equals("1").
     */
    String posisi = "0";
    public static File cfile;
    SharedPrefManager sharedPrefManager;
    /**
     * Print width in millimetres, text columns and dot width for the ESC/POS paths.
     * showPaperSizeDialog sets all three before it starts any of those paths.
     */
    float paperWidthMm;
    int paperColumns,paperWidthPx;
    private FrameLayout adContainerView;
    Context context;
    /**
     * Tells onActivityResult what the cropped image is for: false sends it to the logo path and
     * true sends it to OCR. The picker that was launched sets it.
     */
    boolean sken = false;
    TextRecognizer recognizer;

    /**
     * Logo picker: clears sken so the cropped result becomes the logo. If nothing is picked, a
     * toast is shown and no crop starts.
     */
    ActivityResultLauncher<PickVisualMediaRequest> launcher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
            uri -> {
                if (uri == null) {
                    Toast.makeText(context, "No image Selected", Toast.LENGTH_SHORT).show();
                    return;
                }
                sken = false;
                onPhotosReturned(uri);
            });
    /**
     * OCR picker: sets sken so the cropped result is read as text and replaces the rows.
     */
    ActivityResultLauncher<PickVisualMediaRequest> launcher2 = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
            uri -> {
                if (uri == null) {
                    Toast.makeText(context, "No image Selected", Toast.LENGTH_SHORT).show();
                    return;
                }
                sken = true;
                onPhotosReturned(uri);
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        // initV has to follow setContentView, because findViewById only finds views of the layout
        // set here, and every listener below uses the fields initV fills.
        setContentView(R.layout.activity_print5);
        initV();
        mActivity = this;
        // context is assigned here, before any listener or callback that uses it can run.
        context = this;
        // Loads the native OpenCV library that the Mat and Imgproc calls in onActivityResult need.
        OpenCVLoader.initLocal();
        // Built once and reused: onClick shows it before a rewarded ad is requested, and the load
        // callbacks dismiss it.
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
        dialog.setCancelable(false);
        dialog.setMessage("Memuat iklan...");
        loading = dialog.create();

        MobileAds.initialize(this, initializationStatus -> {});
        // post defers loadBanner until the container's message queue runs it, after the view is
        // attached.
        adContainerView.post(this::loadBanner);
        sharedPrefManager = new SharedPrefManager(this);
        pon = 0;

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });

        // Rows come from the "json" extra when the starter passes one; otherwise the last rows
        // saved under spPrn are reused.
        if (getIntent().hasExtra("json")) {
            json = getIntent().getExtras().getString("json");
        } else {
            json = sharedPrefManager.getSpPrn();
        }
        recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        hapus.setOnClickListener(this);

        // A maximum of 310 matches the full-width case in onStopTrackingTouch, so starting at 310
        // means the logo begins at full width; ut at 0 means start gravity.
        uk.setMax(310);
        uk.setProgress(310);
        ut.setProgress(0);

        ut.setOnSeekBarChangeListener(this);
        uk.setOnSeekBarChangeListener(this);
        // The logo starts at full width and wrapped height; the ut and uk handlers later mutate
        // this same object.
        lpl = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        b_back.setOnClickListener(view -> finish());
        b_print.setOnClickListener(view -> showPrintMethodDialog());
        // Share renders shot to a cached PNG and hands it to a chooser through cnv.
        b_share.setOnClickListener(view -> cnv());

        b_save.setOnClickListener(view -> ayo());

        b_lis.setOnClickListener(view -> {
            Intent i = new Intent(context, FormatActivity.class);
            i.putExtra("a", "5");
            startActivity(i);
        });

        // The OCR button uses launcher2, so the cropped image ends in text recognition instead of
        // the logo.
        b_ocr.setOnClickListener(view -> launcher2.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build()));

        // Each tap on lkaret shows or hides lbok, and karet records which state is current.
        lkaret.setOnClickListener(view -> {
            if(!karet){
                lbok.setVisibility(View.VISIBLE);
                karet = true;
            } else {
                lbok.setVisibility(View.GONE);
                karet = false;
            }
        });

        // ls at 5 maps to a spacing of 0 (5 - 5), which matches the starting lin. fs at 6 maps to
        // about 13.06 (6 / 1.96 + 10), but size stays 16 until the bar is first released.
        fs.setProgress(6);
        fs.setOnSeekBarChangeListener(this);
        ls.setProgress(5);
        ls.setOnSeekBarChangeListener(this);

        // The adapter has to exist before loadData runs at the end of onCreate, because loadData
        // fills it.
        adapter = new KasirAdapter(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        RecyclerView rv = findViewById(R.id.rcv);
        rv.setLayoutManager(layoutManager);
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.setAdapter(adapter);

        // A tap on any row opens goAs for that position; long presses do nothing.
        rv.addOnItemTouchListener(new RecyclerTouchListener(this, rv, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                goAs(position);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        // Caching is turned off because logo_4.jpg is overwritten under the same path; with
        // caching, Glide could keep showing the previous logo. Without a saved file the bundled
        // logo is shown.
        File file = new File(getExternalFilesDir(null), "/strukpom/logo_4.jpg");
        if (file.exists()) {
            Glide.with(context)
                    .load(file.toString())
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(logo);
        } else {
            Glide.with(context)
                    .load(R.drawable.logo)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(logo);
        }

        // Tapping the logo opens the logo picker, which leads through cropping to SaveImage.
        logo.setOnClickListener(view -> launcher.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build()));

        // Turning the switch on shows the logo and its size controls and reloads the logo file
        // without the cache. Turning it off hides both, so the logo is left out of every later
        // render of cetak or shot.
        onof.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if (isChecked) {
                ukl.setVisibility(View.VISIBLE);
                logo.setVisibility(View.VISIBLE);
                File f = new File(getExternalFilesDir(null), "/strukpom/logo_4.jpg");
                if (f.exists()) {
                    Glide.with(context)
                            .load(f.toString())
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .into(logo);
                } else {
                    Glide.with(context)
                            .load(R.drawable.logo)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .into(logo);
                }
            } else {
                ukl.setVisibility(View.GONE);
                logo.setVisibility(View.GONE);
            }

        });

        // loadData needs the adapter and json set above; enol then fixes the width of cetak.
        loadData();
        enol();

        // Starts the chain of Bluetooth permission requests; permisi is the callback that runs
        // once all of them are granted.
        checkBluetoothPermissions(this::permisi);

        tes.setOnClickListener(view -> goFon());

        // The labels show size - 9 and lin + 6, so the starting values 16 and 0 display as 7 and
        // 6. setS and setL later use the same offsets.
        DecimalFormat f = new DecimalFormat("#.##");
        tLb.setText(f.format(size-9));
        tLj.setText(f.format(lin+6));

    }

    /**
     * Puts a new adaptive banner, sized for a 360 dp width in the current orientation, into the
     * container, replacing any view already there, and builds an ad request.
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
     * Save menu: index 0 stores the current rows under a typed name, and index 1 saves the
     * rendered receipt as an image through simpanImage.
     */
    void ayo() {
        String[] c = {"Format", "Gambar"};
        Integer[] im = {R.drawable.ic_file, R.drawable.ic_image};
        ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(context, c, im);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle("Simpan");
        builder.setAdapter(adapter, (dialog, which) -> {
                    if (which == 0) {
                        LayoutInflater layoutInflater = LayoutInflater.from(context);
                        View promptView = layoutInflater.inflate(R.layout.dialog_format, null);
                        TextInputEditText editText = promptView.findViewById(R.id.nama);
                        MaterialAlertDialogBuilder alert5dialog = new MaterialAlertDialogBuilder(context);
                        alert5dialog.setTitle("Format");
                        alert5dialog.setView(promptView);
                        alert5dialog.setPositiveButton("Simpan", (dialog1, which1) -> {

                            String texi = editText.getText().toString();
                            if (!texi.isEmpty()) {
                                JSONArray main;
                                try {
                                    // Appends {"nama": name, "data": rows} to the array under
                                    // spDbc1. Starting from [] with the name A, the result is
                                    // [{"nama":"A","data":[...]}]. A JSON error leaves the stored
                                    // value unchanged.
                                    main = new JSONArray(sharedPrefManager.getSpDbc1());
                                    JSONArray array = new JSONArray(json);
                                    JSONObject obj = new JSONObject();
                                    obj.put("nama", texi);
                                    obj.put("data", array);
                                    main.put(obj);
                                    sharedPrefManager.saveSPString("spDbc1",main.toString());
                                } catch (JSONException e) {

                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "Jangan kosong...", Toast.LENGTH_SHORT).show();
                            }
                        });
                        alert5dialog.setNegativeButton("Batal", null);
                        alert5dialog.show();

                    } else {
                        simpanImage();
                    }
                });
        builder.show();
    }

    /**
     * A request is made only when no ad is held. On success the ad is shown at once through
     * muncul; on failure the held ad is cleared and a toast is shown.
     */
    private void loadRewardedAd() {
        if (rewardedAd == null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            RewardedAd.load(this, "ca-app-pub-0000000000000000/0000000000",
                    adRequest, new RewardedAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull RewardedAd ad) {
                            rewardedAd = ad;
                            // Both callbacks check isShowing before dismissing.
                            if (loading.isShowing())
                                loading.dismiss();
                            muncul();
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            rewardedAd = null;
                            if (loading.isShowing())
                                loading.dismiss();
                            Toast.makeText(getApplicationContext(), "Cek koneksi internet anda.", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Shows the held ad. The full-screen callbacks clear it after it is closed or fails to show,
     * so the next request loads a fresh one.
     */
    void muncul() {
        if (rewardedAd != null) {
            Activity activityContext = mActivity;
            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    rewardedAd = null;
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    rewardedAd = null;
                }

                @Override
                public void onAdShowedFullScreenContent() {
                }
            });
            // The reward callback is what sets sudah and hides kredit and the hapus button;
            // closing the ad early skips this.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only crop results are handled; a cancelled or failed crop does nothing. sken, set by the
        // picker that was used, chooses the OCR path or the logo path.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(intent);
            if (resultCode == RESULT_OK) {
                if (sken) {
                    // The cropper's file URI path is decoded directly; if decoding yields null,
                    // the OCR path stops silently.
                    Bitmap bmp = BitmapFactory.decodeFile(result.getUri().getPath());
                    if (bmp != null) {
                        InputImage image = InputImage.fromBitmap(bmp, 0);
                        recognizer.process(image)
                                .addOnSuccessListener(text -> {
                                    if (text.getText().trim().isEmpty()) {
                                        Toast.makeText(Print5Activity.this, "Tidak ada teks...", Toast.LENGTH_SHORT).show();
                                    } else {
                                        int i = 0;
                                        JSONArray data = new JSONArray();
                                        try {
                                            // Each recognized line, split on \n or \r\n, becomes
                                            // one row with the current size and spacing, every
                                            // flag false and posisi "0". Three text lines give
                                            // three rows at indexes 0, 1 and 2.
                                            for (String line : text.getText().split("\\r?\\n")) {
                                                JSONObject newData = new JSONObject();
                                                newData.put("nama", line);
                                                newData.put("tebal", false);
                                                newData.put("size", size);
                                                newData.put("scale", false);
                                                newData.put("center", false);
                                                newData.put("space", lin);
                                                newData.put("kolor", false);
                                                newData.put("fontb", false);
                                                newData.put("wide", false);
                                                newData.put("posisi", "0");
                                                data.put(i, newData);
                                                i++;
                                            }

                                            // OCR output replaces the whole row list instead of
                                            // adding to it; an empty recognition leaves json
                                            // untouched and only shows a toast.
                                            json = data.toString();
                                            sharedPrefManager.saveSPString("spPrn", json);
                                            adapter.clear();
                                            loadData();
                                        } catch (JSONException e) {

                                        }
                                    }
                                }).addOnFailureListener(
                                        e -> Toast.makeText(Print5Activity.this, "OCR Gagal...", Toast.LENGTH_SHORT).show());
                    }
                } else {
                    // Logo path: the crop is turned into grayscale, then into pure black and
                    // white, before it is saved as the logo.
                    Bitmap bitmap = BitmapFactory.decodeFile(result.getUri().getPath());
                    Mat mat = new Mat();
                    Utils.bitmapToMat(bitmap, mat);
                    Mat mat1 = new Mat();
                    Imgproc.cvtColor(mat, mat1, Imgproc.COLOR_RGBA2GRAY);
                    Mat mat2 = new Mat();
                    // With THRESH_OTSU the given threshold of 0 is ignored and Otsu's method picks
                    // one from the histogram. Pixels above it become 255 and the rest become 0.
                    // matToBitmap writes the result back into the same bitmap, which has the same
                    // size.
                    Imgproc.threshold(mat1, mat2, 0, 255, Imgproc.THRESH_OTSU);
                    Utils.matToBitmap(mat2, bitmap);
                    // The Mats hold native memory that is not freed with the Java objects, so they
                    // are released explicitly.
                    mat.release();
                    mat1.release();
                    mat2.release();
                    SaveImage(bitmap);
                }

            }
        }
    }

    /**
     * Writes the bitmap as a quality-100 JPEG to strukpom/logo_4.jpg under the app's external
     * files directory, the path onCreate and the onof switch read, then shows it in the logo view.
     */
    private void SaveImage(Bitmap finalBitmap) {

        File root = getExternalFilesDir(null);
        File myDir = new File(root, "/strukpom");
        if (!myDir.exists()) myDir.mkdirs();
        String fname = "logo_4.jpg";
        File file = new File(myDir, fname);
        // The old file is deleted first, so a failed write leaves no logo file and the bundled
        // logo is used on the next load.
        if (file.exists()) file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            String path = myDir + "/" + fname;
            // Reloaded without caches because the path is unchanged; a cached copy would still
            // show the previous logo.
            Glide.with(context)
                    .load(path)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(logo);
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts the cropper for the picked image. Its result returns through onActivityResult under
     * CROP_IMAGE_ACTIVITY_REQUEST_CODE, where sken decides the use.
     */
    private void onPhotosReturned(Uri uri) {
        CropImage.activity(uri)
                .setBorderLineColor(Color.parseColor("#702E7D32"))
                .setGuidelinesColor(Color.parseColor("#702E7D32"))
                .setBorderCornerColor(Color.parseColor("#702E7D32"))
                .start(this);
    }

    private void showPrintMethodDialog() {
        // The order of this list is tied to the branches below and in showPaperSizeDialog: 0 to 3
        // need a paper size, 4 is system printing and 5 is the Warna path.
        String[] list = {"Bluetooth 1", "Bluetooth 2", "Lan/Wifi", "USB","PDF","Warna"};
        Integer[] imageli = {R.drawable.ic_bluetooth, R.drawable.ic_bluetooth, R.drawable.ic_wifi, R.drawable.ic_usb, R.drawable.ic_pdf, R.drawable.ic_color};
        ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(context, list, imageli);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                if(position==4){
                    doPhotoPrint();
                }else if(position==5){
                    cus();
                }else{
                    showPaperSizeDialog(position);
                }
            }

        });
        builder.show();
    }

    /**
     * position is the transport chosen in showPrintMethodDialog; the paper fields have to be set
     * before it is used, because getAsyncEscPosPrinter and printPrintama read them.
     */
    private void showPaperSizeDialog(final int position) {
        String[] list = {"58 mm", "80 mm"};
        Integer[] imageli = {R.drawable.ic_printer, R.drawable.ic_printer};
        ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(context, list, imageli);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int paperPosition) {
                if (paperPosition == 0) {
                    // At the 203 dpi passed to AsyncEscPosPrinter, 48 mm × 203 / 25.4 ≈ 383.6, so
                    // the width is 384 dots; 72 mm gives ≈ 575.4, so it is 576.
                    paperWidthMm =  48f;
                    paperColumns = 32;
                    paperWidthPx =  384;
                } else {
                    paperWidthMm =  72f;
                    paperColumns = 48;
                    paperWidthPx =  576;
                }
                // 0 uses the Printama picker, 1 the DantSu Bluetooth list, 2 the TCP dialog, and
                // any other value the first USB printer.
                if (position == 0) {
                    showPrinterList();
                } else if (position == 1) {
                    browseBluetoothDevice();
                } else if (position ==2) {
                    dowifi();
                } else {
                    printUsb();
                }
            }
        });
        builder.show();
    }

    /**
     * Builds the IP and port dialog in code: a weighted IP column and a 90 dp port column side by
     * side, prefilled with the last saved values.
     */
    void dowifi() {
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(context);
        dialog.setTitle("Lan/Wifi");
        float density = context.getResources().getDisplayMetrics().density;

        // dp values become pixels through the density: at density 2 the outer padding a is 42 px
        // and the gap b is 16 px.
        int a = (int) (21 * density);
        int b = (int) (8 * density);
        TextInputLayout ip = new TextInputLayout(context);
        ip.setPadding(0, 0, 0, 0);
        ip.setHint("IP address");
        TextInputLayout ipPort = new TextInputLayout(context);
        ipPort.setPadding(0, 0, 0, 0);
        ipPort.setHint("Port");
        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        layout.setLayoutParams(lp1);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(0, 0, b, 0);

        LinearLayout layoutPort = new LinearLayout(context);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams((int) (90 * density), LinearLayout.LayoutParams.WRAP_CONTENT, 0);
        layoutPort.setLayoutParams(lp2);
        layoutPort.setOrientation(LinearLayout.VERTICAL);
        layoutPort.setPadding(b, 0, 0, 0);

        LinearLayout layout1 = new LinearLayout(context);
        LinearLayout.LayoutParams lp21 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
        layout1.setLayoutParams(lp21);
        layout1.setOrientation(LinearLayout.HORIZONTAL);
        layout1.setPadding(0, a, 0, 0);

        LinearLayout main = new LinearLayout(context);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setPadding(a, 0, a, a);

        TextInputEditText ett = new TextInputEditText(context);
        // The key listeners limit input to digits and dots for the IP and to digits for the port;
        // they do not check the format or the range.
        ett.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
        ett.setText(sharedPrefManager.getSpIp());
        TextInputEditText ett2 = new TextInputEditText(context);
        ett2.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        ett2.setText(sharedPrefManager.getSpPort());
        ip.addView(ett);
        layout.addView(ip);
        layout1.addView(layout);
        ipPort.addView(ett2);
        layoutPort.addView(ipPort);
        layout1.addView(layoutPort);
        main.addView(layout1);
        dialog.setView(main);

        dialog.setPositiveButton("Print", (dialog12, which) -> {
            String ipAddress = ett.getText().toString().trim();
            String portAddress = ett2.getText().toString().trim();
            // Both fields are trimmed, and printing starts only when neither is empty; otherwise a
            // toast is shown and the dialog opens again through dowifi.
            if (!ipAddress.isEmpty() && !portAddress.isEmpty()) {
                try {
                    // The values are saved before the port is parsed, so a port that fails to
                    // parse is still stored and prefilled next time.
                    sharedPrefManager.saveSPString("spIp",ipAddress);
                    sharedPrefManager.saveSPString("spPort", portAddress);
                    // Printing runs in the async task; its result is only logged, so the user sees
                    // no message on success or error.
                    new AsyncTcpEscPosPrint(context, new AsyncEscPosPrint.OnPrintFinished() {
                        @Override
                        public void onError(AsyncEscPosPrinter asyncEscPosPrinter, int codeException) {
                            Log.e("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : An error occurred !");
                        }

                        @Override
                        public void onSuccess(AsyncEscPosPrinter asyncEscPosPrinter) {
                            Log.i("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : Print is finished !");
                        }
                    }).execute(getAsyncEscPosPrinter(new TcpConnection(ipAddress, Integer.parseInt(portAddress))));
                } catch (NumberFormatException e) {
                    // parseInt fails on digit strings beyond the int range, such as 99999999999,
                    // and that case ends in this dialog.
                    new MaterialAlertDialogBuilder(context)
                            .setTitle("Invalid TCP port address")
                            .setMessage("Port field must be a number.")
                            .show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Wajib di isi ...", Toast.LENGTH_SHORT).show();
                dowifi();
            }
        });
        dialog.setNegativeButton("Batal", (dialog1, which) -> dialog1.cancel());
        dialog.show();
    }

    /**
     * Renders cetak to a bitmap, scales it to paperWidthPx and wraps its raster bytes as hex
     * inside a left-aligned img tag for the DantSu parser. cetak has to be laid out, since
     * createBitmap rejects a zero width or height.
     */
    public AsyncEscPosPrinter getAsyncEscPosPrinter(DeviceConnection printerConnection) {
        int st = cetak.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(cetak.getWidth(), st, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        cetak.draw(canvas);
        // Example: cetak 620 px wide and 1000 px high, on 58 mm paper, becomes 384 × 619.
        Bitmap rBitmap = getResizedBitmap(bitmap, paperWidthPx);
        AsyncEscPosPrinter printer = new AsyncEscPosPrinter(printerConnection, 203, paperWidthMm, paperColumns);
        return printer.addTextToPrint(
                "[L]<img>" +
                        PrinterTextParserImg.bytesToHexadecimalString(bitmapToBytes(rBitmap)
                        ) +
                        "</img>\n");
    }

    /**
     * Builds a GS v 0 raster buffer: an 8-byte header, then widthByte × height zero bytes for
     * bitmapToBytes to fill.
     */
    public static byte[] initImageCommand(final int widthByte, final int height) {
        // Width and height are split into low and high bytes, low first. For a height of 619 the
        // high byte is 2 and the low byte is 619 - 512 = 107; a width of 48 gives 48 and 0.
        int widthHigh = widthByte / 256;
        int heightHigh = height / 256;
        // A 48-byte-wide, 619-row image needs 48 × 619 + 8 = 29720 bytes.
        byte[] data = new byte[widthByte * height + 8];
        System.arraycopy(new byte[]{
                0x1D, 0x76, 0x30, // GS v 0
                0x00, // m
                (byte) (widthByte - widthHigh * 256), // xL
                (byte) widthHigh, // xH
                (byte) (height - heightHigh * 256), // yL
                (byte) heightHigh, // yH
        }, 0, data, 0, 8);
        return data;
    }

    /**
     * Packs each row of pixels into bytes of eight pixels, leftmost pixel in the highest bit,
     * after the header from initImageCommand. A set bit means a printed dot.
     */
    public static byte[] bitmapToBytes(final Bitmap bitmap) {
        int widthByte;
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        // Rounds up so that partial bytes at the right edge are kept: a width of 384 gives 48
        // bytes per row and 385 gives 49.
        widthByte = (int) Math.ceil(width / 8f);
        final byte[] bitmapBytes = initImageCommand(widthByte, height);
        // Writing starts after the 8-byte header and moves one byte for each group of eight
        // pixels, so height × widthByte bytes exactly fill the buffer.
        int i = 8;
        for (int offsetY = 0; offsetY < height; ++offsetY) {
            for (int x = 0; x < width; x += 8) {
                StringBuilder binary = new StringBuilder();
                for (int j = 0; j < 8; ++j) {
                    if (x + j < width) {
                        int pixel = bitmap.getPixel(x + j, offsetY);
                        // A pixel stays blank only if red, green and blue are all above 160; any
                        // darker channel prints a dot. Alpha is ignored, so a transparent pixel
                        // with zero colour counts as dark.
                        if (((pixel >> 16) & 0xff) > 160 && ((pixel >> 8) & 0xff) > 160 && (pixel & 0xff) > 160) {
                            binary.append("0");
                        } else {
                            binary.append("1");
                        }
                    } else {
                        // Bit positions past the image width are padded with 0, so they print
                        // nothing.
                        binary.append("0");
                    }
                }
                String string = binary.toString();
                // The eight characters are read as binary: "10000001" is 129, stored as the signed
                // byte -127.
                bitmapBytes[i] = (byte) Integer.parseInt(string, 2);
                i++;
            }
        }
        return bitmapBytes;
    }

    /**
     * Renders shot and hands it to the system print framework, where the user picks a printer or
     * saves to PDF.
     */
    private void doPhotoPrint() {
        int h = shot.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(shot.getWidth(), h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        shot.draw(canvas);

        PrintHelper photoPrinter = new PrintHelper(context);
        // SCALE_MODE_FIT scales the whole image to fit inside the page, without cropping.
        photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        photoPrinter.printBitmap("strukpom.jpg - test print", bitmap);
    }

    /**
     * Renders cetak at screen size, without scaling to a paper width, to cache/images/image.png,
     * then opens PrintActivity. The file is all it passes on, since the Intent has no extras.
     */
    public void cus() {
        int h = cetak.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(cetak.getWidth(), h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        cetak.draw(canvas);
        try {
            File cachePath = new File(getApplicationContext().getCacheDir(), "images");
            cachePath.mkdirs();
            // cnv writes the same cache path, so each call overwrites the image the other left
            // there.
            FileOutputStream stream = new FileOutputStream(cachePath + "/image.png");
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
            Intent intent = new Intent(getApplicationContext(), PrintActivity.class);
            startActivity(intent);
        } catch (IOException e) {

        }
    }

    /**
     * Scales to the target width while keeping the aspect ratio. The height is truncated, so 620 ×
     * 1000 at 384 becomes 384 × 619, since 1000 × 384 / 620 = 619.35. A bitmap that is already the
     * right width is returned as it is.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        if (width != newWidth) {
            float scaleWidth = ((float) newWidth) / width;
            int newHeight = (int) (height * scaleWidth);
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(
                    bm, newWidth, newHeight, true);
            return resizedBitmap;
        } else {
            return bm;
        }
    }

    /**
     * Renders shot to cache/images/image.png and offers it to other apps through a share chooser.
     */
    public void cnv() {
        int h = shot.getHeight();
        Bitmap b = Bitmap.createBitmap(shot.getWidth(), h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        shot.draw(canvas);
        try {
            File cachePath = new File(getApplicationContext().getCacheDir(), "images");
            cachePath.mkdirs();
            FileOutputStream stream = new FileOutputStream(cachePath + "/image.png");
            b.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
        } catch (IOException e) {

        }
        File imagePath = new File(getApplicationContext().getCacheDir(), "images");
        File newFile = new File(imagePath, "image.png");
        // The authority is the package name plus ".fileprovider", which has to match the provider
        // declared for the app; the file must also lie in a path that provider shares.
        Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", newFile);
        if (contentUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // Without this grant, the app that receives the share could not open the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
            shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(shareIntent, "Choose an app"));
        }
    }

    /**
     * Renders shot and writes it as a PNG named custom_ plus a timestamp, first to strukpom under
     * the app's external files directory and then to StrukPom under the public Pictures directory.
     */
    void simpanImage() {
        int h = shot.getHeight();
        Bitmap b = Bitmap.createBitmap(shot.getWidth(), h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        shot.draw(canvas);
        Calendar c = Calendar.getInstance();
        int y = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so the format below adds 1; month index 0 is written as
        // 01.
        int m = c.get(Calendar.MONTH);
        int d = c.get(Calendar.DAY_OF_MONTH);
        int h1 = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int sec = c.get(Calendar.SECOND);
        // The timestamp parts are zero-padded, and HOUR_OF_DAY runs 0 to 23, so different times
        // give different names. An existing file with that name is deleted and replaced.
        String i = String.format(Locale.US, "%04d%02d%02d%02d%02d%02d", y, m + 1, d, h1, min, sec);
        File root = getExternalFilesDir(null);
        File myDir = new File(root, "/strukpom");
        if (!myDir.exists()) myDir.mkdirs();
        String fname = "custom_" + i + ".png";
        File file = new File(myDir, fname);
        if (file.exists()) file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception ignored) {
        }

        // A second copy goes to the public Pictures/StrukPom folder; only this write shows the
        // toast, and any exception from it is caught without a message.
        File externalStorageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File savePath = new File(externalStorageDirectory + "/StrukPom");
        File finalFile = new File(savePath,fname);
        try {
            FileOutputStream out = new FileOutputStream(finalFile);
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            Toast.makeText(this, "Saved to Pictures/StrukPom..", Toast.LENGTH_SHORT).show();
        } catch (Exception ex){

        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Changes are applied only when a drag ends, not on each progress step, so the rows are
     * rewritten and saved once per gesture.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.equals(fs)) {
            // Size is progress / 1.96 + 10; progress 6 gives 13.06, and the label then shows 13.06
            // - 9, formatted as 4.06.
            double fis = seekBar.getProgress() / 1.96;
            float texFs = (float) (fis + 10);
            size = texFs;
            setS(size);
        } else if (seekBar.equals(ls)) {
            float lis = seekBar.getProgress();
            // Spacing is progress - 5; progress 5 gives 0, shown as 6 in the label.
            float texlis = lis - 5;
            lin = texlis;
            setL(lin);
        } else if (seekBar.equals(ut)) {
            // Progress 0 aligns the logo to the start, 1 centers it and any higher value aligns it
            // to the end.
            if (seekBar.getProgress() == 0) {
                lpl.gravity = Gravity.START;
                logo.setLayoutParams(lpl);
            } else {
                if (seekBar.getProgress() == 1) {
                    lpl.gravity = Gravity.CENTER_HORIZONTAL;
                    logo.setLayoutParams(lpl);
                } else {
                    lpl.gravity = Gravity.END;
                    logo.setLayoutParams(lpl);
                }
            }
        } else if (seekBar.equals(uk)) {
            int desiredWidthInDp = seekBar.getProgress();
            // Widths below 50 dp are raised to 50, and dp becomes pixels through the density: at
            // density 2, 100 dp is 200 px.
            if (desiredWidthInDp < 50) desiredWidthInDp = 50;
            float scale = context.getResources().getDisplayMetrics().density;
            int desiredWidthInPx = (int) (desiredWidthInDp * scale);

            // The new height depends on the logo's measured size, so the work is deferred to the
            // next pre-draw pass, when that size is known.
            logo.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself first so it runs only once, even though
                    // setLayoutParams below triggers another layout and draw.
                    logo.getViewTreeObserver().removeOnPreDrawListener(this);

                    int originalHeight = logo.getMeasuredHeight();
                    int originalWidth = logo.getMeasuredWidth();

                    // The height keeps the measured aspect ratio: at 400 × 200 measured, a 200 px
                    // target gives 200 × 200 / 400 = 100.
                    int scaledHeight = (int) (originalHeight * ((float) desiredWidthInPx / originalWidth));
                    // The maximum 310 means full width, so the width matches the parent while the
                    // height still comes from the 310 dp target.
                    if (seekBar.getProgress() == 310) {
                        lpl.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    } else {
                        lpl.width = desiredWidthInPx;
                    }
                    lpl.height = scaledHeight;
                    logo.setLayoutParams(lpl);

                    // Returning true lets the current frame draw.
                    return true;
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // Only hapus registers this activity as its click listener; it asks for confirmation
        // before a rewarded ad is loaded and shown.
        if (view.getId() == R.id.hapus) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
            builder.setTitle("Hapus Watermark")
                    .setMessage("Tonton video iklan untuk menghapus watermark ?")
                    .setCancelable(false)
                    .setPositiveButton("Ya", (dialog, which) -> {
                        // The dialog is shown before the request; the load callbacks dismiss it.
                        loading.show();
                        loadRewardedAd();
                    })
                    .setNegativeButton("Tidak", null)
                    .show();
        }
    }

    /**
     * Parses json with Gson into DataKasir objects and appends them to the adapter. It only
     * appends, so each caller clears the adapter first.
     */
    static void loadData() {
        Gson gson = new Gson();
        Type type = new TypeToken<List<DataKasir>>() {
        }.getType();
        List<DataKasir> li = gson.fromJson(json, type);
        adapter.addAll(li);
    }

    /**
     * Row menu for the tapped position. Edit and delete act on that row; the two add options
     * insert before it or after it.
     */
    private void goAs(int pos) {
        String[] c = {"Edit", "Tambah di atas", "Tambah di bawah", "Hapus"};
        Integer[] im = {R.drawable.ic_edit, R.drawable.ic_atas, R.drawable.ic_bawah, R.drawable.ic_sampah};
        ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(context, c, im);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        // Rows are shown counting from 1, so position 2 is titled as row 3.
        builder.setTitle("Baris #" + (pos + 1));
        builder.setAdapter(adapter, (dialog, which) -> {
            if (which == 0) {
                edit(pos);
            } else if (which == 1) {
                tambah(pos);
            } else if (which == 2) {
                // Adding below inserts at pos + 1; below the last row that index equals the array
                // length, so tambah appends.
                tambah(pos + 1);
            } else {
                try {
                    JSONArray array = new JSONArray(json);
                    // Deletes the row and persists the result, then rebuilds the list; the indexes
                    // of later rows shift down by one.
                    array.remove(pos);
                    json = array.toString();
                    sharedPrefManager.saveSPString("spPrn", json);
                    Print5Activity.adapter.clear();
                    loadData();
                } catch (JSONException e) {

                }
            }
        });
        builder.show();
    }

    /**
     * Opens the edit dialog filled from the row at code. The shared posisi field takes the row's
     * alignment and the icons highlight it.
     */
    void edit(int code) {
        JSONArray array;
        JSONObject ob;
        try {
            array = new JSONArray(json);
            ob = array.getJSONObject(code);

            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View promptView = layoutInflater.inflate(R.layout.dialog_custom, null);
            TextInputEditText editText = promptView.findViewById(R.id.text);
            ImageView ko = promptView.findViewById(R.id.posisiL);
            ImageView te = promptView.findViewById(R.id.posisiC);
            ImageView ki = promptView.findViewById(R.id.posisiR);
            SwitchCompat swho = promptView.findViewById(R.id.bold);
            SwitchCompat swsize = promptView.findViewById(R.id.tall);
            SwitchCompat swsi = promptView.findViewById(R.id.wide);
            SwitchCompat swbo = promptView.findViewById(R.id.small);

            // posisi is a field and not a local, so the icon listeners and the save button both
            // change and read the same value.
            posisi = ob.getString("posisi");

            editText.setSingleLine(true);
            editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            editText.setText(ob.getString("nama"));

            // Exactly one of the three icons gets its highlighted drawable; any posisi other than
            // "0" or "1" is shown as right-aligned.
            if (posisi.equals("0")) {
                ko.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_align_left_a));
                te.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_align_center));
                ki.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_align_right));
            } else if (posisi.equals("1")) {
                ko.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_align_left));
                te.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_align_center_a));
                ki.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_align_right));
            } else {
                ko.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_align_left));
                te.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_align_center));
                ki.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_align_right_a));
            }

            swho.setChecked(ob.getBoolean("tebal"));
            swsize.setChecked(ob.getBoolean("scale"));
            swsi.setChecked(ob.getBoolean("wide"));
            swbo.setChecked(ob.getBoolean("fontb"));

            ko.setOnClickListener(view -> {
                posisi = "0";
                ko.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_align_left_a));
                te.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_align_center));
                ki.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_align_right));
            });

            te.setOnClickListener(view -> {
                posisi = "1";
                ko.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_align_left));
                te.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_align_center_a));
                ki.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_align_right));
            });

            ki.setOnClickListener(view -> {
                posisi = "2";
                ko.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_align_left));
                te.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_align_center));
                ki.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_align_right_a));
            });

            MaterialAlertDialogBuilder alert5dialog = new MaterialAlertDialogBuilder(context);
            alert5dialog.setTitle("Edit #" + (code + 1));
            alert5dialog.setView(promptView);
            alert5dialog.setPositiveButton("Simpan", (dialog, which) -> {
                String textEdit = editText.getText().toString();
                try {
                    // json is parsed again at save time and only the edited keys are written;
                    // size, space and kolor keep their stored values.
                    JSONArray arr = new JSONArray(json);
                    arr.getJSONObject(code).put("nama", textEdit);
                    arr.getJSONObject(code).put("tebal", swho.isChecked());
                    arr.getJSONObject(code).put("scale", swsize.isChecked());
                    // center is kept in step with posisi, true only when posisi is "1".
                    arr.getJSONObject(code).put("center", posisi.equals("1"));
                    arr.getJSONObject(code).put("fontb", swbo.isChecked());
                    arr.getJSONObject(code).put("wide", swsi.isChecked());
                    arr.getJSONObject(code).put("posisi", posisi);
                    json = arr.toString();
                    sharedPrefManager.saveSPString("spPrn", json);
                    adapter.clear();
                    loadData();
                } catch (JSONException ignored) {

                }
            });
            alert5dialog.setNegativeButton("Batal", null);
            alert5dialog.show();
        } catch (JSONException ex) {

        }
    }

    /**
     * Opens a blank row dialog and inserts the new row at index url, moving that row and all rows
     * after it down by one.
     */
    void tambah(int url) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View promptView = layoutInflater.inflate(R.layout.dialog_custom, null);
        TextInputEditText editText = promptView.findViewById(R.id.text);
        ImageView ko = promptView.findViewById(R.id.posisiL);
        ImageView te = promptView.findViewById(R.id.posisiC);
        ImageView ki = promptView.findViewById(R.id.posisiR);
        SwitchCompat swho = promptView.findViewById(R.id.bold);
        SwitchCompat swsize = promptView.findViewById(R.id.tall);
        SwitchCompat swsi = promptView.findViewById(R.id.wide);
        SwitchCompat swbo = promptView.findViewById(R.id.small);

        // The shared alignment starts at "0" for each new row, whatever the previous dialog left
        // in it.
        posisi = "0";

        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        ko.setOnClickListener(view -> {
            posisi = "0";
            ko.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_align_left_a));
            te.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_align_center));
            ki.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_align_right));
        });

        te.setOnClickListener(view -> {
            posisi = "1";
            ko.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_align_left));
            te.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_align_center_a));
            ki.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_align_right));
        });

        ki.setOnClickListener(view -> {
            posisi = "2";
            ko.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_align_left));
            te.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_align_center));
            ki.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_align_right_a));
        });

        MaterialAlertDialogBuilder alert5dialog = new MaterialAlertDialogBuilder(context);
        alert5dialog.setTitle("Tambah #" + (url + 1));
        alert5dialog.setView(promptView);
        alert5dialog.setPositiveButton("Simpan", (dialog, which) -> {
            String textEdit = editText.getText().toString();
            try {
                JSONArray arr = new JSONArray(json);
                // Copies each row one index up, working from the end so nothing is overwritten.
                // With three rows and url 1, index 3 gets row 2 and index 2 gets row 1, freeing
                // index 1. When url equals the length, the loop does not run.
                for (int i = arr.length(); i > url; i--) {
                    arr.put(i, arr.getJSONObject(i - 1));
                }
                JSONObject newData = new JSONObject();
                newData.put("nama", textEdit);
                newData.put("tebal", swho.isChecked());
                newData.put("size", size);
                newData.put("scale", swsize.isChecked());
                newData.put("center", posisi.equals("1"));
                newData.put("space", lin);
                newData.put("kolor", false);
                newData.put("fontb", swbo.isChecked());
                newData.put("wide", swsi.isChecked());
                newData.put("posisi", posisi);
                // Overwrites the freed index; the new row takes the current size and spacing, and
                // kolor is false.
                arr.put(url, newData);
                json = arr.toString();
                sharedPrefManager.saveSPString("spPrn", json);
                adapter.clear();
                loadData();
            } catch (JSONException ignored) {

            }
        });
        alert5dialog.setNegativeButton("Batal", null);
        alert5dialog.show();
    }

    /**
     * Fixes cetak at 310 dp wide regardless of screen. At density 2 that is 620 px, which
     * getAsyncEscPosPrinter and printPrintama then scale to 384 or 576 dots.
     */
    void enol() {
        // Only the width is set; WRAP_CONTENT keeps the height following the rows.
        float scale = context.getResources().getDisplayMetrics().density;
        int dpHeightInPixels = (int) (310 * scale);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                dpHeightInPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
        cetak.setLayoutParams(params);
    }

    /**
     * Writes the given size into every row, persists it, rebuilds the list and updates the label,
     * which shows size - 9.
     */
    void setS(float data) {
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                arr.getJSONObject(i).put("size", data);
            }
            json = arr.toString();
            sharedPrefManager.saveSPString("spPrn", json);
            adapter.clear();
            loadData();
            DecimalFormat f = new DecimalFormat("#.##");
            tLb.setText(f.format(size-9));
        } catch (JSONException ignored) {

        }
    }

    /**
     * Writes the given spacing into every row, persists it, rebuilds the list and updates the
     * label, which shows lin + 6.
     */
    void setL(float data) {
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                arr.getJSONObject(i).put("space", data);
            }
            json = arr.toString();
            sharedPrefManager.saveSPString("spPrn", json);
            adapter.clear();
            loadData();
            DecimalFormat f = new DecimalFormat("#.##");
            tLj.setText(f.format(lin+6));
        } catch (JSONException ignored) {

        }
    }

    /**
     * Menu indexes 0 to 2 pick a built-in font and rebuild the list; the last entry opens
     * FontActivity with the same extra value 5 used for FormatActivity.
     */
    void goFon() {
        String[] c = {"Format 1", "Format 2", "Format 3", "Lainnya"};
        Integer[] im = {R.drawable.ic_font, R.drawable.ic_font, R.drawable.ic_font, R.drawable.ic_cari};
        ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(context, c, im);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle("Pilih Font");
        builder.setAdapter(adapter, (dialog, which) -> {
            if (which == 0 || which == 1 || which == 2) {
                // The menu index itself is stored as the font index, so the menu order has to
                // match however pon is read.
                pon = which;
                ripFon();
            } else {
                Intent i = new Intent(context, FontActivity.class);
                i.putExtra("a", "5");
                startActivity(i);
            }
        });
        builder.show();
    }

    /**
     * Being static, it needs no activity instance; it uses the static adapter and json, so it only
     * works after onCreate has set both.
     */
    public static void ripFon() {
        adapter.clear();
        loadData();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, since each request asks for a single permission. A
        // denial ends the chain, and the callback never runs.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == PERMISSION_BLUETOOTH ||
                    requestCode == PERMISSION_BLUETOOTH_ADMIN ||
                    requestCode == PERMISSION_BLUETOOTH_CONNECT ||
                    requestCode == PERMISSION_BLUETOOTH_SCAN) {
                // A grant goes back into the check, which requests the next missing permission or
                // runs the saved callback.
                checkBluetoothPermissions(onBluetoothPermissionsGranted);
            }
        }
    }

    /**
     * Holds the callback across permission requests, so the chain can finish after the system's
     * replies.
     */
    public OnBluetoothPermissionsGranted onBluetoothPermissionsGranted;

    @FunctionalInterface
    public interface OnBluetoothPermissionsGranted {
        void onPermissionsGranted();
    }

    /**
     * Requests at most one permission per call: below Android 12, BLUETOOTH and then
     * BLUETOOTH_ADMIN; from Android 12, BLUETOOTH_CONNECT and then BLUETOOTH_SCAN. If none is
     * granted on Android 12, CONNECT is granted, then SCAN, then the callback runs.
     */
    public void checkBluetoothPermissions(OnBluetoothPermissionsGranted onBluetoothPermissionsGranted) {
        this.onBluetoothPermissionsGranted = onBluetoothPermissionsGranted;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.BLUETOOTH },
                    PERMISSION_BLUETOOTH
            );
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.BLUETOOTH_ADMIN },
                    PERMISSION_BLUETOOTH_ADMIN
            );
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.BLUETOOTH_CONNECT },
                    PERMISSION_BLUETOOTH_CONNECT
            );
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.BLUETOOTH_SCAN },
                    PERMISSION_BLUETOOTH_SCAN
            );
        } else {
            // Reached only when every permission for this Android version is granted.
            this.onBluetoothPermissionsGranted.onPermissionsGranted();
        }
    }

    /**
     * The printer chosen in the Bluetooth list; null stands for the Default printer entry.
     */
    private BluetoothConnection selectedDevice;

    public void browseBluetoothDevice() {
        // If the library returns null, no dialog is shown and nothing prints.
        final BluetoothConnection[] bluetoothDevicesList = (new BluetoothPrintersConnections()).getList();

        if (bluetoothDevicesList != null) {
            // The list holds one more entry than there are printers, because index 0 is the
            // default entry and printer k is at index k + 1.
            final String[] items = new String[bluetoothDevicesList.length + 1];
            items[0] = "Default printer";
            int i = 0;
            for (BluetoothConnection device : bluetoothDevicesList) {
                items[++i] = device.getDevice().getName();
            }
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
            builder.setTitle("Bluetooth printer selection");
            builder.setItems(items, (dialogInterface, i1) -> {
                // Undoes that shift: entry 0 gives -1 and selects the default, and entry 3 selects
                // printer index 2.
                int index = i1 - 1;
                if (index == -1) {
                    selectedDevice = null;
                } else {
                    selectedDevice = bluetoothDevicesList[index];
                }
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
                ).execute(this.getAsyncEscPosPrinter(selectedDevice));

            });

            AlertDialog alert = builder.create();
            // Only an item choice or the back button closes the list; a tap outside does not.
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        }
    }


    @Override
    protected void onDestroy() {
        try {
            // The receiver is registered only by printUsb and unregisters itself after one reply,
            // so the exception for a receiver that is not registered is expected here.
            unregisterReceiver(usbReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        super.onDestroy();
    }

    /**
     * Waits for the reply to the USB permission request and prints to that device when permission
     * was granted.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // It unregisters itself on the first matching reply, so each printUsb call gets at
                // most one print.
                context.unregisterReceiver(this);
                synchronized (this) {
                    UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A denied request or a missing device ends here without a message.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if(usbManager != null && usbDevice != null){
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
     * Picks the first connected USB printer, registers usbReceiver and asks the system for
     * permission to use it. Printing happens later, in usbReceiver. Without a printer or a USB
     * service, a dialog says none was found.
     */
    public void printUsb() {
        UsbConnection usbConnection = UsbPrintersConnections.selectFirstConnected(this);
        UsbManager usbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
        if (usbConnection != null && usbManager != null) {
            // The intent is limited to this package, so it reaches the receiver registered as not
            // exported. From Android 12 the PendingIntent has to be mutable so the system can add
            // the device and the grant result as extras.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(
                    this,
                    0,
                    new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE  : 0)
            );
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            // The receiver is registered before the request, so it is in place when the reply is
            // broadcast.
            ContextCompat.registerReceiver(context, this.usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED) ;
            usbManager.requestPermission(usbConnection.getDevice(), permissionIntent);
        } else {
            new MaterialAlertDialogBuilder(context)
                    .setTitle("USB Connection")
                    .setMessage("No USB printer found.")
                    .show();
        }
    }

    private void showPrinterList() {
        String packageName = getApplicationContext().getPackageName();
        // Printer selection through Printama runs only when the app's package name matches this
        // id; under any other package this choice does nothing.
        if(packageName.equals("com.talralio.strukpom")){
            int theme = R.color.nav2;
            if(sharedPrefManager.getSpTheme().equals("1")){
                theme = R.color.nav;
            }
            Printama.showPrinterList(this, theme, s -> {
                // The picker reports a text result; any text containing "failed" is shown as a
                // toast, and any other text starts printing.
                if(!s.contains("failed")){
                    printPrintama();
                }else{
                    Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Renders cetak, scales it to paperWidthPx and sends it through Printama with the paper size
     * chosen in showPaperSizeDialog; connection errors are shown as a toast.
     */
    public void printPrintama() {
        int h = cetak.getHeight();
        Bitmap b = Bitmap.createBitmap(cetak.getWidth(), h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        cetak.draw(canvas);
        Bitmap rBitmap = getResizedBitmap(b, paperWidthPx);
        Printama.with(this, this).connect(
                printama -> {
                    printama.setLebar(paperWidthMm,paperColumns,paperWidthPx);
                    printama.printImage(rBitmap);
                    // Two blank lines follow the image, before the connection is closed.
                    printama.addNewLine(2);
                    printama.close();
                },
                errorMessage -> {
                    showToast(errorMessage);
                }
        );
    }

    private void showToast(@NonNull String errorMessage) {
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
    }

    void permisi() {

    }

    /**
     * Binds the view fields from the layout set in onCreate; the RecyclerView is looked up
     * separately in onCreate.
     */
    void initV() {
        adContainerView = findViewById(R.id.ad_view_container);
        lbok = findViewById(R.id.bok);
        lkaret = findViewById(R.id.karet);
        kredit = findViewById(R.id.kredit);
        hapus = findViewById(R.id.hapus);
        ukl = findViewById(R.id.ukl);
        ut = findViewById(R.id.ut);
        uk = findViewById(R.id.uk);
        b_back = findViewById(R.id.back);
        b_print = findViewById(R.id.print);
        b_share = findViewById(R.id.share);
        b_save = findViewById(R.id.save);
        b_lis = findViewById(R.id.lis);
        b_ocr = findViewById(R.id.ocr);
        tLb = findViewById(R.id.tlB);
        tLj = findViewById(R.id.tlj);
        shot = findViewById(R.id.shot);
        cetak = findViewById(R.id.cetak);
        logo = findViewById(R.id.logo);
        onof = findViewById(R.id.onof);
        fs = findViewById(R.id.fs);
        ls = findViewById(R.id.ls);
        tes = findViewById(R.id.tes);
    }
}
