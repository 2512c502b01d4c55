package com.talralio.strukpom.pos;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosBarcodeException;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.dantsu.escposprinter.exceptions.EscPosParserException;

import java.lang.ref.WeakReference;

/**
 * AsyncTask that prints every text of an AsyncEscPosPrinter on its connection, then reports the
 * result to the OnPrintFinished listener.
 */
public abstract class AsyncEscPosPrint extends AsyncTask<AsyncEscPosPrinter, Integer, AsyncEscPosPrint.PrinterStatus> {
    /** Result codes, passed to OnPrintFinished.onError for anything but PRINTED. */
    public static final int PRINTED = 1;
    public static final int NO_PRINTER = 2;
    public static final int CONNECTION_FAILED = 3;
    public static final int BAD_FORMAT = 4;
    public static final int BAD_BARCODE = 5;

    /** Progress values; AsyncBluetoothEscPosPrint publishes 1 itself before it looks for a printer. */
    public static final int PROGRESS_CONNECTING = 1;
    public static final int PROGRESS_PRINTING = 2;

    private final WeakReference<Context> contextRef;
    private final OnPrintFinished onPrintFinished;
    private ProgressDialog progressDialog;

    /**
     * Constructor
     * @param context Application context
     */
    public AsyncEscPosPrint(Context context) {
        this(context, null);
    }

    /**
     * Constructor
     * @param context Application context
     * @param onPrintFinished Event to validate the end of the print
     */
    public AsyncEscPosPrint(Context context, OnPrintFinished onPrintFinished) {
        this.contextRef = new WeakReference<>(context);
        this.onPrintFinished = onPrintFinished;
    }

    /**
     * Connects, prints each text followed by a cut, and always disconnects. No data or no
     * connection gives NO_PRINTER, a failed connect or write CONNECTION_FAILED.
     * @param printersData The content to print
     */
    @Override
    protected PrinterStatus doInBackground(AsyncEscPosPrinter... printersData) {
        if (printersData.length == 0) {
            return new PrinterStatus(null, NO_PRINTER);
        }
        AsyncEscPosPrinter printerData = printersData[0];
        DeviceConnection connection = printerData.getPrinterConnection();
        if (connection == null) {
            return new PrinterStatus(printerData, NO_PRINTER);
        }

        this.publishProgress(PROGRESS_CONNECTING);
        int status = PRINTED;
        try {
            EscPosPrinter printer = new EscPosPrinter(
                    connection,
                    printerData.getPrinterDpi(),
                    printerData.getPrinterWidthMM(),
                    printerData.getPrinterNbrCharactersPerLine()
            );
            this.publishProgress(PROGRESS_PRINTING);
            for (String text : printerData.getTextsToPrint()) {
                printer.printFormattedTextAndCut(text);
            }
        } catch (EscPosConnectionException e) {
            Log.e("AsyncEscPosPrint", "Printer connection: " + e.getMessage());
            status = CONNECTION_FAILED;
        } catch (EscPosParserException e) {
            Log.e("AsyncEscPosPrint", "Formatted text: " + e.getMessage());
            status = BAD_FORMAT;
        } catch (EscPosBarcodeException e) {
            Log.e("AsyncEscPosPrint", "Barcode: " + e.getMessage());
            status = BAD_BARCODE;
        } finally {
            connection.disconnect();
        }
        return new PrinterStatus(printerData, status);
    }

    /**
     * A progress dialog needs an activity window, so it is shown only when the context is one.
     */
    @Override
    protected void onPreExecute() {
        Context context = this.contextRef.get();
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            this.progressDialog = new ProgressDialog(context);
            this.progressDialog.setMessage("Preparing the print...");
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (this.progressDialog != null) {
            this.progressDialog.setMessage(progress[0] == PROGRESS_CONNECTING ? "Connecting to the printer..." : "Printing...");
        }
    }

    @Override
    protected void onPostExecute(PrinterStatus result) {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        int status = result.getPrinterStatus();
        Context context = this.contextRef.get();
        if (status != PRINTED && context != null) {
            Toast.makeText(context, failureText(status), Toast.LENGTH_LONG).show();
        }
        if (this.onPrintFinished != null) {
            if (status == PRINTED) {
                this.onPrintFinished.onSuccess(result.getAsyncEscPosPrinter());
            } else {
                this.onPrintFinished.onError(result.getAsyncEscPosPrinter(), status);
            }
        }
    }

    private static String failureText(int status) {
        switch (status) {
            case NO_PRINTER:
                return "Print failed: no printer found.";
            case CONNECTION_FAILED:
                return "Print failed: the printer could not be reached.";
            case BAD_FORMAT:
                return "Print failed: the receipt text could not be read.";
            case BAD_BARCODE:
                return "Print failed: the barcode or QR data is not valid.";
            default:
                return "Print failed.";
        }
    }

    /**
     * The outcome of one print: the printer data (null when none was given) and a result code.
     */
    public static class PrinterStatus {
        private final AsyncEscPosPrinter asyncEscPosPrinter;
        private final int printerStatus;

        public PrinterStatus(AsyncEscPosPrinter asyncEscPosPrinter, int printerStatus) {
            this.asyncEscPosPrinter = asyncEscPosPrinter;
            this.printerStatus = printerStatus;
        }

        public AsyncEscPosPrinter getAsyncEscPosPrinter() {
            return this.asyncEscPosPrinter;
        }

        public int getPrinterStatus() {
            return this.printerStatus;
        }
    }

    /**
     * Called on the main thread once the print is over.
     */
    public static abstract class OnPrintFinished {
        public abstract void onError(AsyncEscPosPrinter asyncEscPosPrinter, int codeException);

        public abstract void onSuccess(AsyncEscPosPrinter asyncEscPosPrinter);
    }
}
