// Stand-in written for strukpom: replaces com.dantsu.escposprinter.exceptions.EscPosBarcodeException
// of the ESC/POS thermal printer library (a barcode or QR code that cannot be printed).
package com.dantsu.escposprinter.exceptions;

public class EscPosBarcodeException extends Exception {
    public EscPosBarcodeException(String errorMessage) {
        super(errorMessage);
    }
}
