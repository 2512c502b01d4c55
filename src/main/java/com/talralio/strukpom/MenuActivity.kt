/*
 * Home screen of the app: tiles open the other screens, and the options menu reaches database
 * backup, restore, export and import, the theme choice and a biometric lock setting. App data is
 * kept as JSON array strings behind SharedPrefManager; backup and export gather ten of them into
 * one JSON object written to files, while restore and import parse such an object and write eight
 * required and two optional arrays back. When the stored spCek marker differs from the persi
 * string resource, and after each successful restore or import, cekidot runs on a background
 * thread to add missing fields to the stored data and then records persi in spCek. The fields
 * sidik and metod carry the biometric state between createTimer, goBi, goFi and the prompt
 * callbacks built in onCreate, so an error or cancel on the launch prompt closes the app while one
 * on the settings prompt only resets the switch.
 */
package com.talralio.strukpom

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.Environment.DIRECTORY_DOCUMENTS
import android.os.Environment.DIRECTORY_PICTURES
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.denzcoskun.imageslider.ImageSlider
import com.denzcoskun.imageslider.constants.ScaleTypes
import com.denzcoskun.imageslider.models.SlideModel
import com.talralio.strukpom.adapter.ArrayAdapterWithIcon
import com.talralio.strukpom.quick.BbmActivity
import com.talralio.strukpom.quick.OpActivity
import com.talralio.strukpom.quick.SpbuActivity
import com.talralio.strukpom.util.SharedPrefManager
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintWriter
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as its own TextToSpeech.OnInitListener, so the engine created in onCreate reports readiness
 * to onInit on this object.
 */
class MenuActivity : AppCompatActivity(), TextToSpeech.OnInitListener {

    /**
     * Created in onCreate with this activity as listener, used by goInpo to read the help text
     * aloud, and stopped and shut down in onDestroy.
     */
    private var tts: TextToSpeech? = null
    /**
     * Whether the sample-format slider is expanded; starts false, so the first tap on the sample
     * tile shows the slider.
     */
    var karet = false
    /**
     * Set in onCreate before anything reads it; every stored JSON array and flag in this screen
     * goes through it.
     */
    private lateinit var sharedPrefManager: SharedPrefManager
    /**
     * Public Documents/StrukPom folder that receives the timestamped backup and export copies; set
     * only when external storage reports MEDIA_MOUNTED, otherwise it stays null.
     */
    var externalFile: File? = null
    /**
     * Public Pictures/StrukPom folder, created at startup under the same storage condition as
     * externalFile.
     */
    var externalPic: File? = null
    /**
     * Taken from R.string.persi in onCreate; cekidot runs when spCek does not equal it and writes
     * it to spCek once done, so the data pass is skipped on later launches.
     */
    lateinit var persi: String
    /**
     * The activity itself, passed as Context to dialogs, the prefs manager, the speech engine and
     * the update manager.
     */
    lateinit var con: Context
    /**
     * Non-cancelable wait dialog; shown before each cekidot call and dismissed by cekidot on the
     * UI thread once its work ends.
     */
    lateinit var loading: AlertDialog

    /**
     * Inverts hasSystemFeature, so it returns true when the device lacks the named feature; used
     * for the Bluetooth check.
     */
    private fun missingSystemFeature(packageManager: PackageManager, name: String): Boolean {
        return !packageManager.hasSystemFeature(name)
    }

