/*
 * Runs a print job in the background over Bluetooth. When the job has no connection, it builds a
 * copy of the job around the first paired Bluetooth printer, keeping the same size settings and
 * texts. Otherwise it opens the job's own connection. In both cases it then passes the job array
 * on to the inherited background print routine.
 */
package com.talralio.strukpom.pos;

import android.content.Context;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothPrintersConnections;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

/**
 * AsyncTask to send a ESC/POS print over Bluetooth
 */
public class AsyncBluetoothEscPosPrint extends AsyncEscPosPrint {

    /**
     * Constructor
     * @param context Application context
     */
    public AsyncBluetoothEscPosPrint(Context context){
        super(context);
    }

    /**
     * Constructor
     * @param context Application context
     * @param listener Event to validate the end of the print
     */
    public AsyncBluetoothEscPosPrint(Context context, OnPrintFinished listener){
        super(context, listener);
    }

    /**
     *
     * @param asyncEscPosPrinter The content to print
     */
    @Override
    protected PrinterStatus doInBackground(AsyncEscPosPrinter... asyncEscPosPrinter) {
        // With no job passed, it returns a status with a null printer and code 2 without opening
        // any connection.
        if (asyncEscPosPrinter.length == 0) {
            return new PrinterStatus(null, 2);
        }
        AsyncEscPosPrinter printerData = asyncEscPosPrinter[0];
        DeviceConnection printerConnection = printerData.getPrinterConnection();
        this.publishProgress(1);
        if (printerConnection == null) {
            // The replacement goes back into slot 0 because the inherited routine receives this
            // same array, so it prints through the new connection.
            asyncEscPosPrinter[0] = new AsyncEscPosPrinter(
                    BluetoothPrintersConnections.selectFirstPaired(),
                    printerData.getPrinterDpi(),
                    printerData.getPrinterWidthMM(),
                    printerData.getPrinterNbrCharactersPerLine()
            );
            // A newly built AsyncEscPosPrinter starts with an empty text array, so the texts must
            // be copied over or the job would print nothing.
            asyncEscPosPrinter[0].setTextsToPrint(printerData.getTextsToPrint());
        }else{
            try {
                printerConnection.connect();
            } catch (EscPosConnectionException e) { }
        }

        return super.doInBackground(asyncEscPosPrinter);
    }
}
