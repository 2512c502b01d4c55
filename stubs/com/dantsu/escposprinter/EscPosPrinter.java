// Stand-in written for strukpom: replaces com.dantsu.escposprinter.EscPosPrinter of the ESC/POS
// thermal printer library. It turns the app's formatted text into ESC/POS bytes and writes them to
// the connection. One line of text per "\n"; a line may start with [L], [C] or [R] (alignment,
// left when missing) and may hold <b>..</b>, <font size='normal|wide|tall|big'>..</font>,
// <img>hex of a GS v 0 command</img>, <barcode type='128' width='mm' height='mm'>data</barcode>
// and <qrcode size='mm'>data</qrcode>.
package com.dantsu.escposprinter;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosBarcodeException;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.dantsu.escposprinter.exceptions.EscPosParserException;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EscPosPrinter extends EscPosPrinterSize {

    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;
    private static final byte LF = 0x0A;

    /** Windows-1252, selected on the printer with ESC t 16. */
    private static final Charset TEXT_CHARSET = Charset.forName("windows-1252");
    private static final int CODE_PAGE_WPC1252 = 16;

    private static final int SIZE_NORMAL = 0x00;
    private static final int SIZE_TALL = 0x01;
    private static final int SIZE_WIDE = 0x10;
    private static final int SIZE_BIG = 0x11;

    private static final int BARCODE_DEFAULT_HEIGHT_MM = 10;

    /** Byte-mode capacity of QR versions 1 to 40 at error correction level L. */
    private static final int[] QR_CAPACITY_L = {
            17, 32, 53, 78, 106, 134, 154, 192, 230, 271, 321, 367, 425, 458, 520, 586, 644, 718, 792, 858,
            929, 1003, 1091, 1171, 1273, 1367, 1465, 1528, 1628, 1732, 1840, 1952, 2068, 2188, 2303, 2431,
            2563, 2699, 2809, 2953
    };

    private static final Pattern ATTRIBUTE = Pattern.compile("([a-zA-Z]+)\\s*=\\s*['\"]([^'\"]*)['\"]");

    private final DeviceConnection printerConnection;

    // What the printer currently has set, so a command is sent only when a value changes.
    private boolean bold;
    private int size;

    public EscPosPrinter(DeviceConnection printerConnection, int printerDpi, float printerWidthMM, int printerNbrCharactersPerLine) throws EscPosConnectionException {
        super(printerDpi, printerWidthMM, printerNbrCharactersPerLine);
        if (printerConnection == null) {
            throw new EscPosConnectionException("No printer connection.");
        }
        this.printerConnection = printerConnection.connect();
        this.printerConnection.write(new byte[]{ESC, '@', ESC, 't', CODE_PAGE_WPC1252});
        this.bold = false;
        this.size = SIZE_NORMAL;
    }

    /**
     * Prints, feeds three lines (so a printer without a cutter clears its tear bar), then feeds to
     * the cutter and cuts partially (GS V 66 0).
     */
    public EscPosPrinter printFormattedTextAndCut(String text) throws EscPosConnectionException, EscPosParserException, EscPosBarcodeException {
        this.checkConnection();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] body = this.parse(text);
        out.write(body, 0, body.length);
        byte[] cut = {ESC, 'd', 3, GS, 'V', 66, 0};
        out.write(cut, 0, cut.length);
        this.printerConnection.write(out.toByteArray());
        return this;
    }

    private void checkConnection() throws EscPosConnectionException {
        if (!this.printerConnection.isConnected()) {
            throw new EscPosConnectionException("Unable to print: the printer is not connected.");
        }
    }

    private byte[] parse(String text) throws EscPosParserException, EscPosBarcodeException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String[] lines = text.split("\n", -1);
        // A text ending in "\n" leaves one empty piece after it, which is no line.
        int count = lines.length > 0 && lines[lines.length - 1].isEmpty() ? lines.length - 1 : lines.length;
        for (int i = 0; i < count; i++) {
            this.parseLine(lines[i], out);
        }
        return out.toByteArray();
    }

    private void parseLine(String line, ByteArrayOutputStream out) throws EscPosParserException, EscPosBarcodeException {
        int align = 0;
        if (line.startsWith("[L]")) {
            line = line.substring(3);
        } else if (line.startsWith("[C]")) {
            align = 1;
            line = line.substring(3);
        } else if (line.startsWith("[R]")) {
            align = 2;
            line = line.substring(3);
        }
        write(out, ESC, 'a', (byte) align);
        this.setBold(false, out);
        this.setSize(SIZE_NORMAL, out);

        StringBuilder pending = new StringBuilder();
        boolean textOnLine = false;
        boolean blockOnLine = false;
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            int end = c == '<' ? line.indexOf('>', i) : -1;
            if (end < 0) {
                if (c != '\r') {
                    pending.append(c);
                }
                i++;
                continue;
            }
            String tag = line.substring(i + 1, end).trim();
            String name = tag.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
            switch (name) {
                case "b":
                case "/b":
                case "font":
                case "/font":
                    textOnLine |= this.writeText(pending, out);
                    if (name.equals("b") || name.equals("/b")) {
                        this.setBold(name.equals("b"), out);
                    } else {
                        this.setSize(name.equals("font") ? fontSize(attributes(tag).get("size")) : SIZE_NORMAL, out);
                    }
                    i = end + 1;
                    break;
                case "img":
                case "barcode":
                case "qrcode":
                    String closing = "</" + name + ">";
                    int close = line.indexOf(closing, end + 1);
                    if (close < 0) {
                        throw new EscPosParserException("Missing " + closing + " tag.");
                    }
                    textOnLine |= this.writeText(pending, out);
                    if (textOnLine) {
                        // Text before a block is printed on its own line first.
                        out.write(LF);
                        textOnLine = false;
                    }
                    String content = line.substring(end + 1, close);
                    Map<String, String> attributes = attributes(tag);
                    if (name.equals("img")) {
                        this.writeImage(content, out);
                    } else if (name.equals("barcode")) {
                        this.writeBarcode(content, attributes, out);
                    } else {
                        this.writeQrCode(content, attributes, out);
                    }
                    blockOnLine = true;
                    i = close + closing.length();
                    break;
                default:
                    // Anything else in angle brackets is printed as it is.
                    pending.append(line, i, end + 1);
                    i = end + 1;
            }
        }
        textOnLine |= this.writeText(pending, out);
        // An image, barcode or QR code feeds the paper itself; a text or empty line ends with LF.
        if (textOnLine || !blockOnLine) {
            out.write(LF);
        }
    }

    private boolean writeText(StringBuilder pending, ByteArrayOutputStream out) {
        if (pending.length() == 0) {
            return false;
        }
        byte[] bytes = pending.toString().getBytes(TEXT_CHARSET);
        out.write(bytes, 0, bytes.length);
        pending.setLength(0);
        return true;
    }

    private void setBold(boolean bold, ByteArrayOutputStream out) {
        if (this.bold != bold) {
            write(out, ESC, 'E', (byte) (bold ? 1 : 0));
            this.bold = bold;
        }
    }

    private void setSize(int size, ByteArrayOutputStream out) {
        if (this.size != size) {
            write(out, GS, '!', (byte) size);
            this.size = size;
        }
    }

    private static int fontSize(String value) {
        if (value == null) {
            return SIZE_NORMAL;
        }
        switch (value.toLowerCase(Locale.ROOT)) {
            case "tall":
                return SIZE_TALL;
            case "wide":
                return SIZE_WIDE;
            case "big":
                return SIZE_BIG;
            default:
                return SIZE_NORMAL;
        }
    }

    /**
     * The app's images are complete raster commands (GS v 0 with its 8-byte header), sent as they are.
     */
    private void writeImage(String hex, ByteArrayOutputStream out) throws EscPosParserException {
        byte[] bytes;
        try {
            bytes = PrinterTextParserImg.hexadecimalStringToBytes(hex);
        } catch (NumberFormatException e) {
            throw new EscPosParserException("Invalid <img> content: " + e.getMessage());
        }
        out.write(bytes, 0, bytes.length);
    }

    /**
     * CODE128 in code set B (GS k 73). The module width is chosen so the symbol fills about
     * width mm: 6 characters (101 modules) in 40 mm at 203 dpi give 3 dots per module.
     */
    private void writeBarcode(String data, Map<String, String> attributes, ByteArrayOutputStream out) throws EscPosBarcodeException {
        String type = attributes.containsKey("type") ? attributes.get("type") : "128";
        if (!type.equals("128")) {
            throw new EscPosBarcodeException("Unsupported barcode type: " + type);
        }
        if (data.isEmpty()) {
            throw new EscPosBarcodeException("Empty barcode.");
        }
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            if (c < 0x20 || c > 0x7E) {
                throw new EscPosBarcodeException("Invalid character in CODE128 barcode: " + data);
            }
        }
        byte[] payload = ("{B" + data.replace("{", "{{")).getBytes(StandardCharsets.US_ASCII);
        if (payload.length > 255) {
            throw new EscPosBarcodeException("CODE128 barcode too long.");
        }
        float widthMM = number(attributes.get("width"), this.printerWidthMM);
        float heightMM = number(attributes.get("height"), BARCODE_DEFAULT_HEIGHT_MM);
        int modules = 11 * data.length() + 35;
        int moduleWidth = Math.max(1, Math.min(6, this.mmToPx(widthMM) / modules));
        int height = Math.max(1, Math.min(255, this.mmToPx(heightMM)));
        write(out, GS, 'h', (byte) height);
        write(out, GS, 'w', (byte) moduleWidth);
        write(out, GS, 'H', (byte) 2);
        write(out, GS, 'k', (byte) 73, (byte) payload.length);
        out.write(payload, 0, payload.length);
    }

    /**
     * QR code model 2, error correction L (GS ( k). The module size is chosen so the symbol is about
     * size mm wide.
     */
    private void writeQrCode(String data, Map<String, String> attributes, ByteArrayOutputStream out) throws EscPosBarcodeException {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        if (bytes.length == 0) {
            throw new EscPosBarcodeException("Empty QR code.");
        }
        int version = 0;
        while (version < QR_CAPACITY_L.length && QR_CAPACITY_L[version] < bytes.length) {
            version++;
        }
        if (version == QR_CAPACITY_L.length) {
            throw new EscPosBarcodeException("QR code data too long.");
        }
        int modules = 17 + 4 * (version + 1);
        float sizeMM = number(attributes.get("size"), 20);
        int moduleSize = Math.max(1, Math.min(16, this.mmToPx(sizeMM) / modules));
        int storeLength = bytes.length + 3;
        write(out, GS, '(', 'k', (byte) 4, (byte) 0, (byte) 49, (byte) 65, (byte) 50, (byte) 0);
        write(out, GS, '(', 'k', (byte) 3, (byte) 0, (byte) 49, (byte) 67, (byte) moduleSize);
        write(out, GS, '(', 'k', (byte) 3, (byte) 0, (byte) 49, (byte) 69, (byte) 48);
        write(out, GS, '(', 'k', (byte) (storeLength % 256), (byte) (storeLength / 256), (byte) 49, (byte) 80, (byte) 48);
        out.write(bytes, 0, bytes.length);
        write(out, GS, '(', 'k', (byte) 3, (byte) 0, (byte) 49, (byte) 81, (byte) 48);
    }

    /**
     * Millimetres to printer dots at this printer's dpi: 40 mm at 203 dpi gives 320 dots.
     */
    private int mmToPx(float mm) {
        return Math.round(mm * this.printerDpi / 25.4f);
    }

    private static Map<String, String> attributes(String tag) {
        Map<String, String> attributes = new HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(tag);
        while (matcher.find()) {
            attributes.put(matcher.group(1).toLowerCase(Locale.ROOT), matcher.group(2));
        }
        return attributes;
    }

    private static float number(String value, float fallback) {
        try {
            return value == null ? fallback : Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static void write(ByteArrayOutputStream out, int... bytes) {
        for (int b : bytes) {
            out.write(b);
        }
    }
}
