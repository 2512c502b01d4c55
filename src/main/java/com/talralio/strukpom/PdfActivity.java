/*
 * Shows a PDF, opened from the URI in the launching intent's "path" extra, one page at a time, and
 * lets the user save, share or print it. PdfRenderer draws the current page into a bitmap, and the
 * save button writes that bitmap out. Sharing and every print route instead take a snapshot of the
 * shot layout. The print menu leads to the system print framework or to a cached PNG for
 * PrintActivity. It can also go through a paper-width choice, which fills the shared paper fields,
 * to Printama or to ESC/POS raster printing over Bluetooth, TCP or USB. USB printing waits for a
 * permission broadcast before it starts, and Bluetooth permissions are requested one at a time
 * through a chain of permission results.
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
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfRenderer;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.print.PrintHelper;

import com.anggastudio.printama.Printama;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

public class PdfActivity extends AppCompatActivity {
    private FrameLayout adContainerView;
    Activity mActivity;
    Context context;
    Bundle extras;
    LinearLayout shot;
    /**
     * pdfRenderer stays null if the content resolver returns no descriptor. currentPage is the
     * single page held open and must be closed before another is opened.
     */
    private PdfRenderer pdfRenderer;
    private PdfRenderer.Page currentPage;
    ImageView imageViewPdf, nek, bek;
    TextView to;
    /**
     * Bitmap of the page currently on screen, rendered at the PDF page size. It is replaced on
     * every showPage call and is what the save button writes.
     */
    Bitmap gambar;
    SharedPrefManager sharedPrefManager;
    ImageButton b_back, b_share, b_print;
    /**
     * Screen width in pixels. It is refreshed on configuration change before setKotak divides it.
     */
    float wid;
    /**
     * Bluetooth connection picked in browseBluetoothDevice. It is null when the "Default printer"
     * entry is chosen.
     */
    private BluetoothConnection selectedDevice;
    /**
     * paperColumns, paperWidthMm and paperWidthPx are only set in showPaperSizeDialog. Every
     * ESC/POS and Printama print path reads them, so they must be chosen before any of those
     * prints.
     */
    int paperColumns;
    float paperWidthMm;
    int paperWidthPx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_pdf);
        adContainerView = findViewById(R.id.ad_view_container);
        MobileAds.initialize(this, initializationStatus -> {});
        // Posted so the banner is built after the container has been attached and laid out.
        adContainerView.post(this::loadBanner);

        mActivity = this;
        context = this;
        sharedPrefManager = new SharedPrefManager(this);
        extras = getIntent().getExtras();
        b_back = findViewById(R.id.back);
        b_print = findViewById(R.id.print);
        b_share = findViewById(R.id.share);
        b_back.setOnClickListener(view -> finish());
        b_print.setOnClickListener(view -> showPrintMethodDialog());
        b_share.setOnClickListener(view -> cnv());

        ImageButton save = findViewById(R.id.save);
        // The lambda reads the gambar field at click time, so it saves the page shown at that
        // moment rather than the first page.
        save.setOnClickListener(view -> simpan(gambar));
        shot = findViewById(R.id.shot);

        to = findViewById(R.id.page);
        bek = findViewById(R.id.button_pre_doc);
        nek = findViewById(R.id.button_next_doc);
        imageViewPdf = findViewById(R.id.pdf_image);
        // The index is read from currentPage at click time. updateUi disables this button on the
        // first page and the next button on the last; showPage itself only rejects indexes past
        // the end.
        bek.setOnClickListener(view -> showPage(currentPage.getIndex() - 1));
        nek.setOnClickListener(view -> showPage(currentPage.getIndex() + 1));
        // wid must hold the screen width before setKotak uses it to size the shot layout.
        wid = context.getResources().getDisplayMetrics().widthPixels;
        setKotak();
        // The renderer must be open before page 0 can be drawn. An IOException here is rethrown
        // unchecked, so onCreate does not complete.
        try {
            openRenderer();
            showPage(0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Starts the one-permission-at-a-time Bluetooth request chain. The callback permisi does
        // nothing, so the prompts are the only effect.
        checkBluetoothPermissions(this::permisi);
        // Back is handled by finishing the activity directly.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }
    /**
     * Creates an adaptive banner view and puts it in the container as its only child.
     * removeAllViews keeps repeated calls from stacking banners.
     */
    private void loadBanner() {
        AdView adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adContainerView.removeAllViews();
        adContainerView.addView(adView);

        // The adaptive size is computed for a 360 dp wide slot in the current orientation.
        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, 360);
        adView.setAdSize(adSize);
        AdRequest adRequest =
                new AdRequest.Builder()
                        .build();
    }
    /**
     * Recomputes the screen width and resizes the shot layout so its width matches the new
     * orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        wid = context.getResources().getDisplayMetrics().widthPixels;
        setKotak();
    }

    /**
     * Sets the width of the shot layout from how many action-bar-height squares fit across the
     * screen. If the theme has no actionBarSize, the layout is left untouched. The height is given
     * as 0 with weight 1, so the parent's weights decide it.
     */
    void setKotak() {
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            float maxMacro = 2.5f; //bisa diatur
            float banyKotak;
            // Integer division. For a 1080 px width and a 168 px bar, 1080/168 = 6 and 6/3 = 2,
            // which is not above 2, so shot gets the full width. For 2400 px with the same bar,
            // 14/3 = 4, then 4/2.5 = 1.6, so shot is 2400/1.6 = 1500 px wide.
            int divided = context.getResources().getDisplayMetrics().widthPixels / actionBarHeight / 3;
            banyKotak = divided;
            if (banyKotak > 2){
                banyKotak = banyKotak / maxMacro;
                LinearLayout.LayoutParams parameter = new LinearLayout.LayoutParams((int) (wid / banyKotak), 0, 1.0f);
                shot.setLayoutParams(parameter);
            } else {
                LinearLayout.LayoutParams parameter = new LinearLayout.LayoutParams((int) (wid), 0, 1.0f);
                shot.setLayoutParams(parameter);
            }
        }
    }

    /**
     * Asks for 58 or 80 mm paper, stores the matching paper fields, then continues with the
     * printer route picked earlier. The position argument is the index chosen in
     * showPrintMethodDialog.
     */
    private void showPaperSizeDialog(int position) {
        String[] colors = new String[]{"58 mm", "80 mm"};
        Integer[] images = new Integer[]{R.drawable.ic_printer, R.drawable.ic_printer};
        ArrayAdapterWithIcon simpleAdapter = new ArrayAdapterWithIcon(context, colors, images);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setAdapter(simpleAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // 58 mm paper prints 48 mm, 32 columns, 384 px. 80 mm paper prints 72 mm, 48
                // columns, 576 px. Both work out to 8 px per mm, which matches the 203 dpi given
                // in getAsyncEscPosPrinter.
                if (i == 0){
                    paperWidthMm = 48;
                    paperColumns = 32;
                    paperWidthPx = 384;
                } else {
                    paperWidthMm = 72;
                    paperColumns = 48;
                    paperWidthPx = 576;
                }
                // Menu positions: 0 prints through Printama, 1 picks a paired Bluetooth printer, 2
                // prints over TCP, and 3 prints over USB.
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
        builder.show();
    }
    /**
     * Lists the print routes. Indexes 4 and 5 run directly. Indexes 0 to 3 first go through the
     * paper-size choice.
     */
    private void showPrintMethodDialog() {
        String[] colors = new String[]{"Bluetooth 1", "Bluetooth 2", "Lan/Wifi", "USB", "PDF", "Warna"};
        Integer[] images = new Integer[]{R.drawable.ic_bluetooth, R.drawable.ic_bluetooth, R.drawable.ic_wifi, R.drawable.ic_usb, R.drawable.ic_pdf, R.drawable.ic_color};
        ArrayAdapterWithIcon simpleAdapter = new ArrayAdapterWithIcon(context, colors, images);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setAdapter(simpleAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // 4 hands the snapshot to the system print framework. 5 caches the snapshot as a
                // PNG and opens PrintActivity.
                if (i == 4) {
                    doPhotoPrint();
                } else if (i == 5) {
                    // The shot layout must already be laid out, since Bitmap.createBitmap rejects
                    // a zero width or height.
                    int h = shot.getHeight();
                    Bitmap bitmap = Bitmap.createBitmap(shot.getWidth(), h, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    shot.draw(canvas);

                    // The snapshot goes to the same cache path cnv writes. If writing fails, the
                    // IOException is swallowed and PrintActivity is not started.
                    try {
                        File file = new File(getApplicationContext().getCacheDir(), "images");
                        file.mkdirs();
                        FileOutputStream fOut = new FileOutputStream(file + "/image.png");
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                        fOut.close();
                        Intent prPdf = new Intent(getApplicationContext(), PrintActivity.class);
                        startActivity(prPdf);
                    } catch (IOException ioe) {
                    }
                } else showPaperSizeDialog(i);
            }
        });
        builder.show();
    }
    /**
     * Shares a PNG snapshot of the shot layout. The image is written to cache/images/image.png,
     * exposed through a FileProvider content URI, and offered in a chooser with read access
     * granted to the receiving app.
     */
    public void cnv() {
        int height = shot.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(shot.getWidth(), height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        shot.draw(canvas);

        try {
            File file = new File(getApplicationContext().getCacheDir(), "images");
            file.mkdirs();
            FileOutputStream fOut = new FileOutputStream(file + "/image.png");
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.close();
        } catch (IOException ioe) {
        }
        File imagePath = new File(getApplicationContext().getCacheDir(), "images");
        File newFile = new File(imagePath, "image.png");
        // The authority must match a FileProvider declared for this package with the
        // ".fileprovider" suffix, and the cache images folder must be among its shared paths.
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
     * Prints a snapshot of the shot layout through the system print dialog, scaled to fit the
     * page.
     */
    private void doPhotoPrint() {
        int height = shot.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(shot.getWidth(), height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        shot.draw(canvas);

        PrintHelper printHelper = new PrintHelper(context);
        printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);

        printHelper.printBitmap("pdf.jpg - test print", bitmap);
    }
    /**
     * Builds an IP and port dialog in code, prefilled with the last saved values. It then prints
     * the snapshot as ESC/POS raster data over a TCP connection.
     */
    void dowifi(){
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle("Lan/Wifi");
        // Converts dp to pixels: 21 dp outer padding, 8 dp gap between the fields, and a 90 dp
        // wide port column.
        float scale = context.getResources().getDisplayMetrics().density;
        int pL = (int) (21 * scale);
        int pL2 = (int) (8 * scale);
        TextInputLayout tipe = new TextInputLayout(context);
        tipe.setPadding(0,0,0,0);
        tipe.setHint("IP address");
        TextInputLayout vibra = new TextInputLayout(context);
        vibra.setPadding(0,0,0,0);
        vibra.setHint("Port");
        LinearLayout ip = new LinearLayout(context);
        ip.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,1));
        ip.setOrientation(LinearLayout.VERTICAL);
        ip.setPadding(0,0,pL2,0);
        LinearLayout port = new LinearLayout(context);
        port.setLayoutParams(new LinearLayout.LayoutParams((int) (90 * scale), LinearLayout.LayoutParams.WRAP_CONTENT));
        port.setOrientation(LinearLayout.VERTICAL);
        port.setPadding(pL2,0,0,0);
        LinearLayout pilrad = new LinearLayout(context);
        pilrad.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        pilrad.setOrientation(LinearLayout.HORIZONTAL);
        pilrad.setPadding(0, pL, 0, 0);
        LinearLayout alertD = new LinearLayout(context);
        alertD.setOrientation(LinearLayout.VERTICAL);
        alertD.setPadding(pL, 0, pL, pL);
        TextInputEditText ipadd = new TextInputEditText(context);
        // Typing is limited to digits and dots for the address and to digits for the port.
        ipadd.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
        ipadd.setText(sharedPrefManager.getSpIp());
        TextInputEditText portadd = new TextInputEditText(context);
        portadd.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        portadd.setText(sharedPrefManager.getSpPort());
        tipe.addView(ipadd);
        ip.addView(tipe);
        pilrad.addView(ip);
        vibra.addView(portadd);
        port.addView(vibra);
        pilrad.addView(port);
        alertD.addView(pilrad);
        builder.setView(alertD);
        builder.setPositiveButton("Print", (dialog, which) -> {
            String ipad = ipadd.getText().toString().trim();
            String poad = portadd.getText().toString().trim();
            // Blank input shows a toast and opens a fresh copy of the dialog, since the positive
            // button has already dismissed this one.
            if (ipad.isEmpty() || poad.isEmpty()){
                Toast.makeText(getApplicationContext(), "Wajib di isi ...", Toast.LENGTH_SHORT).show();
                dowifi();
                return;
            }
            try{
                // Both values are saved before the port is parsed, so a port that later fails to
                // parse is still stored.
                sharedPrefManager.saveSPString("spIp", ipad);
                sharedPrefManager.saveSPString("spPort", poad);
                new AsyncTcpEscPosPrint(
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
                ).execute(getAsyncEscPosPrinter(new TcpConnection(ipad, Integer.parseInt(poad))));
            } catch (NumberFormatException e) {
                // With digits-only input, this is reached when the port exceeds the int range, for
                // example 99999999999.
                new MaterialAlertDialogBuilder(context)
                        .setTitle("Invalid TCP port address")
                        .setMessage("Port field must be a number.")
                        .show();
            }
        });
        builder.setNegativeButton("Batal", (dialog, which) -> dialog.cancel());
        builder.show();
    }
    /**
     * Snapshots the shot layout, scales it to the paper's dot width, and wraps its raster bytes as
     * hex in an <img> tag, left-aligned with [L]. The printer uses 203 dpi and the stored paper
     * width and columns. The connection is passed through as given, including null from the
     * Bluetooth default entry.
     */
    public AsyncEscPosPrinter getAsyncEscPosPrinter(DeviceConnection printerConnection) {
        int h = shot.getHeight();
        Bitmap image = Bitmap.createBitmap(shot.getWidth(), h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        shot.draw(canvas);
        image = getResizedBitmap(image, paperWidthPx);
        AsyncEscPosPrinter printer = new AsyncEscPosPrinter(printerConnection, 203, paperWidthMm, paperColumns);
        String IMG_1_1 = "<img>" + PrinterTextParserImg.bytesToHexadecimalString(bitmapToBytes(image)) + "</img>";
        return printer.addTextToPrint( "[L]" + IMG_1_1 + "\n");
    }
    /**
     * Allocates the full command buffer and fills only the 8-byte header. bitmapToBytes then
     * writes the pixel bytes from offset 8.
     */
    public static byte[] initImageCommand(int linesize, int lineamount) {
        // GS v 0 raster image header (8 bytes) followed by the image data
        int image_width = linesize/256;
        int image_height = lineamount/256;

        // One byte per 8 dots per row. For example, 48 bytes by 500 rows gives 24000 data bytes,
        // and the buffer is 24008 bytes.
        int image_data_length = linesize * lineamount;
        byte[] image_command = new byte[8+image_data_length];

        System.arraycopy(new byte[] {
                (byte) 0x1D,
                (byte) 'v',
                (byte) '0', 0, (byte) (linesize
                - image_width * 256), (byte) image_width,
                (byte) (lineamount - image_height * 256),
                (byte) image_height }, 0,
                image_command, 0, 8);
        return image_command;
    }
    /**
     * Turns a bitmap into GS v 0 raster bytes, one bit per pixel, row by row. A set bit prints a
     * dot.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap){
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rows are rounded up to whole bytes. A 384 px width gives 48 bytes, and a 385 px width
        // gives 49, with the extra bits padded as 0.
        int linesize=(int) Math.ceil(width/8.0F);
        byte[] image_com = initImageCommand(linesize, height);
        int index = 8;
        for (int y = 0; y < height; y++) {
            for(int x=0;x<width;x+=8){
                StringBuilder str = new StringBuilder();
                for(int i=0;i<8;i++){
                    if((x+i)<width) {
                        int pixel = bitmap.getPixel(x + i, y);
                        int red = (pixel >> 16)&0xff;
                        int green = (pixel >> 8)&0xff;
                        int blue = pixel&0xff;
                        // A pixel stays blank only when red, green and blue are all above 160, so
                        // light greys print nothing and anything darker prints a dot. Alpha is
                        // ignored.
                        if(red>160 && green>160 && blue>160){
                            str.append("0");
                        }else{str.append("1");}
                    }else{
                        str.append("0");
                    }
                }
                // The eight characters are read as a binary number, with the leftmost pixel as the
                // highest bit. "10000001" gives 129, which is stored as the signed byte -127.
                image_com[index++] = (byte)Integer.parseInt(str.toString(), 2);
            }

        }
        return image_com;
    }
    /**
     * Opens the URI from the "path" extra read-only through the content resolver and builds the
     * renderer on that descriptor.
     */
    private void openRenderer() throws IOException {
        ParcelFileDescriptor fileDescriptor = getContentResolver().openFileDescriptor( Uri.parse(extras.getString("path")), "r");

        if (fileDescriptor != null) pdfRenderer = new PdfRenderer(fileDescriptor);
    }
    /**
     * Closes the open page, renders the requested page into a new bitmap shown in the image view,
     * and refreshes the page label and the arrow buttons.
     */
    private void showPage(int index) {
        // Only the upper bound is checked here. Negative indexes are prevented by the previous
        // button being disabled on page 0.
        if (pdfRenderer.getPageCount() <= index) {
            return;
        }
        // PdfRenderer allows one open page at a time, so the old page must be closed before
        // openPage.
        if (currentPage != null) {
            currentPage.close();
        }
        currentPage = pdfRenderer.openPage(index);
        // The bitmap is sized in PDF points, which are 1/72 inch, so its detail depends on the
        // page size rather than the screen.
        gambar = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_8888);
        currentPage.render(gambar, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        imageViewPdf.setImageBitmap(gambar);
        imageViewPdf.setAdjustViewBounds(true);
        updateUi();
    }
    /**
     * Shows a one-based page label. For 3 pages at index 0, it shows "1 / 3" with previous
     * disabled and next enabled.
     */
    private void updateUi() {
        int index = currentPage.getIndex();
        int pageCount = pdfRenderer.getPageCount();
        to.setText((index + 1) + " / " + pageCount);

        bek.setEnabled(0 != index);
        nek.setEnabled(index + 1 < pageCount);
    }
    /**
     * Scales the image to exactly maxSize pixels wide, keeping the aspect ratio, and enlarges
     * smaller images too. For example, 1080x1500 with maxSize 384 scales by 0.3556 to 384x533.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        if (image.getWidth() != maxSize) {
            int width = image.getWidth();
            int height = image.getHeight();

            float scale = (float) maxSize / width;

            height = (int) (height * scale);

            image = Bitmap.createScaledBitmap(image, maxSize, height, true);
        }
        return image;
    }

    /**
     * Request codes tell onRequestPermissionsResult which permission prompt is answering.
     */
    public static final int PERMISSION_BLUETOOTH = 1;
    public static final int PERMISSION_BLUETOOTH_ADMIN = 2;
    public static final int PERMISSION_BLUETOOTH_CONNECT = 3;
    public static final int PERMISSION_BLUETOOTH_SCAN = 4;
    /**
     * Callback run once every Bluetooth permission needed on this API level is held.
     */
    public interface OnBluetoothPermissionsGranted {
        void onPermissionsGranted();
    }

    /**
     * Kept in a field because the permission result arrives later in onRequestPermissionsResult,
     * which needs the same callback to continue the chain.
     */
    public OnBluetoothPermissionsGranted onBluetoothPermissionsGranted;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            switch (requestCode) {
                case PERMISSION_BLUETOOTH:
                case PERMISSION_BLUETOOTH_ADMIN:
                case PERMISSION_BLUETOOTH_CONNECT:
                case PERMISSION_BLUETOOTH_SCAN:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        checkBluetoothPermissions(this.onBluetoothPermissionsGranted);
                    }
                    break;
            }
        }
    }
    /**
     * Requests the first missing permission and returns. Below API 31, that means BLUETOOTH and
     * then BLUETOOTH_ADMIN. From API 31, it means BLUETOOTH_CONNECT and then BLUETOOTH_SCAN.
     */
    public void checkBluetoothPermissions(OnBluetoothPermissionsGranted onBluetoothPermissionsGranted) {
        // Stored before any request, since the result handler continues with this callback.
        this.onBluetoothPermissionsGranted = onBluetoothPermissionsGranted;
        if (Build.VERSION.SDK_INT < 31) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.BLUETOOTH
                        },
                        PERMISSION_BLUETOOTH
                );
                return;
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.BLUETOOTH_ADMIN
                        },
                        PERMISSION_BLUETOOTH_ADMIN
                );
                return;
            }
        }

        if (Build.VERSION.SDK_INT >= 31) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.BLUETOOTH_CONNECT
                        },
                        PERMISSION_BLUETOOTH_CONNECT
                );
                return;
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.BLUETOOTH_SCAN
                        },
                        PERMISSION_BLUETOOTH_SCAN
                );
                return;
            }
        }

        // Reached only when every permission for the running API level is already granted.
        this.onBluetoothPermissionsGranted.onPermissionsGranted();
    }
    /**
     * Lists paired Bluetooth printers after a "Default printer" entry and prints the snapshot to
     * the chosen one. If the library returns a null list, no dialog is shown.
     */
    public void browseBluetoothDevice() {
        final BluetoothConnection[] bluetoothDevicesList = (new BluetoothPrintersConnections()).getList();

        if (bluetoothDevicesList != null) {
            // Slot 0 is the default entry, and device k is at slot k + 1.
            final String[] items = new String[bluetoothDevicesList.length + 1];
            items[0] = "Default printer";
            int i = 0;
            for (BluetoothConnection device : bluetoothDevicesList) {
                items[++i] = device.getDevice().getName();
            }

            MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(context);
            alertDialog.setTitle("Bluetooth printer selection");
            alertDialog.setItems(items, (dialogInterface, i1) -> {

                        // Subtracting one maps the dialog position back to the device array. The
                        // default entry becomes -1, which gives a null connection.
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
                        ).execute(getAsyncEscPosPrinter(selectedDevice));
                    }
            );
            AlertDialog alert = alertDialog.create();
            // The dialog can only be left by picking an entry or with the back key.
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        }
    }
    /**
     * Action used both in the permission PendingIntent and in the receiver's filter, so the
     * system's reply reaches usbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Picks the first connected USB printer and asks the user for access to it. Printing happens
     * later in usbReceiver when the permission broadcast arrives.
     */
    public void printUsb() {
        UsbConnection usbConnection = UsbPrintersConnections.selectFirstConnected(this);
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        if (usbConnection != null && usbManager != null) {
            int flags = 0;

            // From Android 12 a flag is required. It must be mutable because the system adds the
            // device and the grant result to this intent as extras.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                flags |= PendingIntent.FLAG_MUTABLE;
            }

            PendingIntent permissionIntent = PendingIntent.getBroadcast(
                    this,
                    0,
                    new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()),
                    flags
            );
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            // Registered before the request so the reply cannot arrive without a listener. The
            // broadcast is limited to this package, and the receiver is not exported.
            ContextCompat.registerReceiver(context,
                    usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            usbManager.requestPermission(usbConnection.getDevice(), permissionIntent);
        } else {
            new MaterialAlertDialogBuilder(context)
                    .setTitle("USB Connection")
                    .setMessage("No USB printer found.")
                    .show();
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver may already have been unregistered in onReceive or never registered at all.
        // Either case raises IllegalArgumentException, which is ignored.
        try {
            unregisterReceiver(usbReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        super.onDestroy();
    }

    /**
     * Handles the USB permission reply. It prints the snapshot through a new USB connection only
     * when access was granted and the device and manager are present.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {
                // Unregisters itself first, so each printUsb call handles one reply. The next
                // printUsb call registers it again.
                context.unregisterReceiver(this);
                synchronized (this) {
                    UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // The grant extra defaults to false, so a reply without it does not print.
                    // hasPermission confirms the grant before connecting.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

                        if (usbManager != null && usbDevice != null && usbManager.hasPermission(usbDevice)) {
                            // Create a new connection with usbManager and usbDevice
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
     * Opens Printama's printer picker, tinted by the saved theme. Any result string containing
     * "failed" is shown as a toast; otherwise the snapshot is printed.
     */
    private void showPrinterList() {
        Printama.showPrinterList(this, sharedPrefManager.getSpTheme().equals("1")? R.color.nav : R.color.nav2,  res->{
                if(!res.contains("failed")) {
                    printPrintama();
                } else {
                    Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
                }
        });
    }
    /**
     * Prints the resized snapshot through Printama. The connection is closed after the image and
     * two blank lines, and connection errors are shown as a toast.
     */
    public void printPrintama() {
        int h = shot.getHeight();
        Bitmap image = Bitmap.createBitmap(shot.getWidth(), h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        shot.draw(canvas);
        Bitmap resizedImage = getResizedBitmap(image, paperWidthPx);

        Printama.with(this, this)
                .connect((printama) -> {
                            // Passes the paper width and columns chosen in showPaperSizeDialog.
                            printama.setLebar(paperWidthMm, paperColumns, paperWidthPx);
                            printama.printImage(resizedImage);
                            printama.addNewLine(2);
                            printama.close();
                        },
                        errorMessage -> showToast(errorMessage));
    }
    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * True only when external storage is mounted read-only.
     */
    private static boolean isExternalStorageReadOnly() {
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
    }
    /**
     * True only when external storage is mounted for reading and writing.
     */
    private static boolean isExternalStorageAvailable() {
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extStorageState);
    }

    /**
     * Writes the given bitmap as PNG twice, with a timestamp name: once to the app's external
     * strukpom folder and once to Pictures/StrukPom. Any exception ends the save silently.
     */
    void simpan(Bitmap bitmap){
        try {
            Calendar calendar = Calendar.getInstance();
            int tahun = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so it gets one added when formatted. For example,
            // index 2 becomes "03".
            int bulan = calendar.get(Calendar.MONTH);
            int tanggal = calendar.get(Calendar.DATE);
            int jam = calendar.get(Calendar.HOUR_OF_DAY);
            int menit = calendar.get(Calendar.MINUTE);
            int detik = calendar.get(Calendar.SECOND);

            // The fields are zero-padded, and the hour is on a 24-hour clock.
            String dateTime = String.format(Locale.US, "%04d%02d%02d%02d%02d%02d", tahun, bulan + 1, tanggal, jam, menit, detik);

            // getExternalFilesDir(null) is the app-specific folder and needs no storage
            // permission.
            File eksternalDic = getExternalFilesDir(null);
            File pathFolder = new File(eksternalDic,"/" + "strukpom");
            if (!pathFolder.exists()) {
                pathFolder.mkdirs();
            }
            String namaFile = "pdf_" + dateTime + ".png";
            File pathImage = new File(pathFolder, namaFile);
            // A file with the same timestamp, which means a save in the same second, is replaced.
            if (pathImage.exists()) pathImage.delete();
            FileOutputStream fileOutputStream = new FileOutputStream(pathImage);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            // The second copy goes to the shared Pictures folder. If writing it fails, only the
            // app-folder copy remains and no toast is shown.
            File publicDic = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File publicPath = new File(publicDic + "/StrukPom");
            if (!publicPath.exists()) {
                publicPath.mkdirs();
            }
            File image = new File(publicPath, namaFile);
            FileOutputStream fo = new FileOutputStream(image);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fo);
            fo.flush();
            fo.close();
            // Shown only after both copies have been written.
            Toast.makeText(this, "Saved to Pictures/StrukPom..", Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
        }
    }
    /**
     * Empty callback for checkBluetoothPermissions, so granting permissions triggers nothing
     * further.
     */
    void permisi(){}
}
