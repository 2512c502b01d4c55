package com.talralio.strukpom.pos;

import com.dantsu.escposprinter.EscPosPrinterSize;
import com.dantsu.escposprinter.connection.DeviceConnection;

/**
 * A print item object
 */
public class AsyncEscPosPrinter extends EscPosPrinterSize {

    /**
     * May be null; AsyncBluetoothEscPosPrint then substitutes the first paired Bluetooth printer.
     */
    private final DeviceConnection printerConnection;
    private String[] textsToPrint;

    /**
     * PrinterData constructor
     * @param dpi DPI of the printer
     * @param widthMM Printable width of the printer (in millimeters)
     * @param nbrCharactersPerLine Number of characters per line on the printer
     */
    public AsyncEscPosPrinter(DeviceConnection printerConnection, int dpi, float widthMM, int nbrCharactersPerLine) {
        super(dpi, widthMM, nbrCharactersPerLine);
        this.printerConnection = printerConnection;
        // Starts as an empty array so addTextToPrint can copy it without a null check.
        this.textsToPrint = new String[0];
    }

    /**
     * Get the connection of the Printer
     * @return The printer connection
     */
    public DeviceConnection getPrinterConnection() {
        return this.printerConnection;
    }

    /**
     * Set the list of string to be printed
     * @param textsToPrint The textToPrint list
     */
    public void setTextsToPrint(String[] textsToPrint) {
        // Keeps the caller's array itself, not a copy.
        this.textsToPrint = textsToPrint;
    }

    @SuppressWarnings("UnusedReturnValue")
    public AsyncEscPosPrinter addTextToPrint(String textToPrint) {
        // Each call copies the whole array into one a slot longer. For example, 3 texts become a
        // new array of 4 with the new text at index 3.
        String[] updatedTexts = new String[this.textsToPrint.length + 1];
        System.arraycopy(this.textsToPrint, 0, updatedTexts, 0, this.textsToPrint.length);
        updatedTexts[this.textsToPrint.length] = textToPrint;
        this.textsToPrint = updatedTexts;
        return this;
    }

    /**
     * Get the texts to be printed
     * @return The texts to be printed
     */
    public String[] getTextsToPrint() {
        // Returns the stored array itself, so changes by the caller alter what gets printed.
        return this.textsToPrint;
    }
}
