/*
 * Edits a list of text rows kept as a JSON array string, previews them with an optional logo, and
 * prints them over Bluetooth through Printama. Every edit path (the row dialogs, delete and OCR
 * import) works the same way: it rewrites the static json string, saves it under spCus, clears the
 * adapter and calls loadData, which parses json into dj and refills the list. A logo image is
 * picked, cropped, turned to black and white with OpenCV and saved to a fixed file that the
 * preview reloads. The OCR button takes the same pick-and-crop path, but the sken flag sends the
 * crop to ML Kit text recognition instead. Printing runs goMm to set width values, then the
 * printer picker, then printPrintama. A rewarded ad sets sudah, which removes the footer credit
 * from prints.
 */
package com.talralio.strukpom;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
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
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.anggastudio.printama.Printama;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.talralio.strukpom.adapter.ArrayAdapterWithIcon;
import com.talralio.strukpom.adapter.CusAdapter;
import com.talralio.strukpom.model.DataKasir;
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
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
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

public class Print7Activity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * gj is the view drawn into a bitmap as the printed logo. lbok is shown or hidden by taps on
     * lkaret.
     */
    LinearLayout gj, cetak, lbok, lkaret;
    private Activity mActivity;
    private FrameLayout adContainerView;
    ImageView logo;
    /**
     * Current rows as a JSON array string. It is static so the static loadData can parse it. Every
     * edit path replaces it and saves it under spCus, and the back button and back press save it
     * again before finishing.
     */
    static String json;
    ImageButton b_back, b_print, b_save, b_lis, b_ocr;
    MaterialButton hapus;
    Context con;
    LinearLayout shot;
    SwitchCompat onof, jarak, garis, atas_b, lebar_b;
    View batas;
    TextView kredit, l62;
    /**
     * One set of layout params is shared by both logo seek bars. The gravity set by ut therefore
     * survives the width and height set by uk, and the reverse.
     */
    LinearLayout.LayoutParams lpl;
    private SeekBar ut, uk;
    LinearLayout ukl;
    /**
     * Parsed copy of json, replaced on each loadData call. printPrintama iterates it, so a print
     * reflects the last reload, never input still open in a dialog.
     */
    private static List<DataKasir> dj = new ArrayList<>();
    /**
     * Static because loadData is static. It is created in onCreate before the first loadData call,
     * and since loadData only appends, every caller clears it first.
     */
    public static CusAdapter adapter;
    SharedPrefManager sharedPrefManager;
    TextRecognizer recognizer;
    public AlertDialog loading;
    private RewardedAd rewardedAd;
    /**
     * sudah becomes true once the rewarded ad pays out, and from then on prints carry no footer
     * credit. karet tracks whether lbok is currently showing.
     */
    boolean sudah = false, karet = false;
    /**
     * Set by goMm just before the printer picker opens, and read by showPrinterList and
     * printPrintama.
     */
    int pcr, pwd;
    float pmm;
    /**
     * Alignment chosen in the row dialogs: "0" left, "1" center, "2" right. The edit and insert
     * dialogs share this field, so tambah resets it to "0" and edit loads it from the row.
     */
    String posisi = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_print7);

        // Views must be bound before any listener below uses them, so initV runs right after
        // setContentView.
        initV();
        mActivity = this;
        con = this;

        // OpenCV has to be loaded before the logo branch of onActivityResult creates Mat objects.
        OpenCVLoader.initLocal();

        // Non-cancelable dialog shown while a rewarded ad loads. The load callbacks in
        // loadRewardedAd dismiss it.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setCancelable(false);
        builder.setMessage("Memuat iklan...");
        loading = builder.create();

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Posted to the container's queue, so loadBanner runs after onCreate has returned.
        adContainerView.post(this::loadBanner);

        sharedPrefManager = new SharedPrefManager(this);
        // The width setting is reset to 32 on every open, so the first enol call below uses the
        // narrow font size.
        sharedPrefManager.saveSPString("spCar", "32");
        // Rows come from the launching intent's json extra when it is present, otherwise from the
        // last string saved under spCus.
        if (getIntent().hasExtra("json")) {
            json = getIntent().getExtras().getString("json");
        } else {
            json = sharedPrefManager.getSpCus();
        }
        recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);

        // uk goes up to 310, which onStopTrackingTouch treats as full width. ut starts at 0, which
        // means left-aligned.
        uk.setMax(310);
        uk.setProgress(310);
        ut.setProgress(0);
        ut.setOnSeekBarChangeListener(this);
        uk.setOnSeekBarChangeListener(this);
        lpl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Saving before finish keeps the latest rows for the next open, the same as the back-press
        // callback registered below.
        b_back.setOnClickListener(view -> {
            sharedPrefManager.saveSPString("spCus", json);
            finish();
        });

        b_print.setOnClickListener(view -> goMm());

        b_save.setOnClickListener(view -> ayo());

        b_lis.setOnClickListener(view -> {
            Intent i = new Intent(con, FormatActivity.class);
            i.putExtra("a", "7");
            startActivity(i);
        });

        // OCR goes through launcher2, which sets sken. The cropped result is then read as text
        // instead of being saved as the logo.
        b_ocr.setOnClickListener(view -> {
            launcher2.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build());
        });

        hapus.setOnClickListener(this);

        // Divider toggle. When on, batas is shown and kredit gets 10 dp of top padding (20 px at
        // density 2.0); when off, the padding is 0. The adapter is refilled from dj without
        // reparsing json, so the rows redraw with the new garis flag.
        garis.setOnClickListener(view -> {
            boolean c = garis.isChecked();
            final float scale = getResources().getDisplayMetrics().density;
            if (c) {
                batas.setVisibility(View.VISIBLE);
                int pixels = (int) (10 * scale);
                kredit.setPadding(0, pixels, 0, 0);
            } else {
                batas.setVisibility(View.GONE);
                int pixels = (int) (0 * scale);
                kredit.setPadding(0, pixels, 0, 0);
            }

            adapter.clear();
            adapter.setGaris(c);
            adapter.addAll(dj);
        });

        // Must exist before the loadData call near the end of onCreate, which appends into it.
        adapter = new CusAdapter(this);

        RecyclerView.LayoutManager mLayoutManager2 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        RecyclerView rv2 = findViewById(R.id.rcv);
        rv2.setLayoutManager(mLayoutManager2);
        rv2.setItemAnimator(new DefaultItemAnimator());
        rv2.setAdapter(adapter);

        // Tapping a row opens the edit, insert or delete menu for that position. A long press does
        // nothing.
        rv2.addOnItemTouchListener(new RecyclerTouchListener(this,
                rv2, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                goAs(position);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        // Tapping the logo picks a replacement image through launcher, which clears sken so the
        // crop is saved as the logo.
        logo.setOnClickListener(view -> {
            launcher.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build());
        });

        // This is the same fixed file that SaveImage writes. When no logo has been saved yet, the
        // bundled drawable is shown. Caching is off, so a logo rewritten under the same file name
        // is read fresh.
        File imgFile = new File(getExternalFilesDir(null), "/strukpom/logo_5.jpg");
        if (imgFile.exists()) {
            Glide.with(con)
                    .load(imgFile.toString())
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(logo);
        } else {
            Glide.with(con)
                    .load(R.drawable.logo)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(logo);
        }

        // Logo switch. On shows the logo and its size controls and reloads the saved file. Off
        // hides both, and showPrinterList then leaves bmBase null, so no image is printed.
        onof.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                ukl.setVisibility(View.VISIBLE);
                logo.setVisibility(View.VISIBLE);
                File imgFile2 = new File(getExternalFilesDir(null), "/strukpom/logo_5.jpg");
                if (imgFile2.exists()) {
                    Glide.with(con)
                            .load(imgFile2.toString())
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .into(logo);
                } else {
                    Glide.with(con)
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

        // Each tap flips karet and shows or hides lbok to match.
        lkaret.setOnClickListener(view -> {
            if (!karet) {
                lbok.setVisibility(View.VISIBLE);
                karet = true;
            } else {
                lbok.setVisibility(View.GONE);
                karet = false;
            }
        });

        // Width switch: 48 characters with a 48-digit ruler in l62, or 32 with a 32-digit ruler.
        // spCar is saved before the reload, so enol then picks 12 or 18 size units. The adapter is
        // cleared first because loadData only appends.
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

        // First fill of the list, and first sizing of the ruler and credit font.
        loadData();
        enol();

        // Starts the Bluetooth permission chain, which asks for one permission at a time. permisi
        // runs only once nothing is missing.
        checkBluetoothPermissions(() -> {
            permisi();
        });

        // Back press saves json under spCus before finishing, the same as the back button.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                sharedPrefManager.saveSPString("spCus", json);
                finish();
            }
        });
    }

    void permisi(){

    }

    /**
     * Builds an adaptive anchored banner 360 dp wide and places it as the only child of the ad
     * container.
     */
    private void loadBanner() {
        String strAdUnitId = "ca-app-pub-0000000000000000/0000000000";

        AdView adView = new AdView(this);
        adView.setAdUnitId(strAdUnitId);
        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, 360);
        adView.setAdSize(adSize);

        // Clearing first keeps repeated calls from stacking banners in the container.
        adContainerView.removeAllViews();
        adContainerView.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
    }
    /**
     * Saves the current rows as a named format by appending {"nama": name, "data": rows} to the
     * JSON array stored under spDbc2. An empty name only shows a toast. A JSON parse error drops
     * the save without any notice.
     */
    void ayo() {
        View dialogView = LayoutInflater.from(con).inflate(R.layout.dialog_format, null);
        TextInputEditText etN = dialogView.findViewById(R.id.nama);

        new MaterialAlertDialogBuilder(con)
                .setTitle("Format")
                .setView(dialogView)
                .setPositiveButton("Simpan", (dialogInterface, i) -> {
                    String n = etN.getText().toString();
                    if (n.isEmpty()) {
                        Toast.makeText(getApplicationContext(), "Jangan kosong...", Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            // Existing formats are kept and the new entry is appended, so two
                            // saves under the same name produce two entries.
                            JSONArray jar = new JSONArray(sharedPrefManager.getSpDbc2());
                            JSONArray strr = new JSONArray(json);
                            JSONObject jo = new JSONObject();
                            jo.put("nama", n);
                            jo.put("data", strr);
                            jar.put(jo);
                            sharedPrefManager.saveSPString("spDbc2", jar.toString());
                        } catch (JSONException ignored) {

                        }
                    }
                })
                .setNegativeButton("Batal", null)
                .show();
    }


    /**
     * Seek bars take effect only when released, in onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Applies the font from assets to the footer credit and the ruler. Size comes from spCar: "32"
     * gives 18 units and anything else gives 12, multiplied by density. At density 2.0 that is 36
     * px or 24 px, which is why pixel units are passed.
     */
    void enol() {
        final float scale = con.getResources().getDisplayMetrics().density;
        float sizr = sharedPrefManager.getSpCar().equals("32") ? 18 : 12;
        float fs = sizr * scale;

        Typeface typeface2 = Typeface.createFromAsset(
                con.getAssets(), "fonts/struk3.ttf");
        kredit.setTypeface(typeface2);
        kredit.setTextSize(TypedValue.COMPLEX_UNIT_PX, fs);
        l62.setTypeface(typeface2);
        l62.setTextSize(TypedValue.COMPLEX_UNIT_PX, fs);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        // ut sets the logo's alignment: progress 0 is start, 1 is center, and any other value is
        // end.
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
            // Worked example: progress 30 is raised to 50, which at density 2.0 becomes 100 px.
            int g = seekBar.getProgress();
            if (g < 50) {
                g = 50;
            }
            final int pctg = g;

            final float scale = con.getResources().getDisplayMetrics().density;
            int pixels = (int) (pctg * scale);

            // Resize once the logo has been measured, keeping its aspect ratio
            logo.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            // Removed first, so each release resizes the logo once instead of on
                            // every frame.
                            logo.getViewTreeObserver().removeOnPreDrawListener(this);
                            int finalHeight = logo.getMeasuredHeight();
                            int finalWidth = logo.getMeasuredWidth();
                            // Height keeps the measured ratio. With a measured width of 200, a
                            // height of 100 and a 100 px target, r is 0.5 and the new height is
                            // 50.
                            float r = (float) pixels / (float) finalWidth;
                            int newHeight = (int) (finalHeight * r);

                            // At the 310 maximum the width fills the parent, but the height is
                            // still the value computed from the dp target.
                            if (seekBar.getProgress() == 310) {
                                lpl.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            } else {
                                lpl.width = pixels;
                            }
                            lpl.height = newHeight;
                            logo.setLayoutParams(lpl);
                            return true;
                        }
                    });
        }
    }

    /**
     * Loads a rewarded ad only when none is held. On success it dismisses the loading dialog and
     * shows the ad through muncul. On failure it clears the ad, dismisses the dialog and shows a
     * connection toast.
     */
    private void loadRewardedAd() {
        if (rewardedAd == null) {
            RewardedAd.load(this, "ca-app-pub-0000000000000000/0000000000",
                    new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            rewardedAd = null;
                            if (loading.isShowing()) {
                                loading.dismiss();
                            }
                            Toast.makeText(getApplicationContext(), "Cek koneksi internet anda.",
                                    Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onAdLoaded(@NonNull RewardedAd r) {
                            rewardedAd = r;
                            if (loading.isShowing()) {
                                loading.dismiss();
                            }
                            muncul();
                        }
                    });
        }
    }

    /**
     * Shows the held ad. Its reward callback sets sudah and hides kredit and hapus, so both the
     * preview and later prints lose the credit. Dismissal and show failure both clear rewardedAd,
     * so the next request loads a fresh ad.
     */
    void muncul() {
        if (rewardedAd != null) {
            Activity activityContext = mActivity;
            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    // Called when fullscreen content failed to show.
                    rewardedAd = null;
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    rewardedAd = null;

                }
            });
            rewardedAd.show(activityContext, rewardItem -> {
                // Handle the reward.
                sudah = true;
                kredit.setVisibility(View.GONE);
                hapus.setVisibility(View.GONE);
            });
        } else {
            // Reached when no ad is held, for example after a failed load.
            Toast.makeText(getApplicationContext(), "Cek koneksi internet anda.", Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Only hapus is routed here. Confirming shows the loading dialog and then calls
     * loadRewardedAd.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.hapus) {
            new MaterialAlertDialogBuilder(con)
                    .setTitle("Hapus Watermark")
                    .setMessage("Tonton video iklan untuk menghapus watermark ?")
                    .setCancelable(false)
                    .setPositiveButton("Ya", (dialogInterface, i) -> {
                        loading.show();
                        loadRewardedAd();
                    })
                    .setNegativeButton("Tidak", null)
                    .show();
        }
    }


    /**
     * Parses json into dj with Gson and appends every row to the adapter. It never clears the
     * adapter, so each caller clears it first; otherwise rows would appear twice.
     */
    static void loadData() {

        Type type = new TypeToken<List<DataKasir>>() {
        }.getType();
        dj = new Gson().fromJson(json, type);

        adapter.addAll(dj);

    }

    /**
     * Row menu. Choice 0 edits the row, 1 inserts a new row at pos (above), 2 inserts at pos + 1
     * (below), and 3 deletes. The title numbers rows from 1.
     */
    private void goAs(int pos) {

        final String[] opts = {"Edit", "Tambah di atas", "Tambah di bawah", "Hapus"};

        final Integer[] images = {R.drawable.ic_edit, R.drawable.ic_atas, R.drawable.ic_bawah,
                R.drawable.ic_sampah};

        ArrayAdapterWithIcon listadapter = new ArrayAdapterWithIcon(con, opts, images);

        MaterialAlertDialogBuilder adb = new MaterialAlertDialogBuilder(con);
        adb.setTitle("Baris #" + (pos + 1));
        adb.setAdapter(listadapter, (dialog, which) -> {
            if (which == 0) {
                edit(pos);
            } else if (which == 1) {
                tambah(pos);
            } else if (which == 2) {
                tambah(pos + 1);
            } else {
                // Delete works on the JSON string rather than on dj, then saves and reloads so
                // that dj and the adapter follow.
                try {
                    JSONArray i = new JSONArray(json);
                    i.remove(pos);
                    json = i.toString();
                    sharedPrefManager.saveSPString("spCus", json);
                    adapter.clear();
                    loadData();
                } catch (JSONException ignored) {

                }
            }
        });
        adb.show();
    }

    /**
     * Edit dialog for row p, prefilled from json. Saving rewrites the row's fields and keeps any
     * other keys, such as tipe. center is stored as posisi == "1", next to posisi itself. If
     * reading the row fails, no dialog is shown.
     */
    void edit(int p) {
        JSONObject temp;
        View dialogView = null;
        try {
            temp = new JSONArray(json).getJSONObject(p);
            dialogView = LayoutInflater.from(con).inflate(R.layout.dialog_custom, null);
            final TextInputEditText etN = dialogView.findViewById(R.id.text);
            final ImageView ivL = dialogView.findViewById(R.id.posisiL), ivC = dialogView.findViewById(R.id.posisiC), ivR = dialogView.findViewById(R.id.posisiR);
            final SwitchCompat cb1 = dialogView.findViewById(R.id.bold);
            final SwitchCompat cb2 = dialogView.findViewById(R.id.tall);
            final SwitchCompat cb3 = dialogView.findViewById(R.id.wide);
            final SwitchCompat cb4 = dialogView.findViewById(R.id.small);
            posisi = temp.getString("posisi");
            etN.setText(temp.getString("nama"));

            // The icon with the _a suffix marks the current alignment. The click handlers below
            // move the marker and set posisi.
            if (posisi.equals("0")) {
                ivL.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_left_a));
                ivC.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_center));
                ivR.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_right));
            } else if (posisi.equals("1")) {
                ivL.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_left));
                ivC.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_center_a));
                ivR.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_right));
            } else {
                ivL.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_left));
                ivC.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_center));
                ivR.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_right_a));
            }

            cb1.setChecked(temp.getBoolean("tebal"));
            cb2.setChecked(temp.getBoolean("scale"));
            cb3.setChecked(temp.getBoolean("wide"));
            cb4.setChecked(temp.getBoolean("fontb"));

            ivL.setOnClickListener(v -> {
                posisi = "0";
                ivL.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_left_a));
                ivC.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_center));
                ivR.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_right));
            });
            ivC.setOnClickListener(v -> {
                posisi = "1";
                ivL.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_left));
                ivC.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_center_a));
                ivR.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_right));
            });
            ivR.setOnClickListener(v -> {
                posisi = "2";
                ivL.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_left));
                ivC.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_center));
                ivR.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_right_a));
            });

            new MaterialAlertDialogBuilder(con)
                    .setTitle("Edit #" + (p + 1))
                    .setView(dialogView)
                    .setPositiveButton("Simpan", (dialogInterface, i) -> {
                        String n = etN.getText().toString();
                        try {
                            // json is reparsed at save time, so the write applies to the current
                            // rows.
                            JSONArray as = new JSONArray(json);
                            as.getJSONObject(p).put("nama", n);
                            as.getJSONObject(p).put("tebal", cb1.isChecked());
                            as.getJSONObject(p).put("scale", cb2.isChecked());
                            as.getJSONObject(p).put("center", posisi.equals("1"));
                            as.getJSONObject(p).put("fontb", cb4.isChecked());
                            as.getJSONObject(p).put("wide", cb3.isChecked());
                            as.getJSONObject(p).put("posisi", posisi);
                            json = as.toString();
                            sharedPrefManager.saveSPString("spCus", json);
                            adapter.clear();
                            loadData();
                        } catch (JSONException ignored) {

                        }
                    })
                    .setNegativeButton("Batal", null)
                    .show();
        } catch (JSONException ignored) {

        }
    }

    /**
     * Insert dialog. Saving builds a new row with tipe 1, places it at index p and shifts the
     * later rows down. posisi starts at "0" so a previous dialog's choice does not carry over.
     */
    void tambah(int p) {
        View dialogView = LayoutInflater.from(con).inflate(R.layout.dialog_custom, null);
        final TextInputEditText etN = dialogView.findViewById(R.id.text);
        final ImageView ivL = dialogView.findViewById(R.id.posisiL), ivC = dialogView.findViewById(R.id.posisiC), ivR = dialogView.findViewById(R.id.posisiR);
        final SwitchCompat cb1 = dialogView.findViewById(R.id.bold);
        final SwitchCompat cb2 = dialogView.findViewById(R.id.tall);
        final SwitchCompat cb3 = dialogView.findViewById(R.id.wide);
        final SwitchCompat cb4 = dialogView.findViewById(R.id.small);
        posisi = "0";

        ivL.setOnClickListener(v -> {
            posisi = "0";
            ivL.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_left_a));
            ivC.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_center));
            ivR.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_right));
        });
        ivC.setOnClickListener(v -> {
            posisi = "1";
            ivL.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_left));
            ivC.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_center_a));
            ivR.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_right));
        });
        ivR.setOnClickListener(v -> {
            posisi = "2";
            ivL.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_left));
            ivC.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_center));
            ivR.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_align_right_a));
        });

        new MaterialAlertDialogBuilder(con)
                .setTitle("Tambah #" + (p + 1))
                .setView(dialogView)
                .setPositiveButton("Simpan", (dialogInterface, i) -> {
                    final String n = etN.getText().toString();
                    try {
                        JSONArray as = new JSONArray(json);

                        // Shift the following rows down to free position p
                        for (int ii = as.length(); ii > p; ii--) {
                            // Example: with rows [A, B, C] and p = 1, ii = 3 copies C to index 3
                            // and ii = 2 copies B to index 2, giving [A, B, B, C]. put(p, hs) then
                            // yields [A, new, B, C]. When p equals the length, the loop does
                            // nothing and the row is appended.
                            as.put(ii, as.getJSONObject(ii - 1));
                        }

                        JSONObject hs = new JSONObject();
                        hs.put("nama", n);
                        hs.put("tebal", cb1.isChecked());
                        hs.put("scale", cb2.isChecked());
                        hs.put("center", posisi.equals("1"));
                        hs.put("fontb", cb4.isChecked());
                        hs.put("wide", cb3.isChecked());
                        hs.put("tipe", 1);
                        hs.put("posisi", posisi);

                        as.put(p, hs);
                        json = as.toString();
                        sharedPrefManager.saveSPString("spCus", json);
                        adapter.clear();
                        loadData();

                    } catch (JSONException ignored) {

                    }

                })
                .setNegativeButton("Batal", null)
                .show();
    }

    /**
     * Logo picker. Registering in a field initializer happens before the activity starts, which
     * the activity result API requires.
     */
    ActivityResultLauncher<PickVisualMediaRequest> launcher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
            uri -> {
                if (uri == null) {
                    Toast.makeText(con, "No image Selected", Toast.LENGTH_SHORT).show();
                } else {
                    sken = false;
                    onPhotosReturned(uri);
                }
            });
    /**
     * Set by whichever launcher returned an image, right before cropping. onActivityResult reads
     * it to choose OCR or logo handling.
     */
    boolean sken = false;

    /**
     * OCR picker. Same flow as launcher, but it sets sken to true.
     */
    ActivityResultLauncher<PickVisualMediaRequest> launcher2 = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
            uri -> {
                if (uri == null) {
                    Toast.makeText(con, "No image Selected", Toast.LENGTH_SHORT).show();
                } else {
                    sken = true;
                    onPhotosReturned(uri);
                }
            });

    /**
     * Handles only the cropper's request code with RESULT_OK. A cancelled crop or any other result
     * is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult resg = CropImage.getActivityResult(data);
            Uri resultUri;
            if (resultCode == RESULT_OK) {
                resultUri = resg.getUri();
                if (sken) {
                    // Only a crop that decodes is sent to OCR. Rotation 0 is passed, so text is
                    // read as the bitmap stands.
                    Bitmap bitmap = BitmapFactory.decodeFile(resultUri.getPath());
                    if (bitmap != null) {

                        InputImage image = InputImage.fromBitmap(bitmap, 0);

                        recognizer.process(image)
                                .addOnSuccessListener(visionText -> {

                                    // Blank recognized text leaves the current rows unchanged.
                                    if (visionText.getText().trim().isEmpty()) {
                                        Toast.makeText(this, "Tidak ada teks...", Toast.LENGTH_SHORT).show();
                                    } else {
                                        try {
                                            JSONArray m = new JSONArray();
                                            int uu = 0;
                                            // Each recognized line, split on \n or \r\n, becomes a
                                            // plain left-aligned row, and the new list replaces
                                            // all existing rows. Text "A\r\nB" gives two rows.
                                            for (final String l : visionText.getText().split("\\r?\\n")) {
                                                JSONObject jo = new JSONObject();
                                                jo.put("nama", l);
                                                jo.put("tebal", false);
                                                jo.put("scale", false);
                                                jo.put("center", false);
                                                jo.put("fontb", false);
                                                jo.put("wide", false);
                                                jo.put("tipe", 1);
                                                jo.put("posisi", "0");
                                                m.put(uu, jo);
                                                uu++;
                                            }
                                            json = m.toString();
                                            sharedPrefManager.saveSPString("spCus", json);
                                            adapter.clear();
                                            loadData();
                                        } catch (JSONException ignored) {

                                        }
                                    }

                                })
                                .addOnFailureListener(
                                        e ->
                                                Toast.makeText(this, "OCR Gagal...", Toast.LENGTH_SHORT).show());
                    }
                } else {
                    // Logo branch: the crop is converted, thresholded and saved as the new logo
                    // file.
                    Bitmap bitmap = BitmapFactory.decodeFile(resultUri.getPath());

                    Mat mat = new Mat();
                    Utils.bitmapToMat(bitmap, mat);

                    // Turn the logo into black and white with an Otsu threshold
                    Mat grayMat = new Mat();
                    Imgproc.cvtColor(mat, grayMat, Imgproc.COLOR_RGBA2GRAY);

                    Mat blurredImage = new Mat();
                    // With THRESH_OTSU the given threshold of 0 is replaced by one computed from
                    // the histogram, and each pixel becomes 0 or 255.
                    Imgproc.threshold(grayMat, blurredImage, 0, 255, Imgproc.THRESH_OTSU);

                    // Written back into the same bitmap, whose size matches, and then the native
                    // memory of all three Mats is released.
                    Utils.matToBitmap(blurredImage, bitmap);
                    mat.release();
                    grayMat.release();
                    blurredImage.release();
                    SaveImage(bitmap);
                }
            }
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 to strukpom/logo_5.jpg under the app's external
     * files directory, the path that onCreate and the logo switch load from. It then shows the
     * file in logo. Any failure is swallowed and the preview stays as it was.
     */
    private void SaveImage(Bitmap bitmap) {
        File externalFilesDir = getExternalFilesDir(null);
        File file = new File(externalFilesDir, "/strukpom");
        if (!file.exists()) file.mkdirs();

        File file2 = new File(file, "logo_5.jpg");
        // The old file is removed before the same name is written again.
        if (file2.exists()) file2.delete();
        try {
            FileOutputStream fos2 = new FileOutputStream(file2);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos2);
            fos2.flush();
            fos2.close();
            String path = file + "/logo_5.jpg";
            Glide.with(con)
                    .load(path)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(logo);

        } catch (Exception ignored) {
        }
    }

    /**
     * Opens the cropper with fixed border and guideline colors. Its result comes back to
     * onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void onPhotosReturned(Uri urii) {
        CropImage.activity(urii)
                .setBorderLineColor(0x702E7D32)
                .setGuidelinesColor(0x702E7D32)
                .setBorderCornerColor(0x702E7D32)
                .start(this);
    }

    /**
     * Callback run once every Bluetooth permission needed on this API level is granted.
     */
    public interface OnBluetoothPermissionsGranted {
        void onPermissionsGranted();
    }

    /**
     * Request codes, one for each permission in the chain, matched in onRequestPermissionsResult.
     */
    public static final int PERMISSION_BLUETOOTH = 1, PERMISSION_BLUETOOTH_ADMIN = 2, PERMISSION_BLUETOOTH_CONNECT = 3, PERMISSION_BLUETOOTH_SCAN = 4;
    public OnBluetoothPermissionsGranted onBluetoothPermissionsGranted;

    /**
     * A grant for any of the four codes re-runs the chain, which either asks for the next missing
     * permission or calls the listener. A denial or an empty result stops the chain, so the
     * listener is not called.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case PERMISSION_BLUETOOTH:
                case PERMISSION_BLUETOOTH_ADMIN:
                case PERMISSION_BLUETOOTH_CONNECT:
                case PERMISSION_BLUETOOTH_SCAN:
                    checkBluetoothPermissions(onBluetoothPermissionsGranted);
                    break;
            }
        }
    }

    /**
     * Asks for at most one permission per call. Below API 31 the order is BLUETOOTH then
     * BLUETOOTH_ADMIN; from API 31 it is BLUETOOTH_CONNECT then BLUETOOTH_SCAN. When nothing is
     * missing, it calls the listener at once. The listener is kept in a field so the re-run from
     * onRequestPermissionsResult can reach it.
     */
    public void checkBluetoothPermissions(OnBluetoothPermissionsGranted listener) {
        this.onBluetoothPermissionsGranted = listener;
        if (Build.VERSION.SDK_INT < 31 /* Build.VERSION_CODES.S */
                && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH}, PERMISSION_BLUETOOTH);
        } else if (Build.VERSION.SDK_INT < 31
                && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_ADMIN}, PERMISSION_BLUETOOTH_ADMIN);
        } else if (Build.VERSION.SDK_INT >= 31
                && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, PERMISSION_BLUETOOTH_CONNECT);
        } else if (Build.VERSION.SDK_INT >= 31
                && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN}, PERMISSION_BLUETOOTH_SCAN);
        } else {
            this.onBluetoothPermissionsGranted.onPermissionsGranted();
        }
    }

    /**
     * Opens Printama's printer picker only when the package name matches, with its color taken
     * from spTheme ("1" picks nav, otherwise nav2). A result containing "failed" is shown as a
     * toast; any other result starts printing.
     */
    private void showPrinterList() {
        if (getApplicationContext().getPackageName().equals("com.talralio.strukpom")) {
            int theme = R.color.nav2;
            if (sharedPrefManager.getSpTheme().equals("1")) {
                theme = R.color.nav;
            }
            Printama.showPrinterList(this,
                        theme, s -> {
                            if (!s.contains("failed")) {
                                Bitmap bmBase = null;
                                if (onof.isChecked()) {
                                    // The logo image is gj drawn onto an ARGB bitmap of its
                                    // current size, then scaled to pwd. gj must already be laid
                                    // out, since createBitmap rejects a zero width or height.
                                    int h = gj.getHeight();
                                    Bitmap bitmap = Bitmap.createBitmap(gj.getWidth(), h, Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(bitmap);
                                    gj.draw(canvas);

                                    Bitmap decodedByte = bitmap;
                                    bmBase = getResizedBitmap(decodedByte, pwd);
                                }
                                printPrintama(bmBase);

                            } else {
                                Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
                            }
                        }
            );
        }
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Connects and sends one print job in this order: width values from goMm, the logo before the
     * rows unless atas_b is checked, each row of dj, the logo after the rows if atas_b is checked,
     * the footer, then close. Connection errors go to showToast.
     */
    public void printPrintama(Bitmap bmBase) {
        Printama.with(this, this).connect(printer -> {
                    printer.setLebar(pmm, pcr, pwd);

                    if (!atas_b.isChecked()) {
                        if (bmBase != null) {
                            printer.printImage(bmBase);
                        }
                    }
                    printer.normalText();
                    // The jarak switch sets a line spacing of 29 for the whole job.
                    if (jarak.isChecked()) {
                        printer.setLineSpacing(29);

                    }

                    printer.setFontb(false);

                    // Each row's style is chosen by priority: wide+tall+bold, wide+tall,
                    // wide+bold, wide, tall with or without bold, bold, and otherwise normal. Tall
                    // comes from the scale field and bold from tebal; font B is set separately for
                    // every row.
                    for (final DataKasir s : dj) {
                        printer.setFontb(s.getFontb());
                        if (s.getWide() && s.getScale() && s.getTebal()) {
                            printer.setWideTallBold();
                        } else if (s.getWide() && s.getScale()) {
                            printer.setWideTall();
                        } else if (s.getWide() && s.getTebal()) {
                            printer.setWideBold();
                        } else if (s.getWide()) {
                            printer.setWide();
                        } else if (s.getScale()) {
                            if (s.getTebal()) {
                                printer.setTallBold();
                            } else {
                                printer.setTall();
                            }
                        } else if (s.getTebal()) {
                            printer.setBold();
                        } else {
                            printer.normalText();

                        }
                        // -1 centers the line, -2 aligns it right
                        if (s.getPosisi().equals("1")) {
                            printer.printText(-1, s.getNama() + "\n");
                        } else if (s.getPosisi().equals("2")) {
                            printer.printText(-2, s.getNama() + "\n");
                        } else {
                            printer.printText(s.getNama() + "\n");
                        }

                    }

                    // Reset so the trailing logo and the footer are not printed in the last row's
                    // style.
                    printer.setFontb(false);
                    printer.normalText();
                    if (atas_b.isChecked()) {
                        if (bmBase != null) {
                            printer.printImage(bmBase);
                        }
                    }

                    // Without the ad reward, a centered credit line and blank lines end the print;
                    // after the reward, only two line feeds do.
                    if (!sudah) {
                        printer.printText(-1, "*POWERED BY SAMPLE STUDIO*\n\n\n");
                    } else {
                        printer.printText("\n\n");
                    }
                    printer.close();
                },
                this::showToast);
    }

    /**
     * Scales to newWidth with filtering and keeps the aspect ratio. Example: 720x1000 scaled to
     * 384 uses a factor of 0.533 and gives a height of 533 after truncation.
     */
    public Bitmap getResizedBitmap(Bitmap bitmap, int newWidth) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        height = (int) (height * scaleWidth);
        width = newWidth;
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Binds every view field. It must run after setContentView and before any listener is
     * attached.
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
        jarak = findViewById(R.id.jarak);
        kredit = findViewById(R.id.kredit);
        hapus = findViewById(R.id.hapus);
        batas = findViewById(R.id.batas);
        garis = findViewById(R.id.garis);
        gj = findViewById(R.id.gj);
        atas_b = findViewById(R.id.atas_b);
        lbok = findViewById(R.id.bok);
        lkaret = findViewById(R.id.karet);
        lebar_b = findViewById(R.id.lebar_b);
    }

    /**
     * Picks print width values from the wide switch: 72F, 48 and 576 when checked, otherwise 48F,
     * 32 and 384. pcr matches the 32 or 48 digits of the ruler, and pwd is the pixel width the
     * logo snapshot is scaled to. The values must be set before showPrinterList, which reads pwd.
     */
    private void goMm() {
        if (lebar_b.isChecked()) {
            pmm = 72F;
            pcr = 48;
            pwd = 576;
        } else {
            pmm = 48F;
            pcr = 32;
            pwd = 384;
        }
        showPrinterList();
    }

}
