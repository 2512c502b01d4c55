// Stand-in written for strukpom: replaces com.dantsu.escposprinter.exceptions.EscPosConnectionException
// of the ESC/POS thermal printer library (the printer could not be reached or written to).
package com.dantsu.escposprinter.exceptions;

public class EscPosConnectionException extends Exception {
    public EscPosConnectionException(String errorMessage) {
        super(errorMessage);
    }
}
