/*
 * Tests the launcher (MenuActivity) and the screens it opens, under Robolectric. Covered are the
 * first-start migration of stored preferences, the tiles, help, share, rate and about, Database
 * backup, restore, export and import, the theme, the biometric lock, and the gift screen. Every
 * screen opens through open(), which keeps its controller so that closeScreens can take it down
 * after the test. start() also waits out the migration with settle and drops the intents the start
 * fired. Biometric answers go into androidx.biometric's own fragment and view model by reflection,
 * and expectExit turns the app's exit of the JVM into a checked SecurityException.
 */
package com.talralio.strukpom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.FileProvider;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.denzcoskun.imageslider.ImageSlider;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.talralio.strukpom.quick.BbmActivity;
import com.talralio.strukpom.quick.OpActivity;
import com.talralio.strukpom.quick.SpbuActivity;
import com.talralio.strukpom.util.SharedPrefManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Controllers in the order the test opened them; the theme test reads the current activity of
     * the first one after a night-mode recreate.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private SharedPrefManager sp;
    /**
     * The app's own strukpom folder, where Backup writes strukpom.txt and where Restore looks for
     * it.
     */
    private File appDir;
    /**
     * The public Documents/StrukPom folder, where Backup and Export leave their copies.
     */
    private File docs;

    /** A phone with its external storage mounted. */
    @Before
    public void phone() throws Exception {
        // Screens that earlier test classes left open in this JVM stay registered with AppCompat,
        // which would recreate them too when the theme (night mode) changes.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        // The field is private and static, so it has to be opened before it can be read.
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
        // FileProvider keeps the roots it resolved in a static cache, which outlives each test's data folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Gives the app mounted external storage, so its public Documents and Pictures folders can
        // be made.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        sp = new SharedPrefManager(RuntimeEnvironment.getApplication());
        appDir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "strukpom");
        docs = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "StrukPom");
    }

    /** Closes the screens this test opened (the app's night mode would recreate them), then the default mode. */
    @After
    public void closeScreens() {
        for (ActivityController<?> c : opened) {
            // Pause, stop and destroy, in the order the lifecycle allows.
            c.pause().stop().destroy();
        }
        // The default night mode is static and survives the test, so it goes back to following the
        // system.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * A first start shows a loading dialog, migrates, makes three folders and asks for
     * permissions; a second start of the same version skips the migration.
     */
    @Test
    public void firstStartMigratesMakesFoldersAsksPermissions() throws Exception {
        MenuActivity m = open(MenuActivity.class, null);
        assertTrue(m.getLoading().isShowing());
        assertEquals("Please wait ...", ((TextView) m.getLoading().findViewById(android.R.id.message)).getText().toString());
        settle(m);
        assertFalse(m.getLoading().isShowing());
        // The stored check value now equals the app's persi string, which is what lets the second
        // start skip the migration.
        assertEquals(m.getString(R.string.persi), sp.getSpCek());
        assertTrue(appDir.isDirectory());
        assertTrue(docs.isDirectory());
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "StrukPom").isDirectory());
        assertEquals("[android.permission.READ_MEDIA_VISUAL_USER_SELECTED, android.permission.USE_BIOMETRIC]",
                Arrays.toString(shadowOf(m).getLastRequestedPermission().requestedPermissions));
        // The permission request shows up as a started activity with the REQUEST_PERMISSIONS
        // action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(m).getNextStartedActivity().getAction());
        assertNull(shadowOf(m).getNextStartedActivity());   // no update, no other screen
        assertFalse(prompting(m));                           // lock off: no prompt
        assertFalse(m.isFinishing());

        // a second start of the same version does not migrate again
        MenuActivity again = open(MenuActivity.class, null);
        assertFalse(again.getLoading().isShowing());
    }

    /**
     * Each tile starts its own screen, which is then really opened so that its setup runs. Contoh
     * shows and hides the slider and flips the arrow icon.
     */
    @Test
    public void tilesOpenTheirScreensAndContohTogglesTheSlider() throws Exception {
        MenuActivity m = start();
        int[] tiles = {R.id.pom, R.id.cetak, R.id.histori, R.id.operator, R.id.bbm, R.id.spbu, R.id.struk};
        Class<?>[] screens = {MainActivity.class, GaleriActivity.class, HistoriActivity.class, OpActivity.class,
                BbmActivity.class, SpbuActivity.class, StrukActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            m.findViewById(tiles[i]).performClick();
            Intent next = shadowOf(m).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // asSubclass only satisfies open's Activity bound.
            open(screens[i].asSubclass(Activity.class), next);
        }

        ImageSlider slider = m.findViewById(R.id.image_slider);
        ImageView arrow = m.findViewById(R.id.updown);
        assertEquals(View.GONE, slider.getVisibility());
        m.findViewById(R.id.contoh).performClick();
        assertEquals(View.VISIBLE, slider.getVisibility());
        // The arrow is compared by the resource its drawable was created from.
        assertEquals(R.drawable.ic_up, shadowOf(arrow.getDrawable()).getCreatedFromResId());
        assertEquals("Format 8", ((TextView) slider.getChildAt(1)).getText().toString());
        m.findViewById(R.id.contoh).performClick();
        assertEquals(View.GONE, slider.getVisibility());
        assertEquals(R.drawable.ic_down, shadowOf(arrow.getDrawable()).getCreatedFromResId());
    }

    /**
     * Help shows the tips and reads them aloud until Mengerti is tapped. Share and rate use the
     * same store link, about shows a dialog, and back ends the process.
     */
    @Test
    public void helpSpeaksShareRateAboutAndBackLeaves() throws Exception {
        MenuActivity m = start();
        m.findViewById(R.id.help).performClick();
        idle();
        AlertDialog help = dialog();
        assertTrue(shows(help, "Tips"));
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals(21, tts.getSpokenTextList().size());   // 11 tips with pauses between
        assertTrue(tts.getSpokenTextList().get(0).startsWith("Jika tidak bisa konek dengan printer bluetooth"));
        assertEquals("Minimal android versi 6 atau Marshmallow.", tts.getLastSpokenText());
        // QUEUE_ADD puts each text after the previous one, so the tips play in sequence.
        assertEquals(TextToSpeech.QUEUE_ADD, tts.getQueueMode());
        assertEquals("Mengerti", help.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Dismissing help also stops the speech.
        assertTrue(tts.isStopped());
        assertFalse(help.isShowing());

        m.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.talralio.strukpom"));

        m.findViewById(R.id.rate).performClick();
        Intent rate = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rate opens the same link that share sends as text.
        assertEquals(share.getStringExtra(Intent.EXTRA_TEXT), rate.getDataString());

        m.findViewById(R.id.about).performClick();
        idle();
        assertTrue(dialog().isShowing());
        assertTrue(shows(dialog(), "StrukPom"));
        dialog().dismiss();

        // Back runs through the dispatcher and must end the JVM with status 0.
        expectExit(() -> m.getOnBackPressedDispatcher().onBackPressed());
        assertTrue(m.isFinishing());
    }

    /**
     * Runs all four Database entries on one set of data, checking the files, toasts, shared
     * intents and restored preferences.
     */
    @Test
    public void databaseBackupRestoreExportImport() throws Exception {
        MenuActivity m = start();
        // Stored in an older shape, a record with nomor and no bayar, so that the migration after
        // a restore can be seen.
        sp.saveSPString("spOpr", "[{\"nama\":\"Budi\"}]");
        sp.saveSPString("spTxt", "[{\"nomor\":\"7\",\"beli\":\"50000\"}]");

        // Backup: strukpom.txt, a copy in Documents/StrukPom, shared
        database(m, 0);
        File txt = new File(appDir, "strukpom.txt");
        JSONObject saved = new JSONObject(read(txt));
        assertEquals("Budi", saved.getJSONArray("opr").getJSONObject(0).getString("nama"));
        // The backup is one JSON object with ten top-level keys, opr holding the operators.
        assertEquals(10, saved.length());
        File[] copies = docs.listFiles();
        assertEquals(1, copies.length);
        assertTrue(copies[0].getName().startsWith("strukpom-"));
        // The copy in Documents has the same content as strukpom.txt.
        assertEquals(read(txt), read(copies[0]));
        assertEquals("Berhasil dibackup: Documents/StrukPom/..", ShadowToast.getTextOfLatestToast());
        Intent send = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/*", send.getType());
        // The shared Uri maps strukpom.txt through the FileProvider's strukpom path.
        assertEquals("content://com.talralio.strukpom.fileprovider/strukpom/strukpom.txt",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // Restore: the data of the backup comes back, then the migration runs on it
        sp.saveSPString("spOpr", "[]");
        sp.saveSPString("spTxt", "[]");
        database(m, 1);
        assertEquals("Yakin ?", title(dialog()));
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Data berhasil direstore...", ShadowToast.getTextOfLatestToast());
        settle(m);
        assertEquals("Budi", new JSONArray(sp.getSpOpr()).getJSONObject(0).getString("nama"));
        // The migration after the restore copied beli into bayar: beli 50000 gives bayar 50000.
        assertEquals("50000", new JSONArray(sp.getSpTxt()).getJSONObject(0).getString("bayar"));

        // Export: another copy, nothing shared
        database(m, 2);
        // Export leaves a second copy beside the first and starts nothing.
        assertEquals(2, docs.listFiles().length);
        assertNull(shadowOf(m).getNextStartedActivity());

        // Import: a picked file replaces the data
        JSONObject other = new JSONObject(read(txt));
        // A backup of this data with only opr changed, so the import shows up as "Sari".
        other.put("opr", new JSONArray("[{\"nama\":\"Sari\"}]"));
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dari-hp-lain.txt");
        Files.write(picked.toPath(), other.toString().getBytes(StandardCharsets.UTF_8));
        database(m, 3);
        button(DialogInterface.BUTTON_POSITIVE);
        Intent pick = shadowOf(m).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("*/*", pick.getType());
        // Hands the activity a result as if the user had picked this file.
        shadowOf(m).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        settle(m);
        assertEquals("Sari", new JSONArray(sp.getSpOpr()).getJSONObject(0).getString("nama"));
    }

    /**
     * A backup that lacks one of the eight required arrays changes nothing, by Restore or Import;
     * with no backup, Restore says where to put one; a pick that brings no file says it failed.
     */
    @Test
    public void restoreAndImportRefuseAFileWithoutARequiredArray() throws Exception {
        MenuActivity m = start();
        sp.saveSPString("spOpr", "[{\"nama\":\"Budi\"}]");
        database(m, 1);
        assertEquals("Cara Restore Data", title(dialog()));
        // The help dialog names the folder where the backup file must be placed.
        assertTrue(shows(dialog(), appDir.getAbsolutePath()));
        database(m, 3);
        button(DialogInterface.BUTTON_POSITIVE);
        // A null result intent carries no Uri, so the import fails.
        shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("Data gagal direstore...", ShadowToast.getTextOfLatestToast());

        JSONObject bad = new JSONObject().put("txt", new JSONArray()).put("bbm", new JSONArray()).put("set", new JSONArray())
                .put("prn", new JSONArray()).put("cus", new JSONArray()).put("dbc1", new JSONArray())
                .put("dbc2", new JSONArray()).put("opr", new JSONArray());   // no "dbp"
        File txt = new File(appDir, "strukpom.txt");
        Files.write(txt.toPath(), bad.toString().getBytes(StandardCharsets.UTF_8));
        // A snapshot of four stored values, compared after both refused loads.
        String before = sp.getSpTxt() + sp.getSpBbm() + sp.getSpSet() + sp.getSpOpr();

        // Clears the toasts, so the check below can only see a toast from this attempt.
        ShadowToast.reset();
        database(m, 1);
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Data gagal direstore...", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        database(m, 3);
        button(DialogInterface.BUTTON_POSITIVE);
        Intent pick = shadowOf(m).getNextStartedActivityForResult().intent;
        shadowOf(m).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(txt)));
        idle();

        assertEquals(before, sp.getSpTxt() + sp.getSpBbm() + sp.getSpSet() + sp.getSpOpr());
        // The loading dialog does not stay up after a refused import.
        assertFalse(m.getLoading().isShowing());
        assertEquals("Data gagal direstore...", ShadowToast.getTextOfLatestToast());
    }

    /** cekidot: old records get the keys they lack, prices lose their separators, spSet grows to 8. */
    @Test
    public void migrationAddsMissingKeysAndGrowsSpSet() throws Exception {
        // Before the migration, the shift, pump, hose and operator are separate strings, and
        // records lack those fields.
        sp.saveSPString("spShift", "2");
        sp.saveSPString("spPompa", "3");
        sp.saveSPString("spSelang", "4");
        sp.saveSPString("spOperator", "Budi");
        sp.saveSPString("spCus", "[{\"text\":\"A\",\"center\":true}]");
        sp.saveSPString("spPrn", "[{\"text\":\"B\",\"center\":false}]");
        sp.saveSPString("spDbc2", "[{\"nama\":\"f\",\"data\":[{\"text\":\"C\",\"center\":true}]}]");
        sp.saveSPString("spTxt", "[{\"nomor\":\"1\",\"beli\":\"20000\",\"subsidi\":\"\"}]");
        sp.saveSPString("spBbm", "[{\"nama\":\"Pertamax\",\"harga\":\"12.950\",\"subsidi\":\"1,500\"}]");
        JSONArray set = new JSONArray(sp.getSpSet());
        // The default spSet holds seven entries before the migration.
        assertEquals(7, set.length());

        start();

        JSONObject cus = new JSONArray(sp.getSpCus()).getJSONObject(0);
        // Whole strings are compared, so the key order counts as well as the values. In these
        // cases posisi follows center: true gives "1", false gives "0". Only cus and dbc2 gain
        // tipe 1.
        assertEquals("{\"text\":\"A\",\"center\":true,\"wide\":false,\"fontb\":false,\"tipe\":1,\"posisi\":\"1\"}", cus.toString());
        JSONObject prn = new JSONArray(sp.getSpPrn()).getJSONObject(0);
        assertEquals("{\"text\":\"B\",\"center\":false,\"wide\":false,\"fontb\":false,\"posisi\":\"0\"}", prn.toString());
        JSONObject dbc2 = new JSONArray(sp.getSpDbc2()).getJSONObject(0).getJSONArray("data").getJSONObject(0);
        assertEquals(1, dbc2.getInt("tipe"));
        assertEquals("1", dbc2.getString("posisi"));
        JSONObject txt = new JSONArray(sp.getSpTxt()).getJSONObject(0);
        // bayar is copied from beli (20000), shift, pompa, selang and operator come from the
        // separate strings, and the empty subsidi becomes "0".
        assertEquals("20000 2 3 4 Budi 0", txt.getString("bayar") + " " + txt.getString("shift") + " " + txt.getString("pompa")
                + " " + txt.getString("selang") + " " + txt.getString("operator") + " " + txt.getString("subsidi"));
        JSONObject bbm = new JSONArray(sp.getSpBbm()).getJSONObject(0);
        // Separators are removed: "12.950" becomes 12950 and "1,500" becomes 1500.
        assertEquals("12950 1500", bbm.getString("harga") + " " + bbm.getString("subsidi"));
        JSONArray grown = new JSONArray(sp.getSpSet());
        assertEquals(8, grown.length());
        // The added eighth entry is a copy of entry 0.
        assertEquals(set.getJSONObject(0).toString(), grown.getJSONObject(7).toString());
    }

    /** An older spSet of six entries gets Format 6's entry in place of its sixth and grows to 8. */
    @Test
    public void migrationGrowsASixEntrySpSetToEight() throws Exception {
        JSONArray set = new JSONArray(sp.getSpSet());
        // Removing index 6 leaves six entries, at indices 0 to 5.
        set.remove(6);
        // Entry 5 is replaced by a marker, so it can be seen whether it survives.
        set.put(5, new JSONObject().put("title", "LAMA").put("header", "H"));
        sp.saveSPString("spSet", set.toString());

        start();

        JSONArray grown = new JSONArray(sp.getSpSet());
        assertEquals(8, grown.length());
        // Entries 5 and 6 now both equal entry 1 and entry 7 equals entry 0, so the marker is
        // gone.
        assertEquals(set.getJSONObject(1).toString(), grown.getJSONObject(5).toString());
        assertEquals(set.getJSONObject(1).toString(), grown.getJSONObject(6).toString());
        assertEquals(set.getJSONObject(0).toString(), grown.getJSONObject(7).toString());
    }

    @Test
    public void themeDarkOrLightIsKept() throws Exception {
        MenuActivity m = start();
        // A RoboMenuItem with only an id is enough for the handler to choose the theme branch.
        m.onOptionsItemSelected(new RoboMenuItem(R.id.theme));
        idle();
        assertEquals("Tema", title(dialog()));
        // Position 1 is dark: spTheme becomes "1" and the menu is recreated in night mode.
        item(1);
        assertEquals("1", sp.getSpTheme());
        MenuActivity dark = (MenuActivity) opened.get(0).get();   // the menu, recreated in the new mode
        assertEquals(Configuration.UI_MODE_NIGHT_YES, dark.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        dark.onOptionsItemSelected(new RoboMenuItem(R.id.theme));
        idle();
        item(0);
        assertEquals("0", sp.getSpTheme());
        // After the second change, the recreated menu is read again from the same controller.
        MenuActivity light = (MenuActivity) opened.get(0).get();
        assertEquals(Configuration.UI_MODE_NIGHT_NO, light.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    @Test
    public void biometricSwitchAndStartUpLock() throws Exception {
        // The switch turns the lock on and off only after a confirmed prompt. With the lock on,
        // each start prompts first, and cancelling that prompt ends the app.
        MenuActivity m = start();
        MenuBuilder menu = new MenuBuilder(m);
        m.onCreateOptionsMenu(menu);
        // The options menu's item titles, in order.
        assertEquals("Hadiah Database Tema Sidik Jari", titles(menu));

        // switch on, confirmed: the lock is on
        MaterialSwitch finger = bio(m);
        assertFalse(finger.isChecked());
        // The tap opens a prompt, and the setting changes only on success.
        finger.performClick();
        assertTrue(prompting(m));
        auth(m, true);
        assertEquals("1", sp.getSpBio());
        assertTrue(finger.isChecked());
        assertFalse(prompting(m));

        // the next start asks first; success leaves the menu open
        MenuActivity locked = start();
        assertTrue(prompting(locked));
        auth(locked, true);
        assertFalse(locked.isFinishing());

        // cancelling the start-up prompt ends the app
        MenuActivity cancelled = start();
        // Cancelling the start-up prompt must end the JVM with status 0.
        expectExit(() -> auth(cancelled, false));
        assertTrue(cancelled.isFinishing());

        // switch off, confirmed: the lock is off
        finger = bio(locked);
        assertTrue(finger.isChecked());
        finger.performClick();
        auth(locked, true);
        assertEquals("0", sp.getSpBio());
        assertFalse(finger.isChecked());
    }

    /** cancelling the switch's prompt resets the switch without asking again. */
    @Test
    public void cancellingTheSwitchPromptDoesNotPromptAgain() throws Exception {
        // A cancelled prompt leaves spBio at "0", unchecks the switch and opens no second prompt.
        MenuActivity m = start();
        MaterialSwitch finger = bio(m);
        finger.performClick();
        auth(m, false);
        assertFalse(finger.isChecked());
        assertFalse("a cancelled prompt opened another one", prompting(m));
        assertEquals("0", sp.getSpBio());
    }

    @Test
    public void giftScreenSaysBillingIsUnavailable() throws Exception {
        // With billing unavailable in the test, the gift screen shows the bill_error toast, lists
        // no products and starts nothing; Home closes it.
        MenuActivity m = start();
        m.onOptionsItemSelected(new RoboMenuItem(R.id.gift));
        Intent next = shadowOf(m).getNextStartedActivity();
        assertEquals(BuyProductActivity.class.getName(), next.getComponent().getClassName());
        BuyProductActivity gift = open(BuyProductActivity.class, next);
        String unavailable = gift.getString(R.string.bill_error);
        // Polls up to 100 times, 20 ms apart (about 2 s of real time), idling the main looper
        // between checks until the toast appears.
        for (int i = 0; i < 100 && !unavailable.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(unavailable, ShadowToast.getTextOfLatestToast());
        assertEquals("Hadiah", gift.getSupportActionBar().getTitle().toString());
        RecyclerView list = gift.findViewById(R.id.products_view);
        // The product list's adapter holds no items.
        assertEquals(0, list.getAdapter().getItemCount());
        assertNull(shadowOf(gift).getNextStartedActivity());
        gift.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(gift.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    /** The launcher as the user opens it, after its first-start migration and permission request. */
    private MenuActivity start() throws Exception {
        // Goes through open, so closeScreens takes this screen down too.
        MenuActivity m = open(MenuActivity.class, null);
        settle(m);
        // Later getNextStartedActivity calls then see only the intents the test itself causes.
        shadowOf(m).clearNextStartedActivities();
        return m;
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup runs create, start, post-create, resume and makes the window visible.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** Lets the delayed migration (and the one-second start-up lock timer) run to its end. */
    private static void settle(MenuActivity m) throws Exception {
        // First moves the looper clock 2 s forward so delayed tasks run. It then waits up to 200 ×
        // 20 ms (4 s of real time) for the loading dialog to close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (int i = 0; i < 200 && m.getLoading().isShowing(); i++) {
            Thread.sleep(20);
            idle();
        }
        // Fails the test if the migration is still showing its dialog at the end.
        assertFalse(m.getLoading().isShowing());
    }

    private static void idle() {
        // Unlike idleFor, idle runs only tasks already due and does not move the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog d) {
        return ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Whether the dialog shows a text view with this text. */
    private static boolean shows(AlertDialog d, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the given text, ignoring case.
        d.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    private static void item(int n) {
        // No view is passed; the position and the id are both n.
        dialog().getListView().performItemClick(null, n, n);
        idle();
    }

    private static void button(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    /** Options > Database, then item n (Backup, Restore, Export, Import). */
    private static void database(MenuActivity m, int n) {
        // The options item is fed straight to the handler, and the dialog it opens must carry the
        // title Database.
        m.onOptionsItemSelected(new RoboMenuItem(R.id.db));
        idle();
        assertEquals("Database", title(dialog()));
        item(n);
    }

    private static MaterialSwitch bio(MenuActivity m) {
        m.onOptionsItemSelected(new RoboMenuItem(R.id.bio));
        idle();
        assertEquals("Otentikasi Biometrik", title(dialog()));
        // The finger switch sits inside the Otentikasi Biometrik dialog.
        return dialog().findViewById(R.id.finger);
    }

    private static String titles(MenuBuilder menu) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            // Titles joined by single spaces.
            b.append(i == 0 ? "" : " ").append(menu.getItem(i).getTitle());
        }
        return b.toString();
    }

    private static Object biometricModel(MenuActivity m) throws Exception {
        // BiometricViewModel is not public, so it is looked up by name. The provider returns the
        // activity's own instance from its ViewModelStore.
        return new ViewModelProvider(m).get(Class.forName("androidx.biometric.BiometricViewModel").asSubclass(ViewModel.class));
    }

    /** Whether a biometric prompt waits for the user's answer. */
    private static boolean prompting(MenuActivity m) throws Exception {
        // isAwaitingResult reports whether a prompt is waiting for an answer; it is not public, so
        // reflection opens it.
        Method awaiting = Class.forName("androidx.biometric.BiometricViewModel").getDeclaredMethod("isAwaitingResult");
        awaiting.setAccessible(true);
        return (Boolean) awaiting.invoke(biometricModel(m));
    }

    /** The user's answer to the showing prompt, sent as BiometricFragment sends the system's. */
    private static void auth(MenuActivity m, boolean ok) {
        try {
            Fragment f = m.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment");
            // With no prompt fragment shown, there is nothing to answer, so the test fails here.
            assertNotNull("no biometric prompt", f);
            if (ok) {
                // AuthenticationResult has no public constructor; it is built with a null
                // CryptoObject and the biometric result type.
                Constructor<BiometricPrompt.AuthenticationResult> c = BiometricPrompt.AuthenticationResult.class
                        .getDeclaredConstructor(BiometricPrompt.CryptoObject.class, int.class);
                c.setAccessible(true);
                Method send = f.getClass().getDeclaredMethod("sendSuccessAndDismiss", BiometricPrompt.AuthenticationResult.class);
                send.setAccessible(true);
                send.invoke(f, c.newInstance(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
            } else {
                // A cancel is sent as ERROR_USER_CANCELED together with a message.
                Method send = f.getClass().getDeclaredMethod("sendErrorAndDismiss", int.class, CharSequence.class);
                send.setAccessible(true);
                send.invoke(f, BiometricPrompt.ERROR_USER_CANCELED, "Dibatalkan");
            }
        } catch (ReflectiveOperationException e) {
            // Any reflection failure is turned into a test failure.
            throw new AssertionError(e);
        }
        // Runs the callbacks that the answer posted.
        idle();
    }

    /** Runs r, which must end the app with exitProcess(0); the exit is stopped and checked. */
    @SuppressWarnings("removal")
    private static void expectExit(Runnable r) {
        // SecurityManager is deprecated for removal, hence the suppression. The old manager is put
        // back in finally.
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allows every other permission, so only the exit is stopped.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // The exit status goes into the message, so the catch below can check that it is
                // 0.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            r.run();
            // fail throws an AssertionError, which the SecurityException catch does not take.
            fail("the app did not end");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
    }

    private static String read(File f) throws Exception {
        // Reads the whole file as UTF-8 text.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