    /**
     * Frame that receives the banner view; filled by loadBanner after the container is attached.
     */
    private var adContainerView: FrameLayout? = null
    /**
     * Initialized only on API levels above Q; goFi uses it, so every path into goFi (createTimer
     * and the bio menu item) sits behind the same version check, since reading an unset lateinit
     * throws.
     */
    private lateinit var biometricPrompt: BiometricPrompt
    /**
     * Built next to biometricPrompt under the same version check and passed to authenticate in
     * goFi.
     */
    private lateinit var promptInfo: BiometricPrompt.PromptInfo
    /**
     * Switch inside the biometric dialog, assigned in goBi; the prompt callbacks write to it only
     * when metod is true, which only goBi's listener sets, so it is assigned by then.
     */
    lateinit var finger: MaterialSwitch
    /**
     * In-memory copy of the lock setting: true only when spBio reads "1". The success callback
     * flips it and saves the matching "0" or "1".
     */
    var sidik = false
    /**
     * Tells the prompt callbacks who asked: false for the launch lock from createTimer, true for a
     * toggle from the dialog switch. It decides whether an error exits the app and whether success
     * flips the setting.
     */
    var metod = false
    /**
     * The steps run in order: prefs and the loading dialog must exist before cekidot is scheduled,
     * and the permission and result launchers used here are property initializers, which run at
     * construction, before onCreate, as registerForActivityResult requires.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A transparent background and zero elevation let the action bar blend into the
        // edge-to-edge layout.
        supportActionBar?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        supportActionBar?.elevation = 0F
        setContentView(R.layout.activity_menu)
        adContainerView = findViewById(R.id.ad_view_container)

        con = this@MenuActivity
        // The engine starts asynchronously; language and pitch are set later in onInit, not here.
        tts = TextToSpeech(con, this)
        sharedPrefManager = SharedPrefManager(con)
        // Any stored value other than "1", including a missing one, leaves the lock off.
        sidik = sharedPrefManager.getSpBio() == "1"

        // Ad SDK startup with an empty completion callback; the banner is queued on the container
        // so it is built once the view is attached.
        MobileAds.initialize(con) {}
        adContainerView?.post { loadBanner() }

        persi = getString(R.string.persi)
        // Built once here and reused by every later cekidot call; setCancelable(false) keeps the
        // user from closing it while stored data is rewritten.
        var build = MaterialAlertDialogBuilder(con)
        build.setCancelable(false)
        build.setMessage("Please wait ...")
        loading = build.create()
        // Permission sets by API level: 34 and up asks for user-selected media access plus
        // biometrics; 30 to 33 asks for read storage plus biometrics.
        if (Build.VERSION.SDK_INT >= 34) {
            permissionLauncherMultiple.launch(arrayOf(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED, Manifest.permission.USE_BIOMETRIC))
        }else{
            if (Build.VERSION.SDK_INT >= 30) {
                permissionLauncherMultiple.launch(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.USE_BIOMETRIC))
            }else{
                // 28 and 29 also ask for write storage; below 28 only the storage pair is asked,
                // since USE_BIOMETRIC exists only from API 28.
                if (Build.VERSION.SDK_INT >= 28) {
                    permissionLauncherMultiple.launch(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.USE_BIOMETRIC))
                }else{
                    permissionLauncherMultiple.launch(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE))
                }
            }
        }

        // A fresh install or a new persi value makes the stored marker differ, so the data pass
        // runs once with the wait dialog up.
        if (!sharedPrefManager.getSpCek().equals(persi)){
            loading.show()
            cekidot()

        }
        val imageSlider = findViewById<ImageSlider>(R.id.image_slider)
        val imageBack = findViewById<ImageView>(R.id.updown)
        val linPom = findViewById<LinearLayout>(R.id.pom)
        val linCet = findViewById<LinearLayout>(R.id.cetak)
        val linOperator = findViewById<LinearLayout>(R.id.operator)
        val linBbm = findViewById<LinearLayout>(R.id.bbm)
        val linSpbu = findViewById<LinearLayout>(R.id.spbu)
        val linStruk = findViewById<LinearLayout>(R.id.struk)
        val linContoh = findViewById<LinearLayout>(R.id.contoh)
        // Each tile opens one screen with a plain intent and no extras; the histori tile below is
        // looked up inline.
        linPom.setOnClickListener {
            startActivity(Intent(applicationContext, MainActivity::class.java))
        }
        linCet.setOnClickListener {
            startActivity(Intent(applicationContext, GaleriActivity::class.java))
        }
        findViewById<LinearLayout>(R.id.histori).setOnClickListener {
            startActivity(Intent(applicationContext, HistoriActivity::class.java))
        }
        linOperator.setOnClickListener {
            startActivity(Intent(applicationContext, OpActivity::class.java))
        }
        linBbm.setOnClickListener {
            startActivity(Intent(applicationContext, BbmActivity::class.java))
        }
        linSpbu.setOnClickListener {
            startActivity(Intent(applicationContext, SpbuActivity::class.java))
        }
        linStruk.setOnClickListener {
            startActivity(Intent(applicationContext, StrukActivity::class.java))
        }
        // Flips karet and the slider visibility together, and swaps the arrow icon: down when
        // hidden, up when shown.
        linContoh.setOnClickListener {
            if (karet) {
                imageSlider.visibility = View.GONE
                imageBack.setImageResource(R.drawable.ic_down)
                karet = false
            } else {
                imageSlider.visibility = View.VISIBLE
                imageBack.setImageResource(R.drawable.ic_up)
                karet = true
            }
        }

        // The check only shows a toast; the screen keeps working on devices without Bluetooth.
        with(packageManager) {
            if (missingSystemFeature(this, PackageManager.FEATURE_BLUETOOTH)) {
                Toast.makeText(con, "bluetooth_not_supported", Toast.LENGTH_SHORT).show()
            }
        }
        // App-specific external folder; the strukpom subfolder is where backup and export write
        // strukpom.txt and where restore reads it, so it must exist before those writes.
        val file = getExternalFilesDir(null)
        val path = File(file, "/strukpom")

        // mkdir creates one level only, which is enough because the app folder above it already
        // exists.
        if (!path.isDirectory) {
            path.mkdir()

        }

        // The public folders are created only when the state is MEDIA_MOUNTED; otherwise a toast
        // is shown and externalFile and externalPic stay null.
        if (!isExternalStorageAvailable() || isExternalStorageReadOnly()) {
            Toast.makeText(con,"External storage not available on the device..",Toast.LENGTH_LONG).show()
        }else{
            // mkdirs also creates Documents itself if it is missing.
            externalFile = File(Environment.getExternalStoragePublicDirectory(DIRECTORY_DOCUMENTS).toString() + "/StrukPom")
            if (!externalFile?.exists()!!) {
                externalFile?.mkdirs()
            }
            externalPic = File(Environment.getExternalStoragePublicDirectory(DIRECTORY_PICTURES).toString() + "/StrukPom")
            if (!externalPic?.exists()!!) {
                externalPic?.mkdirs()
            }
        }

        val linHelp = findViewById<LinearLayout>(R.id.help)
        val linFeed = findViewById<LinearLayout>(R.id.share)
        val linRate = findViewById<LinearLayout>(R.id.rate)
        val linAbout = findViewById<LinearLayout>(R.id.about)
        // Opens the spoken help dialog.
        linHelp.setOnClickListener {
            goInpo()
        }
        // Shares the store link as plain text through a chooser.
        linFeed.setOnClickListener {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            val shareBody = "https://apps.example/store/apps/details?id=com.talralio.strukpom"
            intent.putExtra(Intent.EXTRA_TEXT, shareBody)
            startActivity(Intent.createChooser(intent, "Share link using"))
        }
        // Opens the same store link with whatever app handles the URI.
        linRate.setOnClickListener {
            val uri = Uri.parse("https://apps.example/store/apps/details?id=com.talralio.strukpom")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
        // Shows the about layout in a dialog; passing null text to setNegativeButton adds no
        // button, so the dialog closes only by tapping outside or pressing back.
        linAbout.setOnClickListener {
            val inflater = layoutInflater
            val rep = inflater.inflate(R.layout.garnes_apps, null)
            MaterialAlertDialogBuilder(con)
                .setNegativeButton(null, null)
                .setView(rep)
                .show()
        }
        // Slides are added from Format 8 down to Format 1, so the slider shows them in that order.
        val imageList = ArrayList<SlideModel>() // Create image list
        imageList.add(
            SlideModel(
                R.drawable.f8,
                "Format 8"
            )
        )
        imageList.add(
            SlideModel(
                R.drawable.f7,
                "Format 7"
            )
        )
        imageList.add(
            SlideModel(
                R.drawable.f6,
                "Format 6"
            )
        )
        imageList.add(
            SlideModel(
                R.drawable.f5,
                "Format 5"
            )
        )
        imageList.add(
            SlideModel(
                R.drawable.f4,
                "Format 4"
            )
        )
        imageList.add(
            SlideModel(
                R.drawable.f3,
                "Format 3"
            )
        )
        imageList.add(
            SlideModel(
                R.drawable.f2,
                "Format 2"
            )
        )
        imageList.add(
            SlideModel(
                R.drawable.f1,
                "Format 1"
            )
        )
        // CENTER_INSIDE scales each sample down to fit the slider without cropping.
        imageSlider.setImageList(imageList, ScaleTypes.CENTER_INSIDE)

        // Back on this screen ends the whole app: finishAffinity closes the task's activities and
        // exitProcess(0) ends the process, instead of returning to any earlier screen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true){
            override fun handleOnBackPressed() {
                finishAffinity()
                exitProcess(0)
            }
        })

        // The update check is asynchronous; the listener runs only if update info is fetched.
        val appUpdateManager = AppUpdateManagerFactory.create(con)

        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        appUpdateInfoTask.addOnSuccessListener {
            // An immediate, full-screen update starts only when an update is available and that
            // update type is allowed; its result goes to activityResultLauncher.
            if (it.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && it.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)){
                appUpdateManager.startUpdateFlowForResult(it, activityResultLauncher, AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build())
            }
        }

        // Biometric setup runs only above API Q (30 and up), the same gate the bio menu item uses
        // before calling goBi.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q){
            val executor = ContextCompat.getMainExecutor(this)
            // The main executor makes every callback run on the UI thread, so they can show toasts
            // and change the switch directly.
            biometricPrompt = BiometricPrompt(
                this,
                executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    // A cancel or dismissal also arrives here as an error.
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        super.onAuthenticationError(errorCode, errString)
                        Toast.makeText(applicationContext, errString, Toast.LENGTH_SHORT).show()
                        // For the launch lock any error, cancel included, ends the app; from the
                        // dialog it only puts the switch back to the saved state, which starts no
                        // new prompt.
                        if (!metod){
                            finishAffinity()
                            exitProcess(0)
                        }else{
                            finger.isChecked = sidik
                        }
                    }

                    // At launch a success only shows the toast and the app stays open.
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        super.onAuthenticationSucceeded(result)
                        Toast.makeText(applicationContext, "Authentication succeeded!", Toast.LENGTH_SHORT).show()
                        // From the dialog a success flips the lock setting and saves it; setting
                        // the switch to the new value matches what the user chose, so the change
                        // listener starts no second prompt.
                        if (metod){
                            if (sidik){
                                sidik = false
                                sharedPrefManager.saveSPString("spBio", "0")
                            }else{
                                sidik = true
                                sharedPrefManager.saveSPString("spBio", "1")
                            }
                            finger.isChecked = sidik
                        }
                    }

                    // A single rejected attempt; the prompt stays open, so no state is changed
                    // here.
                    override fun onAuthenticationFailed() {
                        super.onAuthenticationFailed()
                        Toast.makeText(applicationContext, "Authentication failed", Toast.LENGTH_SHORT).show()
                    }
                })

            // No negative button text is set; with DEVICE_CREDENTIAL allowed, the builder rejects
            // one, and the device credential option stands in for it.
            promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle("Biometric Authentication")
                .setSubtitle("Log in using your biometric credential")
                .setAllowedAuthenticators(BIOMETRIC_STRONG or DEVICE_CREDENTIAL).build()

            // With the lock on, the prompt is shown about one second after start, with metod
            // false.
            if (sidik){
                createTimer()
            }
        }
    }

    /**
     * One-second countdown whose only work is in onFinish; metod is cleared first so the prompt's
     * callbacks treat it as the launch lock.
     */
    private fun createTimer(){
        // Total time and tick interval are both 1000 ms, so onTick does nothing of use and
        // onFinish fires after about one second.
        object : CountDownTimer(1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                metod = false
                goFi()
            }
        }.start()

    }

    /**
     * Replaces the container's content with a fresh banner view, so a repeated call never stacks
     * two banners.
     */
    private fun loadBanner() {
        val adView = AdView(this)
        adView.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        // Adaptive anchored banner size for a fixed 360 dp width in the current orientation; the
        // container's measured width is not used.
        adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, 360))
        adContainerView!!.removeAllViews()
        adContainerView!!.addView(adView)

        // The "collapsible" extra set to "bottom" is passed to the AdMob adapter through the
        // request's network extras.
        val bundle = Bundle()
        bundle.putString("collapsible", "bottom")

        val adRequest = AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, bundle).build()
    }

    /**
     * Index mapping in the list dialog: 0 backup, 1 restore, 2 export, and the else branch, index
     * 3, import.
     */
    private fun goAd() {
        val array = arrayOf("Backup", "Restore", "Export", "Import")
        val iusg = arrayOf(R.drawable.ic_backup, R.drawable.ic_restore, R.drawable.ic_export, R.drawable.ic_import)
        val adapter = ArrayAdapterWithIcon(con, array, iusg)
        // Backup and export build the same JSON object; backup also opens a share sheet for the
        // app-folder copy, export stops after its toast.
        MaterialAlertDialogBuilder(con)
            .setTitle("Database")
            .setAdapter(adapter) { dialog, which ->
                when(which) {
                    0 -> {
                        try {
                            // Each stored string must parse as a JSON array; if any does not, the
                            // JSONException jumps to the outer catch and no file is written.
                            val json = JSONObject()
                            val spTxt = JSONArray(sharedPrefManager.getSpTxt())
                            val spBbm = JSONArray(sharedPrefManager.getSpBbm())
                            val spSet = JSONArray(sharedPrefManager.getSpSet())
                            val spPrn = JSONArray(sharedPrefManager.getSpPrn())
                            val spCus = JSONArray(sharedPrefManager.getSpCus())
                            val spDbc1 = JSONArray(sharedPrefManager.getSpDbc1())
                            val spDbc2 = JSONArray(sharedPrefManager.getSpDbc2())
                            val spDbp = JSONArray(sharedPrefManager.getSpDbp())
                            val spDbc3 = JSONArray(sharedPrefManager.getSpDbc3())
                            val spOpr = JSONArray(sharedPrefManager.getSpOpr())
                            json.put("txt", spTxt)
                            json.put("bbm", spBbm)
                            json.put("set", spSet)
                            json.put("prn", spPrn)
                            json.put("cus", spCus)
                            json.put("dbc1", spDbc1)
                            json.put("dbc2", spDbc2)
                            json.put("dbp", spDbp)
                            json.put("dbc3", spDbc3)
                            json.put("opr", spOpr)
                            // Fixed name, overwritten on every backup; this is the copy restore
                            // reads and the one that is shared.
                            val filePath: File = File(getExternalFilesDir(null), "/strukpom/strukpom.txt")
                            // A missing folder only logs here; the timestamped copy is still
                            // attempted below.
                            try {
                                val fileOut = FileOutputStream(filePath)
                                val out = PrintWriter(fileOut)
                                out.println(json.toString())
                                out.flush()
                                out.close()
                                fileOut.close()
                            } catch (e: FileNotFoundException) {
                                e.printStackTrace()
                            }

                            // Fields are joined without padding or separators and HOUR is the
                            // 12-hour value, so hour 1 with minute 12 and hour 11 with minute 2
                            // both give "112".
                            val cal = Calendar.getInstance()
                            val waktu = "" + cal.get(Calendar.YEAR) + (cal.get(Calendar.MONTH) + 1) + cal.get(
                                Calendar.DATE
                            ) + cal.get(Calendar.HOUR) + cal.get(Calendar.MINUTE) + cal.get(Calendar.SECOND)
                            // A random 0 to 9999 suffix follows the time digits in the file name,
                            // so two backups whose time strings match still usually get distinct
                            // names.
                            val rand = Random()
                            val random = rand.nextInt(10000)
                            // Written to the public Documents/StrukPom folder.
                            val filePathTemp: File = File(externalFile, "strukpom-$waktu$random.txt")
                            try {
                                val fileOut = FileOutputStream(filePathTemp)
                                val out = PrintWriter(fileOut)
                                out.println(json.toString())
                                out.flush()
                                out.close()
                                fileOut.close()

                                Toast.makeText(applicationContext,"Berhasil dibackup: Documents/StrukPom/..", Toast.LENGTH_LONG).show()
                                var uri: Uri = if (Build.VERSION.SDK_INT >= 24) {
                                    FileProvider.getUriForFile(
                                        con,
                                        "com.talralio.strukpom.fileprovider",
                                        filePath
                                    )
                                } else {
                                    Uri.fromFile(filePath)
                                }
                                // The shared file is the app-folder strukpom.txt, not the
                                // timestamped copy.
                                val sendIntent = Intent()
                                sendIntent.action = Intent.ACTION_SEND
                                sendIntent.type = "text/*"
                                sendIntent.putExtra(Intent.EXTRA_STREAM, uri)
                                // Lets the receiving app open the content URI.
                                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                startActivity(sendIntent)
                            } catch (e: FileNotFoundException) {
                                e.printStackTrace()
                            }
                        } catch(e:JSONException) {
                            e.printStackTrace()
                        }
                    }
                    1 -> {
                        // Restore reads only the app-folder strukpom.txt; without it, a dialog
                        // shows the folder path where the user must place the file.
                        val filePath: File = File(getExternalFilesDir(null), "/strukpom/strukpom.txt")
                        if (filePath.exists()) {
                            // The file's last-modified time, shown in the confirmation message as
                            // the time of the last backup.
                            val lastModDate: Date = java.util.Date(filePath.lastModified())
                            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm")
                            val formatted_date: String = sdf.format(lastModDate)
                            MaterialAlertDialogBuilder(con)
                                .setTitle("Yakin ?")
                                .setMessage("Terakhir dibackup: $formatted_date\n\nData yang sudah ada akan terhapus dan digantikan oleh data yang direstore.")
                                .setCancelable(false)
                                .setPositiveButton("Ya") { _, _ ->
                                    val filejson:String = filePath.toString()
                                    // A read error returns null and nothing happens, without a
                                    // toast.
                                    val jsonString:String? = usingBufferedReader(filejson)
                                    if (jsonString != null) {
                                        try {
                                            // All eight required arrays are read before any save,
                                            // so a file missing one of them, or holding a
                                            // non-array under it, throws and leaves stored data
                                            // unchanged.
                                            val jsonObj = JSONObject(jsonString)

                                            val txt = jsonObj.getJSONArray("txt")
                                            val bbm = jsonObj.getJSONArray("bbm")
                                            val set = jsonObj.getJSONArray("set")
                                            val prn = jsonObj.getJSONArray("prn")
                                            val cus = jsonObj.getJSONArray("cus")
                                            val dbc1 = jsonObj.getJSONArray("dbc1")
                                            val dbc2 = jsonObj.getJSONArray("dbc2")
                                            val dbp = jsonObj.getJSONArray("dbp")

                                            sharedPrefManager.saveSPString("spTxt", txt.toString())
                                            sharedPrefManager.saveSPString("spBbm", bbm.toString())
                                            sharedPrefManager.saveSPString("spSet", set.toString())
                                            sharedPrefManager.saveSPString("spPrn", prn.toString())
                                            sharedPrefManager.saveSPString("spCus", cus.toString())
                                            sharedPrefManager.saveSPString("spDbc1", dbc1.toString())
                                            sharedPrefManager.saveSPString("spDbc2", dbc2.toString())
                                            sharedPrefManager.saveSPString("spDbp", dbp.toString())
                                            // dbc3 and opr are optional, so files without them
                                            // still restore and keep the current values for those
                                            // keys.
                                            if (jsonObj.has("dbc3")){
                                                val dbc3 = jsonObj.getJSONArray("dbc3")
                                                sharedPrefManager.saveSPString("spDbc3", dbc3.toString())
                                            }
                                            if (jsonObj.has("opr")){
                                                val opr = jsonObj.getJSONArray("opr")
                                                sharedPrefManager.saveSPString("spOpr", opr.toString())
                                            }
                                            Toast.makeText(applicationContext,"Data berhasil direstore...",Toast.LENGTH_LONG).show()
                                            // Restored data may predate the current fields, so the
                                            // same data pass as at startup fills them, then sets
                                            // spCek.
                                            loading.show()
                                            cekidot()
                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                            Toast.makeText(applicationContext,"Data gagal direstore...",Toast.LENGTH_LONG).show()
                                        }
                                    }
                                }
                                .setNegativeButton("Tidak", null)
                                .show()
                        }else{
                            // Shown when strukpom.txt is absent; both button calls pass null text,
                            // so no buttons are added.
                            val filePat: File = File(getExternalFilesDir(null), "/strukpom")
                            MaterialAlertDialogBuilder(con)
                                .setTitle("Cara Restore Data")
                                .setMessage("Salin file strukpom.txt ke direktori \"" + filePat.getAbsolutePath() +"\"")
                                .setPositiveButton(null, null)
                                .setNegativeButton(null, null)
                                .show()
                        }
                    }
                    // Same export of ten arrays to the two files as backup, but with no share
                    // step.
                    2 -> {
                        try {
                            val json = JSONObject()
                            val spTxt = JSONArray(sharedPrefManager.getSpTxt())
                            val spBbm = JSONArray(sharedPrefManager.getSpBbm())
                            val spSet = JSONArray(sharedPrefManager.getSpSet())
                            val spPrn = JSONArray(sharedPrefManager.getSpPrn())
                            val spCus = JSONArray(sharedPrefManager.getSpCus())
                            val spDbc1 = JSONArray(sharedPrefManager.getSpDbc1())
                            val spDbc2 = JSONArray(sharedPrefManager.getSpDbc2())
                            val spDbp = JSONArray(sharedPrefManager.getSpDbp())
                            val spDbc3 = JSONArray(sharedPrefManager.getSpDbc3())
                            val spOpr = JSONArray(sharedPrefManager.getSpOpr())
                            json.put("txt", spTxt)
                            json.put("bbm", spBbm)
                            json.put("set", spSet)
                            json.put("prn", spPrn)
                            json.put("cus", spCus)
                            json.put("dbc1", spDbc1)
                            json.put("dbc2", spDbc2)
                            json.put("dbp", spDbp)
                            json.put("dbc3", spDbc3)
                            json.put("opr", spOpr)
                            // Also overwrites the app-folder strukpom.txt, so a later restore
                            // reads this export.
                            val filePath: File = File(getExternalFilesDir(null), "/strukpom/strukpom.txt")
                            try {
                                val fileOut = FileOutputStream(filePath)
                                val out = PrintWriter(fileOut)
                                out.println(json.toString())
                                out.flush()
                                out.close()
                                fileOut.close()
                            } catch (e: FileNotFoundException) {
                                e.printStackTrace()
                            }

                            // Same unpadded time string and random suffix as in backup.
                            val cal = Calendar.getInstance()
                            val waktu = "" + cal.get(Calendar.YEAR) + (cal.get(Calendar.MONTH) + 1) + cal.get(
                                Calendar.DATE
                            ) + cal.get(Calendar.HOUR) + cal.get(Calendar.MINUTE) + cal.get(Calendar.SECOND)
                            val rand = Random()
                            val random = rand.nextInt(10000)
                            // Written to the public Documents/StrukPom folder.
                            val filePathTemp: File = File(externalFile, "strukpom-$waktu$random.txt")
                            try {
                                val fileOut = FileOutputStream(filePathTemp)
                                val out = PrintWriter(fileOut)
                                out.println(json.toString())
                                out.flush()
                                out.close()
                                fileOut.close()

                                // Reached only after the timestamped copy is written.
                                Toast.makeText(applicationContext,"Berhasil dibackup: Documents/StrukPom/..", Toast.LENGTH_LONG).show()
                            } catch (e: FileNotFoundException) {
                                e.printStackTrace()
                            }
                        } catch(e:JSONException) {
                            e.printStackTrace()
                        }
                    }
                    else -> {
                        // Import asks for confirmation before opening the file picker; the result
                        // is handled by resData.
                        MaterialAlertDialogBuilder(con)
                            .setTitle("Yakin ?")
                            .setMessage("Data yang sudah ada akan terhapus dan digantikan oleh data yang direstore.")
                            .setCancelable(false)
                            .setPositiveButton("Ya") { _, _ ->
                                val intent = Intent(Intent.ACTION_GET_CONTENT)
                                // Any MIME type is accepted; the content is checked only when
                                // parsed.
                                intent.setType("*/*")
                                resData.launch(intent)
                            }
                            .setNegativeButton("Tidak", null)
                            .show()
                    }
                }
            }
            .show()
    }

    /**
     * Receives the outcome of the immediate update flow; both handled result codes run no code.
     */
    private val activityResultLauncher = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()){
            result->
        when(result.resultCode){
            RESULT_OK -> {
            }
            RESULT_CANCELED -> {

            }
        }
    }

    /**
     * Handles the picked file for import; anything other than RESULT_OK is ignored without a
     * toast.
     */
    var resData = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            if (data != null) {
                // The URI the picker returned for the chosen file.
                val uri:Uri = data.data!!
                val jsonString:String? = usingBufferedReader2(uri)
                // A read error gives null and a failure toast.
                if (jsonString != null) {
                    try {
                        // Same rule as restore: all eight required arrays are read before anything
                        // is saved, so a bad file changes nothing.
                        val jsonObj = JSONObject(jsonString)

                        val txt = jsonObj.getJSONArray("txt")
                        val bbm = jsonObj.getJSONArray("bbm")
                        val set = jsonObj.getJSONArray("set")
                        val prn = jsonObj.getJSONArray("prn")
                        val cus = jsonObj.getJSONArray("cus")
                        val dbc1 = jsonObj.getJSONArray("dbc1")
                        val dbc2 = jsonObj.getJSONArray("dbc2")
                        val dbp = jsonObj.getJSONArray("dbp")

                        sharedPrefManager.saveSPString("spTxt", txt.toString())
                        sharedPrefManager.saveSPString("spBbm", bbm.toString())
                        sharedPrefManager.saveSPString("spSet", set.toString())
                        sharedPrefManager.saveSPString("spPrn", prn.toString())
                        sharedPrefManager.saveSPString("spCus", cus.toString())
                        sharedPrefManager.saveSPString("spDbc1", dbc1.toString())
                        sharedPrefManager.saveSPString("spDbc2", dbc2.toString())
                        sharedPrefManager.saveSPString("spDbp", dbp.toString())
                        // dbc3 and opr are written only when the file has them.
                        if (jsonObj.has("dbc3")){
                            val dbc3 = jsonObj.getJSONArray("dbc3")
                            sharedPrefManager.saveSPString("spDbc3", dbc3.toString())
                        }
                        if (jsonObj.has("opr")){
                            val opr = jsonObj.getJSONArray("opr")
                            sharedPrefManager.saveSPString("spOpr", opr.toString())
                        }
                        Toast.makeText(applicationContext,"Data berhasil direstore...",Toast.LENGTH_LONG).show()
                        // Imported data goes through the same field-filling pass as restored data.
                        loading.show()
                        cekidot()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        Toast.makeText(applicationContext,"Data gagal direstore...",Toast.LENGTH_LONG).show()
                    }
                }else{
                    Toast.makeText(applicationContext,"Data gagal direstore...",Toast.LENGTH_LONG).show()
                }
            }else{
                // An OK result without an intent also ends in the failure toast.
                Toast.makeText(applicationContext,"Data gagal direstore...",Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Reads the content URI line by line with the platform default charset and returns the text,
     * or null on a file or IO error.
     */
    private fun usingBufferedReader2(filePath: Uri): String? {
        var out = StringBuilder()
        try {
            BufferedReader(
                InputStreamReader(contentResolver.openInputStream(filePath))
            ).use { reader ->
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    // readLine strips line endings, so "\n" is added back after each line,
                    // including the last; JSON parsing ignores that trailing whitespace.
                    out.append(line)
                    out.append("\n")
                }
            }
            return out.toString()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Same line reading as usingBufferedReader2 but from a file path with UTF-8 named explicitly;
     * FileNotFoundException is an IOException, so a missing file also returns null.
     */
    private fun usingBufferedReader(filePath: String): String? {
        val builder = StringBuilder()
        val charset = Charset.forName("utf-8")
        try {
            BufferedReader(InputStreamReader(FileInputStream(filePath), charset)).use { bufferedReader ->
                var line:String?
                while (bufferedReader.readLine().also { line = it } != null) {
                    builder.append(line)
                    builder.append("\n")
                }
            }
        } catch (e:IOException) {
            e.printStackTrace()
            return null
        }
        return builder.toString()
    }

    /**
     * Brings stored arrays up to the current field set in a fixed order: spCus, spDbc3, spPrn,
     * spDbc1, spDbc2, spTxt, spBbm, spSet. Each array is saved right after its pass, so a
     * JSONException in a later pass leaves earlier ones saved and skips the rest.
     */
    fun cekidot(){

        // Work starts one second after the call, on a new thread, so reading and rewriting prefs
        // stays off the main thread.
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            val thread = Thread {
                try {

                    // Customer rows: missing wide and fontb become false and missing tipe becomes
                    // 1.
                    val spCus = JSONArray(sharedPrefManager.getSpCus())
                    for (i in 0 until spCus.length()) {
                        if (!spCus.getJSONObject(i).has("wide")){
                            spCus.getJSONObject(i).put("wide", false)
                        }
                        if (!spCus.getJSONObject(i).has("fontb")){
                            spCus.getJSONObject(i).put("fontb", false)
                        }
                        if (!spCus.getJSONObject(i).has("tipe")){
                            spCus.getJSONObject(i).put("tipe", 1)
                        }
                        // posisi is derived from the older boolean center: true gives "1", false
                        // gives "0". A row lacking both posisi and center throws and ends the try.
                        if (!spCus.getJSONObject(i).has("posisi")){
                            if (spCus.getJSONObject(i).getBoolean("center")){
                                spCus.getJSONObject(i).put("posisi", "1")
                            }else{
                                spCus.getJSONObject(i).put("posisi", "0")
                            }
                        }
                    }
                    sharedPrefManager.saveSPString("spCus", spCus.toString())

                    // Each dbc3 entry holds a "data" array of rows, and every row gets the same
                    // four defaults as customer rows.
                    val dbc3 = JSONArray(sharedPrefManager.getSpDbc3())
                    for (i in 0 until dbc3.length()){
                        for (a in 0 until dbc3.getJSONObject(i).getJSONArray("data").length()){
                            if (!dbc3.getJSONObject(i).getJSONArray("data").getJSONObject(a).has("wide")){
                                dbc3.getJSONObject(i).getJSONArray("data").getJSONObject(a).put("wide", false)
                            }
                            if (!dbc3.getJSONObject(i).getJSONArray("data").getJSONObject(a).has("fontb")){
                                dbc3.getJSONObject(i).getJSONArray("data").getJSONObject(a).put("fontb", false)
                            }
                            if (!dbc3.getJSONObject(i).getJSONArray("data").getJSONObject(a).has("tipe")){
                                dbc3.getJSONObject(i).getJSONArray("data").getJSONObject(a).put("tipe", 1)
                            }
                            if (!dbc3.getJSONObject(i).getJSONArray("data").getJSONObject(a).has("posisi")){
                                if (dbc3.getJSONObject(i).getJSONArray("data").getJSONObject(a).getBoolean("center")){
                                    dbc3.getJSONObject(i).getJSONArray("data").getJSONObject(a).put("posisi", "1")
                                }else{
                                    dbc3.getJSONObject(i).getJSONArray("data").getJSONObject(a).put("posisi", "0")
                                }
                            }
                        }
                    }
                    sharedPrefManager.saveSPString("spDbc3", dbc3.toString())

                    // Print rows get wide, fontb and posisi defaults but no tipe.
                    val prn = JSONArray(sharedPrefManager.getSpPrn())
                    for (i in 0 until prn.length()){
                        if (!prn.getJSONObject(i).has("wide")){
                            prn.getJSONObject(i).put("wide", false)
                        }
                        if (!prn.getJSONObject(i).has("fontb")){
                            prn.getJSONObject(i).put("fontb", false)
                        }
                        if (!prn.getJSONObject(i).has("posisi")){
                            if (prn.getJSONObject(i).getBoolean("center")){
                                prn.getJSONObject(i).put("posisi", "1")
                            }else{
                                prn.getJSONObject(i).put("posisi", "0")
                            }
                        }
                    }
                    sharedPrefManager.saveSPString("spPrn", prn.toString())

                    // dbc1 rows are nested like dbc3 and also get no tipe default.
                    val dbc1 = JSONArray(sharedPrefManager.getSpDbc1())
                    for (i in 0 until dbc1.length()){
                        for (a in 0 until dbc1.getJSONObject(i).getJSONArray("data").length()){
                            if (!dbc1.getJSONObject(i).getJSONArray("data").getJSONObject(a).has("wide")){
                                dbc1.getJSONObject(i).getJSONArray("data").getJSONObject(a).put("wide", false)
                            }
                            if (!dbc1.getJSONObject(i).getJSONArray("data").getJSONObject(a).has("fontb")){
                                dbc1.getJSONObject(i).getJSONArray("data").getJSONObject(a).put("fontb", false)
                            }
                            if (!dbc1.getJSONObject(i).getJSONArray("data").getJSONObject(a).has("posisi")){
                                if (dbc1.getJSONObject(i).getJSONArray("data").getJSONObject(a).getBoolean("center")){
                                    dbc1.getJSONObject(i).getJSONArray("data").getJSONObject(a).put("posisi", "1")
                                }else{
                                    dbc1.getJSONObject(i).getJSONArray("data").getJSONObject(a).put("posisi", "0")
                                }
                            }
                        }
                    }
                    sharedPrefManager.saveSPString("spDbc1", dbc1.toString())

                    // dbc2 rows get all four defaults, the same as dbc3.
                    val dbc2 = JSONArray(sharedPrefManager.getSpDbc2())
                    for (i in 0 until dbc2.length()){
                        for (a in 0 until dbc2.getJSONObject(i).getJSONArray("data").length()){
                            if (!dbc2.getJSONObject(i).getJSONArray("data").getJSONObject(a).has("wide")){
                                dbc2.getJSONObject(i).getJSONArray("data").getJSONObject(a).put("wide", false)
                            }
                            if (!dbc2.getJSONObject(i).getJSONArray("data").getJSONObject(a).has("fontb")){
                                dbc2.getJSONObject(i).getJSONArray("data").getJSONObject(a).put("fontb", false)
                            }
                            if (!dbc2.getJSONObject(i).getJSONArray("data").getJSONObject(a).has("tipe")){
                                dbc2.getJSONObject(i).getJSONArray("data").getJSONObject(a).put("tipe", 1)
                            }
                            if (!dbc2.getJSONObject(i).getJSONArray("data").getJSONObject(a).has("posisi")){
                                if (dbc2.getJSONObject(i).getJSONArray("data").getJSONObject(a).getBoolean("center")){
                                    dbc2.getJSONObject(i).getJSONArray("data").getJSONObject(a).put("posisi", "1")
                                }else{
                                    dbc2.getJSONObject(i).getJSONArray("data").getJSONObject(a).put("posisi", "0")
                                }
                            }
                        }
                    }
                    sharedPrefManager.saveSPString("spDbc2", dbc2.toString())

                    // Transaction rows get missing fields from other data: bayar copies the row's
                    // beli string, and shift, pompa, selang and operator take the current stored
                    // settings.
                    val txt = JSONArray(sharedPrefManager.getSpTxt())
                    for (i in 0 until txt.length()){
                        if (!txt.getJSONObject(i).has("bayar")){
                            txt.getJSONObject(i).put("bayar", txt.getJSONObject(i).getString("beli"))
                        }
                        if (!txt.getJSONObject(i).has("shift")){
                            txt.getJSONObject(i).put("shift", sharedPrefManager.getSpShift())
                        }
                        if (!txt.getJSONObject(i).has("pompa")){
                            txt.getJSONObject(i).put("pompa", sharedPrefManager.getSpPompa())
                        }
                        if (!txt.getJSONObject(i).has("selang")){
                            txt.getJSONObject(i).put("selang", sharedPrefManager.getSpSelang())
                        }
                        if (!txt.getJSONObject(i).has("operator")){
                            txt.getJSONObject(i).put("operator", sharedPrefManager.getSpOperator())
                        }
                        // subsidi becomes "0" when missing or empty; any other value is kept as it
                        // is.
                        if (!txt.getJSONObject(i).has("subsidi")){
                            txt.getJSONObject(i).put("subsidi", "0")
                        }else{
                            val subsidi = txt.getJSONObject(i).getString("subsidi")
                            if (subsidi.isEmpty()){
                                txt.getJSONObject(i).put("subsidi", "0")
                            }
                        }
                    }
                    sharedPrefManager.saveSPString("spTxt", txt.toString())

                    // Fuel rows: subsidi gets the same "0" default, and any non-empty value has
                    // dots and commas removed.
                    val bbm = JSONArray(sharedPrefManager.getSpBbm())
                    for (i in 0 until bbm.length()){
                        if (!bbm.getJSONObject(i).has("subsidi")){
                            bbm.getJSONObject(i).put("subsidi", "0")
                        }else{
                            val sub = bbm.getJSONObject(i).getString("subsidi")
                            if (sub.isEmpty()){
                                bbm.getJSONObject(i).put("subsidi", "0")
                            }else{
                                if (bbm.getJSONObject(i).getString("subsidi").contains(".") || bbm.getJSONObject(i).getString("subsidi").contains(",")){
                                    bbm.getJSONObject(i).put("subsidi", bbm.getJSONObject(i).getString("subsidi").replace(".","").replace(",",""))
                                }
                            }
                        }
                        // Dots and commas are removed from harga too, for example "10.000" becomes
                        // "10000" and "1,500" becomes "1500".
                        if (bbm.getJSONObject(i).getString("harga").contains(".") || bbm.getJSONObject(i).getString("harga").contains(",")){
                            bbm.getJSONObject(i).put("harga", bbm.getJSONObject(i).getString("harga").replace(".","").replace(",",""))
                        }
                    }
                    sharedPrefManager.saveSPString("spBbm", bbm.toString())

                    val set = JSONArray(sharedPrefManager.getSpSet())
                    // Grows the settings array to 8 entries. With 6 entries [s0..s5], put(5, …)
                    // replaces s5 and put(6, …) appends one, giving [s0,s1,s2,s3,s4,s1,s1]. Those
                    // 7 entries, like 7 stored ones, then get a copy of s0 appended, giving 8. Any
                    // other length is left unchanged.
                    if (set.length() == 6){
                        set.put(5, set.getJSONObject(1))
                        set.put(6, set.getJSONObject(1))
                    }
                    if (set.length() == 7){
                        set.put(7, set.getJSONObject(0))
                    }
                    // Saved whatever the length was, so other lengths are rewritten with the same
                    // content.
                    sharedPrefManager.saveSPString("spSet", set.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                // Switch to UI thread for ui operations
                runOnUiThread {
                    // Runs even when the try block stopped early, so spCek is set to persi and the
                    // pass does not run again on the next start; dialogs are touched only on the
                    // UI thread.
                    sharedPrefManager.saveSPString("spCek", persi)
                    // Dismisses only when the dialog is still showing.
                    if (loading.isShowing){
                        loading.dismiss()
                    }
                }
            }

            // The thread is started inside the delayed runnable, so nothing runs until the
            // one-second delay has passed.
            thread.start()
        }, 1000)
    }

    /**
     * True only for a read-only mount; onCreate pairs it with isExternalStorageAvailable.
     */
    private fun isExternalStorageReadOnly(): Boolean {
        val extStorageState = Environment.getExternalStorageState()
        return Environment.MEDIA_MOUNTED_READ_ONLY == extStorageState
    }

    /**
     * True only for a fully mounted, writable state.
     */
    private fun isExternalStorageAvailable(): Boolean {
        val extStorageState = Environment.getExternalStorageState()
        return Environment.MEDIA_MOUNTED == extStorageState
    }

    /**
     * Shows the info layout and, in the same call, queues the help sentences for speech; the
     * dialog's button stops the speech.
     */
    fun goInpo() {
            val inflater = layoutInflater
            val sendingView = inflater.inflate(R.layout.info, null)
            // Not cancelable, so the dialog closes only through the Mengerti button, which also
            // stops speech.
            MaterialAlertDialogBuilder(con)
                .setCancelable(false)
                .setNegativeButton(null, null)
                .setPositiveButton("Mengerti") { _, _ ->
                    if (tts != null) {
                        // stop clears the queue as well as the current sentence, so no later help
                        // line plays after closing.
                        tts!!.stop()
                    }
                }
                .setView(sendingView)
                .show()

            // QUEUE_ADD appends each sentence, so they play one after another in the listed order.
            tts?.speak("Jika tidak bisa konek dengan printer bluetooth, masuk kepengaturan bluetooth smartphone anda, lalu hapus atau lupakan perangkat bluetooth, lalu koneksikan ulang dengan cara memasukan pin 0 empat kali atau satu dua tiga empat.", TextToSpeech.QUEUE_ADD, null, null)
            // A whitespace-only item is queued between every two sentences.
            tts?.speak("   ", TextToSpeech.QUEUE_ADD, null, null)
            tts?.speak("Untuk menambah baris di footer, harus menggunakan enter agar tidak kepotong.", TextToSpeech.QUEUE_ADD, null, null)
            tts?.speak("   ", TextToSpeech.QUEUE_ADD, null, null)
            tts?.speak("Warna background Logo harus Putih jangan transparan atau berwarna.", TextToSpeech.QUEUE_ADD, null, null)
            tts?.speak("   ", TextToSpeech.QUEUE_ADD, null, null)
            tts?.speak("Agar font BIG di custom, ceklis TALL dan WIDE.", TextToSpeech.QUEUE_ADD, null, null)
            tts?.speak("   ", TextToSpeech.QUEUE_ADD, null, null)
            tts?.speak("File backup dot TXT disimpan di folder Documents/StrukPom.", TextToSpeech.QUEUE_ADD, null, null)
            tts?.speak("   ", TextToSpeech.QUEUE_ADD, null, null)
            tts?.speak("Arsip gambar struk disimpan di folder Pictures/StrukPom.", TextToSpeech.QUEUE_ADD, null, null)
            tts?.speak("   ", TextToSpeech.QUEUE_ADD, null, null)
            tts?.speak("Upload Font yang bertipe Monospace.", TextToSpeech.QUEUE_ADD, null, null)
            tts?.speak("   ", TextToSpeech.QUEUE_ADD, null, null)
            tts?.speak("Agar posisi logo dibawah, ceklis Bawah.", TextToSpeech.QUEUE_ADD, null, null)
            tts?.speak("   ", TextToSpeech.QUEUE_ADD, null, null)
            tts?.speak("Untuk request format struk hubungi support et mail dot example.", TextToSpeech.QUEUE_ADD, null, null)
            tts?.speak("   ", TextToSpeech.QUEUE_ADD, null, null)
            tts?.speak("Aplikasi ini 100 persen gratis dan tidak diperjual belikan diluar google play.", TextToSpeech.QUEUE_ADD, null, null)
            tts?.speak("   ", TextToSpeech.QUEUE_ADD, null, null)
            // Last sentence in the queue; nothing else is spoken afterwards.
            tts?.speak("Minimal android versi 6 atau Marshmallow.", TextToSpeech.QUEUE_ADD, null, null)
    }

    /**
     * Theme picker: index 0 light, 1 dark; the choice is applied now and saved as "0" or "1" under
     * spTheme.
     */
    fun goTm() {
        val array = arrayOf("Terang", "Gelap")
        val iusg = arrayOf(R.drawable.ic_siang, R.drawable.ic_malam)
        val adapter = ArrayAdapterWithIcon(con, array, iusg)
        MaterialAlertDialogBuilder(con)
            .setTitle("Tema")
            .setAdapter(adapter) { _, i ->
                if (i == 0) {
                    // setDefaultNightMode applies to the whole app and recreates running
                    // activities so the change shows at once.
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
                // The index is stored as text, "0" or "1".
                sharedPrefManager.saveSPString("spTheme", i.toString())
            }
            .show()
    }

    /**
     * Both menu resources are inflated into the same menu, the gift item's and the main items.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_hadiah, menu)
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * Each matching branch starts its action, and every item is still passed on to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.getItemId()
        // The gift item opens the purchase screen.
        if (id == R.id.gift){
            startActivity(Intent(applicationContext, BuyProductActivity::class.java))
        }

        else if (id == R.id.db) {
            goAd()
        } else if (id == R.id.theme) {
            goTm()
        } else if (id == R.id.bio){
            // The bio item needs API 30 and up, since biometricPrompt and promptInfo are only set
            // there; older devices get a toast.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q){
                goBi()
            }else{
                Toast.makeText(this, "Tidak support android 10 kebawah.", Toast.LENGTH_SHORT).show()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds the biometric dialog; the switch is stored in finger so the prompt callbacks can set
     * it back or confirm it.
     */
    fun goBi() {

        val root = LayoutInflater.from(con).inflate(R.layout.dialog_bio, null)
        finger = root.findViewById(R.id.finger)
        // Set before the listener is attached, so this initial value starts no prompt.
        finger.isChecked = sidik
        // A change away from the saved state, on or off, starts a prompt. The callbacks set the
        // switch back to the saved state, which starts none.
        finger.setOnCheckedChangeListener{ _, isChecked ->
            if (isChecked != sidik) {
                // Marks the prompt as a settings toggle, so an error resets the switch instead of
                // closing the app.
                metod = true
                goFi()
            }
        }

        // Passing null text to setNegativeButton adds no button; Tutup only closes the dialog.
        MaterialAlertDialogBuilder(con)
            .setTitle("Otentikasi Biometrik")
            .setView(root)
            .setPositiveButton("Tutup",null)
            .setNegativeButton(null,null)
            .show()
    }

    /**
     * Checks the same authenticator set that promptInfo allows and shows the prompt only when that
     * check succeeds; every other result is a toast.
     */
    fun goFi() {
        val biometricManager = BiometricManager.from(this)
        // When the check fails at launch, no callback runs, so the app stays open.
        when (biometricManager.canAuthenticate(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                // The outcome arrives in the callbacks set up in onCreate, which read metod.
                biometricPrompt.authenticate(promptInfo)
            }
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                Toast.makeText(this, "No biometric hardware available", Toast.LENGTH_SHORT).show()
            }
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                Toast.makeText(this, "Biometric hardware unavailable", Toast.LENGTH_SHORT).show()
            }
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                Toast.makeText(this, "No biometrics enrolled. Please enroll a biometric method in your device settings.", Toast.LENGTH_LONG).show()
            }
            else -> {
                Toast.makeText(this, "Unknown biometric error", Toast.LENGTH_SHORT).show()
            }
        }
    }
    /**
     * Called by the engine after startup; sets Indonesian (id-ID) and normal pitch, and only logs
     * problems.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            // result stays null when tts is null, so neither language error matches below.
            val result = if (tts != null) tts!!.setLanguage(Locale("id", "ID")) else null
            tts?.setPitch(1.0f) // Set the pitch
            // Missing language data or an unsupported locale is only logged; speech calls still go
            // ahead later.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "Language not supported or missing data")
            }
        } else {
            Log.e("TTS", "Initialization failed")
        }
    }
    /**
     * Stops any queued speech and releases the engine before the activity is torn down.
     */
    override fun onDestroy() {
        if (tts != null) {
            tts!!.stop()
            tts!!.shutdown()
        }
        super.onDestroy()
    }

    /**
     * Log tag for the permission results.
     */
    companion object {
        private const val TAG = "PERMISSION_TAG"
    }

    /**
     * Combines all permission answers with AND: one denial makes isGranted false, while an empty
     * result map leaves it true.
     */
    private val permissionLauncherMultiple = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        var isGranted = true
        for (isPermissionGranted in result.values) {
            Log.d(TAG, "onActivityResult: isGranted: $isPermissionGranted")
            // Every answer is logged, even after one is already false.
            isGranted = isGranted && isPermissionGranted
        }

        // A denial is only logged; no feature is disabled and the user is not told.
        if (!isGranted) {
            Log.d(TAG, "onActivityResult: All or some permissions denied...")
        }
    }
}
