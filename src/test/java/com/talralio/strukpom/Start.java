/*
 * Runs the app's launcher activity under Robolectric and drives it as a text console: main runs
 * the single JUnit test, which reads one command per line from standard input, acts on the top
 * activity or its dialog, and answers on the real standard output. Activities live on a stack of
 * ActivityControllers that this class moves through their lifecycle itself. After each command,
 * afterCommand settles the main looper and app threads, opens activities the app started, closes
 * finished ones and reports new toasts and speech. The nested shadows send what the app prints
 * over Bluetooth or USB into files under target/printers, keyed in PRINTER_FILES.
 */
package com.talralio.strukpom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.ActionMenuItem;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.slider.Slider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * The device for a person: starts the launcher activity and answers one command a line from
 * standard input on standard output, each answer ending with "ok" or "error: ...".
 * Run by {@code mvn -q test-compile exec:exec@start}; not a test (no "Test" in its name).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "in-rID", shadows = {Start.PrinterDevice.class, Start.PrinterUsbManager.class, Start.PrinterUsbConnection.class,
        ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class Start {

    // Going through JUnitCore lets the Robolectric runner build the app environment before the one
    // test runs. Any failure's trace goes to standard error and gives exit status 1; System.exit
    // also runs the shutdown hook, which stays silent because start has already set quitting.
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    // Class name prefixes whose frames mark a thread as running app code, so settle waits for it.
    private static final List<String> APP_CODE = Arrays.asList(
            "com.talralio.", "com.dantsu.", "com.anggastudio.", "com.google.mlkit.", "com.theartofdev.");
    // Actions that, when started for a result, are held as a waiting picker for pick or back to
    // answer, instead of being reported as outside.
    private static final List<String> PICKERS = Arrays.asList(Intent.ACTION_GET_CONTENT,
            Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_PICK, MediaStore.ACTION_PICK_IMAGES);
    // Name of every thread the overridden AsyncTask executor starts, so isAppThread counts such a
    // thread before any app frame is on its stack.
    private static final String ASYNC_TASK_THREAD = "AsyncTask (host)";

    /** Where the printers' bytes go: Bluetooth address or "usb" to file. */
    static final Map<String, File> PRINTER_FILES = new LinkedHashMap<>();
    // Volatile because the shutdown hook reads it on its own thread; once true, the hook prints
    // nothing.
    static volatile boolean quitting;

    // The process's real standard output; System.out is pointed at standard error so that anything
    // the app prints stays out of the command answers.
    private static PrintStream out;

    // Set at the start of session and read by usb and isAppActivity.
    private Application app;
    // Open screens in start order; the last one is the top activity that commands act on.
    private final List<Screen> stack = new ArrayList<>();
    // Threads alive before the app launches; settle waits only for threads outside this set.
    private final Set<Thread> hostThreads = new HashSet<>();
    // The screen that started the waiting picker; it receives the result of pick or back.
    private Screen pickerCaller;
    // Non-null while a picker waits; pick and back clear it before or as they answer.
    private Intent pickerIntent;
    // Toast count already reported; afterCommand prints a toast line only when the count has
    // changed.
    private int toasts;
    // The last TextToSpeech instance seen; when another appears, spoken restarts at 0.
    private TextToSpeech speaker;
    // How many of the speaker's spoken texts have been handled, so each is printed once.
    private int spoken;
    private File printerDir;

    // One activity on the stack. caller and request are set only for a start for result, so
    // closeFinished can hand the result back; stopped records whether the controller has been
    // stopped, so pause and stop are not sent twice.
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Screen caller;
        final Intent request;
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, Screen caller, Intent request) {
            this.controller = controller;
            this.caller = caller;
            this.request = request;
        }

        Activity activity() {
            return controller.get();
        }
    }

    // The finally sets quitting even when session throws, so the shutdown hook does not report the
    // app as having ended its own process.
    @Test
    public void start() throws Exception {
        try {
            session();
        } finally {
            quitting = true;
        }
    }

    // Setup must finish before the launch: the environment, features and permissions are in place
    // when the first activity is created, and the thread snapshot is taken before any app thread
    // exists.
    private void session() throws Exception {
        // Autoflush makes each answer line reach the reader at once; wrapping FileDescriptor.out
        // keeps it on the real output after System.out is redirected on the next line.
        out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        System.setOut(System.err);
        // If the app ends the process itself mid-command, this still completes the answer with a
        // line and "ok", so the reader is not left waiting.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (!quitting) {
                out.println("app: the app ended its process");
                out.println("ok");
                out.flush();
            }
        }));

        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        // Every permission the manifest requests is granted up front, so no runtime permission
        // prompt appears; the array is null when none is requested.
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (permissions != null) {
            shadowOf(app).grantPermissions(permissions);
        }
        // Each AsyncTask runs on its own real thread named ASYNC_TASK_THREAD; settle then waits
        // for those threads to end.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(task, ASYNC_TASK_THREAD).start());
        printerDir = new File(System.getProperty("user.dir"), "target/printers");
        printerDir.mkdirs();
        // Taken after setup and before the launch, so only threads started from here on can count
        // as busy.
        hostThreads.addAll(Thread.getAllStackTraces().keySet());

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            // A request code of -1 marks the launch as not for a result, so the first screen has
            // no caller.
            push(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null, -1);
            afterCommand();
            toasts = ShadowToast.shownToastCount();
        } catch (Throwable t) {
            // A failure while launching ends the session after one crash line, without reading any
            // command.
            crash(t);
            return;
        }
        String line;
        // The loop ends at end of input, on "quit", or once no activity is left.
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.equals("quit")) {
                out.println("ok");
                break;
            }
            try {
                // command returns null on success or an error text; afterCommand runs in both
                // cases, since a command that failed may still have changed the app.
                String error = command(line);
                afterCommand();
                if (stack.isEmpty()) {
                    // Printed before the ok or error line, and the check below then ends the
                    // session.
                    out.println("app: no activity is left");
                }
                out.println(error != null ? "error: " + error : "ok");
            } catch (Usage usage) {
                out.println("error: " + usage.getMessage());
            } catch (Throwable t) {
                // An app failure is reported as a crash line and the session goes on, unless that
                // emptied the stack.
                crash(t);
            }
            if (stack.isEmpty()) {
                break;
            }
        }
    }

    // ----- commands

    private String command(String line) throws Exception {
        // The first word picks the command and the rest is kept whole for commands that take text.
        // For "type name Ann Lee": words[0] is "type", rest is "name Ann Lee" and args is [name,
        // Ann, Lee].
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        switch (words[0]) {
            case "show":
                show();
                return null;
            case "click":
            case "long":
                return click(args, words[0].equals("long"));
            case "type": {
                // Splitting rest in two keeps the spaces of the typed text: parts is ["name", "Ann
                // Lee"].
                String[] parts = rest.split("\\s+", 2);
                View view = find(parts[0]);
                // A menu item with a SearchView action view is tried first unless the name already
                // finds an EditText; setQuery with submit true also sends the query.
                MenuItem item = view instanceof EditText ? null : menuItem(menu(top()), parts[0]);
                if (item != null && item.getActionView() instanceof SearchView) {
                    ((SearchView) item.getActionView()).setQuery(parts.length > 1 ? parts[1] : "", true);
                    return null;
                }
                if (!(view instanceof EditText)) {
                    return view == null ? "no view " + parts[0] : parts[0] + " is not an EditText";
                }
                ((EditText) view).setText(parts.length > 1 ? parts[1] : "");
                return null;
            }
            case "item":
                return item(args);
            case "button":
                return button(rest);
            case "menu":
                return menu(rest);
            case "back":
                back();
                return null;
            case "wait":
                // Advances the main looper's clock by that many milliseconds, running what falls
                // due; "wait 1500" moves it 1.5 s, and a fraction is dropped by the long cast.
                ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis((long) number(rest)));
                return null;
            case "slide":
                return slide(args);
            case "pick":
                return pick(rest);
            case "pair":
                return pair(rest);
            case "usb":
                return usb();
            case "printed":
                // Lists every printer file made by pair or usb, in the order first made, with its
                // current size.
                for (File file : PRINTER_FILES.values()) {
                    out.println(file + " " + file.length() + " bytes");
                }
                return null;
            case "auth":
                return auth(rest);
            default:
                return "unknown command " + words[0];
        }
    }

    // Needs at least the view's id name; a second argument chooses a row of a list view.
    private String click(String[] args, boolean longPress) {
        if (args.length == 0) {
            return "which view?";
        }
        View view = find(args[0]);
        if (view == null) {
            // The note says when the lookup searched the dialog, since find looks only there while
            // one shows.
            return "no view " + args[0] + (dialog() != null ? " in the dialog" : "");
        }
        // A view that is not shown or is disabled is refused, and the answer says which of the two
        // it is.
        if (!view.isShown() || !view.isEnabled()) {
            return args[0] + " is " + (view.isShown() ? "disabled" : "not shown");
        }
        if (args.length > 1 && view instanceof RecyclerView) {
            // A RecyclerView row is touched through real touch events; see touchRow.
            return touchRow((RecyclerView) view, (int) number(args[1]), longPress);
        }
        if (args.length > 1 && view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            int n = (int) number(args[1]);
            // An AbsListView row is clicked with a new view the adapter builds for position n, not
            // the row on screen.
            list.performItemClick(list.getAdapter().getView(n, null, list), n, list.getItemIdAtPosition(n));
            return null;
        }
        if (longPress) {
            view.performLongClick();
        } else {
            view.performClick();
        }
        return null;
    }

    /** A real touch at the row's centre, so item touch listeners see it. */
    private String touchRow(RecyclerView list, int n, boolean longPress) {
        // Range check against the adapter, so "click list 5" on a list of 3 rows answers "no row
        // 5".
        if (list.getAdapter() == null || n < 0 || n >= list.getAdapter().getItemCount()) {
            return "no row " + n;
        }
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(n);
        if (holder == null) {
            // A row that is not laid out has no holder; scrolling and settling lays it out before
            // the second try.
            list.scrollToPosition(n);
            settle();
            holder = list.findViewHolderForAdapterPosition(n);
            if (holder == null) {
                return "row " + n + " is not laid out";
            }
        }
        View row = holder.itemView;
        // Row edges are relative to the list, so these coordinates are in the list's own space, as
        // its dispatchTouchEvent expects.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            // Holding past the long-press timeout lets the long-press handler fire before the up;
            // with a 400 ms timeout the hold lasts 500 ms, while a tap holds 50 ms.
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        } else {
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(50));
        }
        // The up keeps the down time of the gesture, so the list treats both events as one touch.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        return null;
    }

    private String item(String[] args) {
        Dialog dialog = dialog();
        // Only a list that is shown inside the showing dialog counts.
        ListView list = dialog == null ? null : (ListView) first(dialog.getWindow().getDecorView(),
                v -> v instanceof ListView && v.isShown(), null);
        if (list == null) {
            return "no list is showing";
        }
        // A missing argument parses as "" and raises Usage.
        int n = (int) number(args.length > 0 ? args[0] : "");
        if (n < 0 || n >= list.getCount()) {
            return "no item " + n;
        }
        // Clicks with a new row view from the adapter, as for AbsListView rows in click.
        list.performItemClick(list.getAdapter().getView(n, null, list), n, list.getItemIdAtPosition(n));
        return null;
    }

    private String button(String text) {
        Dialog dialog = dialog();
        if (dialog == null) {
            return "no dialog is showing";
        }
        // The first shown Button in the dialog whose text matches, ignoring case: "button ok"
        // matches a button labelled "OK".
        View button = first(dialog.getWindow().getDecorView(), v -> v instanceof Button && v.isShown()
                && ((Button) v).getText().toString().equalsIgnoreCase(text), null);
        if (button == null) {
            return "no button " + text;
        }
        button.performClick();
        return null;
    }

    private String menu(String name) {
        // Options menu items are refused while a dialog is showing.
        if (dialog() != null) {
            return "a dialog is showing";
        }
        Activity activity = top();
        MenuItem item;
        if (name.equals("home")) {
            // "home" makes an item with android.R.id.home, the id the action bar's up button
            // sends; the activity's menu is not consulted for it.
            item = new ActionMenuItem(activity, 0, android.R.id.home, 0, 0, "home");
        } else {
            // The menu is inflated afresh, so visibility and enabled state follow
            // onPrepareOptionsMenu at this moment.
            item = menuItem(menu(activity), name);
            if (item == null) {
                return "no menu item " + name;
            }
            if (!item.isEnabled()) {
                return name + " is disabled";
            }
        }
        // Delivered as a selection from the options panel, the same path a tap on the menu item
        // takes.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        return null;
    }

    private void back() {
        // Back first cancels a waiting picker, then closes the showing dialog, and only then
        // reaches the activity.
        if (pickerIntent != null) {
            shadowOf(pickerCaller.activity()).receiveResult(pickerIntent, Activity.RESULT_CANCELED, null);
            pickerIntent = null;
            return;
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else if (top() instanceof androidx.activity.ComponentActivity) {
            ((androidx.activity.ComponentActivity) top()).getOnBackPressedDispatcher().onBackPressed();
        } else {
            top().onBackPressed();
        }
    }

    // Takes the view's id name and a value; a SeekBar gets the value cut to an int, so "slide
    // volume 7.8" sets 7.
    private String slide(String[] args) throws ReflectiveOperationException {
        if (args.length < 2) {
            throw new Usage("slide ID VALUE");
        }
        View view = find(args[0]);
        float value = (float) number(args[1]);
        if (view instanceof Slider) {
            ((Slider) view).setValue(value);
            return null;
        }
        if (view instanceof SeekBar) {
            // As a finger drag does it: start tracking, progress from the user, stop tracking.
            SeekBar bar = (SeekBar) view;
            // The listener is a private field of SeekBar, and setProgressInternal is a hidden
            // method of ProgressBar, so both are reached by reflection.
            Field field = SeekBar.class.getDeclaredField("mOnSeekBarChangeListener");
            field.setAccessible(true);
            SeekBar.OnSeekBarChangeListener listener = (SeekBar.OnSeekBarChangeListener) field.get(bar);
            Method progress = android.widget.ProgressBar.class.getDeclaredMethod("setProgressInternal", int.class, boolean.class, boolean.class);
            progress.setAccessible(true);
            if (listener != null) {
                listener.onStartTrackingTouch(bar);
            }
            // Animation is off, so the progress is set at once.
            progress.invoke(bar, (int) value, true, false);
            if (listener != null) {
                listener.onStopTrackingTouch(bar);
            }
            return null;
        }
        return view == null ? "no view " + args[0] : args[0] + " is not a Slider or SeekBar";
    }

    private String pick(String path) {
        if (pickerIntent == null) {
            return "no picker is waiting";
        }
        // A relative path is resolved against the working directory.
        File file = new File(path).getAbsoluteFile();
        if (!file.isFile()) {
            return "no file " + file;
        }
        // The result carries a file URI with a read grant, as a picker's answer does.
        Intent data = new Intent().setData(Uri.fromFile(file)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent request = pickerIntent;
        pickerIntent = null;
        // The original request intent is passed so the shadow matches the result to the request
        // code the picker was started with.
        shadowOf(pickerCaller.activity()).receiveResult(request, Activity.RESULT_OK, data);
        return null;
    }

    private String pair(String name) throws IOException {
        // An empty name gives a hint instead of pairing.
        if (name.isEmpty()) {
            return "which name?";
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is switched on, so the app finds the adapter enabled.
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        // A new device gets the next address in sequence: with two bonded devices it is
        // 00:11:22:33:44:03. A name already bonded keeps its address instead.
        String address = String.format("00:11:22:33:44:%02X", bonded.size() + 1);
        for (BluetoothDevice device : bonded) {
            if (name.equals(device.getName())) {
                address = device.getAddress();
            }
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        // Marked bonded so it appears among the paired devices the app lists.
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        // Major class imaging with the printer bit of the minor class.
        shadow.setBluetoothClass(newBluetoothClass(0x0680));
        bonded.add(device);
        // The bonded set is rebuilt as a copy with the device added, so repeated pairs of one name
        // leave one entry.
        shadowOf(adapter).setBondedDevices(bonded);
        // Characters that are not word characters become underscores: "My Printer-58" gives
        // bluetooth-My_Printer_58.bin. The first file made for an address is kept for it.
        File file = PRINTER_FILES.computeIfAbsent(address, a -> new File(printerDir, "bluetooth-" + name.replaceAll("\\W", "_") + ".bin"));
        // Pairing empties the file, so it then holds only what the app prints afterwards.
        Files.write(file.toPath(), new byte[0]);
        // The file's path is the command's answer.
        out.println(file);
        return null;
    }

    // BluetoothClass has no public constructor, so it is built by reflection; a failure turns into
    // an IllegalStateException that session reports as a crash.
    private static BluetoothClass newBluetoothClass(int value) {
        try {
            Constructor<BluetoothClass> constructor = BluetoothClass.class.getDeclaredConstructor(int.class);
            constructor.setAccessible(true);
            return constructor.newInstance(value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private String usb() throws IOException {
        // Only the first call attaches a device; later calls just print the same file again.
        File file = PRINTER_FILES.get("usb");
        if (file == null) {
            // A single bulk OUT endpoint with 64-byte packets, the one endpoint the printer
            // interface offers.
            UsbEndpoint bulkOut = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
            // An interface of the USB printer class, which is how the app can recognise the device
            // as a printer.
            UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
            printer.setEndpoints(new Parcelable[]{bulkOut});
            UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 50);
            configuration.setInterfaces(new Parcelable[]{printer});
            UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0,
                    "Host", "USB printer", "1.0", new UsbConfiguration[]{configuration}, "0001",
                    false, false, false, false, false)
                    .build(new IUsbSerialReader.Stub() {
                        @Override
                        public String getSerial(String packageName) {
                            return "0001";
                        }
                    });
            UsbManager manager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
            ((ShadowUsbManager) Shadow.extract(manager)).addOrUpdateUsbDevice(device, true);
            file = new File(printerDir, "usb.bin");
            PRINTER_FILES.put("usb", file);
            // Created empty, so the file holds only what the app sends afterwards.
            Files.write(file.toPath(), new byte[0]);
        }
        out.println(file);
        return null;
    }

    private String auth(String answer) throws Exception {
        // Acts only while the prompt is showing, as biometricFragment judges it.
        Fragment fragment = biometricFragment();
        if (fragment == null) {
            return "no biometric prompt is showing";
        }
        if (answer.equals("ok")) {
            // The result's constructor is hidden, so it is made by reflection with no crypto
            // object and the biometric result type.
            Constructor<BiometricPrompt.AuthenticationResult> result = BiometricPrompt.AuthenticationResult.class
                    .getDeclaredConstructor(BiometricPrompt.CryptoObject.class, int.class);
            result.setAccessible(true);
            // Calls the fragment's own private handler, so the app receives the success through
            // its usual callback.
            Method succeeded = fragment.getClass().getDeclaredMethod("onAuthenticationSucceeded", BiometricPrompt.AuthenticationResult.class);
            succeeded.setAccessible(true);
            succeeded.invoke(fragment, result.newInstance(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
        } else if (answer.equals("cancel")) {
            // A user cancel arrives as an error with ERROR_USER_CANCELED, through the fragment's
            // private error handler.
            Method error = fragment.getClass().getDeclaredMethod("onAuthenticationError", int.class, CharSequence.class);
            error.setAccessible(true);
            error.invoke(fragment, BiometricPrompt.ERROR_USER_CANCELED, "Authentication canceled by user");
        } else {
            return "auth ok or auth cancel";
        }
        return null;
    }

    // ----- the device's part after each command

    private void afterCommand() {
        settle();
        // The non-short-circuit | runs both steps each round, so a screen that finishes while
        // starting another is handled in the same pass. Rounds repeat, with settling between,
        // until nothing opens or closes.
        while (openStarted() | closeFinished()) {
            settle();
        }
        int shown = ShadowToast.shownToastCount();
        if (shown != toasts) {
            // Only the latest toast's text is printed, even if several toasts were shown since the
            // last command.
            out.println("toast: " + q(ShadowToast.getTextOfLatestToast()));
            toasts = shown;
        }
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // A new TextToSpeech instance has its own list of spoken texts, so counting starts over.
        if (tts != speaker) {
            speaker = tts;
            spoken = 0;
        }
        if (tts != null) {
            List<String> said = shadowOf(tts).getSpokenTextList();
            for (; spoken < said.size(); spoken++) {
                // Blank utterances are skipped but still counted, so they are not looked at again.
                if (!said.get(spoken).isBlank()) {
                    out.println("speech: " + q(said.get(spoken)));
                }
            }
        }
    }

    /** Runs the main looper until it and the app's background threads are done (30 s at most). */
    private void settle() {
        // The 30 s limit is wall-clock time, not the looper's clock.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            // What a finished thread posted is run here too, and a thread this run starts is looked for below.
            ShadowLooper.idleMainLooper();
            Thread busy = null;
            // A thread counts as busy if it started after the snapshot, is still alive and runs
            // app code; when several qualify, the last one found is waited on.
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                if (!hostThreads.contains(thread.getKey()) && thread.getKey().isAlive() && isAppThread(thread.getKey(), thread.getValue())) {
                    busy = thread.getKey();
                }
            }
            if (busy == null) {
                // When no thread is busy, the loop returns only once the looper is idle as well,
                // since something may have been posted during the scan.
                if (ShadowLooper.shadowMainLooper().isIdle()) {
                    return;
                }
                continue;
            }
            if (System.currentTimeMillis() > end) {
                // After the limit the busy thread's stack goes to standard error and settle gives
                // up, so one stuck thread cannot hang the session.
                System.err.println("host: thread " + busy.getName() + " still runs after 30 s");
                for (StackTraceElement frame : busy.getStackTrace()) {
                    System.err.println("\tat " + frame);
                }
                return;
            }
            try {
                // Waits at most 50 ms, then idles the looper again, so posts from a thread that
                // keeps running are still handled.
                busy.join(50);
            } catch (InterruptedException e) {
                // The interrupt flag is set again and settle returns at once.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** A thread running app code, or one that has only just started. */
    private static boolean isAppThread(Thread thread, StackTraceElement[] stack) {
        // A thread of at most one frame that is not a daemon may have just started and not yet
        // reached app code, so it counts.
        if (thread.getName().equals(ASYNC_TASK_THREAD) || (stack.length <= 1 && !thread.isDaemon())) {
            return true;
        }
        for (StackTraceElement frame : stack) {
            for (String prefix : APP_CODE) {
                if (frame.getClassName().startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean openStarted() {
        boolean opened = false;
        ShadowActivity.IntentForResult started;
        // Drains every activity the top screen started. Because push changes the top, the loop
        // then drains the new top as well.
        while (!stack.isEmpty() && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            // Each start is also taken off the shadow's plain started queue, so its two queues
            // stay in step.
            shadowOf(top()).getNextStartedActivity();
            Intent intent = started.intent;
            // A plain startActivity is recorded with a negative request code, so only a start for
            // result gets a caller and can become a picker.
            boolean forResult = started.requestCode >= 0;
            if (isAppActivity(intent)) {
                push(intent, forResult ? stack.get(stack.size() - 1) : null, started.requestCode);
                opened = true;
            } else if (forResult && PICKERS.contains(intent.getAction())) {
                pickerCaller = stack.get(stack.size() - 1);
                pickerIntent = intent;
                // The picker stays pending until pick or back; its request is reported now.
                out.println("picker: " + describe(intent));
            } else if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                // A chooser is reported by the intent it wraps and its title.
                out.println("outside: " + describe(target) + " (chooser " + q(intent.getCharSequenceExtra(Intent.EXTRA_TITLE)) + ")");
            } else {
                out.println("outside: " + describe(intent));
            }
        }
        return opened;
    }

    private boolean isAppActivity(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        // True only when the intent resolves to an activity of this app's own package.
        return info != null && info.activityInfo != null && app.getPackageName().equals(info.activityInfo.packageName);
    }

    private void push(Intent intent, Screen caller, int requestCode) {
        // The order follows a device: pause the screen below, create and resume the new one, then
        // stop the one below.
        Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && !below.stopped) {
            below.controller.pause();
        }
        Class<? extends Activity> type;
        try {
            // The class is found by the manifest name the intent resolves to; a class that cannot
            // be loaded ends in an IllegalStateException.
            type = Class.forName(app.getPackageManager().resolveActivity(intent, 0).activityInfo.name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // caller and request are kept only for a start for result, so closeFinished returns
        // results only to callers that asked.
        Screen screen = new Screen(Robolectric.buildActivity(type, intent), requestCode >= 0 ? caller : null, requestCode >= 0 ? intent : null);
        stack.add(screen);
        // setup takes the new activity through create, start and resume up to visible.
        screen.controller.setup();
        if (below != null && !below.stopped) {
            below.controller.stop();
            below.stopped = true;
        }
    }

    /** Pops finished activities, hands a result to its caller, and resumes the new top. */
    private boolean closeFinished() {
        boolean closed = false;
        // Runs from the top down, so removing at i does not shift the indexes still to be visited.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            if (!screen.activity().isFinishing()) {
                continue;
            }
            stack.remove(i);
            closed = true;
            if (!screen.stopped) {
                screen.controller.pause();
            }
            Screen caller = screen.caller;
            // A result goes back only when the caller is still on the stack; a stopped caller is
            // restarted and resumed first.
            if (caller != null && stack.contains(caller)) {
                if (caller.stopped) {
                    caller.controller.restart();
                    caller.stopped = false;
                    caller.controller.resume();
                }
                ShadowActivity shadow = shadowOf(screen.activity());
                // The result code and data are what the finished activity set, delivered against
                // the request it was started with.
                shadowOf(caller.activity()).receiveResult(screen.request, shadow.getResultCode(), shadow.getResultIntent());
            }
            if (!screen.stopped) {
                screen.controller.stop();
            }
            // Every finished screen is destroyed after its result has been handed back.
            screen.controller.destroy();
        }
        if (!stack.isEmpty()) {
            Screen top = stack.get(stack.size() - 1);
            // Brings the new top back to resumed if it had been stopped.
            if (top.stopped) {
                top.controller.restart();
                top.stopped = false;
                top.controller.resume();
            }
        }
        return closed;
    }

    // ----- what the screen shows

    private void show() throws Exception {
        Activity activity = top();
        // A support action bar that is showing gives the title; otherwise the activity's own title
        // is used.
        CharSequence title = activity.getTitle();
        if (activity instanceof AppCompatActivity) {
            ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            if (bar != null && bar.isShowing()) {
                title = bar.getTitle();
            }
        }
        out.println("screen: " + activity.getClass().getSimpleName() + " " + q(title));
        // Only the content area is walked, so the window's own decor is left out.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            tree(content.getChildAt(i), 1);
        }
        Menu menu = menu(activity);
        if (menu != null && menu.size() > 0) {
            StringBuilder items = new StringBuilder("menu:");
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible()) {
                    // Each visible item is listed as its id name and quoted title, the name that
                    // the menu and type commands accept.
                    items.append(' ').append(menuName(item)).append(' ').append(q(item.getTitle()));
                }
            }
            out.println(items);
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            showDialog(dialog);
        }
        Fragment biometric = biometricFragment();
        if (biometric != null) {
            Object model = viewModel(biometric);
            // The prompt's title is read from the fragment's view model by reflection.
            Method title2 = model.getClass().getDeclaredMethod("getTitle");
            title2.setAccessible(true);
            out.println("biometric prompt: " + q((CharSequence) title2.invoke(model)));
        }
        if (pickerIntent != null) {
            out.println("picker waiting: " + describe(pickerIntent));
        }
    }

    private void showDialog(Dialog dialog) {
        View decor = dialog.getWindow().getDecorView();
        // The frame for a custom view is found first, so the message and list lookups below can
        // leave it out.
        View custom = first(decor, v -> "custom".equals(idName(v.getId())), null);
        View title = first(decor, v -> "alertTitle".equals(idName(v.getId())) && v.isShown(), null);
        out.println("dialog: " + q(title == null ? null : ((TextView) title).getText()));
        // Without parentPanel the dialog does not use the alert dialog layout, so its content is
        // printed as a plain view tree.
        if (first(decor, v -> "parentPanel".equals(idName(v.getId())), null) == null) {
            ViewGroup content = decor.findViewById(android.R.id.content);
            for (int i = 0; i < content.getChildCount(); i++) {
                tree(content.getChildAt(i), 1);
            }
            return;
        }
        // Searching outside the custom frame keeps a custom view's TextView with id message from
        // being taken as the dialog message.
        View message = first(decor, v -> v instanceof TextView && "message".equals(idName(v.getId())) && v.isShown(), custom);
        if (message != null && ((TextView) message).length() > 0) {
            out.println("  message: " + q(((TextView) message).getText()));
        }
        ListView list = (ListView) first(decor, v -> v instanceof ListView && v.isShown(), custom);
        if (list != null) {
            for (int i = 0; i < list.getCount(); i++) {
                // Single or multiple choice lists show each item's checked state; a plain list
                // shows none.
                String state = list.getChoiceMode() == ListView.CHOICE_MODE_NONE ? "" : list.isItemChecked(i) ? " [on]" : " [off]";
                out.println("  item " + i + ": " + rowText(list.getAdapter(), i, list) + state);
            }
        }
        if (custom != null && custom.isShown()) {
            ViewGroup frame = (ViewGroup) custom;
            for (int i = 0; i < frame.getChildCount(); i++) {
                tree(frame.getChildAt(i), 1);
            }
        }
        // These ids are the positive, negative and neutral buttons of an alert dialog, printed in
        // that order when shown.
        for (String id : new String[]{"button1", "button2", "button3"}) {
            View button = first(decor, v -> id.equals(idName(v.getId())) && v.isShown(), null);
            if (button instanceof Button) {
                out.println("  button: " + q(((Button) button).getText()));
            }
        }
    }

    private void tree(View view, int depth) {
        String id = idName(view.getId());
        // A TextView counts as text when it has text or a hint.
        boolean text = view instanceof TextView && (((TextView) view).length() > 0 || ((TextView) view).getHint() != null);
        // A view is printed when it has a resource id name, text, takes clicks or is a list; the
        // others are passed through without a line.
        boolean print = id != null || text || view.isClickable() || view instanceof RecyclerView || view instanceof AbsListView;
        if (print) {
            // Two spaces per depth, then the class name and #id: an EditText with id name, no text
            // and hint "Name" at depth 2 prints as four spaces, EditText#name "" hint="Name".
            StringBuilder line = new StringBuilder("  ".repeat(depth)).append(view.getClass().getSimpleName());
            if (id != null) {
                line.append('#').append(id);
            }
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                // An EditText prints its text even when empty, so an empty field shows "".
                if (textView.length() > 0 || view instanceof EditText) {
                    line.append(' ').append(q(textView.getText()));
                }
                if (textView.getHint() != null) {
                    line.append(" hint=").append(q(textView.getHint()));
                }
            }
            if (view instanceof CompoundButton) {
                line.append(((CompoundButton) view).isChecked() ? " [on]" : " [off]");
            }
            if (view instanceof Slider) {
                line.append(" value=").append(((Slider) view).getValue());
            }
            if (view instanceof SeekBar) {
                line.append(" value=").append(((SeekBar) view).getProgress());
            }
            if (view instanceof DatePicker) {
                DatePicker date = (DatePicker) view;
                // The month is zero-based, so January prints as 1.
                line.append(' ').append(date.getYear()).append('-').append(date.getMonth() + 1).append('-').append(date.getDayOfMonth());
            }
            if (view instanceof TimePicker) {
                line.append(' ').append(((TimePicker) view).getHour()).append(':').append(((TimePicker) view).getMinute());
            }
            // Only one state is shown: gone before invisible, and disabled only for a visible
            // view.
            if (view.getVisibility() == View.GONE) {
                line.append(" [gone]");
            } else if (view.getVisibility() == View.INVISIBLE) {
                line.append(" [invisible]");
            } else if (!view.isEnabled()) {
                line.append(" [disabled]");
            }
            if (view instanceof RecyclerView) {
                RecyclerView list = (RecyclerView) view;
                line.append(" items=").append(list.getAdapter() == null ? 0 : list.getAdapter().getItemCount());
            }
            if (view instanceof AbsListView) {
                line.append(" items=").append(((AbsListView) view).getCount());
            }
            out.println(line);
        }
        // Children of views that are not visible, and the inner widgets of date and time pickers,
        // are left out.
        if (view.getVisibility() != View.VISIBLE || view instanceof DatePicker || view instanceof TimePicker) {
            return;
        }
        // Depth grows only under a printed view, so unprinted wrappers add no indent.
        int inner = print ? depth + 1 : depth;
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // Only rows attached now are printed, each with its adapter position, so
                // off-screen rows are missing until scrolled in.
                out.println("  ".repeat(inner) + "row " + list.getChildAdapterPosition(row) + ": " + texts(row));
            }
        } else if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                // An AbsListView's children start at its first visible position, so the i-th child
                // is row first + i.
                out.println("  ".repeat(inner) + "row " + (list.getFirstVisiblePosition() + i) + ": " + texts(list.getChildAt(i)));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                tree(group.getChildAt(i), inner);
            }
        }
    }

    private static String rowText(Adapter adapter, int i, ViewGroup parent) {
        Object item = adapter.getItem(i);
        // A plain text item is quoted as it is; any other item is described from a new view the
        // adapter builds for it.
        return item instanceof CharSequence ? q((CharSequence) item) : texts(adapter.getView(i, null, parent));
    }

    /** The texts of a row's visible TextViews, with the state of its switches and boxes. */
    private static String texts(View row) {
        // Views are visited parent first, in child order. A CompoundButton is also a TextView, so
        // a checked box labelled "Tea" gives "Tea" [on].
        StringBuilder texts = new StringBuilder();
        List<View> views = new ArrayList<>();
        all(row, views);
        for (View view : views) {
            if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
                texts.append(texts.length() == 0 ? "" : " ").append(q(((TextView) view).getText()));
            }
            if (view instanceof CompoundButton) {
                texts.append(((CompoundButton) view).isChecked() ? " [on]" : " [off]");
            }
        }
        return texts.toString();
    }

    // ----- lookups

    private Activity top() {
        // Needs a non-empty stack; on an empty one get(-1) throws.
        return stack.get(stack.size() - 1).activity();
    }

    /** The latest showing dialog of the top activity. */
    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Newest first, so the most recently shown dialog wins.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog.isShowing()) {
                Context context = dialog.getContext();
                // Unwraps context wrappers until an activity or a plain context is reached.
                while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                    context = ((ContextWrapper) context).getBaseContext();
                }
                // A dialog whose context leads to no activity counts for any top; one owned by
                // another activity is skipped.
                if (!(context instanceof Activity) || context == top()) {
                    return dialog;
                }
            }
        }
        return null;
    }

    /** The view with that id name (or an EditText with that hint, spaces as _): in the showing dialog, else in the top activity. */
    private View find(String name) {
        Dialog dialog = dialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        // A hint matches with spaces as underscores: hint "First name" is found by First_name.
        return first(root, v -> name.equals(idName(v.getId())) || v instanceof EditText
                && name.equals(String.valueOf(((EditText) v).getHint()).replace(' ', '_')), null);
    }

    private static View first(View root, Predicate<View> test, View skip) {
        // The skipped view's whole subtree is left out, not just the view.
        if (root == skip) {
            return null;
        }
        // Depth first with the parent tested before its children, so the first match in that order
        // is returned.
        if (test.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = first(group.getChildAt(i), test, skip);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void all(View root, List<View> views) {
        // Adds the root and then every descendant, parent before children.
        views.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                all(group.getChildAt(i), views);
            }
        }
    }

    /** The options menu as the activity inflates it (see ANDROID-BUILD.md, pitfall 8). */
    private static Menu menu(Activity activity) {
        // A fresh menu each call, so items reflect the activity's state now; false from
        // onCreateOptionsMenu gives null, which menuItem treats as no item.
        MenuBuilder menu = new MenuBuilder(activity);
        if (!activity.onCreateOptionsMenu(menu)) {
            return null;
        }
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static MenuItem menuItem(Menu menu, String name) {
        if (menu == null) {
            return null;
        }
        for (int i = 0; i < menu.size(); i++) {
            // A hidden item is never matched, as it is left out of the menu line too.
            if (name.equals(menuName(menu.getItem(i))) && menu.getItem(i).isVisible()) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Its id name, or the number of an id the code gave it. */
    private static String menuName(MenuItem item) {
        String name = idName(item.getItemId());
        // An item added in code without a resource id is named by its number, as "show" prints it.
        return name != null ? name : String.valueOf(item.getItemId());
    }

    private Fragment biometricFragment() throws Exception {
        if (!(top() instanceof FragmentActivity)) {
            return null;
        }
        // Looked up by the tag the biometric library uses for its fragment; a fragment no longer
        // added counts as none.
        Fragment fragment = ((FragmentActivity) top()).getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment");
        if (fragment == null || !fragment.isAdded()) {
            return null;
        }
        Object model = viewModel(fragment);
        // Whether the prompt shows is read from the fragment's view model by reflection.
        Method showing = model.getClass().getDeclaredMethod("isPromptShowing");
        showing.setAccessible(true);
        return (Boolean) showing.invoke(model) ? fragment : null;
    }

    private static Object viewModel(Fragment fragment) throws ReflectiveOperationException {
        // The field is looked up on the fragment's own runtime class.
        Field field = fragment.getClass().getDeclaredField("mViewModel");
        field.setAccessible(true);
        return field.get(fragment);
    }

    private static String idName(int id) {
        // An id whose top byte is zero is not a resource id, so an id of 5 gives null without a
        // lookup.
        if (id == View.NO_ID || (id >>> 24) == 0) {
            return null;
        }
        try {
            // An id with no resource entry also gives null.
            return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
        } catch (android.content.res.Resources.NotFoundException e) {
            return null;
        }
    }

    private static String describe(Intent intent) {
        if (intent == null) {
            return "(none)";
        }
        Object data = intent.getData();
        // The shown data is the intent's URI, else its stream extra, else its text extra: a share
        // of text prints as android.intent.action.SEND text/plain and the text.
        if (data == null) {
            data = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        }
        if (data == null) {
            data = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        }
        // A missing action, type or data prints as null.
        return intent.getAction() + " " + intent.getType() + " " + data;
    }

    /** A command used wrongly, told apart from the app's own failures. */
    private static final class Usage extends RuntimeException {
        Usage(String message) {
            super(message);
        }
    }

    private static double number(String text) {
        try {
            // A value that is not a number, such as "abc", becomes Usage with the message not a
            // number: abc.
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new Usage("not a number: " + text);
        }
    }

    private static String q(CharSequence text) {
        // null prints as "", and newlines become \n, so each value stays on one output line.
        return text == null ? "\"\"" : "\"" + text.toString().replace("\n", "\\n") + "\"";
    }

    private void crash(Throwable t) {
        // The full trace goes to standard error, away from the command answers.
        t.printStackTrace();
        Throwable cause = t;
        // The innermost cause is reported, since an app failure often arrives wrapped.
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        String where = "";
        for (StackTraceElement frame : cause.getStackTrace()) {
            // Names the first frame of the app's own package, so the line points at app code
            // rather than the framework.
            if (frame.getClassName().startsWith("com.talralio.")) {
                where = " at " + frame;
                break;
            }
        }
        // Printed as an error line, so the reader's current command gets its answer.
        out.println("error: app crashed: " + cause + where);
    }

    // ----- the printers' ends

    /** Bytes written to it are appended to a file. */
    static final class FileSink extends PipedOutputStream {
        /**
         * The pipe is never connected: both write methods are replaced, and each write appends its
         * bytes to the file at once.
         */
        private final File file;

        FileSink(File file) {
            this.file = file;
        }

        @Override
        public void write(int b) throws IOException {
            // A single byte goes through the array write, so all bytes take one path.
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) throws IOException {
            // synchronized keeps writes from several threads from interleaving within one call.
            Files.write(file.toPath(), Arrays.copyOfRange(b, off, off + len), StandardOpenOption.APPEND);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }

    /** A paired printer's RFCOMM socket writes to its file; other devices do not connect. */
    @Implements(BluetoothDevice.class)
    public static class PrinterDevice extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice device;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            File file = PRINTER_FILES.get(device.getAddress());
            if (file == null) {
                // A device with no printer file gets a socket that is already closed.
                socket.close();
            } else {
                // The socket's output stream is a FileSink, so what the app writes lands in the
                // printer file.
                shadowOf(socket).setOutputStream(new FileSink(file));
            }
            return socket;
        }
    }

    /** The attached printer's permission is already granted: the request answers at once. */
    @Implements(UsbManager.class)
    public static class PrinterUsbManager extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent intent) throws PendingIntent.CanceledException {
            // The answer carries the device and whether permission is held, as a device's
            // permission broadcast does.
            Intent answer = new Intent()
                    .putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, hasPermission(device));
            // Sent at once from the application context, so the app's receiver gets the answer
            // without any dialog.
            intent.send(RuntimeEnvironment.getApplication(), 0, answer);
        }
    }

    /** What the app sends to the USB printer goes to its file. */
    @Implements(UsbDeviceConnection.class)
    public static class PrinterUsbConnection extends ShadowUsbDeviceConnection {
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            try {
                // Bytes from offset for length are appended to the usb file, whatever the
                // endpoint.
                Files.write(PRINTER_FILES.get("usb").toPath(), Arrays.copyOfRange(buffer, offset, offset + length), StandardOpenOption.APPEND);
                // Reports the whole length as sent, or -1 if the file write fails.
                return length;
            } catch (IOException e) {
                return -1;
            }
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // The overload without an offset sends from the start of the buffer.
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }
    }
}
