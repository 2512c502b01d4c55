// Stand-in written for strukpom: replaces com.dantsu.escposprinter.exceptions.EscPosParserException
// of the ESC/POS thermal printer library (the formatted text has a tag it cannot read).
package com.dantsu.escposprinter.exceptions;

public class EscPosParserException extends Exception {
    public EscPosParserException(String errorMessage) {
        super(errorMessage);
    }
}
