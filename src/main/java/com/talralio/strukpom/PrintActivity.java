/*
 * Turns a photo into a black-and-white image for thermal ESC/POS printing, saving or sharing.
 * onCreate loads the source in one of two ways: a crop activity for a "path" extra, finished in
 * onActivityResult and loadBitmapFromPath, or the cached image.png that cnv writes. Each load
 * stores a mutable copy in the static umbralization. Releasing the seek bar reruns an OpenCV Otsu
 * threshold from originalBitmap, and setW recolors black pixels with fillColor. Except for PDF,
 * printing first picks a transport and a paper size; getAsyncEscPosPrinter and printPrintama use
 * that size's width and column fields to scale and encode umbralization.
 */
package com.talralio.strukpom;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Listens to the threshold slider and the color picker; the slider does its work only on release,
 * and a picked color shows only after the next threshold pass.
 */
public class PrintActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, ColorPickerDialogListener {

    /**
     * Decoded source that is never edited; every threshold pass and every reset copies from it, so
     * edits never pile up.
     */
    Bitmap originalBitmap;
    /**
     * Action shared by the PendingIntent in printUsb and the filter that usbReceiver is registered
     * with.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Current processed image, always a mutable copy; printing, saving and sharing all read this
     * one field.
     */
    public static Bitmap umbralization;
    ImageView previewImage;
    LinearLayout captureLayout, resultLayout;
    /**
     * Callback kept by checkBluetoothPermissions so onRequestPermissionsResult can resume the same
     * permission chain.
     */
    public OnBluetoothPermissionsGranted onBluetoothPermissionsGranted;
    SharedPrefManager sharedPrefManager;
    /**
     * Printer picked in browseBluetoothDevice; null when the "Default printer" row is chosen.
     */
    private BluetoothConnection selectedDevice;
    private SeekBar seekBar;
    TextView percentText;
    private FrameLayout adContainerView;
    Bundle extras;
    Context context;
    /**
     * Request codes for the one-at-a-time permission requests; onRequestPermissionsResult reacts
     * only to codes 1 to 4.
     */
    public static final int PERMISSION_BLUETOOTH = 1;
    public static final int PERMISSION_BLUETOOTH_ADMIN = 2;
    public static final int PERMISSION_BLUETOOTH_CONNECT = 3;
    public static final int PERMISSION_BLUETOOTH_SCAN = 4;

