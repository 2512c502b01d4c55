/*
 * Shows a searchable list of receipt print formats and opens the matching print screen for the one
 * the user picks. Regular formats first show a blocking loading dialog, load an interstitial ad,
 * and then navigate from whichever ad callback fires. Three entries take other paths. "PDF" opens
 * a document picker. "Picture" and "Scan + OCR" open the image picker, then the cropper, and the
 * crop result comes back through onActivityResult. The sken flag tells that method which of the
 * two flows started the crop. For OCR, the recognized lines are turned into a JSON array stored in
 * json, which startPrintActivity then attaches for the synthetic positions 100 to 102.
 */
package com.talralio.strukpom;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talralio.strukpom.adapter.ArrayAdapterWithIcon;
import com.talralio.strukpom.adapter.MenuAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StrukActivity extends AppCompatActivity {
    private static final String TAG = "StrukActivity";
    MenuAdapter adapter;
    Context context;
    TextRecognizer recognizer;
    /**
     * Set just before cropping: false from the Picture picker and true from the Scan + OCR picker.
     * onActivityResult reads it to choose between saving the image and running OCR.
     */
    boolean sken = false;
    /**
     * Written by showCustomPrintDialog and sent as the "json" extra only for positions 100, 101
     * and 102. Every other position ignores it.
     */
    String json = "";
    /**
     * Non-cancelable, so the user cannot leave the list while an interstitial is loading. Both
     * load callbacks dismiss it.
     */
    public AlertDialog loading;
    private FrameLayout adContainerView;
    /**
     * Holds the loaded interstitial between load and dismissal. It is cleared when the ad is
     * dismissed, fails to show, or fails to load.
     */
    private InterstitialAd interstitialAd;
    /**
     * Picker for the "Picture" entry. A null URI means the user backed out, so only a toast is
     * shown and sken is untouched.
     */
    ActivityResultLauncher<PickVisualMediaRequest> launcher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
        if (uri == null) {
            Toast.makeText(context, "No image Selected", Toast.LENGTH_SHORT)
                    .show();
        } else {
            sken = false;
            onPhotosReturned(uri);
        }
    });
    /**
     * Same picker as launcher but for "Scan + OCR". The only difference is that it sets sken to
     * true before cropping.
     */
    ActivityResultLauncher<PickVisualMediaRequest> launcher2 = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
        if (uri == null) {
            Toast.makeText(context, "No image Selected", Toast.LENGTH_SHORT)
                    .show();
        } else {
            sken = true;
            onPhotosReturned(uri);
        }
    });
    /**
     * Result of the PDF document picker. The chosen URI is passed as a string in the "path" extra.
     * requireNonNull throws if the result intent carries no URI.
     */
    ActivityResultLauncher<Intent> resFile = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == RESULT_OK) {
            if (result.getData() != null) {
                String pathName = Objects.requireNonNull(result.getData().getData()).toString();
                Intent intent = new Intent(getApplicationContext(), PdfActivity.class);
                intent.putExtra("path", pathName);
                startActivity(intent);
            }
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_struk);

        // Makes the action bar transparent and flat, titles it, and shows the up arrow that
        // onOptionsItemSelected handles.
        Objects.requireNonNull(getSupportActionBar()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Objects.requireNonNull(getSupportActionBar()).setElevation(0);
        Objects.requireNonNull(getSupportActionBar()).setTitle("Struk");
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // Builds the loading dialog once, so onMenuItemSelected can show it repeatedly without
        // re-creating it.
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setMessage("Loading...");
        loading = dialogBuilder.create();

        // Must run before the post below, because loadBanner dereferences adContainerView.
        initV();
        // The launchers, the adapter and the ad load all use context. It must be set before any
        // user interaction can reach them.
        context = this;

        // Iklan
        MobileAds.initialize(this, initializationStatus -> {
        });
        // Posting defers the banner until the container is attached and laid out, rather than
        // building it during onCreate.
        adContainerView.post(this::loadBanner);

        recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);

        // Order matters: the index of each label is the position startPrintActivity and
        // onMenuItemSelected switch on. For example, 11 is Picture, 12 is PDF and 13 is Scan +
        // OCR.
        String[] daftarLayout = {"Format 1", "Format 2 + Font", "Format 3 + Font", "Format 4", "Format 5", "Format 6 + Font", "Format 7", "Format 8", "Custom", "Custom + Barcode", "Custom + Font", "Picture", "PDF", "Scan + OCR"};

        RecyclerView rcv = findViewById(R.id.rcv);
        rcv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MenuAdapter(context, daftarLayout, this::onMenuItemSelected);
        rcv.setAdapter(adapter);

        // Back always finishes this screen, the same as the up arrow.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Builds an anchored adaptive banner sized for a 360 dp width in the current orientation.
     * Clearing the container first keeps a repeated call from stacking banners.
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
     * Maps a list index or a synthetic OCR code to a print activity. For example, 8 (Custom) and
     * 100 both open Print7Activity, 9 and 101 open Print10Activity, and 102 opens Print5Activity.
     * Only the 100-range codes carry json.
     */
    void startPrintActivity(final int posisi) {
        Intent intent;
        if (posisi == 0) {
            intent = new Intent(getApplicationContext(), Print1Activity.class);
        } else if (posisi == 1) {
            intent = new Intent(getApplicationContext(), Print2Activity.class);
        } else if (posisi == 2) {
            intent = new Intent(getApplicationContext(), Print3Activity.class);
        } else if (posisi == 3) {
            intent = new Intent(getApplicationContext(), Print4Activity.class);
        } else if (posisi == 4) {
            intent = new Intent(getApplicationContext(), Print6Activity.class);
        } else if (posisi == 5) {
            intent = new Intent(getApplicationContext(), Print11Activity.class);
        } else if (posisi == 6) {
            intent = new Intent(getApplicationContext(), Print12Activity.class);
        } else if (posisi == 7) {
            intent = new Intent(getApplicationContext(), Print13Activity.class);
        } else if (posisi == 8) {
            intent = new Intent(getApplicationContext(), Print7Activity.class);
        } else if (posisi == 9) {
            intent = new Intent(getApplicationContext(), Print10Activity.class);
        } else if (posisi == 100) {
            intent = new Intent(getApplicationContext(), Print7Activity.class);
            intent.putExtra("json", json);
        } else if (posisi == 101) {
            intent = new Intent(getApplicationContext(), Print10Activity.class);
            intent.putExtra("json", json);
        } else if (posisi == 102) {
            intent = new Intent(getApplicationContext(), Print5Activity.class);
            intent.putExtra("json", json);
        } else {
            intent = new Intent(getApplicationContext(), Print5Activity.class);
        }
        startActivity(intent);
    }

    /**
     * Entries 11 to 13 launch pickers and return early, skipping the ad. Every other value,
     * including 100 to 102 from the OCR dialog, goes through the interstitial before
     * startPrintActivity.
     */
    void onMenuItemSelected(final int position) {
        if (position == 11) {
            launcher.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build());
            return;
        } else if (position == 12) {
            final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("application/pdf");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            resFile.launch(intent);
            return;
        } else if (position == 13) {
            launcher2.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build());
            return;
        }
        // Shown before the asynchronous load so the user sees progress. It blocks repeat taps
        // until a callback dismisses it.
        loading.show();
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(context, "ca-app-pub-0000000000000000/0000000000", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                if (loading.isShowing()) {
                    loading.dismiss();
                }
                // The ad is shown before its content callback is set. Navigation therefore relies
                // on that callback being attached by the time the ad is dismissed or fails.
                StrukActivity.this.interstitialAd = interstitialAd;
                StrukActivity.this.interstitialAd.show(StrukActivity.this);
                StrukActivity.this.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        StrukActivity.this.interstitialAd = null;
                        // The print screen opens only after the user closes the ad, using the
                        // position captured from the original tap.
                        startPrintActivity(position);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        StrukActivity.this.interstitialAd = null;
                        startPrintActivity(position);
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
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                if (loading.isShowing()) {
                    loading.dismiss();
                }
                StrukActivity.this.interstitialAd = null;
                startPrintActivity(position);
            }
        });
    }

    void initV() {
        adContainerView = findViewById(R.id.ad_view_container);
    }

    /**
     * Starts the cropper with this activity as the caller, so its result arrives in
     * onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE. The same color is applied to the
     * border, guidelines and corners.
     */
    private void onPhotosReturned(Uri uri) {
        CropImage.activity(uri)
                .setBorderLineColor(0x702E7D32)
                .setGuidelinesColor(0x702E7D32)
                .setBorderCornerColor(0x702E7D32)
                .start(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only cropper results are handled here. Other request codes are left to the superclass
        // call above.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                // OCR path. The cropped file is decoded, and if decoding yields no bitmap, nothing
                // happens at all.
                if (sken) {
                    final Bitmap bm = BitmapFactory.decodeFile(result.getUri().getPath());
                    if (bm != null) {
                        // Rotation 0 because the cropper has already produced the image in the
                        // orientation to be read.
                        InputImage image = InputImage.fromBitmap(bm, 0);
                        recognizer.process(image).addOnSuccessListener(text -> {
                            // Text that is only whitespace counts as no text, so the user gets a
                            // toast instead of an empty receipt.
                            if (text.getText().trim().isEmpty()) {
                                Toast.makeText(this, "Tidak ada teks...", Toast.LENGTH_SHORT).show();
                            } else {
                                showCustomPrintDialog(text.getText());
                            }
                        }).addOnFailureListener(e -> {
                            Toast.makeText(this, "OCR Gagal...", Toast.LENGTH_SHORT).show();
                        });
                    }
                } else {
                    // Picture path. The crop is re-encoded as PNG into images/image.png under the
                    // cache directory, overwriting any earlier file, and then PrintActivity opens
                    // with no extras.
                    final Bitmap bm = BitmapFactory.decodeFile(result.getUri().getPath());
                    try {
                        File file = new File(getApplicationContext().getCacheDir(), "images");
                        // The return value is not checked, so an already existing folder is fine.
                        file.mkdirs();
                        try (FileOutputStream out = new FileOutputStream(file + "/image.png")) {
                            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                        }
                        startActivity(new Intent(getApplicationContext(), PrintActivity.class));
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Lets the user pick one of three custom layouts for the OCR text. Each text line becomes one
     * JSON object whose "nama" holds the line and whose flags all start false. For example,
     * "TOKO\r\nTotal 5000" becomes two objects, "TOKO" and "Total 5000", at indexes 0 and 1.
     */
    private void showCustomPrintDialog(String hasil) {
        String[] item = new String[]{"Custom",
                "Custom + Barcode",
                "Custom + Font"};
        Integer[] icons = new Integer[]{R.drawable.ic_custom_1,
                R.drawable.ic_custom_1,
                R.drawable.ic_custom_2};
        ArrayAdapterWithIcon adapter4 = new ArrayAdapterWithIcon(context, item, icons);
        MaterialAlertDialogBuilder ad = new MaterialAlertDialogBuilder(context);
        ad.setTitle("Cetak Struk");
        ad.setAdapter(adapter4, (dialog, which) -> {
            try {
                if (which == 0) {
                    JSONArray ja = new JSONArray();
                    int state = 0;
                    // The regex splits on both LF and CRLF. Blank lines in the middle become empty
                    // "nama" entries, while trailing empty lines are dropped by String.split.
                    for (String aku : hasil.split("\\r?\\n")) {
                        JSONObject jo = new JSONObject();
                        jo.put("nama", aku);
                        jo.put("tebal", false);
                        jo.put("scale", false);
                        jo.put("center", false);
                        jo.put("fontb", false);
                        jo.put("wide", false);
                        jo.put("tipe", 1);
                        jo.put("posisi", "0");
                        // state counts up from 0 with each line, so put(state, jo) appends in
                        // reading order.
                        ja.put(state, jo);
                        state++;
                    }
                    json = ja.toString();
                    // Index 0 becomes 100, which onMenuItemSelected passes through the ad flow to
                    // startPrintActivity.
                    onMenuItemSelected(which + 100);
                } else if (which == 1) {
                    JSONArray ja = new JSONArray();
                    int state = 0;
                    for (String aku : hasil.split("\\r?\\n")) {
                        JSONObject jo = new JSONObject();
                        jo.put("nama", aku);
                        jo.put("tebal", false);
                        jo.put("scale", false);
                        jo.put("center", false);
                        jo.put("fontb", false);
                        jo.put("wide", false);
                        jo.put("tipe", 1);
                        jo.put("posisi", "0");
                        ja.put(state, jo);
                        state++;
                    }
                    json = ja.toString();
                    onMenuItemSelected(which + 100);
                } else {
                    // The "Custom + Font" layout uses a different object shape: it adds size 16,
                    // space 0 and kolor, and has no tipe field.
                    JSONArray ja = new JSONArray();
                    int state = 0;
                    for (String aku : hasil.split("\\r?\\n")) {
                        JSONObject jo = new JSONObject();
                        jo.put("nama", aku);
                        jo.put("tebal", false);
                        jo.put("size", (double) 16);
                        jo.put("scale", false);
                        jo.put("center", false);
                        jo.put("space", (double) 0);
                        jo.put("kolor", false);
                        jo.put("fontb", false);
                        jo.put("wide", false);
                        jo.put("posisi", "0");
                        ja.put(state, jo);
                        state++;
                    }
                    json = ja.toString();
                    onMenuItemSelected(which + 100);
                }
            } catch (JSONException ignored) {
            }
        });
        ad.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu that holds the search action configured in onPrepareOptionsMenu.
        getMenuInflater().inflate(R.menu.menu_cari, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each change to the query text is passed to adapter.filter. Submitting is left to the
        // default handling by returning false.
        MenuItem cari = menu.findItem(R.id.caris);
        SearchView searchview = (SearchView) cari.getActionView();
        Objects.requireNonNull(searchview).setQueryHint("Cari...");
        searchview.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.filter(newText);
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow finishes this screen, the same as back.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
