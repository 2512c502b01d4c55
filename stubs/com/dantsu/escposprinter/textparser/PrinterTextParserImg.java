// Stand-in written for strukpom: replaces com.dantsu.escposprinter.textparser.PrinterTextParserImg
// of the ESC/POS thermal printer library. The app builds its own "GS v 0" raster command and puts
// it in an <img> tag as hexadecimal text; EscPosPrinter turns that text back into the bytes.
package com.dantsu.escposprinter.textparser;

public class PrinterTextParserImg {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper-case hex digits per byte: {0x1D, 0x76, (byte) 0xFF} gives "1D76FF".
     */
    public static String bytesToHexadecimalString(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            chars[i * 2] = HEX[v >>> 4];
            chars[i * 2 + 1] = HEX[v & 0x0F];
        }
        return new String(chars);
    }

    /**
     * The reverse of bytesToHexadecimalString; white space between digits is skipped.
     */
    public static byte[] hexadecimalStringToBytes(String hex) throws NumberFormatException {
        String digits = hex.replaceAll("\\s", "");
        if (digits.length() % 2 != 0) {
            throw new NumberFormatException("Odd number of hexadecimal digits");
        }
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(digits.charAt(i * 2), 16);
            int low = Character.digit(digits.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new NumberFormatException("Not a hexadecimal digit at " + (i * 2));
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
