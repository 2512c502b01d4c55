/*
 * Manages a list of fuel stations, each with a title, subtitle and footer, kept as a JSON array
 * string under spDbp in SharedPrefManager and shown in a RecyclerView through ProfilAdapter. Every
 * add, edit or delete parses that string into a JSONArray, changes it, saves it back, then clears
 * the adapter and calls loadData to reparse it with Gson into profiles. Tapping a row maps its
 * position to an index in profiles and opens a menu to pick, edit or delete that station. Picking
 * writes the fields into static views of the print screen named by the "a" extra and closes this
 * screen. The search box rebuilds the adapter contents from profiles on every keystroke.
 */
package com.talralio.strukpom

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talralio.strukpom.adapter.ArrayAdapterWithIcon
import com.talralio.strukpom.adapter.ProfilAdapter
import com.talralio.strukpom.model.DataProfil
import com.talralio.strukpom.util.RecyclerTouchListener
import com.talralio.strukpom.util.SharedPrefManager
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DbpActivity : AppCompatActivity() {
    var con: Context? = null
    var sharedPrefManager: SharedPrefManager? = null
    /**
     * Parsed copy of the stored array in the same order, so an index into it is also the index
     * edit and delete use in the JSON array. It stays empty until loadData runs, which onCreate
     * skips when the stored string is "[]".
     */
    private var profiles: List<DataProfil> =
        ArrayList<DataProfil>()
    /**
     * Matches from the last search; only read while all is false, when adapter positions refer to
     * this list rather than to profiles.
     */
    private var cariData: MutableList<DataProfil>? = null
    private var adapter: ProfilAdapter? = null
    /**
     * Value of the "a" extra, which selects the print screen that receives the picked station in
     * goAt.
     */
    var fr: String? = null
    private var adContainerView: FrameLayout? = null
    /**
     * Index into profiles of the last tapped row.
     */
    var key: Int = 0
    /**
     * True while the adapter shows all of profiles and false while it shows search matches;
     * loadData and an empty query set it back to true.
     */
    var all: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_bbm)
        getSupportActionBar()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        getSupportActionBar()?.setElevation(0f)
        getSupportActionBar()?.setTitle("SPBU")
        getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)
        adContainerView = findViewById<FrameLayout>(R.id.ad_view_container)
        con = this

        MobileAds.initialize(
            con!!,
            OnInitializationCompleteListener { }
        )

        // Posted so that the banner is built on a later pass of the main thread, after the
        // container is attached.
        adContainerView?.post(
            Runnable { this.loadBanner() })
        sharedPrefManager = SharedPrefManager(con)
        val extras = getIntent().getExtras()
        // The activity must be started with extras, because the !! throws without them. A missing
        // "a" key only leaves fr null, so Pick then copies nothing.
        fr = extras!!.getString("a")
        adapter = ProfilAdapter(con)
        val mLayoutManager = LinearLayoutManager(con, LinearLayoutManager.VERTICAL, false)
        val rcv = findViewById<RecyclerView>(R.id.rcv)
        rcv.setLayoutManager(mLayoutManager)
        rcv.setItemAnimator(DefaultItemAnimator())
        rcv.setAdapter(adapter)
        rcv.addOnItemTouchListener(
            RecyclerTouchListener(
                con,
                rcv,
                object : RecyclerTouchListener.ClickListener {
                    override fun onClick(view: View, at: Int) {
                        var x: Int = 0
                        // During a search, position at is an index into cariData, so indexOf finds
                        // the same element in profiles. For example, if the matches are profiles 2
                        // and 5, tapping the second row gives x = 5. indexOf returns the first
                        // equal element.
                        if (!all) {
                            x = profiles.indexOf(cariData!!.get(at))
                        } else {
                            x = at
                        }
                        key = x
                        goAt(key)
                    }

                    override fun onLongClick(view: View, position: Int) {
                    }
                })
        )
        // Skips parsing when the stored list is an empty JSON array, and profiles then keeps its
        // empty default.
        if (sharedPrefManager!!.spDbp != "[]") {
            loadData()
        }
        // Back only closes the screen, whatever the search state.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    finish()
                }
            })
    }

    /**
     * Builds an adaptive anchored banner 360 dp wide for the current orientation and makes it the
     * only child of the ad container.
     */
    private fun loadBanner() {
        val adView = AdView(con!!)
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
        adView.setAdSize(
            AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                con!!,
                360
            )
        )

        adContainerView!!.removeAllViews()
        adContainerView!!.addView(adView)

        val adRequest = AdRequest.Builder().build()
    }

    /**
     * Shows a three-field dialog and appends a new station to the stored array when Simpan is
     * pressed.
     */
    fun tambah() {
        @SuppressLint("InflateParams") val v = LayoutInflater.from(con)
            .inflate(R.layout.dialog_spbu, null)
        val tPom = v.findViewById<TextInputEditText>(R.id.title)
        val tAlamat = v.findViewById<TextInputEditText>(R.id.subtitle)
        val tFooter = v.findViewById<TextInputEditText>(R.id.footer)
        MaterialAlertDialogBuilder(con!!)
            .setTitle("Tambah SPBU")
            .setView(v)
            .setPositiveButton("Simpan") { dialogInterface: DialogInterface?, i: Int ->
                val vD = tPom.getText().toString().trim { it <= ' ' }
                val vA = tAlamat.getText().toString().trim { it <= ' ' }
                val vF = tFooter.getText().toString().trim { it <= ' ' }
                // All three fields are required after trimming; the trim lambda strips spaces and
                // control characters at both ends. The dialog closes either way, so rejected input
                // is lost.
                if (vD == "" || vA == "" || vF == "") {
                    Toast.makeText(getApplicationContext(), "Jangan kosong...", Toast.LENGTH_SHORT)
                        .show()
                } else {
                    try {
                        // Re-reads the stored string rather than using profiles, so the saved
                        // array is what is in preferences now, with the new object added at its
                        // end.
                        val arr = JSONArray(sharedPrefManager!!.spDbp)
                        val jo = JSONObject()
                        jo.put("title", vD)
                        jo.put("subtitle", vA)
                        jo.put("footer", vF)

                        arr.put(jo)
                        sharedPrefManager!!.saveSPString("spDbp", arr.toString())
                        // Clearing must come before loadData, because loadData only adds rows;
                        // without it, every row would appear twice.
                        adapter!!.clear()
                        loadData()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    /**
     * Loads the station at index x from the stored array to prefill the dialog. An out-of-range x
     * or a missing key throws JSONException, which is caught here, and then no dialog appears.
     */
    fun edit(x: Int) {
        try {
            val obj = JSONArray(sharedPrefManager!!.spDbp).getJSONObject(x)
            @SuppressLint("InflateParams") val v = LayoutInflater.from(con)
                .inflate(R.layout.dialog_spbu, null)
            val tPom = v.findViewById<TextInputEditText>(R.id.title)
            val tAlamat = v.findViewById<TextInputEditText>(R.id.subtitle)
            val tFooter = v.findViewById<TextInputEditText>(R.id.footer)

            tPom.setText(obj.getString("title"))
            tAlamat.setText(obj.getString("subtitle"))
            tFooter.setText(obj.getString("footer"))

            MaterialAlertDialogBuilder(con!!)
                .setTitle("Edit SPBU")
                .setView(v)
                .setPositiveButton("Simpan") { dialogInterface: DialogInterface?, i: Int ->
                    val vD = tPom.getText().toString().trim { it <= ' ' }
                    val vA = tAlamat.getText().toString().trim { it <= ' ' }
                    val vF = tFooter.getText().toString().trim { it <= ' ' }
                    if (vD == "" || vA == "" || vF == "") {
                        Toast.makeText(
                            getApplicationContext(),
                            "Jangan kosong...",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        try {
                            // Parses the stored array again at save time and updates the object at
                            // x in place. This keeps its position, so indices into profiles stay
                            // valid after the reload.
                            val arr = JSONArray(sharedPrefManager!!.spDbp)
                            arr.getJSONObject(x).put("title", vD)
                            arr.getJSONObject(x).put("subtitle", vA)
                            arr.getJSONObject(x).put("footer", vF)
                            sharedPrefManager!!.saveSPString("spDbp", arr.toString())
                            adapter!!.clear()
                            loadData()
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }
                .setNegativeButton("Batal", null)
                .show()

        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * x is an index into profiles and into the stored array, not an adapter position.
     */
    private fun goAt(x: Int) {
        val menu3 = arrayOf<String?>("Pilih", "Edit", "Hapus")
        val icon3 = arrayOf<Int?>(R.drawable.ic_check, R.drawable.ic_edit, R.drawable.ic_sampah)
        val menuAdapter3: ArrayAdapter<*> = ArrayAdapterWithIcon(con, menu3, icon3)
        val builder3 = con?.let { MaterialAlertDialogBuilder(it) }
        builder3!!.setAdapter(
            menuAdapter3,
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, id: Int) {
                    // id is the row chosen in the three-item menu: 0 picks, 1 edits, and any other
                    // value deletes after confirmation.
                    if (id == 0) {
                        // Copy the chosen station into the print screen that opened this list
                        if (fr == "1") {
                            // Fills static fields of the matching Print activity. Print6 and
                            // Print13 take the footer in tFooter, while the other screens use b5.
                            Print1Activity.tPom.setText(profiles.get(x).title)
                            Print1Activity.tAlamat.setText(profiles.get(x).subtitle)
                            Print1Activity.b5.setText(profiles.get(x).footer)
                        } else if (fr == "2") {
                            Print2Activity.tPom.setText(profiles.get(x).title)
                            Print2Activity.tAlamat.setText(profiles.get(x).subtitle)
                            Print2Activity.b5.setText(profiles.get(x).footer)
                        } else if (fr == "3") {
                            // Print3's fields are reached with ?., so nothing is written there
                            // while they are null.
                            Print3Activity.tPom?.setText(profiles.get(x).title)
                            Print3Activity.tAlamat?.setText(profiles.get(x).subtitle)
                            Print3Activity.b5?.setText(profiles.get(x).footer)
                        } else if (fr == "4") {
                            Print4Activity.tPom.setText(profiles.get(x).title)
                            Print4Activity.tAlamat.setText(profiles.get(x).subtitle)
                            Print4Activity.b5.setText(profiles.get(x).footer)
                        } else if (fr == "6") {
                            Print6Activity.tPom.setText(profiles.get(x).title)
                            Print6Activity.tAlamat.setText(profiles.get(x).subtitle)
                            Print6Activity.tFooter.setText(profiles.get(x).footer)
                        } else if (fr == "11") {
                            Print11Activity.tPom.setText(profiles.get(x).title)
                            Print11Activity.tAlamat.setText(profiles.get(x).subtitle)
                            Print11Activity.b5.setText(profiles.get(x).footer)
                        } else if (fr == "12") {
                            Print12Activity.tPom.setText(profiles.get(x).title)
                            Print12Activity.tAlamat.setText(profiles.get(x).subtitle)
                            Print12Activity.b5.setText(profiles.get(x).footer)
                        } else if (fr == "13") {
                            Print13Activity.tPom.setText(profiles.get(x).title)
                            Print13Activity.tAlamat.setText(profiles.get(x).subtitle)
                            Print13Activity.tFooter.setText(profiles.get(x).footer)
                        }
                        // Runs for every fr, so an unmatched value closes the list without copying
                        // anything.
                        finish()
                    } else if (id == 1) {
                        edit(x)
                    } else {
                        MaterialAlertDialogBuilder(con!!)
                            .setTitle("Hapus")
                            .setMessage("Yakin ?")
                            .setCancelable(false)
                            .setPositiveButton("Ya") { dialogInterface: DialogInterface?, i: Int ->
                                try {
                                    val arr = JSONArray(sharedPrefManager!!.spDbp)
                                    // Removing an entry shifts every later one down by one, which
                                    // is why the adapter is cleared and profiles reparsed right
                                    // after saving.
                                    arr.remove(x)
                                    sharedPrefManager!!.saveSPString("spDbp", arr.toString())
                                    adapter!!.clear()
                                    loadData()
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                            }
                            .setNegativeButton("Tidak", null)
                            .show()
                    }
                }
            })
        builder3.show()
    }

    /**
     * Reparses the whole stored string with Gson into profiles and appends the result to the
     * adapter, so callers must clear the adapter first. It also resets all to true, so adapter
     * positions again index profiles directly.
     */
    fun loadData() {
        all = true
        val listType = object : TypeToken<List<DataProfil>>() {}.type
        val gson = Gson()
        profiles = gson.fromJson(sharedPrefManager!!.spDbp, listType)
        adapter!!.addAll(profiles)
    }

    /**
     * Inflates two menu resources into the same menu: menu_cari holds the search item caris, and
     * menu_rp holds the add item rp.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        getMenuInflater().inflate(R.menu.menu_cari, menu)
        menuInflater.inflate(R.menu.menu_rp, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Runs each time the menu is prepared, so the listener is set again on the same
        // SearchView.
        val sv = menu.findItem(R.id.caris).getActionView() as SearchView
        sv.setQueryHint("Cari...")
        sv.setOnQueryTextListener(
            object : SearchView.OnQueryTextListener {
                // Returning false leaves submit to the SearchView's default handling, since
                // filtering already happens on each text change.
                override fun onQueryTextSubmit(s: String): Boolean {
                    return false
                }

                override fun onQueryTextChange(s: String): Boolean {
                    adapter!!.clear()
                    // A blank or whitespace-only query restores the full list.
                    if (s.trim { it <= ' ' } == "") {
                        all = true
                        adapter!!.addAll(profiles)
                    } else {
                        all = false
                        filter(s.trim { it <= ' ' })
                    }
                    return true
                }
            })
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.getItemId() == android.R.id.home) {
            finish()
            return true
        }
        // The rp item opens the add dialog, and the call then falls through to the superclass.
        if (item.getItemId() == R.id.rp) {
            tambah()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Case-insensitive substring match on title or subtitle using the default locale; the footer
     * is not searched. With the query "jl", a station with subtitle "Jl. Merdeka" matches. The
     * caller must clear the adapter first, since matches are only appended.
     */
    private fun filter(text: String) {
        cariData = ArrayList<DataProfil>()
        for (isi in profiles) {
            if (isi.title.lowercase(Locale.getDefault())
                    .contains(text.lowercase(Locale.getDefault())) || isi.subtitle
                    .lowercase(Locale.getDefault())
                    .contains(text.lowercase(Locale.getDefault()))
            ) {
                cariData!!.add(isi)
            }
        }
        adapter!!.addAll(cariData!!)
    }
}
