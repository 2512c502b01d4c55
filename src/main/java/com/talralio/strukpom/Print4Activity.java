/*
 * Shows an editable receipt preview for a pump sale and prints it to a thermal printer. onCreate
 * restores layout choices from entry 3 of a JSON array kept in SharedPrefManager, fills the sale
 * fields from intent extras, and wires switches that swap label sets, divider widths and optional
 * rows; the back button and the system back gesture both write those choices back before
 * finishing. The print button fixes the paper width, then a dialog sends the job either through
 * Printama (printPrintama) or through the ESC/POS library (getAsyncEscPosPrinter with a Bluetooth,
 * TCP or USB connection), both reading the same on-screen fields and flags. A picked logo is
 * cropped, thresholded to black and white with OpenCV and written to a fixed file that the preview
 * loads. Watching a rewarded ad sets rewardUnlocked, which drops the credit line from every
 * printout.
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
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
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
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Acts as click listener only for the hapus button and as seek bar listener for both alignSeekBar
 * and widthSeekBar; onProgressChanged and onStartTrackingTouch are empty, so logo changes are
 * applied when the finger lifts, not while dragging.
 */
public class Print4Activity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Request codes passed to ActivityCompat.requestPermissions by checkBluetoothPermissions;
     * onRequestPermissionsResult handles all four the same way by running the check again, which
     * either asks for the next missing permission or ends in the stored callback.
     */
    public static final int PERMISSION_BLUETOOTH = 1;
    public static final int PERMISSION_BLUETOOTH_ADMIN = 2;
    public static final int PERMISSION_BLUETOOTH_CONNECT = 3;
    public static final int PERMISSION_BLUETOOTH_SCAN = 4;
    /**
     * Action of the broadcast that UsbManager.requestPermission answers through the PendingIntent
     * built in printUsb; usbReceiver ignores any intent whose action differs.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Title, address and footer fields. Printing splits the title, the address and a centred
     * footer on System.lineSeparator(), so each line typed here becomes its own centred printed
     * row.
     */
    public static EditText tPom,tAlamat,b5;
    ImageButton b_back,b_print,b_store;
    /**
     * lkaret toggles lbok; lhandap wraps the plate row (nopol) and the odometer row (rowOdo) and
     * is hidden only when both of their switches are off.
     */
    LinearLayout rowJ1,rowJ2,shot,cetak,lkaret,lbok,lhandap,lliter;
    LinearLayout lpompa,loperator,lproduk,lvolume,lharga;
    ImageView logo;
    TextView kredit,rulerView;
    EditText labelPompa, labelProduk, labelHarga, labelVolume, labelTotal, labelOperator;
    EditText labelBayar, labelChange, labelStrukSpacer, labelWaktu;
    EditText labelShift,labelStrukModel;
    /**
     * Sale value fields. tWaktu and tLiter hold one of two prepared forms depending on model2;
     * tHarga, tBeli, paidValue and changeValue hold amounts already formatted by rupiah or
     * setKembalian behind a "Rp. " prefix.
     */
    EditText shift,ePompa,eOperator,eStruk,tWaktu,tJenis,tHarga,tBeli,tLiter,paidValue,changeValue,struk1;
    /**
     * divider1 and divider2 are reset to 32 or 48 dashes by the width switch; divider3 and
     * divider4 are reset there too but can then be replaced by the text saved under "garis1" and
     * "garis2".
     */
    EditText divider1,divider2,divider3,divider4;
    EditText labelPlat,labelOdo,plat,odo;
    SwitchCompat lebar_b, new_b, footer_b, change_b, nopol_b, odo_b;
    TextView titleLabel;
    LinearLayout logoArea, nopol, rowOdo, receiptArea, rowModel, badag2;
    /**
     * One LayoutParams object applied to the logo by both seek bars: alignment writes gravity and
     * width writes width and height, so each keeps what the other set last.
     */
    LinearLayout.LayoutParams lpl;
    private SeekBar widthSeekBar;
    SharedPrefManager sharedPrefManager;
    SeekBar alignSeekBar;
    SwitchCompat logo_b, atas_b;
    MaterialButton hapus;
    private FrameLayout adContainerView;
    /**
     * Held between load and show; set back to null when showing fails or the ad is dismissed, so
     * the next loadRewardedAd call loads a fresh one.
     */
    private RewardedAd rewardedAd;
    private Activity mActivity;
    Context con;
    public AlertDialog loading;
    /**
     * Sale values as received in intent extras, unformatted; sHarga, sBeli and sBayar must parse
     * as doubles for rupiah and setKembalian.
     */
    String sNo, sWaktu, sJenis, sHarga, sBeli, sLiter;
    /**
     * Characters per line and printable width in dots; the print button sets them together with
     * pmm before any print path runs, and they stay zero until then.
     */
    int pcr, pwd;
    /**
     * Set by the reward callback in muncul; while false both print paths add the centred credit
     * line before the footer. It is not saved, so a new visit to this screen starts with it false
     * again.
     */
    boolean rewardUnlocked;
    /**
     * Paper width in millimetres passed to the ESC/POS printer and to Printama.setLebar; 72 or 48
     * depending on lebar_b when the print button is pressed.
     */
    float pmm;
    /**
     * Bluetooth connection chosen in browseBluetoothDevice; null when the "Default printer" entry
     * is picked, and passed as it is to getAsyncEscPosPrinter.
     */
    private BluetoothConnection selectedDevice;
    /**
     * Receives the user's answer to the USB access request from printUsb and, when access is
     * granted and both the manager and the device are present, prints the receipt over that
     * device.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (Print4Activity.ACTION_USB_PERMISSION.equals(intent.getAction())) {
                // Unregistering at the start means each registration in printUsb handles one
                // permission answer; onDestroy later tries again and tolerates the resulting
                // IllegalArgumentException.
                context.unregisterReceiver(this);
                synchronized (this) {
                    UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A denied request, or a missing manager or device, ends here with no print
                    // and no message to the user.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (usbManager != null && usbDevice != null) {
                            // Builds the receipt with getAsyncEscPosPrinter over the granted
                            // device and runs it on the async task; both callbacks only write to
                            // the log, so print errors are not shown on screen.
                            new AsyncUsbEscPosPrint(context, new AsyncEscPosPrint.OnPrintFinished() {
                                public void onError(AsyncEscPosPrinter asyncEscPosPrinter, int i) {
                                    Log.e("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : An error occurred !");
                                }

                                public void onSuccess(AsyncEscPosPrinter asyncEscPosPrinter) {
                                    Log.i("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : Print is finished !");
                                }
                            }).execute(new AsyncEscPosPrinter[]{getAsyncEscPosPrinter(new UsbConnection(usbManager, usbDevice))});
                        }
                    }
                }
            }
        }
    };
    /**
     * Callback kept by checkBluetoothPermissions so onRequestPermissionsResult can pass it back in
     * when it resumes the permission chain.
     */
    public OnBluetoothPermissionsGranted onBluetoothPermissionsGranted;
    /**
     * Registered as a field initialiser because registerForActivityResult has to be called before
     * the activity reaches STARTED. A picked image goes to onPhotosReturned for cropping; a
     * cancelled pick yields a null uri and only a toast.
     */
    ActivityResultLauncher<PickVisualMediaRequest> launcher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
        if (uri != null) {
            onPhotosReturned(uri);
        } else {
            Toast.makeText(con, "No image Selected", Toast.LENGTH_SHORT).show();
        }
    });
    /**
     * Selects the second receipt layout: padded labels aligned at one column, the receipt number
     * on its own row (rowModel) instead of after the shift, and time and litres shown as timeSql
     * and literRounded rather than timeText and literText.
     */
    boolean model2 = false;
    /**
     * Whether the change rows are shown and printed; onCreate switches it on when setKembalian
     * gives anything but "0".
     */
    boolean change = false;
    boolean boldHeader = true;
    /**
     * Centres the footer in the preview and prints each footer line as a centred row; when false
     * the whole footer text goes out as one left-aligned entry.
     */
    boolean footerCenter = true;
    /**
     * showPlat and showOdo decide whether the plate and odometer rows are shown and printed, and
     * are saved under "shift_r" and "pompa_r"; bokVisible tracks the lbok toggle.
     */
    boolean showPlat = false, showOdo = false, bokVisible = false;
    /**
     * sLogo is the base name of the logo file under strukpom in the app's external files
     * directory. sBayar starts at "0" and is replaced from the extras. timeText and literText hold
     * the first time and litre forms built from the extras.
     */
    String sLogo = "logo_71652", sBayar = "0", timeText = "", literText = "";
    /**
     * Second forms used when model2 is on: timeSql as year-month-day plus time, and literRounded
     * with at most two decimals. Both stay empty when no sale extras arrive.
     */
    String timeSql = "", literRounded = "";
    /**
     * Title style index: 0 big, 1 tall, 2 bold. It matches the option order in
     * showTitleStyleDialog and picks the font size in refon and the markup tag or Printama mode
     * when printing.
     */
    int tipe = 1;
    boolean compactRows = false;

    /**
     * Order matters here: views are bound first, saved settings applied next, sale extras after
     * that so they override the saved pump and shift, and the switch listeners are attached only
     * after the saved states are set, so the setChecked calls during loading do not fire them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_print4);
        // Every later step reads fields bound here, so it has to run first.
        initV();
        mActivity = this;
        con = this;
        // Loads OpenCV's native library; onActivityResult builds Mat objects from cropped logos
        // and needs it loaded.
        OpenCVLoader.initLocal();
        // Non-cancellable wait dialog shown while a rewarded ad loads; both load callbacks in
        // loadRewardedAd dismiss it.
        MaterialAlertDialogBuilder cp = new MaterialAlertDialogBuilder(this);
        cp.setCancelable(false);
        cp.setMessage("Memuat iklan...");
        loading = cp.create();
        MobileAds.initialize(this, initializationStatus -> {
        });
        // Deferred with post so the banner is built after the container is attached to the window.
        adContainerView.post(this::loadBanner);
        sharedPrefManager = new SharedPrefManager(this);


        hapus.setOnClickListener(this);
        // Three positions, 0 start, 1 centre, 2 end; it starts at 1 to match the centred gravity
        // set on the logo when settings load.
        alignSeekBar.setMax(2);
        alignSeekBar.setProgress(1);
        alignSeekBar.setOnSeekBarChangeListener(this);

        // Progress is the logo width in dp; 310, both the maximum and the start value, stands for
        // full width in onStopTrackingTouch.
        widthSeekBar.setMax(310);
        widthSeekBar.setProgress(310);
        widthSeekBar.setOnSeekBarChangeListener(this);

        lpl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // Each tap flips lbok between visible and gone, with bokVisible remembering the current
        // state.
        lkaret.setOnClickListener(v -> {
            if (!bokVisible) {
                lbok.setVisibility(View.VISIBLE);
                bokVisible = true;
            } else {
                lbok.setVisibility(View.GONE);
                bokVisible = false;
            }
        });

        // Saves layout choices into entry 3 of the settings array before leaving. Keys do not all
        // match their content: "shift_r" and "pompa_r" hold showPlat and showOdo, and "plat" and
        // "odo" hold the label texts, not the entered values. The back-press callback at the end
        // of onCreate writes the same keys, so a change here belongs there too.
        b_back.setOnClickListener(view -> {
            try {
                final JSONArray readArray = new JSONArray(sharedPrefManager.getSpSet());
                readArray.getJSONObject(3).put("title", tPom.getText().toString());
                readArray.getJSONObject(3).put("subtitle", tAlamat.getText().toString());
                readArray.getJSONObject(3).put("shift", shift.getText().toString());
                readArray.getJSONObject(3).put("pompa", ePompa.getText().toString());
                readArray.getJSONObject(3).put("footer", b5.getText().toString());
                readArray.getJSONObject(3).put("model", model2);
                readArray.getJSONObject(3).put("lebar", lebar_b.isChecked());
                readArray.getJSONObject(3).put("shift_r", showPlat);
                readArray.getJSONObject(3).put("pompa_r", showOdo);
                readArray.getJSONObject(3).put("plat", labelPlat.getText().toString());
                readArray.getJSONObject(3).put("odo", labelOdo.getText().toString());
                readArray.getJSONObject(3).put("bold", boldHeader);
                readArray.getJSONObject(3).put("garis1", divider3.getText().toString());
                readArray.getJSONObject(3).put("garis2", divider4.getText().toString());
                readArray.getJSONObject(3).put("tipe", tipe);

                sharedPrefManager.saveSPString("spSet", readArray.toString());
            } catch (JSONException e) {
            }
            // Runs even when reading or writing the array failed, in which case nothing is saved.
            finish();
        });

        // Fixes paper size before any print path, since both read pmm, pcr and pwd: 72 mm, 48
        // characters and 576 dots, or 48 mm, 32 characters and 384 dots. Each pair works out to 8
        // dots per millimetre, for example 576 / 72 = 8, matching the 203 dpi passed to the
        // ESC/POS printer.
        b_print.setOnClickListener(view -> {
            if (lebar_b.isChecked()) {
                pmm = 72;
                pcr = 48;
                pwd = 576;
            } else {
                pmm = 48;
                pcr = 32;
                pwd = 384;
            }
            showPrinterTypeDialog();
        });
        // Opens DbpActivity with extra "a" set to "4".
        b_store.setOnClickListener(
                view -> {
                    Intent i = new Intent(con, DbpActivity.class);
                    i.putExtra("a", "4");
                    startActivity(i);
                });

        try {
            final JSONArray readArray = new JSONArray(sharedPrefManager.getSpSet());
            // getJSONObject(3) throws when the array has fewer than four entries; the catch then
            // leaves every view as the layout defines it.
            final JSONObject readObject3 = readArray.getJSONObject(3);
            // These getString calls require their keys; a missing one throws and skips every later
            // step in this block, including the model, width, title style and optional-row
            // settings.
            tPom.setText(readObject3.getString("title"));
            tAlamat.setText(readObject3.getString("subtitle"));
            ePompa.setText(readObject3.getString("pompa"));
            shift.setText(readObject3.getString("shift"));
            b5.setText(readObject3.getString("footer"));
            // The logo starts full width and centred, the same state as width progress 310 and
            // align progress 1.
            lpl.width = LinearLayout.LayoutParams.MATCH_PARENT;
            lpl.gravity = Gravity.CENTER_HORIZONTAL;
            logo.setLayoutParams(lpl);
            // new_b's listener is attached further down, so setChecked here does not fire it and
            // the label texts are set by hand; keep these strings in step with that listener.
            // tWaktu and tLiter are not set here because the extras are read later and pick their
            // form from model2.
            if (readObject3.has("model")) {
                model2 = readObject3.getBoolean("model");
                new_b.setChecked(model2);
                if (model2) {
                    labelStrukSpacer.setVisibility(View.GONE);
                    struk1.setVisibility(View.GONE);
                    rowModel.setVisibility(View.VISIBLE);
                    labelShift.setText("Shift       : ");
                    labelWaktu.setText("Waktu       : ");
                    labelPompa.setText("Pulau/Pompa : ");
                    labelProduk.setText("Nama Produk : ");
                    labelHarga.setText("Harga/Liter : ");
                    labelVolume.setText("Volume      : ");
                    labelTotal.setText("Total Harga : ");
                    labelOperator.setText("Operator    : ");
                    labelPlat.setText("No. Kend.   : ");
                    labelOdo.setText("Odometer    : ");
                } else {
                    labelStrukSpacer.setVisibility(View.VISIBLE);
                    struk1.setVisibility(View.VISIBLE);
                    rowModel.setVisibility(View.GONE);
                    labelShift.setText("Shift: ");
                    labelWaktu.setText("Waktu: ");
                    labelPompa.setText("Pulau/Pompa: ");
                    labelProduk.setText("Nama Produk: ");
                    labelHarga.setText("Harga/Liter: ");
                    labelVolume.setText("Volume     : ");
                    labelTotal.setText("Total Harga: ");
                    labelOperator.setText("Operator   : ");
                    labelPlat.setText("No. Plat   : ");
                    labelOdo.setText("Odo/No. HP : ");
                }
            }
            // Same reason as for new_b: lebar_b's listener is not attached yet, so the ruler and
            // dividers are filled here with 48 or 32 characters.
            if (readObject3.has("lebar")) {
                lebar_b.setChecked(readObject3.getBoolean("lebar"));
                if (lebar_b.isChecked()) {
                    rulerView.setText("123456789012345678901234567890123456789012345678");
                    divider1.setText("------------------------------------------------");
                    divider2.setText("------------------------------------------------");
                    divider3.setText("------------------------------------------------");
                    divider4.setText("------------------------------------------------");
                } else {
                    rulerView.setText("12345678901234567890123456789012");
                    divider1.setText("--------------------------------");
                    divider2.setText("--------------------------------");
                    divider3.setText("--------------------------------");
                    divider4.setText("--------------------------------");
                }
            }
            // Runs after the width branch, so saved divider3 and divider4 texts replace the
            // default dashes; divider1 and divider2 always follow the width.
            if (readObject3.has("garis1")) {
                divider3.setText(readObject3.getString("garis1"));
            }
            if (readObject3.has("garis2")) {
                divider4.setText(readObject3.getString("garis2"));
            }
            // With a saved style, refon applies it; without one the title gets 24 dp at half
            // horizontal scale like the tall style but keeps its own typeface.
            if (readObject3.has("tipe")) {
                tipe = readObject3.getInt("tipe");
                refon();
            } else {
                float f = 24 * this.con.getResources().getDisplayMetrics().density; //Getting the font size of a particular screen
                tPom.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
                tPom.setTextScaleX(0.5f);
            }

            // getBoolean requires these keys; if either is missing the exception also skips the
            // saved plate and odometer labels below.
            showPlat = readObject3.getBoolean("shift_r");
            showOdo = readObject3.getBoolean("pompa_r");
            nopol_b.setChecked(showPlat);
            odo_b.setChecked(showOdo);
            // lhandap is hidden only when both rows are off. For plate on and odometer off, this
            // block shows lhandap and nopol and hides rowOdo; the showOdo block below then leaves
            // that state unchanged.
            if (showPlat) {
                lhandap.setVisibility(View.VISIBLE);
                nopol.setVisibility(View.VISIBLE);
                if (!odo_b.isChecked()) {
                    rowOdo.setVisibility(View.GONE);
                }
            } else {
                if (!odo_b.isChecked()) {
                    lhandap.setVisibility(View.GONE);
                } else {
                    nopol.setVisibility(View.GONE);
                }
            }
            if (showOdo) {
                lhandap.setVisibility(View.VISIBLE);
                rowOdo.setVisibility(View.VISIBLE);
                if (!nopol_b.isChecked()) {
                    nopol.setVisibility(View.GONE);
                }
            } else {
                if (!nopol_b.isChecked()) {
                    lhandap.setVisibility(View.GONE);
                } else {
                    rowOdo.setVisibility(View.GONE);
                }
            }
            // Saved label texts win over the model-based labels set above, since they are applied
            // last.
            if (readObject3.has("plat")) {
                labelPlat.setText(readObject3.getString("plat"));
            }
            if (readObject3.has("odo")) {
                labelOdo.setText(readObject3.getString("odo"));
            }
        } catch (final JSONException ignored) {
        }

        // Turning the logo on reloads it from the saved file if one exists, else from the bundled
        // drawable; turning it off hides the area, and both print paths then skip the rendered
        // image.
        logo_b.setOnCheckedChangeListener((CompoundButton compoundButton, boolean b) -> {
            if (b) {
                logoArea.setVisibility(View.VISIBLE);
                logo.setVisibility(View.VISIBLE);
                final File ii = new File(getExternalFilesDir(null), "/strukpom" + "/" + sLogo + ".jpg");
                if (ii.exists()) {
                    // Disk and memory caching are disabled so a logo rewritten at the same path by
                    // SaveImage is read again instead of served from cache.
                    Glide.with(con)
                            .load(ii.toString())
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
                logoArea.setVisibility(View.GONE);
                logo.setVisibility(View.GONE);
            }
        });

        // Switching width rewrites all four dividers, so custom text in divider3 and divider4 is
        // replaced by plain dashes.
        lebar_b.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                rulerView.setText("123456789012345678901234567890123456789012345678");
                divider1.setText("------------------------------------------------");
                divider2.setText("------------------------------------------------");
                divider3.setText("------------------------------------------------");
                divider4.setText("------------------------------------------------");
            } else {
                rulerView.setText("12345678901234567890123456789012");
                divider1.setText("--------------------------------");
                divider2.setText("--------------------------------");
                divider3.setText("--------------------------------");
                divider4.setText("--------------------------------");
            }
        });

        // Besides the labels, this swaps tWaktu and tLiter between the two forms prepared from the
        // extras. Without extras those forms are empty, leaving tWaktu blank and tLiter as "(L) ".
        new_b.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                model2 = true;

                labelStrukSpacer.setVisibility(View.GONE);
                struk1.setVisibility(View.GONE);
                rowModel.setVisibility(View.VISIBLE);
                labelShift.setText("Shift       : ");
                labelWaktu.setText("Waktu       : ");
                labelPompa.setText("Pulau/Pompa : ");
                labelProduk.setText("Nama Produk : ");
                labelHarga.setText("Harga/Liter : ");
                labelVolume.setText("Volume      : ");
                labelTotal.setText("Total Harga : ");
                labelOperator.setText("Operator    : ");
                labelPlat.setText("No. Kend.   : ");
                labelOdo.setText("Odometer    : ");
                tWaktu.setText(timeSql);
                tLiter.setText("(L) " + literRounded);
            } else {
                model2 = false;
                labelStrukSpacer.setVisibility(View.VISIBLE);
                struk1.setVisibility(View.VISIBLE);
                rowModel.setVisibility(View.GONE);
                labelShift.setText("Shift: ");
                labelWaktu.setText("Waktu: ");
                labelPompa.setText("Pulau/Pompa: ");
                labelProduk.setText("Nama Produk: ");
                labelHarga.setText("Harga/Liter: ");
                labelVolume.setText("Volume     : ");
                labelTotal.setText("Total Harga: ");
                labelOperator.setText("Operator   : ");
                labelPlat.setText("No. Plat   : ");
                labelOdo.setText("Odo/No. HP : ");
                tWaktu.setText(timeText);
                tLiter.setText("(L) " + literText);
            }
        });

        // The flag decides the print layout of the footer, while gravity mirrors it in the
        // preview.
        footer_b.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                footerCenter = true;
                b5.setGravity(Gravity.CENTER_HORIZONTAL);
            } else {
                footerCenter = false;
                b5.setGravity(Gravity.START);
            }
        });

        // Only hides or shows the change rows; the amount in changeValue is computed once from the
        // extras in onCreate.
        change_b.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                change = true;
                labelChange.setVisibility(View.VISIBLE);
                changeValue.setVisibility(View.VISIBLE);
            } else {
                change = false;
                labelChange.setVisibility(View.GONE);
                changeValue.setVisibility(View.GONE);
            }
        });

        // Same visibility rules as the loading code: lhandap stays visible while either row is on,
        // and turning one off hides only that row.
        nopol_b.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                showPlat = true;
                lhandap.setVisibility(View.VISIBLE);
                nopol.setVisibility(View.VISIBLE);
                if (!odo_b.isChecked()) {
                    rowOdo.setVisibility(View.GONE);
                }
            } else {
                showPlat = false;
                if (!odo_b.isChecked()) {
                    lhandap.setVisibility(View.GONE);
                } else {
                    nopol.setVisibility(View.GONE);
                }
            }
        });

        odo_b.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                showOdo = true;
                lhandap.setVisibility(View.VISIBLE);
                rowOdo.setVisibility(View.VISIBLE);
                if (!nopol_b.isChecked()) {
                    nopol.setVisibility(View.GONE);
                }
            } else {
                showOdo = false;
                if (!nopol_b.isChecked()) {
                    lhandap.setVisibility(View.GONE);
                } else {
                    rowOdo.setVisibility(View.GONE);
                }
            }
        });

        // Judul Tapping (atur ukuran)
        titleLabel.setOnClickListener(v -> showTitleStyleDialog());

        // The "waktu" extra marks that a sale was passed in; the other keys read below are then
        // expected too, since the time, product, litre and plate values are dereferenced without
        // null checks and the total and paid amounts must parse as numbers.
        if (getIntent().hasExtra("waktu")) {
            Bundle bundle = getIntent().getExtras();
            sNo = bundle.getString("no");
            sWaktu = bundle.getString("waktu");
            sJenis = bundle.getString("jenis");
            sHarga = bundle.getString("harga");
            sBeli = bundle.getString("beli");
            sBayar = bundle.getString("bayar");
            sLiter = bundle.getString("liter");
            String leyep = bundle.getString("plat");
            String wdo = bundle.getString("odo");
            // Pads a one-digit day that follows a space, e.g. "Senin, 5/3/" becomes "Senin,
            // 05/3/". This has to run before the weekday is stripped on the next line: after
            // stripping, the day starts the string with no leading space and these patterns would
            // no longer match.
            timeText = sWaktu.replace(" 1/", " 01/").replace(" 2/", " 02/").replace(" 3/", " 03/").replace(" 4/", " 04/").replace(" 5/", " 05/").replace(" 6/", " 06/").replace(" 7/", " 07/").replace(" 8/", " 08/").replace(" 9/", " 09/");
            // Removes the weekday prefix together with its comma and space, so the string starts
            // with the day.
            timeText = timeText.replace("Senin, ", "").replace("Selasa, ", "").replace("Rabu, ", "").replace("Kamis, ", "").replace("Jum'at, ", "").replace("Sabtu, ", "").replace("Minggu, ", "");
            // Pads a one-digit month between slashes, e.g. "05/3/" becomes "05/03/".
            timeText = timeText.replace("/1/", "/01/").replace("/2/", "/02/").replace("/3/", "/03/").replace("/4/", "/04/").replace("/5/", "/05/").replace("/6/", "/06/").replace("/7/", "/07/").replace("/8/", "/08/").replace("/9/", "/09/");
            // Pads a one-digit hour after the space, e.g. " 7:" becomes " 07:".
            timeText = timeText.replace(" 0:", " 00:").replace(" 1:", " 01:").replace(" 2:", " 02:").replace(" 3:", " 03:").replace(" 4:", " 04:").replace(" 5:", " 05:").replace(" 6:", " 06:").replace(" 7:", " 07:").replace(" 8:", " 08:").replace(" 9:", " 09:");
            // Pads a one-digit field enclosed by colons, which covers the minutes when seconds
            // follow; a one-digit last field has no closing colon and is left as it is.
            timeText = timeText.replace(":0:", ":00:").replace(":1:", ":01:").replace(":2:", ":02:").replace(":3:", ":03:").replace(":4:", ":04:").replace(":5:", ":05:").replace(":6:", ":06:").replace(":7:", ":07:").replace(":8:", ":08:").replace(":9:", ":09:");
            // Expects a date and a time separated by one space once the weekday is gone; with
            // "05/03/yyyy 07:04:09" the date parts reverse into timeSql "yyyy-03-05 07:04:09". A
            // value without the space or without three date parts throws
            // ArrayIndexOutOfBoundsException.
            String[] part = timeText.split(" ");
            String[] tgl = part[0].split("/");
            timeSql = tgl[2] + "-" + tgl[1] + "-" + tgl[0] + " " + part[1];
            String lite;
            // literText keeps every digit of the extra, with a comma turned into a dot.
            lite = Objects.requireNonNull(bundle.getString("liter")).replace(",", ".");
            literText = lite;
            // Parsed from the raw extra, so the value must already use a dot; DecimalFormat "#.##"
            // then rounds to at most two decimals with half-even rounding and drops trailing
            // zeros, e.g. 7.456 gives "7.46" and 7.5 gives "7.5". A locale that formats with a
            // comma is turned back to a dot by the replace.
            double h = Double.parseDouble(Objects.requireNonNull(bundle.getString("liter")));
            DecimalFormat df = new DecimalFormat("#.##");
            lite = df.format(h).replace(",", ".");
            literRounded = lite;
            // Shows the form matching the current layout; the other form is kept for the new_b
            // listener.
            if (model2) {
                tWaktu.setText(timeSql);
                tLiter.setText("(L) " + lite);
            } else {
                tWaktu.setText(timeText);
                tLiter.setText("(L) " + literText);
            }
            // The receipt number goes to both eStruk (model 2 row) and struk1 (shift row), so
            // either layout has it.
            eStruk.setText(sNo);
            struk1.setText(sNo);
            tJenis.setText(sJenis.toUpperCase());
            // rupiah groups with dots and the replace turns them into commas, e.g. "15000" becomes
            // "15.000" and then "Rp. 15,000".
            tHarga.setText("Rp. " + rupiah(sHarga).replace(".", ","));
            tBeli.setText("Rp. " + rupiah(sBeli).replace(".", ","));
            paidValue.setText("Rp. " + rupiah(sBayar).replace(".", ","));
            plat.setText(leyep.toUpperCase());
            odo.setText(wdo);
            // Change is paid minus total; setKembalian returns "0" when they are equal, since the
            // ",00" tail is stripped, so any other result turns the change rows on.
            String pr = setKembalian();
            pr = pr.replace(".", ",");
            changeValue.setText("Rp. " + pr);
            if (!setKembalian().equals("0")) {
                change_b.setChecked(true);
                change = true;
                labelChange.setVisibility(View.VISIBLE);
                changeValue.setVisibility(View.VISIBLE);
            }

            // Operator, pump and shift from the extras replace the values just loaded from
            // settings.
            eOperator.setText(bundle.getString("operator"));
            ePompa.setText(bundle.getString("pompa"));
            shift.setText(bundle.getString("shift"));
        }

        // Loads the saved logo if the file exists, else the bundled drawable, with caching off for
        // the same reason as in the logo switch.
        final File i = new File(getExternalFilesDir(null), "/strukpom" + "/" + sLogo + ".jpg");
        if (i.exists()) {
            Glide.with(con)
                    .load(i.toString())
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

        // Tapping the logo opens the image-only photo picker; the result flows through launcher,
        // cropping and onActivityResult.
        logo.setOnClickListener(view -> {
            launcher.launch(new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
        });
        // Applied last so the fixed text sizes and tight margins cover the rows as filled above.
        opat();
        // Starts the Bluetooth permission chain when the screen opens; permisi is the callback run
        // once no needed permission is missing.
        checkBluetoothPermissions(this::permisi);
        // Handles system back the same way as b_back: the same keys go into entry 3 before finish,
        // and failures are ignored.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                try {
                    final JSONArray readArray = new JSONArray(sharedPrefManager.getSpSet());
                    readArray.getJSONObject(3).put("title", tPom.getText().toString());
                    readArray.getJSONObject(3).put("subtitle", tAlamat.getText().toString());
                    readArray.getJSONObject(3).put("shift", shift.getText().toString());
                    readArray.getJSONObject(3).put("pompa", ePompa.getText().toString());
                    readArray.getJSONObject(3).put("footer", b5.getText().toString());
                    readArray.getJSONObject(3).put("model", model2);
                    readArray.getJSONObject(3).put("lebar", lebar_b.isChecked());
                    readArray.getJSONObject(3).put("shift_r", showPlat);
                    readArray.getJSONObject(3).put("pompa_r", showOdo);
                    readArray.getJSONObject(3).put("plat", labelPlat.getText().toString());
                    readArray.getJSONObject(3).put("odo", labelOdo.getText().toString());
                    readArray.getJSONObject(3).put("bold", boldHeader);
                    readArray.getJSONObject(3).put("garis1", divider3.getText().toString());
                    readArray.getJSONObject(3).put("garis2", divider4.getText().toString());
                    readArray.getJSONObject(3).put("tipe", tipe);

                    sharedPrefManager.saveSPString("spSet", readArray.toString());
                } catch (JSONException e) {
                }
                finish();
            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Alignment maps progress 0, 1 and 2 to start, centre and end gravity on the shared lpl. Width
     * converts the progress in dp to pixels and sets the height on the next draw so the logo keeps
     * its aspect ratio.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.equals(alignSeekBar)) {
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
        } else if (seekBar.equals(widthSeekBar)) {
            // Widths under 50 dp are raised to 50. With density 2.0, progress 30 becomes 50 and
            // then 100 px.
            int p = seekBar.getProgress();
            if (p < 50) {
                p = 50;
            }
            int wdth = (int) (p * this.con.getResources().getDisplayMetrics().density);
            // The new size is applied in a pre-draw listener so the logo's measured size is
            // current when the ratio is taken.
            ViewTreeObserver vto = logo.getViewTreeObserver();
            vto.addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // Removing itself first makes the listener run once per seek bar
                            // release.
                            logo.getViewTreeObserver().removeOnPreDrawListener(this);
                            int finalHeight = logo.getMeasuredHeight();
                            int finalWidth = logo.getMeasuredWidth();
                            // Scales the current measured height by the same factor as the width:
                            // a measured 600 by 300 px and a target of 300 px give a height of
                            // 150. A zero measured width falls back to WRAP_CONTENT.
                            int ratio = finalWidth > 0 ? (int) (finalHeight * ((float) wdth / finalWidth)) : LinearLayout.LayoutParams.WRAP_CONTENT;
                            // At the maximum, 310, the width becomes MATCH_PARENT while the height
                            // still comes from the ratio above.
                            if (seekBar.getProgress() == 310) {
                                lpl.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            } else {
                                lpl.width = wdth;
                            }
                            lpl.height = ratio;
                            logo.setLayoutParams(lpl);
                            return true;
                        }
                    });
        }
    }

    // Admob
    private void loadBanner() {
        // Builds an adaptive anchored banner sized for a 360 dp width and places it as the only
        // child of the container; removeAllViews keeps repeated calls from stacking banners.
        AdView adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, 360);
        adView.setAdSize(adSize);
        adContainerView.removeAllViews();
        adContainerView.addView(adView);
        AdRequest req = new AdRequest.Builder().build();
    }

    /**
     * Formats a numeric string with the default locale's currency pattern but an empty symbol, ','
     * as decimal separator and '.' for grouping, then strips a trailing ",00". With a two-decimal
     * pattern, "15000" gives "15.000,00" and then "15.000", while 1234.5 keeps "1.234,50". A
     * non-numeric string throws NumberFormatException and null throws NullPointerException.
     */
    String rupiah(final String nilai) {
        double nuno = Double.parseDouble(nilai);
        DecimalFormat kiu = (DecimalFormat) DecimalFormat.getCurrencyInstance();
        DecimalFormatSymbols kui = new DecimalFormatSymbols();
        kui.setCurrencySymbol("");
        kui.setMonetaryDecimalSeparator(',');
        kui.setGroupingSeparator('.');
        kiu.setDecimalFormatSymbols(kui);
        String hp = kiu.format(nuno);
        hp = hp.replaceAll(",00$", "");
        return hp;
    }

    /**
     * Loads a rewarded ad only when none is held, and on success shows it at once through muncul.
     * On failure it clears the ad, closes the wait dialog and asks the user to check the internet
     * connection.
     */
    private void loadRewardedAd() {
        if (rewardedAd == null) {
            AdRequest ahq = new AdRequest.Builder().build();
            // Rewarded
            RewardedAd.load(this, "ca-app-pub-0000000000000000/0000000000", ahq, new RewardedAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError lt) {
                    rewardedAd = null;
                    if (loading.isShowing()) {
                        loading.dismiss();
                    }
                    Toast.makeText(getApplicationContext(), "Cek koneksi internet anda.", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onAdLoaded(RewardedAd rewardedAd) {
                    // Stores the loaded ad in the field (the parameter shadows it) before muncul
                    // reads it.
                    Print4Activity.this.rewardedAd = rewardedAd;
                    if (loading.isShowing()) {
                        loading.dismiss();
                    }
                    muncul();
                }
            });
        }
    }

    /**
     * Shows the held rewarded ad; the content callback drops the reference after dismissal or a
     * failed show so the next request loads a fresh one.
     */
    void muncul() {
        if (rewardedAd != null) {
            Activity activityContext = mActivity;
            rewardedAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            rewardedAd = null;
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // When the ad is dismissed we need to null out the ad.
                            rewardedAd = null;
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                        }
                    });
            rewardedAd.show(
                    activityContext,
                    rewardItem -> {
                        // Reward granted: the credit line stops printing and both the on-screen
                        // credit and the hapus button are hidden for the rest of this visit.
                        rewardUnlocked = true;
                        kredit.setVisibility(View.GONE);
                        hapus.setVisibility(View.GONE);
                    });
        } else {
            // Reached when no ad is held, with the same connection hint as a failed load.
            Toast.makeText(getApplicationContext(), "Cek koneksi internet anda.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only the hapus button is registered with this listener; confirming shows the wait dialog and
     * starts loadRewardedAd.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.hapus) {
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
     * Options map by index: 0 is Bluetooth through Printama after the spacing choice, 1 Bluetooth
     * through the ESC/POS library with a device list, 2 TCP with an IP and port form, and any
     * other index USB.
     */
    private void showPrinterTypeDialog() {
        String[] options = {"Bluetooth 1", "Bluetooth 2", "Lan/Wifi", "USB"};
        Integer[] icons = {R.drawable.ic_bluetooth, R.drawable.ic_bluetooth, R.drawable.ic_wifi, R.drawable.ic_usb};
        ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(con, options, icons);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(con);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    showRowSpacingDialog();
                } else if (which == 1) {
                    browseBluetoothDevice();
                } else if (which == 2) {
                    dowifi();
                } else {
                    printUsb();
                }
            }
        });
        builder.show();
    }

    /**
     * Picks the line spacing for the Printama path, then opens its printer list.
     */
    private void showRowSpacingDialog() {
        String[] options = {"Rapat", "Normal"};
        Integer[] icons = {R.drawable.ic_jarak, R.drawable.ic_jarak};
        ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(con, options, icons);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(con);
        builder.setTitle("Jarak Baris");
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only the Printama path reads this; index 0 tightens the line spacing in printPrintama.
                compactRows = (which == 0);
                showPrinterList();
            }
        });
        builder.show();
    }

    /**
     * Builds an IP field with flexible width beside a port column fixed at 90 dp, both pre-filled
     * from the last saved values, and prints over TCP when Print is pressed.
     */
    void dowifi() {
        MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(con);
        alert.setTitle("Lan/Wifi");

        float density = this.con.getResources().getDisplayMetrics().density;
        // Padding and column width are converted from dp to pixels: with density 2.0, 21 dp is 42
        // px and the 90 dp port column is 180 px.
        int padL = (int) (21 * density);
        int padR = (int) (8 * density);
        int padB = 0;
        int padD = (int) (90 * density);
        TextInputLayout ip = new TextInputLayout(con);
        ip.setPadding(0, 0, 0, 0);
        ip.setHint("IP address");
        TextInputLayout port = new TextInputLayout(con);
        port.setPadding(0, 0, 0, 0);
        port.setHint("Port");
        LinearLayout columna = new LinearLayout(con);
        LinearLayout.LayoutParams paramsa = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        columna.setLayoutParams(paramsa);
        columna.setOrientation(LinearLayout.VERTICAL);
        columna.setPadding(0, 0, padR, 0);
        LinearLayout columnb = new LinearLayout(con);
        LinearLayout.LayoutParams paramsb = new LinearLayout.LayoutParams(padD, LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
        columnb.setLayoutParams(paramsb);
        columnb.setOrientation(LinearLayout.VERTICAL);
        columnb.setPadding(padR, 0, padB, 0);
        LinearLayout paramsParenta = new LinearLayout(con);
        LinearLayout.LayoutParams paramsPa = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
        paramsParenta.setLayoutParams(paramsPa);
        paramsParenta.setOrientation(LinearLayout.HORIZONTAL);
        paramsParenta.setPadding(0, padL, padB, padB);
        LinearLayout layoutParent = new LinearLayout(con);
        layoutParent.setOrientation(LinearLayout.VERTICAL);
        layoutParent.setPadding(padL, padB, padL, padL);

        final TextInputEditText ipA = new TextInputEditText(con);
        // Key listeners accept only digits and dots for the IP and only digits for the port, so
        // the port can fail to parse only by exceeding the int range, such as "99999999999".
        ipA.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
        final TextInputEditText portA = new TextInputEditText(con);
        portA.setKeyListener(DigitsKeyListener.getInstance("0123456789"));

        ipA.setText(sharedPrefManager.getSpIp());
        portA.setText(sharedPrefManager.getSpPort());
        ip.addView(ipA);
        columna.addView(ip);
        paramsParenta.addView(columna);
        port.addView(portA);
        columnb.addView(port);
        paramsParenta.addView(columnb);
        layoutParent.addView(paramsParenta);
        alert.setView(layoutParent);

        alert.setPositiveButton(
                "Print", (dialog, whichButton) -> {
                    String ipAd = ipA.getText().toString().trim();
                    String portNo = portA.getText().toString().trim();
                    // An empty field reopens the dialog, which is pre-filled from saved
                    // preferences, so text typed this time is not kept.
                    if (ipAd.isEmpty() || portNo.isEmpty()) {
                        Toast.makeText(getApplicationContext(), "Wajib di isi ...", Toast.LENGTH_SHORT).show();
                        dowifi();
                    } else {
                        try {
                            // Both values are saved before the port is parsed, so a port that then
                            // fails to parse is still stored.
                            sharedPrefManager.saveSPString("spIp", ipAd);
                            sharedPrefManager.saveSPString("spPort", portNo);
                            // Builds the receipt for a TcpConnection and prints on the async task;
                            // the callbacks only log.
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
                                    })
                                    .execute(getAsyncEscPosPrinter(new TcpConnection(ipAd, Integer.parseInt(portNo))));
                        } catch (NumberFormatException e) {
                            // Shown when Integer.parseInt rejects the port.
                            new MaterialAlertDialogBuilder(con).setTitle("Invalid TCP port address").setMessage("Port field must be a number.").show();
                        }
                    }
                });
        alert.setNegativeButton(
                "Batal",
                (dialog, whichButton) -> {
                    dialog.cancel();
                });
        alert.show();
    }

    /**
     * Allocates the buffer for a raster image: an 8-byte header of four fixed bytes, then width
     * and height each as low byte and high byte, followed by width * height data bytes left at
     * zero for the caller. Width counts bytes per row. For 72 bytes by 300 rows the size fields
     * are 72, 0 and 44, 1, since 300 = 1 * 256 + 44, and the buffer holds 8 + 21600 bytes.
     */
    public static byte[] initImageCommand(int width, int height) {
        int widthLowByte = width % 256;
        int widthHighByte = width / 256;
        int heightLowByte = height % 256;
        int heightHighByte = height / 256;
        byte[] headerBytes = {0x1D, 0x76, 0x30, 0x00, (byte) widthLowByte, (byte) widthHighByte, (byte) heightLowByte, (byte) heightHighByte};
        int headerSize = headerBytes.length;
        byte[] result = new byte[headerSize + width * height];
        System.arraycopy(headerBytes, 0, result, 0, headerSize);
        return result;
    }

    /**
     * Packs the bitmap into the buffer from initImageCommand, one bit per pixel, rows top to
     * bottom, eight pixels per byte with the leftmost pixel in the highest bit.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Partial bytes round up: 576 px gives 72 bytes per row, 10 px gives 2.
        int widthInBytes = (int) Math.ceil(width / 8.0f);
        byte[] bitmapBytes = initImageCommand(widthInBytes, height);
        // image data starts after the 8-byte header
        int offset = 8;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x += 8) {
                int value = 0;
                StringBuilder binaryString = new StringBuilder();
                for (int i = 0; i < 8; i++) {
                    if (x + i < width) {
                        int pixel = bitmap.getPixel(x + i, y);
                        int r = (pixel >> 16) & 0xff;
                        int g = (pixel >> 8) & 0xff;
                        int b = pixel & 0xff;
                        // A pixel counts as white, bit 0, only when red, green and blue all exceed
                        // 160; anything darker prints as a dot. Alpha is not read, so a fully
                        // transparent pixel, whose colour channels are zero, prints as a dot.
                        if (r > 160 && g > 160 && b > 160) {
                            binaryString.append("0");
                        } else {
                            binaryString.append("1");
                        }
                    } else {
                        // Columns past the right edge in the last byte of a row are padded with 0,
                        // that is white.
                        binaryString.append("0");
                    }
                }
                // Reads the eight characters as binary: "10100000" gives 160, stored as a byte.
                value = Integer.parseInt(binaryString.toString(), 2);
                bitmapBytes[offset++] = (byte) value;
            }
        }
        return bitmapBytes;
    }

    /**
     * Scales to the given width while keeping the aspect ratio: 720 by 1000 scaled to 576 uses
     * factor 0.8 and gives 576 by 800. A bitmap already at that width is returned unchanged, and
     * the new height is truncated, not rounded.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = scaleWidth;
        int newHeight = (int) (height * scaleHeight);
        // resize the bit map
        if (bm.getWidth() != newWidth) {
            bm = Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
        }
        return bm;
    }

    /**
     * Builds the whole receipt as printer-library markup for a 203 dpi printer using pmm and pcr.
     * [C], [L] and [R] set centre, left and right alignment. printPrintama prints the same rows through
     * Printama, so keep the two in step.
     */
    public AsyncEscPosPrinter getAsyncEscPosPrinter(DeviceConnection printerConnection) {
        // 203 dpi with pmm millimetres and pcr characters per line, so pmm and pcr must already be
        // set by the print button.
        AsyncEscPosPrinter printer = new AsyncEscPosPrinter(printerConnection, 203, pmm, pcr);
        String text = "";
        // With the logo on and atas_b off, the rendered receipt area image is printed before the
        // title; with atas_b on it goes after the footer instead.
        if (logo_b.isChecked() && !atas_b.isChecked()) {
            // Draws receiptArea as it currently is on screen into a bitmap; its width and height
            // must be non-zero, since createBitmap throws IllegalArgumentException otherwise.
            int totalHeight = receiptArea.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(
                    receiptArea.getWidth(),
                    totalHeight,
                    Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            receiptArea.draw(canvas);
            // Scaled to pwd dots, the full printable width, then packed and hex-encoded for the
            // img tag.
            Bitmap resizedBitmap = getResizedBitmap(bitmap, pwd);
            text += "[C]<img>" + PrinterTextParserImg.bytesToHexadecimalString(bitmapToBytes(resizedBitmap)) + "</img>\n";
        }
        String[] items1 = tPom.getText().toString().split(System.lineSeparator());
        for (String val : items1) {
            // Style by tipe: 0 big font, 1 tall font, any other value bold, each line centred.
            if (tipe == 0) {
                text += "[C]<font size='big'>" + val + "</font>\n";
            } else if (tipe == 1) {
                text += "[C]<font size='tall'>" + val + "</font>\n";
            } else {
                text += "[C]<b>" + val + "</b>\n";
            }

        }
        String[] items = tAlamat.getText().toString().split(System.lineSeparator());
        for (String val : items) {
            text += "[C]" + val + "\n";
        }
        // Pads the shift to five characters so the receipt number that follows lines up: "A" gets
        // four trailing spaces, while five or more characters are left as they are.
        String ha = shift.getText().toString().trim();
        for (int e = 5, len = ha.length(); e > len; e--) {
            ha += " ";
        }
        // Model 2 prints shift and receipt number on two rows; the first model puts both on one
        // row joined by labelStrukSpacer.
        if (model2) {
            text += "[L]" + labelShift.getText().toString() + ha + "\n";
            text += labelStrukModel.getText().toString() + eStruk.getText().toString().trim() + "\n";
        } else {
            text += "[L]" + labelShift.getText().toString() + ha + labelStrukSpacer.getText().toString() + struk1.getText().toString().trim() + "\n";
        }
        text += "[L]" + labelWaktu.getText().toString() + tWaktu.getText().toString().trim() + "\n";
        text += "[L]" + divider1.getText().toString() + "\n";
        text += "[L]" + labelPompa.getText().toString() + ePompa.getText().toString().trim() + "\n";
        text += "[L]" + labelProduk.getText().toString() + tJenis.getText().toString().trim() + "\n";
        text += "[L]" + labelHarga.getText().toString() + tHarga.getText().toString().trim() + "\n";
        text += "[L]" + labelVolume.getText().toString() + tLiter.getText().toString().trim() + "\n";
        text += "[L]" + labelTotal.getText().toString() + tBeli.getText().toString().trim() + "\n";
        text += "[L]" + labelOperator.getText().toString() + eOperator.getText().toString().trim() + "\n";
        text += "[L]" + divider2.getText().toString() + "\n";

        // The label goes on its own left row and the amount on the next row, aligned right.
        text += "[L]" + labelBayar.getText().toString() + "\n";
        text += "[R]" + paidValue.getText().toString() + "\n";
        if (change) {
            text += "[L]" + labelChange.getText().toString() + "\n";
            text += "[R]" + changeValue.getText().toString() + "\n";
        }
        text += "[L]" + divider3.getText().toString() + "\n";
        // Plate and odometer rows follow their switches, and divider4 closes them only when at
        // least one is printed.
        if (showPlat) {
            text += "[L]" + labelPlat.getText().toString() + plat.getText().toString().trim() + "\n";
        }
        if (showOdo) {
            text += "[L]" + labelOdo.getText().toString() + odo.getText().toString().trim() + "\n";
        }
        if (showPlat || showOdo) {
            text += "[L]" + divider4.getText().toString() + "\n";
        }
        // Credit line printed until a rewarded ad has been watched during this visit.
        if (!rewardUnlocked) {
            text += "[C]" + "*POWERED BY NORTHWIND SOFT*" + "\n";
        }
        // A centred footer prints line by line; a left footer is sent as one [L] entry with its
        // line breaks inside.
        if (footerCenter) {
            String[] items2 = b5.getText().toString().split(System.lineSeparator());
            for (String val : items2) {
                text += "[C]" + val + "\n";
            }
        } else {
            text += "[L]" + b5.getText().toString() + "\n";
        }

        if (logo_b.isChecked() && atas_b.isChecked()) {
            int totalHeight = receiptArea.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(
                    receiptArea.getWidth(),
                    totalHeight,
                    Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            receiptArea.draw(canvas);
            Bitmap resizedBitmap = getResizedBitmap(bitmap, pwd);
            text += "[C]<img>" + PrinterTextParserImg.bytesToHexadecimalString(bitmapToBytes(resizedBitmap)) + "</img>\n";
        }

        // Adds the whole markup to the printer object, which the caller hands to an async print
        // task.
        return printer.addTextToPrint(text);
    }

    /**
     * Gives the receipt rows a fixed look: 12 dp text, slightly negative extra line spacing for
     * the multi-line address and footer, and a -3 dp top margin on each row so the rows sit closer
     * together.
     */
    void opat() {
        float density = con.getResources().getDisplayMetrics().density;
        // With density 2.0, 12 dp is 24 px; sizes are set in pixels, so the system font scale does
        // not change them.
        float f = 12 * density;
        labelShift.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        labelStrukModel.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        labelWaktu.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        shift.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        tAlamat.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        tWaktu.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        ePompa.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        eStruk.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        tJenis.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        tHarga.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        tBeli.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        tLiter.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        labelPompa.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        labelProduk.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        labelVolume.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        labelHarga.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        labelTotal.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        b5.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        kredit.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        divider1.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        divider2.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        rulerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        labelOperator.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        eOperator.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        labelBayar.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        paidValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        labelStrukSpacer.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        struk1.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        labelChange.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        changeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        divider3.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        labelPlat.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        plat.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        labelOdo.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        odo.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        divider4.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);

        tAlamat.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -0.19f, getResources().getDisplayMetrics()), 1f);
        b5.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -0.19f, getResources().getDisplayMetrics()), 1f);

        // -3 dp, e.g. -6 px at density 2.0.
        int mpad = (int) (-3 * density);
        // One LayoutParams object is set on all of these views, so a later change to it would
        // affect every one of them.
        LinearLayout.LayoutParams paramsParent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsParent.setMargins(0, mpad, 0, 0);
        tAlamat.setLayoutParams(paramsParent);
        rowJ1.setLayoutParams(paramsParent);
        rowJ2.setLayoutParams(paramsParent);
        rowModel.setLayoutParams(paramsParent);
        divider1.setLayoutParams(paramsParent);
        lpompa.setLayoutParams(paramsParent);
        loperator.setLayoutParams(paramsParent);
        lproduk.setLayoutParams(paramsParent);
        lliter.setLayoutParams(paramsParent);
        lvolume.setLayoutParams(paramsParent);
        lharga.setLayoutParams(paramsParent);
        divider2.setLayoutParams(paramsParent);
        b5.setLayoutParams(paramsParent);
        kredit.setLayoutParams(paramsParent);
        labelBayar.setLayoutParams(paramsParent);
        paidValue.setLayoutParams(paramsParent);
        labelChange.setLayoutParams(paramsParent);
        changeValue.setLayoutParams(paramsParent);
        nopol.setLayoutParams(paramsParent);
        rowOdo.setLayoutParams(paramsParent);
        divider3.setLayoutParams(paramsParent);
        divider4.setLayoutParams(paramsParent);

        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // badag2 gets the same negative top margin but wraps its content in width.
        layoutParams2.setMargins(0, mpad, 0, 0);
        badag2.setLayoutParams(layoutParams2);

    }

    /**
     * Handles only the crop result started in onPhotosReturned; other request codes and cancelled
     * crops do nothing here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();
                // Decodes the cropped file from the path of the returned uri.
                Bitmap convertBitmap = BitmapFactory.decodeFile(resultUri.getPath());
                Mat mat = new Mat();
                Utils.bitmapToMat(convertBitmap, mat);
                Mat grayscale = new Mat();
                // RGBA to single-channel grey, then Otsu thresholding picks the cut-off from the
                // image histogram, so the 0 passed as threshold is not used, and every pixel
                // becomes 0 or 255.
                Imgproc.cvtColor(mat, grayscale, Imgproc.COLOR_RGBA2GRAY);
                Mat blackAndWhite = new Mat();
                Imgproc.threshold(grayscale, blackAndWhite, 0, 255, Imgproc.THRESH_OTSU);
                // Writes the black-and-white result back into the same bitmap before saving.
                Utils.matToBitmap(blackAndWhite, convertBitmap);
                // Mats hold native memory, so they are released by hand once the bitmap has the
                // result.
                mat.release();
                grayscale.release();
                blackAndWhite.release();
                SaveImage(convertBitmap);
            }
        }
    }

    /**
     * Writes the bitmap as a full-quality JPEG named after sLogo in the strukpom folder of the
     * app's external files directory, replacing any earlier file, then reloads the preview logo
     * from it. Any exception is swallowed, leaving the previous logo on screen.
     */
    private void SaveImage(Bitmap finalBitmap) {

        File PrimaryExternalStorage = getExternalFilesDir(null);
        File myDir = new File(PrimaryExternalStorage, "/strukpom");
        // Creates the folder on first use.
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

            String path = myDir + "/" + fname;

            Glide.with(con)
                    .load(path)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(logo);

        } catch (Exception e) {
        }
    }

    /**
     * Starts the crop screen for the picked image with custom frame colours; start(this) routes
     * its result to onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void onPhotosReturned(Uri uri) {
        CropImage.activity(uri)
                .setBorderLineColor(0x702E7D32)
                .setGuidelinesColor(0x702E7D32)
                .setBorderCornerColor(0x702E7D32)
                .start(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked; on a grant the check runs again to request the next
        // missing permission, while a denial ends the chain without calling the callback.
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
     * Requests at most one missing permission per call, in a fixed order: BLUETOOTH then
     * BLUETOOTH_ADMIN below Build.VERSION_CODES.S, BLUETOOTH_CONNECT then BLUETOOTH_SCAN from it
     * on. When none is missing, the stored callback runs.
     */
    public void checkBluetoothPermissions(OnBluetoothPermissionsGranted onBluetoothPermissionsGranted) {
        this.onBluetoothPermissionsGranted = onBluetoothPermissionsGranted;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH}, PERMISSION_BLUETOOTH);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_ADMIN}, PERMISSION_BLUETOOTH_ADMIN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, PERMISSION_BLUETOOTH_CONNECT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN}, PERMISSION_BLUETOOTH_SCAN);
        } else {
            this.onBluetoothPermissionsGranted.onPermissionsGranted();
        }
    }

    /**
     * Lists Bluetooth printers found by the ESC/POS library behind an extra first entry and prints
     * to the tapped one; when getList returns null no dialog is shown.
     */
    public void browseBluetoothDevice() {
        final BluetoothConnection[] bluetoothDevicesList = (new BluetoothPrintersConnections()).getList();

        if (bluetoothDevicesList != null) {
            // One slot longer than the device list for the leading "Default printer" entry, so
            // device k sits at items[k + 1].
            final String[] items = new String[bluetoothDevicesList.length + 1];
            items[0] = "Default printer";
            int i = 0;
            for (BluetoothConnection device : bluetoothDevicesList) {
                // Lint's permission check is suppressed for getName; permissions are requested
                // separately through checkBluetoothPermissions.
                @SuppressLint("MissingPermission") String deviceName = device.getDevice().getName();
                items[++i] = deviceName;
            }
            MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(con);
            alertDialog.setTitle("Bluetooth printer selection");
            alertDialog.setItems(
                    items,
                    (dialogInterface, i1) -> {
                        // Undoes the one-slot shift: tapping item 0 gives -1 and a null
                        // selectedDevice, which is then passed to getAsyncEscPosPrinter as the
                        // connection.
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
                                })
                                .execute(this.getAsyncEscPosPrinter(selectedDevice));
                    });

            AlertDialog alert = alertDialog.create();
            // The dialog does not close on a tap outside it, only through a choice or back.
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        }
    }

    /**
     * Callback run by checkBluetoothPermissions once no needed permission is missing.
     */
    public interface OnBluetoothPermissionsGranted {
        void onPermissionsGranted();
    }

    /*USB Connection*/
    public void printUsb() {
        // Uses the first connected USB printer, asks the user for access and leaves the printing
        // to usbReceiver. Without a printer or a UsbManager it shows a dialog and stops.
        UsbConnection usbConnection = UsbPrintersConnections.selectFirstConnected(this);
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        if (usbConnection == null || usbManager == null) {
            new MaterialAlertDialogBuilder(con)
                    .setTitle("USB Connection")
                    .setMessage("No USB printer found.")
                    .show();
            return;
        }

        // Explicit broadcast (setPackage) carrying ACTION_USB_PERMISSION; from
        // Build.VERSION_CODES.S it is made mutable so the system can add the device and grant
        // extras that usbReceiver reads.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(
                this,
                0,
                new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // Registered, not exported, before the request so the answer cannot arrive unheard;
        // usbReceiver unregisters itself once it receives it.
        ContextCompat.registerReceiver(con, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        usbManager.requestPermission(usbConnection.getDevice(), permissionIntent);
    }

    /**
     * Change is paid minus total, formatted like rupiah: paid "50000" and total "35000" give 15000
     * and "15.000", and equal values give "0" because the ",00" tail is stripped. Both values are
     * trimmed first and must parse as doubles.
     */
    String setKembalian() {
        double beli = Double.parseDouble(sBayar.trim()) - Double.parseDouble(sBeli.trim());

        DecimalFormat kiu = (DecimalFormat) DecimalFormat.getCurrencyInstance();
        DecimalFormatSymbols kui = new DecimalFormatSymbols();
        kui.setCurrencySymbol("");
        kui.setMonetaryDecimalSeparator(',');
        kui.setGroupingSeparator('.');
        kiu.setDecimalFormatSymbols(kui);
        String jam = kiu.format(beli);
        jam = jam.replaceAll(",00$", "");
        return jam;
    }

    /**
     * Binds every view field to the layout; onCreate calls it before anything reads or sets those
     * views.
     */
    void initV() {
        // Layouts
        adContainerView = findViewById(R.id.ad_view_container); // Banner ads
        // receiptArea is the view drawn into a bitmap for the printed image in both print paths.
        receiptArea = findViewById(R.id.gj);
        logo = findViewById(R.id.logo);
        lbok = findViewById(R.id.bok);
        lkaret = findViewById(R.id.karet);
        kredit = findViewById(R.id.kredit);
        hapus = findViewById(R.id.hapus);
        rowJ1 = findViewById(R.id.j1);
        rowJ2 = findViewById(R.id.j2);
        rowModel = findViewById(R.id.j7);
        lpompa = findViewById(R.id.lpompa);
        loperator = findViewById(R.id.loperator);
        lproduk = findViewById(R.id.lproduk);
        lliter = findViewById(R.id.lliter);
        lvolume = findViewById(R.id.lvolume);
        lharga = findViewById(R.id.lharga);
        nopol = findViewById(R.id.nopol);
        rowOdo = findViewById(R.id.hp);
        lhandap = findViewById(R.id.lhandap);
        widthSeekBar = findViewById(R.id.uk);
        badag2 = findViewById(R.id.badag2);

        rulerView = findViewById(R.id.l62);

        b_back = findViewById(R.id.back);
        b_print = findViewById(R.id.print);
        b_store = findViewById(R.id.store);
        shot = findViewById(R.id.shot);
        cetak = findViewById(R.id.cetak);

        // EditTexts - Pengaturan
        labelShift = findViewById(R.id.a1);
        labelStrukModel = findViewById(R.id.a2);
        labelWaktu = findViewById(R.id.a3);
        shift = findViewById(R.id.shift);
        tPom = findViewById(R.id.pom);
        tAlamat = findViewById(R.id.alamat);
        tWaktu = findViewById(R.id.waktu);
        tJenis = findViewById(R.id.jenis);
        tHarga = findViewById(R.id.harga);
        tBeli = findViewById(R.id.beli);
        tLiter = findViewById(R.id.liter);
        labelPompa = findViewById(R.id.l0);
        labelProduk = findViewById(R.id.l3);
        labelVolume = findViewById(R.id.l4);
        labelHarga = findViewById(R.id.l5);
        labelTotal = findViewById(R.id.l6);
        b5 = findViewById(R.id.b5);
        ePompa = findViewById(R.id.pompa);
        eStruk = findViewById(R.id.struk);
        labelOperator = findViewById(R.id.l7);
        eOperator = findViewById(R.id.operator);
        labelBayar = findViewById(R.id.l2);
        paidValue = findViewById(R.id.c2);
        divider1 = findViewById(R.id.d1);
        divider2 = findViewById(R.id.d2);
        labelStrukSpacer = findViewById(R.id.a12);
        struk1 = findViewById(R.id.struk1);
        labelChange = findViewById(R.id.l12);
        changeValue = findViewById(R.id.c12);
        divider3 = findViewById(R.id.d3);
        labelPlat = findViewById(R.id.b1);
        plat = findViewById(R.id.plat);
        labelOdo = findViewById(R.id.b3);
        odo = findViewById(R.id.odo);
        divider4 = findViewById(R.id.d4);

        // Switches
        lebar_b = findViewById(R.id.lebar_b);
        new_b = findViewById(R.id.new_b);
        footer_b = findViewById(R.id.footer_b); // Footer center
        change_b = findViewById(R.id.change_b);
        nopol_b = findViewById(R.id.nopol_b);
        odo_b = findViewById(R.id.odo_b);

        // Judul Tapping (Ukuran huruf)
        titleLabel = findViewById(R.id.big);

        // Layout Gambar
        logoArea = findViewById(R.id.lg);
        logo_b = findViewById(R.id.logo_b); // Logo
        atas_b = findViewById(R.id.atas_b); // Bawah
        alignSeekBar = findViewById(R.id.ut);
    }

    /**
     * The tapped option index becomes tipe directly, 0 Big, 1 Tall, 2 Bold, then refon restyles
     * the title preview.
     */
    void showTitleStyleDialog() {
        String[] options = {"Big", "Tall", "Bold"};
        Integer[] icons = {R.drawable.ic_title, R.drawable.ic_title, R.drawable.ic_title};
        ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(con, options, icons);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(con);
        builder.setTitle("Title");
        builder.setAdapter(adapter, (dialog, which) -> {
            tipe = which;
            refon();
        });
        builder.show();
    }

    /**
     * Restyles the title preview for tipe with the asset font fonts/df.ttf: 24 dp at normal width
     * for big, 24 dp squeezed to half width for tall, 12 dp bold for any other value, and sets the
     * style label to match.
     */
    void refon() {
        float density = con.getResources().getDisplayMetrics().density;
        float fBig = 24 * density; // Big
        float fSmall = 12 * density; // Bold kecil
        // The typeface is created from assets on every call.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/df.ttf");
        if (tipe == 0) {
            // Mode Big
            titleLabel.setText("Title - Big");
            tPom.setTextSize(TypedValue.COMPLEX_UNIT_PX, fBig);
            tPom.setTextScaleX(1f);
            tPom.setTypeface(typeface);
        } else if (tipe == 1) {
            // Mode Tall
            titleLabel.setText("Title - Tall");
            tPom.setTextSize(TypedValue.COMPLEX_UNIT_PX, fBig);
            tPom.setTextScaleX(0.5f);
            tPom.setTypeface(typeface);
        } else {
            // Mode Bold
            titleLabel.setText("Title - Bold");
            tPom.setTextSize(TypedValue.COMPLEX_UNIT_PX, fSmall);
            tPom.setTextScaleX(1f);
            tPom.setTypeface(typeface, Typeface.BOLD);
        }
    }

    void permisi() {

    }

    /**
     * Proceeds only when the application package name is com.talralio.strukpom; otherwise nothing
     * happens. Opens Printama's printer list tinted by the saved theme and prints once a choice
     * message without "failed" comes back.
     */
    private void showPrinterList() {
        if (getApplicationContext().getPackageName().equals("com.talralio.strukpom")) {
            int themeRes = R.color.nav2;
            // Theme "1" picks nav, any other value nav2.
            if (sharedPrefManager.getSpTheme().equals("1")) {
                themeRes = R.color.nav;
            }
            Printama.showPrinterList(this, themeRes, message -> {
                if (!message.contains("failed")) {
                    printPrintama();
                } else {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Sends the same rows as getAsyncEscPosPrinter through Printama: alignment -1 is used where
     * the markup has [C], 0 where it has [L], and -2 where it has [R]. A connection failure
     * message goes to showToast.
     */
    public void printPrintama() {
        Printama.with(this, con).connect(printama -> {
            // Passes the paper width, characters per line and dot width chosen by the print
            // button.
            printama.setLebar(pmm, pcr, pwd);
            if (logo_b.isChecked() && !atas_b.isChecked()) {
                int totalHeight = receiptArea.getHeight();
                Bitmap bitmap = Bitmap.createBitmap(receiptArea.getWidth(), totalHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                receiptArea.draw(canvas);
                Bitmap resizedBitmap = getResizedBitmap(bitmap, pwd);
                printama.printImage(resizedBitmap);
            }
            printama.normalText();
            if (compactRows) {
                printama.setLineSpacing(29);
            }
            printama.setFontb(false);
            // Same tipe mapping as the markup path: 0 wide and tall, 1 tall, any other value bold.
            if (tipe == 0) {
                printama.setWideTall();
            } else if (tipe == 1) {
                printama.setTall();
            } else {
                printama.setBold();
            }
            String[] items1 = tPom.getText().toString().split(System.lineSeparator());
            for (String st : items1) {
                printama.printText(-1, st + "\n");
            }
            printama.normalText();
            String[] items = tAlamat.getText().toString().split(System.lineSeparator());
            for (String st : items) {
                printama.printText(-1, st + "\n");
            }
            // Same five-character padding of the shift as in getAsyncEscPosPrinter.
            String ha = shift.getText().toString().trim();
            for (int e = 5, len = ha.length(); e > len; e--) {
                ha += " ";
            }
            if (model2) {
                printama.printText(0, labelShift.getText().toString() + ha + "\n" + labelStrukModel.getText().toString() + eStruk.getText().toString().trim() + "\n");
            } else {
                printama.printText(0, labelShift.getText().toString() + ha + labelStrukSpacer.getText().toString() + struk1.getText().toString().trim() + "\n");
            }
            printama.printText(0, labelWaktu.getText().toString() + tWaktu.getText().toString().trim() + "\n");
            printama.printText(0, divider1.getText().toString() + "\n");
            printama.printText(0, labelPompa.getText().toString() + ePompa.getText().toString().trim() + "\n");
            printama.printText(0, labelProduk.getText().toString() + tJenis.getText().toString().trim() + "\n");
            printama.printText(0, labelHarga.getText().toString() + tHarga.getText().toString().trim() + "\n");
            printama.printText(0, labelVolume.getText().toString() + tLiter.getText().toString().trim() + "\n");
            printama.printText(0, labelTotal.getText().toString() + tBeli.getText().toString().trim() + "\n");
            printama.printText(0, labelOperator.getText().toString() + eOperator.getText().toString().trim() + "\n");
            printama.printText(0, divider2.getText().toString() + "\n");

            printama.printText(0, labelBayar.getText().toString() + "\n");
            printama.printText(-2, paidValue.getText().toString() + "\n");
            if (change) {
                printama.printText(0, labelChange.getText().toString() + "\n");
                printama.printText(-2, changeValue.getText().toString() + "\n");
            }
            printama.printText(0, divider3.getText().toString() + "\n");

            if (showPlat) {
                printama.printText(0, labelPlat.getText().toString() + plat.getText().toString().trim() + "\n");
            }
            if (showOdo) {
                printama.printText(0, labelOdo.getText().toString() + odo.getText().toString().trim() + "\n");
            }
            if (showPlat || showOdo) {
                printama.printText(0, divider4.getText().toString() + "\n");
            }

            if (!rewardUnlocked) {
                printama.printText(-1, "*POWERED BY NORTHWIND SOFT*" + "\n");
            }
            if (footerCenter) {
                String[] items2 = b5.getText().toString().split(System.lineSeparator());
                for (String st : items2) {
                    printama.printText(-1, st + "\n");
                }
            } else {
                printama.printText(0, b5.getText().toString() + "\n");
            }

            if (logo_b.isChecked() && atas_b.isChecked()) {
                int totalHeight = receiptArea.getHeight();
                Bitmap bitmap = Bitmap.createBitmap(receiptArea.getWidth(), totalHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                receiptArea.draw(canvas);
                Bitmap resizedBitmap = getResizedBitmap(bitmap, pwd);
                printama.printImage(resizedBitmap);
            }
            // Feeds two blank lines before closing the connection.
            printama.addNewLine(2);
            printama.close();
        }, this::showToast);
    }

    /**
     * The receiver may already be unregistered by its own onReceive, or never registered if
     * printUsb never ran; unregisterReceiver then throws IllegalArgumentException, which is
     * ignored.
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
     * Failure callback for Printama.connect, showing its message as a short toast.
     */
    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
