/*
 * Builds an editable fuel-station receipt on screen, keeps its layout settings between visits, and
 * outputs the receipt as a shared or saved PNG, a system print job, or raw ESC/POS image data sent
 * over Bluetooth, TCP or USB. onCreate looks up the views, restores settings from the JSON array
 * behind SharedPrefManager, fills the transaction fields from Intent extras and wires every
 * listener. Back navigation writes the settings to that same JSON array. Every output path first
 * calls hilang so no field holds focus, and then draws either the shot or the cetak layout into an
 * ARGB bitmap. Thermal printing converts the cetak bitmap to one bit per dot, and the paper-size
 * dialog must set the width fields before any of that runs. A rewarded ad hides the kredit and
 * hapus views.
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
 * The activity is its own seek bar listener, where only onStopTrackingTouch does work, and its own
 * click listener, which is attached to the hapus button only.
 */
public class Print1Activity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private FrameLayout adContainerView;
    private RewardedAd rewardedAd;
    /**
     * Chosen in browseBluetoothDevice and set back to null when the first list entry, "Default
     * printer", is picked. That null is then passed on as the connection.
     */
    private BluetoothConnection selectedDevice;
    /**
     * Action of the broadcast that the USB permission PendingIntent sends back. The same string is
     * used to build the PendingIntent in printUsb and to test incoming broadcasts in usbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Printable width, characters per row and dots per row. These stay unset until
     * showPaperSizeDialog assigns them, and every ESC/POS and Printama path reads them.
     */
    float paperWidthMm;
    int printCharsPerRow, printWidthDots;
    /**
     * karet tracks whether lbok is shown. sudah is set once an ad reward is earned. tengah mirrors
     * center_b and is saved under "tengah".
     */
    boolean karet = false, sudah = false, tengah;
    /**
     * sLogo is the base name of the logo file under the app's external files directory in
     * strukpom/. The s-prefixed strings hold the raw Intent extras.
     */
    String sLogo = "logo_1", sNo, sWaktu, sJenis, sHarga, sBeli, sLiter, sPlat;
    /**
     * Logo width in dp. 310 matches the seek bar maximum and means full width (MATCH_PARENT).
     * onStopTrackingTouch never lets it go below 50.
     */
    int esek = 310;
    LinearLayout nopol, tukang, shot, badag, badag2, lpompa;
    SwitchCompat logo_b, operator_b, nopol_b, tebal_b, center_b;
    /**
     * One LayoutParams object shared by every logo resize and every alignment change, so its
     * width, height and gravity carry over between those updates.
     */
    LinearLayout.LayoutParams lpl;
    LinearLayout cetak, lkaret, lbok;
    ImageView logo;
    ImageButton b_back, b_print, b_share, b_save, b_store;
    TextView kredit, line6Label, dotLabel1, dotLabel2, dotLabel3;
    SeekBar logoSizeBar;
    public static EditText tPom, tAlamat;
    public static EditText b5;
    EditText tWaktu, tJenis, tHarga, tBeli, tLiter, tPlat;
    EditText line0Input, line1Input, line2Input, line3Input, line4Input, line5Input, line6Input, b1Input, b3Input, ePompa, eSelang, eStruk, eOperator;
    MaterialButton hapus;
    /**
     * Non-cancelable "loading ads" dialog. onClick shows it, and the rewarded ad callbacks dismiss
     * it whether the load works or fails.
     */
    public AlertDialog loading;
    SharedPrefManager sharedPrefManager;
    Context con;
    private Activity mActivity;
    /**
     * Request codes for checkBluetoothPermissions. Each code stands for a single permission, and
     * onRequestPermissionsResult accepts any of the four as a reason to go on to the next check.
     */
    public static final int PERMISSION_BLUETOOTH = 1;
    public static final int PERMISSION_BLUETOOTH_ADMIN = 2;
    public static final int PERMISSION_BLUETOOTH_CONNECT = 3;
    public static final int PERMISSION_BLUETOOTH_SCAN = 4;
    /**
     * Callback run by checkBluetoothPermissions once every Bluetooth permission needed for the
     * running API level is held.
     */
    public interface OnBluetoothPermissionsGranted {
        void onPermissionsGranted();
    }
    /**
     * Kept in a field so onRequestPermissionsResult can pass the same callback back into
     * checkBluetoothPermissions after each grant.
     */
    public OnBluetoothPermissionsGranted onBluetoothPermissionsGranted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enable edge-to-edge
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_print1);
        // initV must run right after setContentView and before anything below, because every
        // listener and every restored setting uses the view fields it fills in.
        initV();
        mActivity = Print1Activity.this;
        con = this;
        // OpenCV has to be loaded before onActivityResult builds Mat objects to binarise a cropped
        // logo.
        OpenCVLoader.initLocal();
        // The dialog is built once here and reused for every rewarded ad request. Because it is
        // not cancelable, only the ad load callbacks close it.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(con);
        builder.setCancelable(false);
        builder.setMessage("Memuat iklan...");
        loading = builder.create();

        MobileAds.initialize(this, (InitializationStatus initializationStatus) -> {
        });
        // Posting defers loadBanner until the container has been attached and laid out, after the
        // current pass of onCreate.
        adContainerView.post(this::loadBanner);

        sharedPrefManager = new SharedPrefManager(this);

        // Writes the current layout settings into the first object of the stored JSON array and
        // then closes the activity. The keys match the ones restored below and the ones in the
        // back-press callback, so all three places must be changed together.
        b_back.setOnClickListener(view -> {
            try {
                JSONArray spSet;
                // getSpSet must return a JSON array with at least one object. Otherwise a
                // JSONException skips every save, but finish still runs.
                spSet = new JSONArray(sharedPrefManager.getSpSet());
                spSet.getJSONObject(0).put("logo_r", logo_b.isChecked());
                spSet.getJSONObject(0).put("logo", esek);
                spSet.getJSONObject(0).put("title", tPom.getText().toString());
                spSet.getJSONObject(0).put("subtitle", tAlamat.getText().toString());
                spSet.getJSONObject(0).put("pompa", ePompa.getText().toString());
                spSet.getJSONObject(0).put("selang", eSelang.getText().toString());
                spSet.getJSONObject(0).put("operator_r", operator_b.isChecked());
                spSet.getJSONObject(0).put("operator", eOperator.getText().toString());
                spSet.getJSONObject(0).put("nopol_r", nopol_b.isChecked());
                spSet.getJSONObject(0).put("footer", b5.getText().toString());
                spSet.getJSONObject(0).put("tengah", tengah);
                spSet.getJSONObject(0).put("tebal", tebal_b.isChecked());
                sharedPrefManager.saveSPString("spSet", spSet.toString());
            } catch (JSONException ignored) {
            }
            finish();
        });

        // Each output button calls hilang first so that no field holds focus when the layout is
        // drawn into a bitmap.
        b_print.setOnClickListener(view -> {
            hilang();
            showPrintMethodDialog();
        });

        b_share.setOnClickListener(view -> {
            hilang();
            cnv();
        });

        b_save.setOnClickListener(view -> {
            hilang();
            simpanImage();
        });

        // Opens DbpActivity with extra "a" set to "1" and leaves this activity on the back stack.
        b_store.setOnClickListener(view -> {
            Intent i = new Intent(con, DbpActivity.class);
            i.putExtra("a", "1");
            startActivity(i);
        });

        // A maximum of 310 lines up with the full-width value of esek, so dragging all the way
        // right gives a MATCH_PARENT logo.
        logoSizeBar.setMax(310);
        logoSizeBar.setOnSeekBarChangeListener(this);

        lpl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        hapus.setOnClickListener(this);

        // Restores the saved settings. getBoolean, getInt and getString throw JSONException when a
        // key is missing, so the first missing key skips every restore step after it and those
        // views keep their layout defaults.
        try {
            JSONObject spSet = new JSONArray(sharedPrefManager.getSpSet()).getJSONObject(0);

            logo_b.setChecked(spSet.getBoolean("logo_r"));
            operator_b.setChecked(spSet.getBoolean("operator_r"));
            nopol_b.setChecked(spSet.getBoolean("nopol_r"));
            tebal_b.setChecked(spSet.getBoolean("tebal"));
            esek = spSet.getInt("logo");
            logoSizeBar.setProgress(spSet.getInt("logo"));

            // Converts the stored dp width to pixels. For example, esek 200 at density 2.0 gives
            // 400 px. The value 310 skips the conversion and uses MATCH_PARENT.
            float density = con.getResources().getDisplayMetrics().density;
            float esekfloat = (esek * density);
            int bc = (int) esekfloat;
            if (esek == 310) {
                lpl.width = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                lpl.width = bc;
            }
            lpl.gravity = Gravity.CENTER_HORIZONTAL;
            logo.setLayoutParams(lpl);

            // The saved "tebal" flag picks the bold or the regular receipt font from assets for
            // every text view on the receipt.
            if (spSet.getBoolean("tebal")) {
                Typeface tbold = Typeface.createFromAsset(this.getAssets(),"fonts/struk4bold.ttf");
                applyTypeface(tbold);
            } else {
                Typeface t = Typeface.createFromAsset(this.getAssets(),"fonts/struk4.ttf");
                applyTypeface(t);
            }

            if (spSet.getBoolean("nopol_r")) {
                nopol.setVisibility(View.VISIBLE);
            } else {
                nopol.setVisibility(View.GONE);
            }

            if (spSet.getBoolean("operator_r")) {
                tukang.setVisibility(View.VISIBLE);
            } else {
                tukang.setVisibility(View.GONE);
            }

            // When the logo is enabled, a saved custom logo file takes priority, and the bundled
            // drawable is the fallback.
            if (spSet.getBoolean("logo_r")) {
                logoSizeBar.setVisibility(View.VISIBLE);
                logo.setVisibility(View.VISIBLE);
                File logop = new File(getExternalFilesDir(null), "/strukpom/" + sLogo + ".jpg");
                if (logop.exists()) {
                    // Disk and memory caches are both skipped, so a logo file replaced under the
                    // same name is read fresh every time.
                    Glide.with(con)
                            .load(logop.toString())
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
                logoSizeBar.setVisibility(View.GONE);
                logo.setVisibility(View.GONE);
            }

            // Stored header, footer, pump, hose and operator texts are restored here. Intent
            // extras further down may overwrite pump, hose and operator.
            b5.setText(spSet.getString("footer"));
            tPom.setText(spSet.getString("title"));
            tAlamat.setText(spSet.getString("subtitle"));
            ePompa.setText(spSet.getString("pompa"));
            eSelang.setText(spSet.getString("selang"));
            eOperator.setText(spSet.getString("operator"));
            // tengah must be set before center_b.setChecked fires its listener, which sets it
            // again. The gravity of the title, address, footer and logo follows the flag.
            tengah = spSet.getBoolean("tengah");
            if (spSet.getBoolean("tengah")) {
                tPom.setGravity(Gravity.CENTER_HORIZONTAL);
                tAlamat.setGravity(Gravity.CENTER_HORIZONTAL);
                b5.setGravity(Gravity.CENTER_HORIZONTAL);
                lpl.gravity = Gravity.CENTER_HORIZONTAL;
                logo.setLayoutParams(lpl);
                center_b.setChecked(true);
            } else {
                tPom.setGravity(Gravity.START);
                tAlamat.setGravity(Gravity.START);
                b5.setGravity(Gravity.START);
                lpl.gravity = Gravity.START;
                logo.setLayoutParams(lpl);
                center_b.setChecked(false);
            }

        } catch (JSONException ignored) {
        }

        // Each click flips karet and shows or hides lbok to match.
        lkaret.setOnClickListener(view -> {

            if (!karet) {
                lbok.setVisibility(View.VISIBLE);
                karet = true;
            } else {
                lbok.setVisibility(View.GONE);
                karet = false;
            }
        });

        // Same logo loading as in the restore block, run live when the switch changes. Hiding the
        // logo also hides its size bar.
        logo_b.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                logoSizeBar.setVisibility(View.VISIBLE);
                logo.setVisibility(View.VISIBLE);
                File logop = new File(getExternalFilesDir(null), "/strukpom/" + sLogo + ".jpg");
                if (logop.exists()) {
                    Glide.with(con)
                            .load(logop.toString())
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
                logoSizeBar.setVisibility(View.GONE);
                logo.setVisibility(View.GONE);
            }
        });

        operator_b.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                tukang.setVisibility(View.VISIBLE);
            } else {
                tukang.setVisibility(View.GONE);
            }
        });

        nopol_b.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                nopol.setVisibility(View.VISIBLE);
            } else {
                nopol.setVisibility(View.GONE);
            }
        });

        // Loads the font from assets again on every toggle and applies it to all receipt text
        // views through applyTypeface.
        tebal_b.setOnCheckedChangeListener((compoundButton, ischecked) -> {
            if (ischecked) {
                Typeface bA = Typeface.createFromAsset(this.getAssets(),"fonts/struk4bold.ttf");
                applyTypeface(bA);
            } else {
                Typeface bA = Typeface.createFromAsset(this.getAssets(),"fonts/struk4.ttf");
                applyTypeface(bA);
            }
        });

        // Keeps tengah in step with the switch so that back navigation saves the alignment the
        // user sees.
        center_b.setOnCheckedChangeListener((compoundButton, ischecked) -> {
            if (ischecked) {
                tengah = true;
                tPom.setGravity(Gravity.CENTER_HORIZONTAL);
                tAlamat.setGravity(Gravity.CENTER_HORIZONTAL);
                b5.setGravity(Gravity.CENTER_HORIZONTAL);
                lpl.gravity = Gravity.CENTER_HORIZONTAL;
                logo.setLayoutParams(lpl);
            } else {
                tengah = false;
                tPom.setGravity(Gravity.START);
                tAlamat.setGravity(Gravity.START);
                b5.setGravity(Gravity.START);
                lpl.gravity = Gravity.START;
                logo.setLayoutParams(lpl);
            }
        });

        // Tapping the logo starts the image-only system picker. Its result goes through launcher,
        // then the cropper, then onActivityResult.
        logo.setOnClickListener(view -> {
            launcher.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build());
        });

        // Every editable field repeats this pattern: hilang makes all fields non-focusable, and
        // then only the touched one is made focusable again. Returning false lets the EditText
        // handle the touch itself and take focus.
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
        ePompa.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        eSelang.setOnTouchListener((view, motionEvent) -> {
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
        b5.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        line0Input.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        line1Input.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        line2Input.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        line3Input.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        line4Input.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        line5Input.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        line6Input.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        b1Input.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        b3Input.setOnTouchListener((view, motionEvent) -> {
            hilang();
            view.setFocusableInTouchMode(true);
            return false;
        });
        // Tapping outside the fields clears focus from all of them.
        shot.setOnClickListener(view -> hilang());

        // The "waktu" extra is the signal that a transaction was passed in. Its presence alone
        // decides whether the other extras are read, and each of those is used without a null
        // check.
        if (getIntent().hasExtra("waktu")) {
            Bundle extras = getIntent().getExtras();
            sNo = extras.getString("no");
            sWaktu = extras.getString("waktu");
            sJenis = extras.getString("jenis");
            sHarga = extras.getString("harga");
            sBeli = extras.getString("beli");
            sLiter = extras.getString("liter");
            sPlat = extras.getString("plat");
            // Pads single-digit days that follow a space, then swaps /month/ for an Indonesian
            // month name. For example, " 5/3/2024" becomes " 05/3/2024" and then " 05 Maret 2024".
            // "/10/" is unaffected by the "/1/" step because the 1 is followed by 0, not by a
            // slash.
            tWaktu.setText(sWaktu.replace(" 1/", " 01/").replace(" 2/", " 02/").replace(" 3/", " 03/").replace(" 4/", " 04/").replace(" 5/", " 05/").replace(" 6/", " 06/").replace(" 7/", " 07/").replace(" 8/", " 08/").replace(" 9/", " 09/").replace("/1/", " Januari ").replace("/2/", " Februari ").replace("/3/", " Maret ").replace("/4/", " April ").replace("/5/", " Mei ").replace("/6/", " Juni ").replace("/7/", " Juli ").replace("/8/", " Agustus ").replace("/9/", " September ").replace("/10/", " Oktober ").replace("/11/", " November ").replace("/12/", " Desember "));

            eStruk.setText(sNo);
            tJenis.setText(sJenis);
            // Price and purchase amount are formatted with dot grouping through rupiah. Liter is
            // shown as it was given.
            tHarga.setText(rupiah(sHarga));
            tBeli.setText(rupiah(sBeli));
            tLiter.setText(extras.getString("liter"));
            tPlat.setText(sPlat);
            // These extras replace the pump, hose and operator values restored from settings just
            // above.
            ePompa.setText(extras.getString("pompa"));
            eSelang.setText(extras.getString("selang"));
            eOperator.setText(extras.getString("operator"));
        }

        // Sizes and spacing are set in code after the text and visibility are final, so the
        // on-screen receipt matches what gets captured.
        enol();

        // Starts the Bluetooth permission request chain when the activity opens. The callback
        // passed in has an empty body, so a full grant has no further effect here.
        checkBluetoothPermissions(this::permisi);
        // Save the settings and close on system back
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // Same save and finish as b_back. The stored keys must be kept identical in both
            // places.
            @Override
            public void handleOnBackPressed() {
                try {
                    JSONArray spSet;
                    spSet = new JSONArray(sharedPrefManager.getSpSet());
                    spSet.getJSONObject(0).put("logo_r", logo_b.isChecked());
                    spSet.getJSONObject(0).put("logo", esek);
                    spSet.getJSONObject(0).put("title", tPom.getText().toString());
                    spSet.getJSONObject(0).put("subtitle", tAlamat.getText().toString());
                    spSet.getJSONObject(0).put("pompa", ePompa.getText().toString());
                    spSet.getJSONObject(0).put("selang", eSelang.getText().toString());
                    spSet.getJSONObject(0).put("operator_r", operator_b.isChecked());
                    spSet.getJSONObject(0).put("operator", eOperator.getText().toString());
                    spSet.getJSONObject(0).put("nopol_r", nopol_b.isChecked());
                    spSet.getJSONObject(0).put("footer", b5.getText().toString());
                    spSet.getJSONObject(0).put("tengah", tengah);
                    spSet.getJSONObject(0).put("tebal", tebal_b.isChecked());
                    sharedPrefManager.saveSPString("spSet", spSet.toString());
                } catch (JSONException ignored) {
                }
                finish();
            }
        });
    }

    /**
     * Builds a banner AdView, sizes it with an anchored adaptive size 360 dp wide for the current
     * orientation, and puts it in the ad container.
     */
    private void loadBanner() {
        AdView adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, 360));

        // Removing earlier children means the container never holds more than one banner.
        adContainerView.removeAllViews();
        adContainerView.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
    }

    /**
     * Width changes wait until the drag ends, so intermediate progress values are ignored.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Commits the dragged width to esek, which back navigation saves, and resizes the logo to keep
     * its aspect ratio.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The lower bound of 50 dp stops the logo from shrinking to nothing. The seek bar can
        // still show a smaller value.
        esek = seekBar.getProgress();
        if (esek < 50) {
            esek = 50;
        }
        // Converts dp to pixels. For example, esek 150 at density 2.0 gives 300 px.
        float density = con.getResources().getDisplayMetrics().density;
        int dpWidthInPx = (int) (esek * density);

        // The height is computed just before the next draw, once the logo has a measured size,
        // rather than at once.
        logo.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        // A one-shot listener that removes itself first. Without this, it would
                        // run again on every frame and keep resizing.
                        logo.getViewTreeObserver().removeOnPreDrawListener(this);
                        int o = logo.getMeasuredHeight();
                        int u = logo.getMeasuredWidth();
                        // Scales the current height by the width ratio. With a measured 400x200 px
                        // logo and a 300 px target: 200 * (300 / 400) = 150 px.
                        int pg = (int) (o * (dpWidthInPx / (float) u));
                        // This reads the raw seek bar progress, so only the exact maximum, 310,
                        // gives MATCH_PARENT. The height is still the one computed from
                        // dpWidthInPx.
                        if (seekBar.getProgress() == 310) {
                            lpl.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        } else {
                            lpl.width = dpWidthInPx;
                        }
                        lpl.height = pg;

                        logo.setLayoutParams(lpl);
                        return true;
                    }
                }
        );
    }

    /**
     * Turns a numeric string into an Indonesian-style amount with no currency symbol. A null
     * string or non-numeric text throws from Double.parseDouble.
     */
    String rupiah(String rp) {
        double nilai = Double.parseDouble(rp);

        // The pattern comes from the default locale's currency format, and only its symbols are
        // replaced below.
        DecimalFormat currencyFormat = (DecimalFormat) DecimalFormat.getCurrencyInstance();

        DecimalFormatSymbols formatRp = new DecimalFormatSymbols();
        // An empty currency symbol, ',' for decimals and '.' for grouping. For example, 1234567
        // formats as "1.234.567,00".
        formatRp.setCurrencySymbol("");
        formatRp.setMonetaryDecimalSeparator(',');
        formatRp.setGroupingSeparator('.');
        currencyFormat.setDecimalFormatSymbols(formatRp);

        // Drops a trailing ",00" only. "15000" gives "15.000", while a value with cents, such as
        // 1500.5, keeps "1.500,50".
        return currencyFormat.format(nilai).replaceAll(",00$", "");
    }

    /**
     * Makes every editable receipt field non-focusable, which also takes focus and the cursor from
     * whichever field had them. The touch listeners in onCreate turn focus back on for one field
     * at a time.
     */
    void hilang() {
        tPom.setFocusable(false);
        tAlamat.setFocusable(false);
        tWaktu.setFocusable(false);
        tJenis.setFocusable(false);
        tHarga.setFocusable(false);
        tBeli.setFocusable(false);
        tLiter.setFocusable(false);
        tPlat.setFocusable(false);

        b5.setFocusable(false);
        line0Input.setFocusable(false);
        line1Input.setFocusable(false);
        line2Input.setFocusable(false);
        line3Input.setFocusable(false);
        line4Input.setFocusable(false);
        line5Input.setFocusable(false);
        line6Input.setFocusable(false);
        b1Input.setFocusable(false);
        b3Input.setFocusable(false);
        ePompa.setFocusable(false);
        eSelang.setFocusable(false);
        eStruk.setFocusable(false);
        eOperator.setFocusable(false);
    }

    /**
     * Requests a rewarded ad only when none is held. The callbacks close the loading dialog in
     * both the success and the failure case.
     */
    private void loadRewardedAd() {
        if (rewardedAd == null) {

            RewardedAd.load(this, "ca-app-pub-0000000000000000/0000000000",
                    new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // A failed load leaves no ad, so the next request can try again.
                            rewardedAd = null;
                            if (loading.isShowing()) {
                                loading.dismiss();
                            }
                            Toast.makeText(getApplicationContext(), "Cek koneksi internet anda.", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onAdLoaded(RewardedAd ad) {
                            rewardedAd = ad;
                            if (loading.isShowing()) {
                                loading.dismiss();
                            }

                            // The ad is shown as soon as it has loaded, so one "Ya" click runs a
                            // single load-then-show sequence.
                            muncul();
                        }
                    });
        }
    }

    /**
     * Shows the held rewarded ad. The reward callback is the only place where the watermark views
     * are hidden.
     */
    void muncul() {
        if (rewardedAd != null) {
            Activity activityContext = mActivity;
            // Both the dismissal and the show-failure callbacks set the field to null, so a used
            // ad is never shown twice and loadRewardedAd can load a new one.
            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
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
            rewardedAd.show(activityContext, rewardItem -> {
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
     * Only the hapus button is routed here. A confirmation dialog comes before the ad load, and
     * "Tidak" just closes it.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.hapus) {

            MaterialAlertDialogBuilder builderh = new MaterialAlertDialogBuilder(con);
            builderh.setTitle("Hapus Watermark")
                    .setMessage("Tonton video iklan untuk menghapus watermark ?")
                    .setCancelable(false)
                    .setPositiveButton("Ya", (dialog, tj) -> {

                        // The dialog is shown before the load starts, and the load callbacks close
                        // it.
                        loading.show();
                        loadRewardedAd();
                    })
                    .setNegativeButton("Tidak", null)
                    .show();
        }
    }

    /**
     * Draws the shot layout into a bitmap, writes it to images/image.png in the cache directory,
     * and offers it through the system share chooser.
     */
    public void cnv() {
        // The bitmap takes the current laid-out size of the view. A view that has not been laid
        // out yet has a width or height of 0, and Bitmap.createBitmap throws on that.
        int h = shot.getHeight();
        Bitmap appDesign = Bitmap.createBitmap(shot.getWidth(), h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(appDesign);
        shot.draw(canvas);

        try {
            File cachePath = new File(getApplicationContext().getCacheDir(), "images");
            cachePath.mkdirs(); // don't forget to make the directory
            // The fixed name means every share overwrites the previous image. cus writes to the
            // same path.
            FileOutputStream stream = new FileOutputStream(cachePath + "/image.png"); // overwrites this image every time
            appDesign.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
        } catch (IOException e) {
        }

        File imagePath = new File(getApplicationContext().getCacheDir(), "images");
        File newFile = new File(imagePath, "image.png");
        // The authority is the package name plus ".fileprovider", and it has to match the
        // FileProvider declared for the app.
        Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", newFile);

        if (contentUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // Gives the receiving app temporary read access to the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(shareIntent, "Choose an app"));
        }
    }

    /**
     * Draws the shot layout into a bitmap and hands it to the Android print framework. There the
     * user can choose a printer or save to PDF.
     */
    private void doPhotoPrint() {
        int h = shot.getHeight();
        Bitmap appDesign = Bitmap.createBitmap(shot.getWidth(), h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(appDesign);
        shot.draw(canvas);

        PrintHelper photoPrinter = new PrintHelper(con);
        // Fit mode scales the whole receipt to fit on one page, with nothing cropped.
        photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        photoPrinter.printBitmap("strukpom.jpg - test print", appDesign);
    }

    /**
     * Offers the six output methods. Indices 0 to 3 are the thermal printer paths and go through
     * the paper-size dialog first. 4 is the system print dialog and 5 is the colour path.
     */
    private void showPrintMethodDialog() {
        String[] items = {"Bluetooth 1", "Bluetooth 2","Lan/Wifi","USB","PDF","Warna"};
        Integer[] imgid={R.drawable.ic_bluetooth,R.drawable.ic_bluetooth,R.drawable.ic_wifi,R.drawable.ic_usb,R.drawable.ic_pdf,R.drawable.ic_color};
        ArrayAdapterWithIcon adapter=new ArrayAdapterWithIcon(con,items,imgid);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(con);
        // which matches the position in items. For example, "USB" is 3, so it falls to
        // showPaperSizeDialog(3), which then calls printUsb.
        builder.setAdapter(adapter, (dialog, which) -> {
            if (which == 5) {
                // Warna option - save the receipt image and open PrintActivity
                cus();
            } else if (which == 4) {
                // PDF option - hand the screenshot to the system print service
                doPhotoPrint();
            } else showPaperSizeDialog(which);
        });
        builder.show();
    }

    /**
     * Sets the thermal print geometry and then starts the transport chosen in the previous dialog.
     * position is that dialog's index, and every value from 3 up goes to USB.
     */
    private void showPaperSizeDialog(final int position) {
        String[] items = {"58 mm","80 mm"};
        Integer[] imgid={R.drawable.ic_printer,R.drawable.ic_printer};
        ArrayAdapterWithIcon adapter=new ArrayAdapterWithIcon(con,items,imgid);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(con);
        builder.setAdapter(adapter, (dialog, tj) -> {
            if (tj == 0) {
                // These values fit 203 dpi: 48 mm / 25.4 * 203 ≈ 384 dots, and 72 mm gives ≈ 576
                // dots. Characters per row are 32 and 48.
                paperWidthMm = 48;
                printCharsPerRow = 32;
                printWidthDots = 384;
            } else {
                paperWidthMm = 72;
                printCharsPerRow = 48;
                printWidthDots = 576;
            }

            // The geometry is assigned before any transport starts, because getAsyncEscPosPrinter
            // and printPrintama read it when they build the image.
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
     * Builds a dialog with an IP field and a port field side by side, pre-filled from the last
     * saved values, and prints to that address over TCP.
     */
    void dowifi() {
        // Ask for the IP address and port of a network printer
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(con);
        builder.setTitle("Lan/Wifi");

        float density3 = con.getResources().getDisplayMetrics().density;
        // Spacing in pixels: 21 dp for the outer and top padding, and 8 dp between the two fields.
        int d8xf = (int) (21 * density3);
        int d4xf = (int) (8 * density3);

        TextInputLayout AlamatIP = new TextInputLayout(con);
        AlamatIP.setPadding(0, 0, 0, 0);
        AlamatIP.setHint("IP address");

        TextInputLayout Port = new TextInputLayout(con);
        Port.setPadding(0, 0, 0, 0);
        Port.setHint("Port");

        // The IP column takes the remaining width through weight 1. The port column has a fixed
        // width of 90 dp.
        LinearLayout.LayoutParams lpi = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        LinearLayout.LayoutParams lpip = new LinearLayout.LayoutParams((int) (90 * density3), ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        LinearLayout.LayoutParams lpipp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);

        LinearLayout l1 = new LinearLayout(con);
        l1.setLayoutParams(lpi);
        l1.setOrientation(LinearLayout.VERTICAL);
        l1.setPadding(0, 0, d4xf, 0);

        LinearLayout l2 = new LinearLayout(con);
        l2.setLayoutParams(lpip);
        l2.setOrientation(LinearLayout.VERTICAL);
        l2.setPadding(d4xf, 0, 0, 0);

        LinearLayout il = new LinearLayout(con);
        il.setLayoutParams(lpipp);
        il.setOrientation(LinearLayout.HORIZONTAL);
        il.setPadding(0, d8xf, 0, 0);

        LinearLayout vl = new LinearLayout(con);
        vl.setOrientation(LinearLayout.VERTICAL);
        vl.setPadding(d8xf, 0, d8xf, d8xf);

        TextInputEditText IPInput = new TextInputEditText(con);
        // Key listeners allow only digits and dots for the IP, and only digits for the port.
        IPInput.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
        IPInput.setText(sharedPrefManager.getSpIp());

        TextInputEditText PortInput = new TextInputEditText(con);
        PortInput.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        PortInput.setText(sharedPrefManager.getSpPort());

        AlamatIP.addView(IPInput);
        l1.addView(AlamatIP);
        il.addView(l1);
        Port.addView(PortInput);
        l2.addView(Port);
        il.addView(l2);
        vl.addView(il);

        builder.setView(vl);

        // When both fields are filled, their values are saved and a TCP print task is started. The
        // task's result is only logged.
        builder.setPositiveButton("Print", (dialog, which) -> {
            String a = IPInput.getText().toString().trim();
            String p = PortInput.getText().toString().trim();
            // Text is trimmed first, so a field holding only spaces counts as empty.
            if (!a.isEmpty() && !p.isEmpty()) {
                try {
                    sharedPrefManager.saveSPString("spIp", a);
                    sharedPrefManager.saveSPString("spPort", p);
                    // Integer.parseInt runs while the arguments to execute are built, so a port
                    // that cannot be parsed, such as a number too large for int, is caught below
                    // before any task starts.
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
                    ).execute(this.getAsyncEscPosPrinter(new TcpConnection(a, Integer.parseInt(p))));
                } catch (NumberFormatException e) {
                    new MaterialAlertDialogBuilder(con)
                            .setTitle("Invalid TCP port address")
                            .setMessage("Port field must be a number.")
                            .show();
                }
            } else {
                // An empty field opens the same dialog again, pre-filled from the stored values
                // rather than from what was typed.
                Toast.makeText(getApplicationContext(), "Wajib di isi ...", Toast.LENGTH_SHORT).show();
                dowifi();
            }
        });
        builder.setNegativeButton("Batal", (dialog, which) -> dialog.cancel());

        builder.show();
    }

    /**
     * Draws the cetak layout, scales it to the paper's dot width, and puts it into an ESC/POS
     * print job as a single image tag, left aligned, at 203 dpi with the chosen geometry.
     */
    public AsyncEscPosPrinter getAsyncEscPosPrinter(DeviceConnection printerConnection) {

        // The bitmap is taken at the view's on-screen size. getResizedBitmap then scales it so
        // that one bitmap pixel is one printer dot across.
        int h = cetak.getHeight();
        Bitmap appDesign = Bitmap.createBitmap(cetak.getWidth(), h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(appDesign);
        cetak.draw(canvas);

        // printWidthDots must already be set by showPaperSizeDialog. If it is 0, the bitmap would
        // be scaled to zero width.
        appDesign = getResizedBitmap(appDesign, printWidthDots);

        AsyncEscPosPrinter printer = new AsyncEscPosPrinter(
                printerConnection,
                203,
                paperWidthMm,
                printCharsPerRow
        );

        // bitmapToBytes returns a GS v 0 raster command, header included, which is hex-encoded
        // into the img tag for the printer text parser.
        printer = printer.addTextToPrint(
                "[L]<img>" + PrinterTextParserImg.bytesToHexadecimalString(bitmapToBytes(appDesign)) + "</img>\n");

        return printer;
    }

    /**
     * Allocates a GS v 0 raster buffer and fills in its 8-byte header. The width is in bytes, each
     * holding 8 dots, the height is in dot rows, and each is split into low and high bytes.
     */
    public static byte[] initImageCommand(int imageWidth, int imageHeight) {
        // Example: a width of 72 bytes (576 dots) gives low 72 and high 0. A height of 600 gives
        // high 2 and low 600 - 512 = 88.
        int widthHigh = imageWidth / 256, heightHigh = imageHeight / 256, widthLow = imageWidth - (256 * widthHigh), heightLow = imageHeight - (256 * heightHigh);
        // The data area has room for one byte per width byte per row, after the 8 header bytes.
        // For example, 48 * 100 + 8 = 4808 bytes.
        byte[] commandBuffer = new byte[imageWidth * imageHeight + 8];

        // GS v 0 m xL xH yL yH d1...dk
        // Image mode
        byte[] header = new byte[]{
                0x1D, 0x76, 0x30, 0x00, (byte) widthLow, (byte) widthHigh, (byte) heightLow, (byte) heightHigh
        };
        System.arraycopy(header, 0, commandBuffer, 0, header.length);

        return commandBuffer;
    }

    /**
     * Converts a bitmap to a raster command with one bit per pixel. Each row is packed 8 pixels
     * per byte, with the leftmost pixel in the most significant bit.
     */
    public static byte[] bitmapToBytes(Bitmap src) {
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        // The width of the bitmap in bytes
        byte[] result = initImageCommand((int) Math.ceil(srcWidth / 8.0f), srcHeight);

        // Pixel data starts right after the 8 byte header
        int i = 8;

        // For each row
        for (int y = 0; y < srcHeight; y++) {
            // Pack 8 pixels into each byte
            for (int x = 0; x < srcWidth; x += 8) {
                // The bits for one output byte are collected as a string of '0'/'1' characters and
                // parsed in base 2 afterwards.
                StringBuilder bits = new StringBuilder();

                for (int n = 0; n < 8; n++) {
                    int px = x + n;
                    // A row whose width is not a multiple of 8 is padded with blank bits. For
                    // example, a width of 10 uses 2 bytes per row, and the second byte has 6
                    // padding bits.
                    if (px < srcWidth) {
                        // getPixel returns packed ARGB. Shifting by 16 and 8 and masking with 0xff
                        // gives red, green and blue. Alpha is never looked at.
                        int pixelColor = src.getPixel(px, y);
                        // Light pixels stay blank, everything else is printed
                        if ((pixelColor >> 16 & 0xff) > 160 && (pixelColor >> 8 & 0xff) > 160 && (pixelColor & 0xff) > 160) {
                            // A pixel is blank only when all three channels are above 160. Pure
                            // red (255, 0, 0) fails the test and prints as a dot.
                            bits.append("0");
                        } else {
                            bits.append("1");
                        }
                    } else {
                        // Pad past the right edge with blank bits
                        bits.append("0");
                    }
                }

                // Decode the bits
                result[i] = (byte) Integer.parseInt(bits.toString(), 2);

                // Move the iterator
                i++;
            }
        }

        // The returned array includes the header, so the caller needs nothing else to send it as a
        // complete raster command.
        return result;
    }

    /**
     * Draws the cetak layout, writes it as PNG to the same cache file that cnv uses, and then
     * opens PrintActivity. If writing fails with an IOException, PrintActivity is not started.
     */
    public void cus() {
        // Get the current view dimensions
        int height = cetak.getHeight();

        // Create bitmap from cetak view
        Bitmap appDesign = Bitmap.createBitmap(cetak.getWidth(), height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(appDesign);
        cetak.draw(canvas);

        try {
            // Save bitmap as images/image.png in the cache directory
            File cachePath = new File(getApplicationContext().getCacheDir(), "images");
            cachePath.mkdirs();
            // Writing to this fixed path replaces whatever cnv or an earlier call left there.
            FileOutputStream stream = new FileOutputStream(cachePath + "/image.png");
            appDesign.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();

            // Open PrintActivity
            Intent intent = new Intent(getApplicationContext(), PrintActivity.class);
            startActivity(intent);
        } catch (IOException e) {
        }
    }

    /**
     * Scales a bitmap to the given width and keeps its aspect ratio. A bitmap that already has
     * that width is returned as it is.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth) {
        if (bm.getWidth() != newWidth) {
            int width = bm.getWidth();
            // Example: 1080x2000 scaled to 384 wide gives a factor of about 0.3556, and the height
            // becomes (int) 711.1 = 711.
            float scaleWidth = ((float) newWidth) / width;
            // Resize the bit map, keeping the aspect ratio
            return Bitmap.createScaledBitmap(bm, newWidth, (int) (bm.getHeight() * scaleWidth), true);
        }
        return bm;
    }

    /**
     * Sets one font on every text view of the receipt. A view added to the receipt layout must
     * also be added here, or it keeps its old font when bold is toggled.
     */
    void applyTypeface(Typeface t) {
        tPom.setTypeface(t);
        tAlamat.setTypeface(t);
        tWaktu.setTypeface(t);
        eSelang.setTypeface(t);
        ePompa.setTypeface(t);
        eStruk.setTypeface(t);
        tJenis.setTypeface(t);
        tHarga.setTypeface(t);
        tBeli.setTypeface(t);
        tLiter.setTypeface(t);
        eOperator.setTypeface(t);
        tPlat.setTypeface(t);
        line0Input.setTypeface(t);
        line1Input.setTypeface(t);
        line2Input.setTypeface(t);
        line3Input.setTypeface(t);
        line4Input.setTypeface(t);
        line5Input.setTypeface(t);
        line6Input.setTypeface(t);
        dotLabel1.setTypeface(t);
        dotLabel2.setTypeface(t);
        dotLabel3.setTypeface(t);
        b1Input.setTypeface(t);
        b3Input.setTypeface(t);
        b5.setTypeface(t);
        kredit.setTypeface(t);
        line6Label.setTypeface(t);
    }

    /**
     * Registered in a field initializer so it exists before the activity starts, as the Activity
     * Result API requires. A null URI means the user closed the picker without choosing an image.
     */
    ActivityResultLauncher<PickVisualMediaRequest> launcher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
        if (uri == null) {
            Toast.makeText(con, "No image Selected", Toast.LENGTH_SHORT).show();
            return;
        }
        // A picked image is not used directly. It first goes through the cropper.
        onPhotosReturned(uri);
    });

    /**
     * Handles the cropper's result. The cropped image is decoded, turned into black and white with
     * OpenCV, and saved as the logo. Any other request code, or a result that is not OK, is
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                // The cropper returns a file URI, so its path can be decoded directly from disk.
                final Bitmap myBitmap = BitmapFactory.decodeFile(result.getUri().getPath());

                Mat rgbMat = new Mat();
                // Utils.bitmapToMat creates a 4-channel RGBA Mat, which is why the conversion
                // below uses RGBA2GRAY.
                Utils.bitmapToMat(myBitmap, rgbMat);

                Mat adaptedMat = new Mat();
                Imgproc.cvtColor(rgbMat, adaptedMat, Imgproc.COLOR_RGBA2GRAY);

                Mat grayImg = new Mat();

                // With THRESH_OTSU the threshold of 0 is ignored. OpenCV works out the cut-off
                // from the grey-level histogram, and each pixel becomes either 0 or 255.
                Imgproc.threshold(adaptedMat, grayImg, 0, 255, Imgproc.THRESH_OTSU);

                // The binarised Mat is written back into the same bitmap, so no second bitmap is
                // allocated. It has the same size as the original.
                Utils.matToBitmap(grayImg, myBitmap);

                // Mats hold native memory that the Java garbage collector does not free, so all
                // three are released once the result has been copied out.
                rgbMat.release();
                adaptedMat.release();
                grayImg.release();

                // The logo file is replaced and the preview reloaded in one step.
                SaveImage(myBitmap);
            }
        }
    }

    /**
     * Opens the crop screen on the picked image. The same colour value is used for the border, the
     * guidelines and the corners. The result comes back through onActivityResult.
     */
    private void onPhotosReturned(Uri resultUri) {
        CropImage.activity(resultUri)
                .setBorderLineColor(0x702E7D32)
                .setGuidelinesColor(0x702E7D32)
                .setBorderCornerColor(0x702E7D32)
                .start(this);
    }

    /**
     * Saves the logo as JPEG under the app's external files directory, in strukpom/, using sLogo
     * as the name, and then reloads it into the preview. Any exception during the write skips the
     * reload.
     */
    private void SaveImage(Bitmap finalBitmap) {

        File appdir = getExternalFilesDir(null);
        File myDir = new File(appdir, "/strukpom");
        if (!myDir.exists()) {
            myDir.mkdirs();
        }

        String fname = sLogo + ".jpg";
        File file = new File(myDir, fname);
        // An existing logo file is deleted and then rewritten under the same name.
        if (file.exists()) file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

            String d = myDir + "/" + sLogo + ".jpg";

            // Caches are bypassed, so the preview shows the new file and not an earlier image that
            // Glide has cached under the same path.
            Glide.with(con)
                    .load(d)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(logo);

        } catch (Exception e) {
        }
    }

    /**
     * Draws the shot layout into a PNG named from the current time. The file goes both to the
     * app's external strukpom folder and to Pictures/StrukPom, and each write handles its own
     * errors.
     */
    void simpanImage() {
        int h = shot.getHeight();
        Bitmap appDesign = Bitmap.createBitmap(shot.getWidth(), h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(appDesign);
        shot.draw(canvas);

        Calendar calendar = Calendar.getInstance();
        int y = calendar.get(Calendar.YEAR);
        int m = calendar.get(Calendar.MONTH);
        int c = calendar.get(Calendar.DAY_OF_MONTH);
        // HOUR_OF_DAY is the 24-hour field, so a morning time and an evening time give different
        // names.
        int dh = calendar.get(Calendar.HOUR_OF_DAY);
        int dm = calendar.get(Calendar.MINUTE);
        int ds = calendar.get(Calendar.SECOND);
        // Calendar.MONTH counts from 0, so 1 is added for a calendar month number.
        m = m + 1;
        // Each part after the year is padded to two digits, so different times give different
        // names. An existing file with that name is deleted and replaced.
        String ts = String.format(Locale.US, "%04d%02d%02d%02d%02d%02d", y, m, c, dh, dm, ds);

        // mkdirs runs only for the app-specific folder, which the first write depends on.
        File appdir = getExternalFilesDir(null);
        File myDir = new File(appdir, "/strukpom");
        if (!myDir.exists()) {
            myDir.mkdirs();
        }

        String fname = "format1_" + ts + ".png";
        File file = new File(myDir, fname);
        // Two saves within the same second get the same name, and the second replaces the first.
        if (file.exists()) file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            appDesign.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            // Handle error silently
        }

        // Also save a copy to the Pictures folder
        File pictureRoot = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);

        // The public copy goes to Pictures/StrukPom with the same name as the app-specific copy.
        File strukPomDir = new File(pictureRoot + "/StrukPom");

        File dest = new File(strukPomDir, fname);

        try {
            FileOutputStream out = new FileOutputStream(dest);
            appDesign.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            // The toast confirms only the Pictures copy. If that write fails, nothing is shown
            // even when the first write succeeded.
            Toast.makeText(this, "Saved to Pictures/StrukPom..", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Handle error silently
        }
    }

    /**
     * Sets text sizes, line spacing and negative top margins in code, so the receipt rows sit
     * tight like printed paper. Sizes are given in pixels, computed from density, so they ignore
     * the user's font scale.
     */
    void enol() {
        float density = con.getResources().getDisplayMetrics().density;

        dotLabel1.setText(getResources().getString(R.string.dot2));
        dotLabel2.setText(getResources().getString(R.string.dot2));
        dotLabel3.setText(getResources().getString(R.string.dot2));

        // The title, line6Input and the purchase amount are 30 dp-equivalent. The other rows use
        // 15.9.
        tPom.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * density);
        line6Input.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * density);
        tBeli.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * density);

        // 15.9 times density, in pixels. For example, density 2.0 gives 31.8 px.
        float textSizeBase = 15.9f * density;
        tAlamat.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeBase);
        tWaktu.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeBase);
        eSelang.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeBase);
        ePompa.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeBase);
        eStruk.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeBase);
        tJenis.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeBase);
        tHarga.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeBase);
        tLiter.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeBase);
        eOperator.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeBase);
        tPlat.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeBase);

        line0Input.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeBase);
        line1Input.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeBase);
        line2Input.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeBase);
        line3Input.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeBase);
        line4Input.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeBase);
        line5Input.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeBase);
        dotLabel1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeBase);
        dotLabel2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeBase);
        dotLabel3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeBase);
        b1Input.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeBase);
        b3Input.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeBase);
        b5.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeBase);
        kredit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeBase);
        line6Label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeBase);

        // A small negative extra spacing draws the lines of the multi-line address and footer
        // closer together.
        tAlamat.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -0.3f, getResources().getDisplayMetrics()), 1f);
        b5.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -0.3f, getResources().getDisplayMetrics()), 1f);

        // The int cast truncates toward zero. For example, density 2.75 gives -9.625, which
        // becomes -9 px.
        int mg = (int) (density * -3.5);
        // One LayoutParams object is shared by all these views. Changing it later would move every
        // one of them.
        LinearLayout.LayoutParams x = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        x.setMargins(0, mg, 0, 0);
        eSelang.setLayoutParams(x);
        ePompa.setLayoutParams(x);
        eStruk.setLayoutParams(x);
        tJenis.setLayoutParams(x);
        dotLabel1.setLayoutParams(x);
        dotLabel2.setLayoutParams(x);
        b5.setLayoutParams(x);
        kredit.setLayoutParams(x);
        tukang.setLayoutParams(x);
        nopol.setLayoutParams(x);

        // The address has a larger negative gap, -4.5 dp, than the -3.5 dp used for the other
        // rows.
        int msa = (int) (density * -4.5);
        LinearLayout.LayoutParams xa = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        xa.setMargins(0, msa, 0, 0);
        tAlamat.setLayoutParams(xa);

        // WRAP_CONTENT width for rows that should take only their own text width. They use the
        // same -3.5 dp gap.
        LinearLayout.LayoutParams paa = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paa.setMargins(0, mg, 0, 0);
        line4Input.setLayoutParams(paa);
        line5Input.setLayoutParams(paa);
        tHarga.setLayoutParams(paa);
        tLiter.setLayoutParams(paa);
        line0Input.setLayoutParams(paa);
        line1Input.setLayoutParams(paa);
        line2Input.setLayoutParams(paa);
        line3Input.setLayoutParams(paa);

        // badag gets the largest pull-up, -11 dp, and badag2 gets -4.5 dp.
        LinearLayout.LayoutParams bx = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int bg = (int) (density * -11);
        bx.setMargins(0, bg, 0, 0);
        badag.setLayoutParams(bx);

        LinearLayout.LayoutParams bxx = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int bgg = (int) (density * -4.5);
        bxx.setMargins(0, bgg, 0, 0);
        badag2.setLayoutParams(bxx);

        // dotLabel3 overlaps the view above it by about 20.9 dp.
        LinearLayout.LayoutParams dx = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int ddg = (int) (density * -20.9);
        dx.setMargins(0, ddg, 0, 0);
        dotLabel3.setLayoutParams(dx);
    }

    /**
     * Moves the permission chain forward. Each grant leads back into checkBluetoothPermissions,
     * which asks for the next missing permission or runs the callback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, because each request asks for exactly one permission.
        // A denial ends the chain and the callback is never run.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == PERMISSION_BLUETOOTH || requestCode == PERMISSION_BLUETOOTH_ADMIN || requestCode == PERMISSION_BLUETOOTH_CONNECT || requestCode == PERMISSION_BLUETOOTH_SCAN) {
                checkBluetoothPermissions(this.onBluetoothPermissionsGranted);
            }
        }
    }

    void permisi() {
    }

    /**
     * Asks for at most one missing permission per call. Before API 31 these are BLUETOOTH and then
     * BLUETOOTH_ADMIN. From API 31 they are BLUETOOTH_CONNECT and then BLUETOOTH_SCAN. Once none
     * is missing, the callback runs straight away.
     */
    public void checkBluetoothPermissions(OnBluetoothPermissionsGranted onBluetoothPermissionsGranted) {
        this.onBluetoothPermissionsGranted = onBluetoothPermissionsGranted;
        // The API checks keep the old and the new permission sets apart, so a device only asks for
        // the permissions that exist at its level.
        if (Build.VERSION.SDK_INT < 31 && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH}, PERMISSION_BLUETOOTH);
        } else if (Build.VERSION.SDK_INT < 31 && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_ADMIN}, PERMISSION_BLUETOOTH_ADMIN);
        } else if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, PERMISSION_BLUETOOTH_CONNECT);
        } else if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN}, PERMISSION_BLUETOOTH_SCAN);
        } else {
            // Runs synchronously when everything is already granted, so the caller may get the
            // callback before this method returns.
            this.onBluetoothPermissionsGranted.onPermissionsGranted();
        }
    }

    /**
     * Lists paired Bluetooth printers after a "Default printer" entry. Picking an entry starts a
     * Bluetooth print of the cetak receipt, and the result is only logged.
     */
    public void browseBluetoothDevice() {
        final BluetoothConnection[] bluetoothDevicesList = (new BluetoothPrintersConnections()).getList();

        // When the library returns no list, no dialog is shown and nothing is printed.
        if (bluetoothDevicesList != null) {
            // One extra slot at index 0 for the default entry. The printers follow at 1..n.
            final String[] items = new String[bluetoothDevicesList.length + 1];
            items[0] = "Default printer";
            int i = 0;
            for (BluetoothConnection device : bluetoothDevicesList) {
                // The pre-increment writes the first printer into items[1], so items[i] matches
                // bluetoothDevicesList[i - 1].
                items[++i] = device.getDevice().getName();
            }

            MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(con);
            alertDialog.setTitle("Bluetooth printer selection");
            alertDialog.setItems(
                    items,
                    (dialogInterface, i1) -> {
                        // Maps the dialog position back to an array index. For example, position 2
                        // becomes bluetoothDevicesList[1], and position 0 becomes -1, which stands
                        // for the default entry.
                        int index = i1 - 1;
                        if (index == -1) {
                            selectedDevice = null;
                        } else {
                            selectedDevice = bluetoothDevicesList[index];
                        }
                        AsyncBluetoothEscPosPrint printTask = new AsyncBluetoothEscPosPrint(
                                this,
                                new AsyncEscPosPrint.OnPrintFinished() {
                                    @Override
                                    public void onError(AsyncEscPosPrinter asyncEscPosPrinter, int codeException) {
                                        android.util.Log.e("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : An error occurred !");
                                    }

                                    @Override
                                    public void onSuccess(AsyncEscPosPrinter asyncEscPosPrinter) {
                                        android.util.Log.i("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : Print is finished !");
                                    }
                                }
                        );

                        // The bitmap is captured on the main thread when the entry is tapped,
                        // before the print task starts.
                        printTask.execute(getAsyncEscPosPrinter(selectedDevice));
                    }
            );
            AlertDialog alert = alertDialog.create();
            // Tapping outside does not close the dialog, but the back key still can.
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        }
    }

    /**
     * Unregisters the USB receiver in case no permission broadcast arrived. If it was never
     * registered, or has already unregistered itself, Android throws IllegalArgumentException,
     * which is ignored.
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
     * Receives the result of the USB permission request from printUsb. When permission is granted,
     * it starts an ESC/POS print of the cetak receipt over that device.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Unregisters on the first matching broadcast, so each printUsb call gets one
                // answer. onDestroy copes with it being already gone.
                context.unregisterReceiver(this);
                synchronized (this) {
                    UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // Permission must be both reported in the extra and confirmed by hasPermission
                    // before the device is opened. If not, the broadcast is ignored with no
                    // message.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // The device extra or the USB service may be null. Either one stops the
                        // print.
                        if (usbManager != null && usbDevice != null && usbManager.hasPermission(usbDevice)) {
                            new AsyncUsbEscPosPrint(
                                    context,
                                    new AsyncEscPosPrint.OnPrintFinished() {
                                        @Override
                                        public void onError(AsyncEscPosPrinter asyncEscPosPrinter, int codeException) {
                                            android.util.Log.e("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : An error occurred !");
                                        }
                                        @Override
                                        public void onSuccess(AsyncEscPosPrinter asyncEscPosPrinter) {
                                            android.util.Log.i("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : Print is finished !");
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
     * Picks the first connected USB printer and asks the system for permission to use it. Printing
     * continues in usbReceiver when the answer arrives.
     */
    public void printUsb() {
        // Only the first connected printer is used, and when there are several the user cannot
        // choose.
        UsbConnection usbConnection = UsbPrintersConnections.selectFirstConnected(this);
        UsbManager usbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
        if (usbConnection != null && usbManager != null) {
            // The broadcast is limited to this package by setPackage. On API 31 and above it must
            // be mutable, so the system can add the device and permission extras to it.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(
                    this,
                    0,
                    new Intent(Print1Activity.ACTION_USB_PERMISSION).setPackage(getPackageName()),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0
            );

            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            // Registered as not exported, so only broadcasts from inside the app, such as the
            // package-scoped PendingIntent above, reach it. It has to be registered before the
            // request so the answer is not missed.
            ContextCompat.registerReceiver(con, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            // The system shows its permission prompt and then fires permissionIntent.
            usbManager.requestPermission(usbConnection.getDevice(), permissionIntent);
        } else {
            // No connected printer, or no USB service, only shows this notice.
            new MaterialAlertDialogBuilder(con)
                    .setTitle("USB Connection")
                    .setMessage("No USB printer found.")
                    .show();
        }
    }

    /**
     * Opens the printer picker for the first Bluetooth option, with a colour chosen by the stored
     * theme, and prints when a printer has been selected. It does nothing unless the package name
     * equals the literal string.
     */
    private void showPrinterList() {
        if (getApplicationContext().getPackageName().equals("com.talralio.strukpom")) {
            // Any theme value other than "1" uses nav2, and "1" uses nav.
            if (!sharedPrefManager.getSpTheme().equals("1")) {
                Printama.showPrinterList(this, R.color.nav2, selectedAddres -> {
                    // The picker reports failure through text that contains "failed". That text is
                    // shown as a toast and nothing is printed.
                    if (!selectedAddres.contains("failed"))
                        printPrintama();
                    else Toast.makeText(this, selectedAddres, Toast.LENGTH_SHORT).show();
                });
            } else {
                Printama.showPrinterList(this, R.color.nav, selectedAddres -> {
                    if (!selectedAddres.contains("failed"))
                        printPrintama();
                    else Toast.makeText(this, selectedAddres, Toast.LENGTH_SHORT).show();
                });
            }
        }
    }

    /**
     * Draws the cetak layout, scales it to the printer's dot width, and sends it as one image
     * through a Printama connection. Connection errors go to showToast.
     */
    public void printPrintama() {
        // Use the same capture logic as getAsyncEscPosPrinter
        int h = cetak.getHeight();
        Bitmap appDesign = Bitmap.createBitmap(cetak.getWidth(), h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(appDesign);
        cetak.draw(canvas);

        // Resize bitmap to match printer width (same as Bluetooth/other options)
        final Bitmap bitmapToPrint = getResizedBitmap(appDesign, printWidthDots);

        // Connect to printer and print
        Printama.with(this, this)
                .connect(printama -> {
                    // Configure Printama with current printer dimensions
                    printama.setLebar(paperWidthMm, printCharsPerRow, printWidthDots);

                    // Print the resized bitmap
                    printama.printImage(bitmapToPrint);
                    // Two blank lines after the image push the printed receipt out of the printer
                    // before the connection is closed.
                    printama.addNewLine(2);
                    printama.close();
                }, this::showToast);
    }

    /**
     * Used as the failure callback of the Printama connection, so connection messages appear as
     * toasts.
     */
    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Binds every view field to its id in the layout. It must run after setContentView, and an id
     * missing from the layout leaves its field null.
     */
    void initV() {
        adContainerView = findViewById(R.id.ad_view_container);
        nopol = findViewById(R.id.nopol);
        tukang = findViewById(R.id.tukang);
        badag = findViewById(R.id.badag);
        badag2 = findViewById(R.id.badag2);

        line6Label = findViewById(R.id.l62);

        b_back = findViewById(R.id.back);
        b_print = findViewById(R.id.print);
        b_share = findViewById(R.id.share);
        b_save = findViewById(R.id.save);
        b_store = findViewById(R.id.store);

        logoSizeBar = findViewById(R.id.uk);
        logo = findViewById(R.id.logo);
        kredit = findViewById(R.id.kredit);
        hapus = findViewById(R.id.hapus);
        lbok = findViewById(R.id.bok);
        lkaret = findViewById(R.id.karet);
        shot = findViewById(R.id.shot);

        cetak = findViewById(R.id.cetak);
        tPom = findViewById(R.id.pom);
        tAlamat = findViewById(R.id.alamat);
        tWaktu = findViewById(R.id.waktu);
        tJenis = findViewById(R.id.jenis);
        tHarga = findViewById(R.id.harga);
        tBeli = findViewById(R.id.beli);
        tLiter = findViewById(R.id.liter);
        tPlat = findViewById(R.id.plat);
        b5 = findViewById(R.id.b5);
        line0Input = findViewById(R.id.l0);
        line1Input = findViewById(R.id.l1);
        line2Input = findViewById(R.id.l2);
        line3Input = findViewById(R.id.l3);
        line4Input = findViewById(R.id.l4);
        line5Input = findViewById(R.id.l5);
        line6Input = findViewById(R.id.l6);
        dotLabel1 = findViewById(R.id.d1);
        dotLabel2 = findViewById(R.id.d2);
        dotLabel3 = findViewById(R.id.d3);
        b1Input = findViewById(R.id.b1);
        b3Input = findViewById(R.id.b3);
        ePompa = findViewById(R.id.pompa);
        eSelang = findViewById(R.id.selang);
        eStruk = findViewById(R.id.struk);
        eOperator = findViewById(R.id.operator);

        logo_b = findViewById(R.id.logo_b);
        operator_b = findViewById(R.id.operator_b);
        nopol_b = findViewById(R.id.nopol_b);
        lpompa = findViewById(R.id.lpompa);
        tebal_b = findViewById(R.id.tebal_b);

        center_b = findViewById(R.id.center_b);
    }
}
