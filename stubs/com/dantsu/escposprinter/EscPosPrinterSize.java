// Stand-in written for strukpom: replaces com.dantsu.escposprinter.EscPosPrinterSize of the
// ESC/POS thermal printer library (the printer's dpi, paper width and characters per line).
package com.dantsu.escposprinter;

public class EscPosPrinterSize {

    protected final int printerDpi;
    protected final float printerWidthMM;
    protected final int printerNbrCharactersPerLine;

    public EscPosPrinterSize(int printerDpi, float printerWidthMM, int printerNbrCharactersPerLine) {
        this.printerDpi = printerDpi;
        this.printerWidthMM = printerWidthMM;
        this.printerNbrCharactersPerLine = printerNbrCharactersPerLine;
    }

    public int getPrinterDpi() {
        return this.printerDpi;
    }

    public float getPrinterWidthMM() {
        return this.printerWidthMM;
    }

    public int getPrinterNbrCharactersPerLine() {
        return this.printerNbrCharactersPerLine;
    }
}