    /**
     * Paper settings are assigned only in showPaperSizeDialog, so every ESC/POS or Printama print
     * must pass through that dialog first.
     */
    int paperWidthPx;
    float paperWidthMm;
    int paperColumns;
    /**
     * True when the image came through the crop path; simpan then calls
     * GaleriActivity.FE.listener.
     */
    boolean loadedFromPath = false;
    /**
     * Black means setW leaves the thresholded image unchanged.
     */
    int fillColor = Color.BLACK;
    ImageButton backButton, printButton;
    View colorButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_print);

        adContainerView = findViewById(R.id.ad_view_container);
        context = this;

        // The native OpenCV library has to be loaded before the Mat work in onStopTrackingTouch.
        OpenCVLoader.initLocal();
        MobileAds.initialize(this, initializationStatus -> {});
        // Posted to the container's queue, so the banner is built after onCreate returns.
        adContainerView.post(this::loadBanner);

        sharedPrefManager = new SharedPrefManager(this);
        percentText = findViewById(R.id.persen);
        resultLayout = findViewById(R.id.ext);
        captureLayout = findViewById(R.id.shot);
        seekBar = findViewById(R.id.umbralization);
        previewImage = findViewById(R.id.hiji);
        colorButton = findViewById(R.id.warni);
        backButton = findViewById(R.id.back);
        printButton = findViewById(R.id.print);

        backButton.setOnClickListener(view -> finish());

        printButton.setOnClickListener(view -> showPrintMethodDialog());

        // Opens the preset color picker preloaded with the current fillColor; the choice arrives
        // in onColorSelected.
        colorButton.setOnClickListener(v -> {
            ColorPickerDialog.newBuilder()
                    .setDialogType(ColorPickerDialog.TYPE_PRESETS)
                    .setAllowPresets(true)
                    .setAllowCustom(true)
                    .setColor(fillColor)
                    .setShowAlphaSlider(true)
                    .show(PrintActivity.this);
        });

        ImageButton shareButton = findViewById(R.id.share);
        shareButton.setOnClickListener(view -> cnv());
        ImageButton save = findViewById(R.id.save);
        save.setOnClickListener(view -> simpan());

        // SeekBar.setMin exists only from API 26, so older devices keep a minimum of 0. There,
        // progress 0 and 1 both take the reset branch of onStopTrackingTouch.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            seekBar.setMin(1);
        }
        extras= getIntent().getExtras();
        // With a "path" extra the image is cropped first; the crop result reaches
        // onActivityResult, which loads it through loadBitmapFromPath.
        if(getIntent().hasExtra("path")) {
            loadedFromPath = true;
            CropImage.activity(Uri.fromFile(new File(Objects.requireNonNull(extras.getString("path")))))
                    .setBorderLineColor(0x702E7D32)
                    .setGuidelinesColor(0x702E7D32)
                    .setBorderCornerColor(0x702E7D32)
                    .start(this);
        } else {
            loadedFromPath = false;
            // Otherwise reads image.png from the cache's images folder through the app's
            // FileProvider. It is the same file cnv writes before sharing.
            File imagePath = new File(getApplicationContext().getCacheDir(), "images");
            File newFile = new File(imagePath, "image.png");
            Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", newFile);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass only reads the image dimensions into options and decodes no pixels.
            options.inJustDecodeBounds = true;
            ContentResolver resolver = getContentResolver();
            InputStream is = null;
            try {
                is = resolver.openInputStream(contentUri);
                BitmapFactory.decodeStream(is, null, options);
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {/*ignored*/}

            try {
                is = resolver.openInputStream(contentUri);
                // Full decode. If it yields null, the copy call below throws and the catch only
                // closes the stream, so no preview is shown.
                originalBitmap = BitmapFactory.decodeStream(is);
                resultLayout.setVisibility(View.VISIBLE);
                // A mutable copy is needed because matToBitmap and setPixels later write into
                // umbralization.
                umbralization = originalBitmap.copy(Objects.requireNonNull(originalBitmap.getConfig()), true);
                // Progress 1 is the untouched state. The listener is attached afterwards, and its
                // work runs only when the user releases the bar.
                seekBar.setProgress(1);
                seekBar.setOnSeekBarChangeListener(this);
                // The label shows progress as a percentage of 6000: progress 1 gives 0.0167, shown
                // as "0.02%".
                double persen = (double) seekBar.getProgress() / 6000 * 100;
                DecimalFormat df = new DecimalFormat("#.##");
                String formatPersen = df.format(persen);
                // Locales with a comma decimal separator would print "0,02", so the comma is
                // swapped for a dot. The "#.##" pattern has no grouping, so no other comma can
                // appear.
                formatPersen = formatPersen.replace(",", ".");
                percentText.setText(formatPersen+"%");
                // Both Glide caches are off, so each reload shows the current pixels of
                // umbralization instead of an earlier cached result.
                Glide.with(context).load(umbralization).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(previewImage);
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException ignored) {}
            }
        }
        // Starts the permission chain; permisi is the callback that runs once every needed
        // Bluetooth permission is granted.
        checkBluetoothPermissions(this::permisi);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }
    /**
     * Builds an anchored adaptive banner sized for a width of 360 dp and puts it in the container,
     * replacing any earlier view.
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
            // Only crop results are handled. RESULT_OK loads the cropped file, 204 reloads the
            // uncropped file from the "path" extra, and 0 (canceled) closes the activity.
            if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                CropImage.ActivityResult result2 = CropImage.getActivityResult(result);
                if (resultCode == RESULT_OK) {
                    Uri uri = result2.getUri();
                    String ur = uri.getPath();
                    loadBitmapFromPath(ur);
                } else {
                    if (resultCode == 204) {
                        // Reads the extras captured in onCreate, which hold "path" because only
                        // that branch starts the crop.
                        Uri uri2 = Uri.fromFile(new File(Objects.requireNonNull(extras.getString("path"))));
                        String ur2 = uri2.getPath();
                        loadBitmapFromPath(ur2);
                    } else {
                        if(resultCode == 0) {
                            finish();
                        }
                    }
                }
            }

    }
    /**
     * Repeats the cached-image branch of onCreate: decode, show the result area, make a mutable
     * copy, reset the slider to 1 and show the untouched preview. A null decode makes the copy
     * call throw.
     */
    private void loadBitmapFromPath(String pat) {
        originalBitmap = BitmapFactory.decodeFile(pat);
        resultLayout.setVisibility(View.VISIBLE);
        umbralization = originalBitmap.copy(Objects.requireNonNull(originalBitmap.getConfig()), true);
        seekBar.setProgress(1);
        seekBar.setOnSeekBarChangeListener(this);
        double persen = (double) seekBar.getProgress() / 6000 * 100;
        DecimalFormat df = new DecimalFormat("#.##");
        String formatPersen = df.format(persen);
        formatPersen = formatPersen.replace(",", ".");
        percentText.setText(formatPersen+"%");
        Glide.with(context).load(umbralization).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(previewImage);
    }
    /**
     * Passed to checkBluetoothPermissions as the all-granted callback; its body is empty.
     */
    void permisi() {

    }

    /**
     * Left empty so dragging does no image work; the threshold runs once per release in
     * onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    
    }

    /**
     * Runs after each drag ends: it updates the percent label, then rebuilds umbralization from
     * originalBitmap.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Example: progress 250 gives 250 / 6000 * 100 = 4.1666, shown as "4.17%".
        double persen = (double) seekBar.getProgress() / 6000 * 100;
        DecimalFormat df = new DecimalFormat("#.##");
        String formatPersen = df.format(persen);
        formatPersen = formatPersen.replace(",", ".");
        percentText.setText(formatPersen+"%");
        // Above 1 the image is binarized; at 1, or 0 on devices without setMin, the original is
        // shown unchanged.
        if(seekBar.getProgress() > 1) {
            umbralization = originalBitmap.copy(Objects.requireNonNull(originalBitmap.getConfig()), true);
            Mat mat = new Mat();
            // bitmapToMat yields a four-channel RGBA Mat, hence the RGBA2GRAY conversion.
            Utils.bitmapToMat(umbralization, mat);
            Mat gray = new Mat();
            Imgproc.cvtColor(mat, gray, Imgproc.COLOR_RGBA2GRAY);
            Mat blurMat = new Mat();
            Imgproc.medianBlur(gray, blurMat, 1);
            // The scale factor is progress/100. Progress 250 gives 2.5, so each gray value is
            // multiplied by 2.5 and saturated at 255 before thresholding.
            Core.convertScaleAbs(blurMat, blurMat, seekBar.getProgress()/100.0, 0);
            Mat newMat = new Mat();
            // With THRESH_OTSU the threshold argument 0 is ignored and Otsu's method picks the cut
            // from the histogram, so output pixels are only 0 or 255.
            Imgproc.threshold(blurMat, newMat, 0, 255, Imgproc.THRESH_OTSU);
            // The single-channel result is written back into the same-sized ARGB copy with full
            // alpha, so dark pixels become exactly opaque black, which setW relies on.
            Utils.matToBitmap(newMat, umbralization);
            // Mats hold native memory, so each one is released explicitly as soon as the bitmap
            // has been filled.
            mat.release();
            gray.release();
            blurMat.release();
            newMat.release();
            // Applies fillColor and refreshes the preview.
            setW();
        } else {
            // Resets to the untouched original; setW is not called, so fillColor is not applied
            // here.
            umbralization = originalBitmap.copy(Objects.requireNonNull(originalBitmap.getConfig()), true);
            Glide.with(context).load(umbralization).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(previewImage);
        }
    }
    /**
     * Index 4 (PDF) goes straight to the system print service. Indexes 0 to 3 first ask for a
     * paper size and carry the transport index along.
     */
    private void showPrintMethodDialog() {
        String[] itemse = {"Bluetooth 1", "Bluetooth 2",  "Lan/Wifi", "USB", "PDF"};
        Integer[]iconse  = {R.drawable.ic_bluetooth, R.drawable.ic_bluetooth, R.drawable.ic_wifi, R.drawable.ic_usb, R.drawable.ic_pdf};
                    ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(context, itemse, iconse);

                    new MaterialAlertDialogBuilder(context)
                            .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    if (i == 4) {
                                        doPhotoPrint();
                                    } else {
                                        showPaperSizeDialog(i);
                                    }
                                }
                            }).show();

    }
    /**
     * Index 0 means 58 mm paper; any other index means 80 mm.
     */
    private void showPaperSizeDialog(int option) {
        String[] itemse = {"58 mm", "80 mm"};
        Integer[]iconse  = {R.drawable.ic_printer, R.drawable.ic_printer};
        ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(context, itemse, iconse);
        new MaterialAlertDialogBuilder(context)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        if(i == 0) {
                            // 48 mm printable at 203 dpi is 48 / 25.4 * 203 = 383.6, rounded to
                            // 384 dots, or 48 bytes per raster row.
                            paperWidthMm = 48f;
                            paperColumns = 32;
                            paperWidthPx = 384;
                        } else {
                            // 72 / 25.4 * 203 = 575.4, rounded to 576 dots, or 72 bytes per raster
                            // row.
                            paperWidthMm = 72f;
                            paperColumns = 48;
                            paperWidthPx = 576;
                        }
                        // option follows the transport list order: 0 Printama picker, 1 paired
                        // Bluetooth list, 2 TCP, and anything else (3) USB.
                        if(option == 0) {
                            showPrinterList();
                        } else {
                            if(option == 1){
                                browseBluetoothDevice();
                            } else {
                                if(option ==2){
                                    dowifi();
                                } else {
                                    printUsb();
                                }
                            }

                        }
                    }
                }).show();
    }
    /**
     * Asks for an IP address and port in a dialog built in code, then prints over TCP.
     */
    void dowifi() {
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(context);
        dialog.setTitle("Lan/Wifi");

        // Converts dp to pixels: at density 2.0 the 21 dp padding becomes 42 px and the 90 dp port
        // column 180 px.
        final float scale = context.getResources().getDisplayMetrics().density;

        final int pad1 = (int) (21 * scale);
        final int pad2 = (int) (21 * scale);
        final int pad4 = (int) (8 * scale);

        TextInputLayout tIp = new TextInputLayout(context);
        tIp.setPadding(0, 0, 0, 0);
        tIp.setHint("IP address");

        TextInputLayout tPort = new TextInputLayout(context);
        tPort.setPadding(0, 0, 0, 0);
        tPort.setHint("Port");

        LinearLayout layIp = new LinearLayout(context);
        // Width 0 with weight 1 lets the IP field take all the width the fixed-width port column
        // leaves.
        LinearLayout.LayoutParams pIp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        layIp.setLayoutParams(pIp);
        layIp.setOrientation(LinearLayout.VERTICAL);
        layIp.setPadding(0, 0, pad4, 0);

        LinearLayout layPort = new LinearLayout(context);
        LinearLayout.LayoutParams pPort = new LinearLayout.LayoutParams((int) (90 * scale), LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
        layPort.setLayoutParams(pPort);
        layPort.setOrientation(LinearLayout.VERTICAL);
        layPort.setPadding(pad4, 0, 0, 0);

        LinearLayout layH = new LinearLayout(context);
        LinearLayout.LayoutParams pH = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
        layH.setLayoutParams(pH);
        layH.setOrientation(LinearLayout.HORIZONTAL);
        layH.setPadding(0, pad1, 0, 0);

        LinearLayout layV = new LinearLayout(context);
        layV.setOrientation(LinearLayout.VERTICAL);
        layV.setPadding(pad1, 0, pad2, pad2);

        TextInputEditText ip = new TextInputEditText(context);
        // The key listeners limit typing to digits and dots; the text is not otherwise checked as
        // an address.
        ip.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
        // Prefilled with the last saved values.
        ip.setText(sharedPrefManager.getSpIp());

        TextInputEditText port = new TextInputEditText(context);
        port.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        port.setText(sharedPrefManager.getSpPort());

        tIp.addView(ip);
        layIp.addView(tIp);
        layH.addView(layIp);

        tPort.addView(port);
        layPort.addView(tPort);
        layH.addView(layPort);

        layV.addView(layH);

        dialog.setView(layV);

        dialog.setPositiveButton("Print", (dialog1, which) -> {
            String printIp = ip.getText().toString().trim();
            String printPort = port.getText().toString().trim();
            // Both fields must be filled; otherwise a toast is shown and a new dialog opens.
            if(!printIp.isEmpty() && !printPort.isEmpty()) {
                try {
                    // The values are stored before the port is parsed, so a port that fails to
                    // parse is still kept.
                    sharedPrefManager.saveSPString("spIp", printIp);
                    sharedPrefManager.saveSPString("spPort", printPort);
                    // The print runs through AsyncTcpEscPosPrint, and its outcome is only logged.
                    new AsyncTcpEscPosPrint(context, new AsyncEscPosPrint.OnPrintFinished() {
                        @Override
                        public void onError(AsyncEscPosPrinter asyncEscPosPrinter, int codeException) {
                            Log.e("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : " + "An error occurred !");
                        }

                        @Override
                        public void onSuccess(AsyncEscPosPrinter asyncEscPosPrinter) {
                            Log.i("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : " + "Print is finished !");
                        }
                    })
                            .execute(this.getAsyncEscPosPrinter(new TcpConnection(printIp, Integer.parseInt(printPort))));
                } catch (NumberFormatException e) {
                    // A digits-only port can still overflow int, for example "99999999999", and
                    // parseInt then throws NumberFormatException.
                    new MaterialAlertDialogBuilder(context)
                            .setTitle("Invalid TCP port address")
                            .setMessage("Port field must be a number.")
                            .show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Wajib di isi ...", Toast.LENGTH_SHORT).show();
                // Opens a fresh dialog, which is prefilled again from the saved values because
                // nothing was saved on this path.
                dowifi();
            }
        });
        dialog.setNegativeButton("Batal", (dialog2, whichButton) -> dialog2.cancel());
        dialog.show();
    }

    /**
     * Scales umbralization to the paper's dot width and wraps the whole GS v 0 command from
     * bitmapToBytes as hex inside an [L]<img> tag.
     */
    public AsyncEscPosPrinter getAsyncEscPosPrinter(DeviceConnection printerConnection) {
        Bitmap bit = getResizedBitmap(umbralization, paperWidthPx);
        // 203 dpi matches the dot widths chosen in showPaperSizeDialog.
        AsyncEscPosPrinter printer = new AsyncEscPosPrinter(printerConnection, 203, paperWidthMm, paperColumns);
        return printer.addTextToPrint("[L]<img>" + PrinterTextParserImg.bytesToHexadecimalString(bitmapToBytes(bit)) + "</img>"+"\n");

    }
    // GS v 0 raster image header followed by room for the image data
    public static byte[] initImageCommand(int width, int height) {
        // Each 16-bit size is split into a low byte and a high byte: a width of 48 bytes gives 48,
        // 0, and a height of 500 gives 244, 1.
        int pL = width % 256;
        int pH = width / 256;
        int yL = height % 256;
        int yH = height / 256;
        byte dH = 0x00;
        byte m = 48; //30

        // The array holds the 8 header bytes plus one byte per 8 pixels per row; bitmapToBytes
        // fills in those data bytes.
        byte[] command = new byte[width * height + 8];
        byte[] c = new byte[] {
                (byte )0x1D,
                (byte )118,
                m,
                dH,
                (byte )pL,
                (byte )pH,
                (byte )yL,
                (byte )yH,
        };
        System.arraycopy(c, 0, command, 0, c.length);
        return command;

    }

    /**
     * Packs the bitmap into a GS v 0 raster command, one bit per pixel, with 1 for a dark pixel.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // A pixel counts as white only if red, green and blue are all above 160; alpha is ignored.
        int ch = 160;
        // Rows are padded to whole bytes: width 384 gives 48 bytes, and width 385 gives 49.
        int byteWidth = (int) Math.ceil(width / 8f);
        byte[] imageCommand = initImageCommand(byteWidth, height);
        // image data starts right after the 8-byte header
        int contentIndex = 8;
        // Goes row by row, eight pixels per byte, with the leftmost pixel in the highest bit.
        for (int h = 0; h < height; h++) {
            for (int w = 0; w < width; w += 8) {
                StringBuilder value = new StringBuilder();
                for (int i = 0; i < 8; i++) {
                    if (w + i < width) {
                        int pixel = bitmap.getPixel(w + i, h);
                        int red = (pixel >> 16) & 0xFF;
                        int green = (pixel >> 8) & 0xFF;
                        int blue = (pixel) & 0xFF;

                        if (red > ch && green > ch && blue > ch) {
                            value.append("0");
                        } else {
                            value.append("1");
                        }
                    } else {
                        // Padding bits past the right edge stay white.
                        value.append("0");
                    }
                }
                // The string is parsed in base 2, so "11000000" becomes 192, stored as the byte
                // -64.
                imageCommand[contentIndex] = (byte) Integer.parseInt(value.toString(), 2);
                contentIndex++;
            }
        }
        return imageCommand;
    }
    /**
     * Draws captureLayout at its current on-screen size into a bitmap and sends it to the system
     * print dialog scaled to fit. createBitmap throws if the layout has zero width or height.
     */
    private void doPhotoPrint() {
        int h = captureLayout.getHeight();
        int w = captureLayout.getWidth();
        Bitmap bitmap = Bitmap.createBitmap(w, h,
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        captureLayout.draw(c);

        PrintHelper photoPrinter = new PrintHelper(context);
        photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        photoPrinter.printBitmap("strukbonspbu.jpg - test print", bitmap);
    }
    /**
     * Keeps the aspect ratio: 1000 x 1500 scaled to width 384 gives ratio 0.384 and height 576. An
     * image already at the target width is returned as is.
     */
    public Bitmap getResizedBitmap(Bitmap image, int bitmapWidth) {
        if(image.getWidth() == bitmapWidth)
            return image;
        float ratio = (float) bitmapWidth / image.getWidth();
        int bitmapHeight = (int) (image.getHeight() * ratio);
        return Bitmap.createScaledBitmap(image, bitmapWidth, bitmapHeight, true);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant restarts the chain, which then asks for the next missing permission or runs
        // the stored callback; a denial ends it silently.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && (requestCode == 1 || requestCode == 2 || requestCode == 3 || requestCode == 4)) {
            checkBluetoothPermissions(onBluetoothPermissionsGranted);
        }
    }
    public interface OnBluetoothPermissionsGranted {
        void onPermissionsGranted();
    }

    /**
     * Asks for just one missing permission per call: BLUETOOTH then BLUETOOTH_ADMIN below API 31,
     * BLUETOOTH_CONNECT then BLUETOOTH_SCAN from API 31 up. The callback runs only when none is
     * missing.
     */
    public void checkBluetoothPermissions(OnBluetoothPermissionsGranted onBluetoothPermissionsGranted) {
        this.onBluetoothPermissionsGranted = onBluetoothPermissionsGranted;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            // Bluetooth permission not granted
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH}, PERMISSION_BLUETOOTH);
        } else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            // Bluetooth admin permission not granted
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_ADMIN}, PERMISSION_BLUETOOTH_ADMIN);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // Bluetooth connect permission not granted
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, PERMISSION_BLUETOOTH_CONNECT);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            // Bluetooth scan permission not granted
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN}, PERMISSION_BLUETOOTH_SCAN);
        } else {
            // All permissions granted
            this.onBluetoothPermissionsGranted.onPermissionsGranted();
        }
    }
    /**
     * Lists paired Bluetooth printers below a leading "Default printer" row and prints to the one
     * picked; nothing is shown when the list is null.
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

            MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(context);
            alertDialog.setTitle("Bluetooth printer selection");
            alertDialog.setItems(items, (dialogInterface, i1) -> {
                // The index shifts by one for the extra first row: row 0 gives -1 and selects
                // null, and row 3 selects bluetoothDevicesList[2].
                int index = i1 - 1;
                if (index == -1) {
                    selectedDevice = null;
                } else {
                    selectedDevice = bluetoothDevicesList[index];
                }
                // The chosen connection, null for the default row, goes to
                // AsyncBluetoothEscPosPrint; results are only logged.
                new AsyncBluetoothEscPosPrint(
                        this,
                        new AsyncEscPosPrint.OnPrintFinished() {
                            @Override
                            public void onError(AsyncEscPosPrinter asyncEscPosPrinter, int codeException) {
                                Log.e("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : " + "An error occurred !");
                            }

                            @Override
                            public void onSuccess(AsyncEscPosPrinter asyncEscPosPrinter) {
                                Log.i("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : " + "Print is finished !");
                            }
                        }
                )
                        .execute(this.getAsyncEscPosPrinter(selectedDevice));
            });
            AlertDialog alert = alertDialog.create();
            // Touching outside the dialog does not close it.
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        }
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // which is the case once it has unregistered itself or if printUsb never ran.
        try {
            unregisterReceiver(usbReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        super.onDestroy();
    }

    /**
     * Receives the answer to the USB permission request made in printUsb.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Unregisters itself on the first matching broadcast, so each registration serves
                // one permission request.
                context.unregisterReceiver(this);
                synchronized (this) {
                    UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // Printing starts only when permission was granted and both the manager and
                    // the device are present; a denial does nothing.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (usbManager != null && usbDevice != null) {
                            new AsyncUsbEscPosPrint(
                                    context,
                                    new AsyncEscPosPrint.OnPrintFinished() {
                                        @Override
                                        public void onError(AsyncEscPosPrinter asyncEscPosPrinter, int codeException) {
                                            Log.e("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : " + "An error occurred !");
                                        }

                                        @Override
                                        public void onSuccess(AsyncEscPosPrinter asyncEscPosPrinter) {
                                            Log.i("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : " + "Print is finished !");
                                        }
                                    }
                            )
                                    .execute(getAsyncEscPosPrinter(new UsbConnection(usbManager, usbDevice)));
                        }
                    }
                }
            }
        }
    };

    /**
     * Picks the first connected USB printer, registers usbReceiver, then asks the user for
     * permission; printing continues in usbReceiver.
     */
    public void printUsb() {
        UsbConnection usbConnection = UsbPrintersConnections.selectFirstConnected(this);
        UsbManager usbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);

        if (usbConnection != null && usbManager != null) {
            // The intent is tied to this package. FLAG_MUTABLE from API 31 lets the system add the
            // device and grant extras that usbReceiver reads.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            // Registered before requestPermission so the reply broadcast is caught.
            ContextCompat.registerReceiver(context, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            usbManager.requestPermission(usbConnection.getDevice(), permissionIntent);
        } else {
            new MaterialAlertDialogBuilder(context)
                    .setTitle("USB Connection")
                    .setMessage("No USB printer found.")
                    .show();
        }
    }
    /**
     * Shows Printama's printer list only when the package name matches. Theme "1" picks
     * R.color.nav; any other value picks R.color.nav2.
     */
    private void showPrinterList() {
        String packageName = getApplicationContext().getPackageName();

        if (packageName.equals("com.talralio.strukpom")) {
            int t = (sharedPrefManager.getSpTheme().equals("1")) ? R.color.nav : R.color.nav2;
            Printama.showPrinterList(PrintActivity.this, t, message -> {
                // A message containing "failed" is shown as a toast; any other message leads to
                // printing.
                if (!message.contains("failed"))
                    printPrintama();
                else
                    showToast(message);
            });
        }


    }

    /**
     * Scales umbralization to paperWidthPx, sets Printama's paper size, prints the image with two
     * blank lines after it, then closes; connection errors appear as a toast.
     */
    public void printPrintama() {
        Bitmap b = getResizedBitmap(umbralization, paperWidthPx);
        Printama.with(this, this).connect(printama -> {
            printama.setLebar(paperWidthMm, paperColumns, paperWidthPx);
            printama.printImage(b);
            printama.addNewLine(2);
            printama.close();
        }, message -> showToast(message));
    }
    private void showToast(String message) {
        Toast.makeText(PrintActivity.this, message, Toast.LENGTH_SHORT).show();
    }
    /**
     * Saves umbralization as a PNG in two places under a timestamped name.
     */
    void simpan() {
        // Any exception skips the remaining steps without a message, so the toast appears only
        // after both files are written.
        try {
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, hence month + 1 below.
            int month = cal.get(Calendar.MONTH);
            int date = cal.get(Calendar.DATE);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            int second = cal.get(Calendar.SECOND);
            // Fields are joined with zero padding, and HOUR_OF_DAY uses the 24-hour clock.
            String s1 = String.format(Locale.US, "%04d%02d%02d%02d%02d%02d", year, month + 1, date, hour, minute, second);
            String saveDate = "crop_" + s1 + ".png";
            // This one copy is compressed into both files.
            Bitmap b = umbralization.copy(Objects.requireNonNull(umbralization.getConfig()), true);
            File path3 = getExternalFilesDir(null);
            // The first file goes to the app-specific external folder, created if missing.
            File subDir3 = new File(path3, "/strukpom");
            if (!subDir3.exists()) {
                subDir3.mkdirs();
            }
            File file3 = new File(subDir3, saveDate);
            FileOutputStream fileOutputStream3= new FileOutputStream(file3);
            b.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream3);
            fileOutputStream3.flush();
            fileOutputStream3.close();
            // The second file goes to Pictures/StrukPom, which must already exist, since only the
            // first folder is created here.
            File path2 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File subDir2 = new File(path2 + "/StrukPom");
            File file2 = new File(subDir2, saveDate);
            FileOutputStream fileOutputStream2= new FileOutputStream(file2);
            b.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream2);
            fileOutputStream2.flush();
            fileOutputStream2.close();
            Toast.makeText(this, "Saved to Pictures/StrukPom..", Toast.LENGTH_SHORT).show();
            // Runs only for images that came through the crop path.
            if(loadedFromPath) GaleriActivity.FE.listener();
        } catch (Exception e) {/*ignored*/}
    }
    /**
     * Writes umbralization to cache/images/image.png and offers it through a share chooser;
     * onCreate reads this same file when started without a path.
     */
    public void cnv(){
        Bitmap b = umbralization.copy(Objects.requireNonNull(umbralization.getConfig()), true);
        try {
            File file = new File(getApplicationContext().getCacheDir(), "images");
            file.mkdirs();
            FileOutputStream outputStream = new FileOutputStream(file  + "/image.png");
            b.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();
        } catch (IOException ignored) {}


        File imagePath = new File(getApplicationContext().getCacheDir(), "images");
        File newFile = new File(imagePath, "image.png");
        // The authority is the package name plus ".fileprovider" and has to match the provider
        // declared for the app.
        Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", newFile);
        if (contentUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // Gives the receiving app read access to the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(shareIntent, "Choose an app"));
        }

    }
    /**
     * Applies the new color only to the swatch, resets the slider to 1 and shows the untouched
     * original. setW applies the color after the next release above 1.
     */
    @Override
    public void onColorSelected(int dialogId, int color) {
        fillColor = color;
        colorButton.setBackgroundColor(fillColor);
        seekBar.setProgress(1);
        double persen = (double) seekBar.getProgress() / 6000 * 100;
        DecimalFormat df = new DecimalFormat("#.##");
        String formatPersen = df.format(persen);
        formatPersen = formatPersen.replace(",", ".");
        percentText.setText(formatPersen+"%");
        umbralization = originalBitmap.copy(Objects.requireNonNull(originalBitmap.getConfig()), true);
        Glide.with(context).load(umbralization).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(previewImage);
    }

    // replaces black pixels with the chosen color
    void setW() {
        // Only exact opaque black, 0xFF000000, is matched, which is what the threshold output
        // produces for dark pixels.
        if(fillColor != Color.BLACK) {
            int[] imageData = new int[umbralization.getHeight() * umbralization.getWidth()];
            // Reads the whole image into one int array with a row stride equal to the width.
            umbralization.getPixels(imageData, 0, umbralization.getWidth(), 0, 0, umbralization.getWidth(), umbralization.getHeight());
            for (int i = 0; i < imageData.length; i++) {
                if(imageData[i] == Color.BLACK) {
                    imageData[i] = fillColor;
                }
            }
            umbralization.setPixels(imageData, 0, umbralization.getWidth(), 0, 0, umbralization.getWidth(), umbralization.getHeight());
        }
        Glide.with(context).load(umbralization).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(previewImage);
    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }
}
