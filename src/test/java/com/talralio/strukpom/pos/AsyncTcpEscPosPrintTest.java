/*
 * Starts a loopback server, prints a formatted receipt through AsyncTcpEscPosPrint over a
 * TcpConnection to that server, and compares every byte that arrives with the expected ESC/POS
 * stream. A reader thread copies the socket into a buffer until the print side closes it. The test
 * waits for the task, drains the main looper so the result callback runs, and then checks both the
 * callback and the bytes.
 */
package com.talralio.strukpom.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.dantsu.escposprinter.connection.tcp.TcpConnection;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;
import com.talralio.strukpom.PrintActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Prints through the app's TCP task to a local socket and checks the ESC/POS bytes that arrive.
 */
@RunWith(RobolectricTestRunner.class)
public class AsyncTcpEscPosPrintTest {

    @Test
    public void printsFormattedTextAsEscPos() throws Exception {
        // Port 0 lets the system pick a free port, a backlog of 1 is enough for the single client,
        // and the server listens on loopback only.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            Thread reader = new Thread(() -> {
                try (Socket client = server.accept()) {
                    client.getInputStream().transferTo(received);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            reader.start();

            // 8 x 2 dots: the first dot of row 0 and the last of row 1 are black.
            Bitmap bitmap = Bitmap.createBitmap(8, 2, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            bitmap.setPixel(0, 0, Color.BLACK);
            bitmap.setPixel(7, 1, Color.BLACK);
            String hex = PrinterTextParserImg.bytesToHexadecimalString(PrintActivity.bitmapToBytes(bitmap));

            AsyncEscPosPrinter printer = new AsyncEscPosPrinter(new TcpConnection("127.0.0.1", server.getLocalPort()), 203, 48f, 32)
                    .addTextToPrint("[C]<b>POM</b>\n[R]Rp 10.000\n[L]<font size='big'>OK</font>\n[C]<img>" + hex + "</img>\n");

            // AtomicReference is a mutable holder the anonymous callback can set, because captured
            // locals must be effectively final.
            AtomicReference<AsyncEscPosPrinter> succeeded = new AtomicReference<>();
            AtomicReference<Integer> failed = new AtomicReference<>();
            AsyncTcpEscPosPrint task = new AsyncTcpEscPosPrint(RuntimeEnvironment.getApplication(), new AsyncEscPosPrint.OnPrintFinished() {
                @Override
                public void onError(AsyncEscPosPrinter asyncEscPosPrinter, int codeException) {
                    failed.set(codeException);
                }

                @Override
                public void onSuccess(AsyncEscPosPrinter asyncEscPosPrinter) {
                    succeeded.set(asyncEscPosPrinter);
                }
            });
            task.execute(printer);
            task.get(10, TimeUnit.SECONDS);
            // Runs pending main-looper work, so a callback posted there has run before the
            // assertions.
            shadowOf(Looper.getMainLooper()).idle();
            reader.join(10000);
            assertFalse(reader.isAlive());

            assertSame(null, failed.get());
            assertSame(printer, succeeded.get());
            ByteArrayOutputStream expected = new ByteArrayOutputStream();
            expected.write(new byte[]{0x1B, '@', 0x1B, 't', 16});
            expected.write(new byte[]{0x1B, 'a', 1, 0x1B, 'E', 1});
            expected.write("POM".getBytes(StandardCharsets.US_ASCII));
            // Bold is switched off before the LF that ends the first line. The next line changes
            // only the alignment, because size was never changed.
            expected.write(new byte[]{0x1B, 'E', 0, '\n', 0x1B, 'a', 2});
            expected.write("Rp 10.000\n".getBytes(StandardCharsets.US_ASCII));
            // Big size is 0x11 (wide and tall), and it is reset to 0 before the line ends. No bold
            // command is sent because bold is already off.
            expected.write(new byte[]{0x1B, 'a', 0, 0x1D, '!', 0x11, 'O', 'K', 0x1D, '!', 0, '\n', 0x1B, 'a', 1});
            // GS v 0, mode 0, with 1 byte per row and 2 rows. 0x80 is row 0's leftmost dot and
            // 0x01 is row 1's rightmost dot. No LF follows because the line holds only a block.
            expected.write(new byte[]{0x1D, 'v', '0', 0, 1, 0, 2, 0, (byte) 0x80, 0x01});
            expected.write(new byte[]{0x1B, 'd', 3, 0x1D, 'V', 66, 0});
            assertArrayEquals(expected.toByteArray(), received.toByteArray());
        }
    }
}
