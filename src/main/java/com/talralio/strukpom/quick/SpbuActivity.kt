/*
 * Shows a list of SPBU entries kept as one JSON array string in SharedPrefManager, and lets the
 * user add, edit, delete and search them. Each change works on that stored string: tambah, edit
 * and the delete in goAt parse it afresh, change the array and save it back under "spDbp". They
 * then clear the adapter and call loadData, which parses the string again with Gson into profiles
 * and refills the adapter. A tapped row maps to an array index directly when all is true, or
 * through cariData while a search filter is active, so profiles must keep the stored array's
 * order. A banner ad is set up in the ad container after layout.
 */
package com.talralio.strukpom.quick

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talralio.strukpom.R
import com.talralio.strukpom.adapter.ArrayAdapterWithIcon
import com.talralio.strukpom.adapter.ProfilAdapter
import com.talralio.strukpom.model.DataProfil
import com.talralio.strukpom.util.RecyclerTouchListener
import com.talralio.strukpom.util.SharedPrefManager
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.lang.reflect.Type
import java.util.Locale

class SpbuActivity : AppCompatActivity() {

    private var adapter: ProfilAdapter? = null
    var sharedPrefManager: SharedPrefManager? = null
    /**
     * Parsed copy of the stored array whose indexes match the JSON array's, which edit and goAt
     * rely on.
     */
    private var profiles: List<DataProfil> = ArrayList()
    var con: Context? = null
    /**
     * Matches from the last non-empty search; null until the first one and read only while all is
     * false.
     */
    private var cariData: List<DataProfil>? = null
    /**
     * Index into profiles and the stored array of the last tapped row.
     */
    var key = 0
    /**
     * True while the adapter shows all of profiles, false while it shows cariData.
     */
    var all = true

    private var adContainerView: FrameLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_bbm)

        val actionBar: ActionBar? = supportActionBar
        actionBar?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        actionBar?.elevation = 0f

        supportActionBar?.title = "SPBU"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        adContainerView = findViewById(R.id.ad_view_container)
        con = this

        MobileAds.initialize(this) { }
        // Posting defers banner setup until the container has been attached and laid out.
        adContainerView?.post { loadBanner() }

        sharedPrefManager = SharedPrefManager(this)
        adapter = ProfilAdapter(this)

        val mLayoutManager1: RecyclerView.LayoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.VERTICAL,
            false
        )
        val rv = findViewById<RecyclerView>(R.id.rcv)
        rv.layoutManager = mLayoutManager1
        rv.itemAnimator = DefaultItemAnimator()
        rv.adapter = adapter
        rv.addOnItemTouchListener(
            RecyclerTouchListener(
                this, rv,
                object : RecyclerTouchListener.ClickListener {
                    override fun onClick(view: View, position: Int) {
                        // Example: with profiles A, B, C and a search showing only C, tapping
                        // position 0 gives indexOf(C) = 2, so goAt acts on the third stored entry.
                        // indexOf returns the first element equal to the tapped one.
                        key = if (all) {
                            position
                        } else {
                            profiles.indexOf(cariData!![position])
                        }
                        goAt(key)
                    }

                    override fun onLongClick(view: View, position: Int) {}
                })
        )

        // Skips parsing when the stored array has no entries; otherwise loadData fills the
        // adapter.
        if (sharedPrefManager!!.getSpDbp() != "[]") {
            loadData()
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
            }
        })
    }

    private fun loadBanner() {
        val adView = AdView(this)
        adView.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        adContainerView!!.removeAllViews()
        adContainerView!!.addView(adView)

        // Adaptive anchored banner sized for a 360 dp width in the current orientation.
        val adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, 360)
        adView.setAdSize(adSize)

        val adRequest = AdRequest.Builder().build()
    }

    /**
     * Shows a dialog with three fields and appends a new object with keys title, subtitle and
     * footer to the end of the stored array, so the new entry takes the last index.
     */
    fun tambah() {
        val view = LayoutInflater.from(con)
            .inflate(R.layout.dialog_spbu, null)
        val title = view.findViewById<TextInputEditText>(R.id.title)
        val subtitle = view.findViewById<TextInputEditText>(R.id.subtitle)
        val footer = view.findViewById<TextInputEditText>(R.id.footer)

        MaterialAlertDialogBuilder(con!!)
            .setTitle("Tambah SPBU")
            .setView(view)
            .setPositiveButton("Simpan") { _, _ ->
                val ti = title.text.toString().trim { it <= ' ' }
                val su = subtitle.text.toString().trim { it <= ' ' }
                val fo = footer.text.toString().trim { it <= ' ' }
                // Trimming removes leading and trailing characters up to the space code, so input
                // made only of spaces counts as empty and is rejected with a toast.
                if (ti.isNotEmpty() && su.isNotEmpty() && fo.isNotEmpty()) {
                    try {
                        val jsonObject: JSONObject
                        val jsonArray = JSONArray(sharedPrefManager!!.getSpDbp())
                        jsonObject = JSONObject()
                        jsonObject.put("title", ti)
                        jsonObject.put("subtitle", su)
                        jsonObject.put("footer", fo)
                        jsonArray.put(jsonObject)
                        // The whole array is rewritten, and the adapter is cleared first because
                        // loadData only adds rows.
                        sharedPrefManager!!.saveSPString("spDbp", jsonArray.toString())
                        adapter!!.clear()
                        loadData()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                } else {
                    Toast.makeText(applicationContext, "Jangan kosong...", Toast.LENGTH_SHORT)
                        .show()
                }
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    /**
     * Prefills the dialog from the object at index x and, on save, overwrites its three keys in a
     * freshly parsed copy of the stored array. An index outside the array makes getJSONObject
     * throw JSONException, caught at the end, so no dialog appears.
     */
    fun edit(x: Int) {
        try {
            val jsonObject = JSONArray(sharedPrefManager!!.getSpDbp()).getJSONObject(x)
            val view = LayoutInflater.from(con)
                .inflate(R.layout.dialog_spbu, null)
            val title = view.findViewById<TextInputEditText>(R.id.title)
            val subtitle = view.findViewById<TextInputEditText>(R.id.subtitle)
            val footer = view.findViewById<TextInputEditText>(R.id.footer)

            title.setText(jsonObject.getString("title"))
            subtitle.setText(jsonObject.getString("subtitle"))
            footer.setText(jsonObject.getString("footer"))

            MaterialAlertDialogBuilder(con!!)
                .setTitle("Edit SPBU")
                .setView(view)
                .setPositiveButton("Simpan") { _, _ ->
                    val ti = title.text.toString().trim { it <= ' ' }
                    val su = subtitle.text.toString().trim { it <= ' ' }
                    val fo = footer.text.toString().trim { it <= ' ' }
                    if (ti.isNotEmpty() && su.isNotEmpty() && fo.isNotEmpty()) {
                        try {
                            // Re-reading here rather than reusing jsonObject writes onto the
                            // stored string as it is at save time.
                            val jsonArray = JSONArray(sharedPrefManager!!.getSpDbp())
                            jsonArray.getJSONObject(x).put("title", ti)
                            jsonArray.getJSONObject(x).put("subtitle", su)
                            jsonArray.getJSONObject(x).put("footer", fo)
                            sharedPrefManager!!.saveSPString("spDbp", jsonArray.toString())
                            adapter!!.clear()
                            loadData()
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    } else {
                        Toast.makeText(applicationContext, "Jangan kosong...", Toast.LENGTH_SHORT)
                            .show()
                    }
                }
                .setNegativeButton("Batal", null)
                .show()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * x is an index into the stored array. Item 0 opens edit; any other item asks for confirmation
     * and then removes entry x, shifting later entries down by one. For example, removing index 1
     * of three entries moves the old index 2 to index 1.
     */
    private fun goAt(x: Int) {
        val select = arrayOf("Edit", "Hapus")
        val ic = arrayOf(R.drawable.ic_edit, R.drawable.ic_sampah)
        val iconAdapter = ArrayAdapterWithIcon(con, select, ic)
        val builder = MaterialAlertDialogBuilder(con!!)
        builder.setAdapter(iconAdapter) { _, i ->
            if (i == 0) {
                edit(x)
            } else {
                MaterialAlertDialogBuilder(con!!)
                    .setTitle("Hapus")
                    .setMessage("Yakin ?")
                    .setCancelable(false)
                    .setPositiveButton("Ya") { _, _ ->
                        try {
                            val jsonArray = JSONArray(sharedPrefManager!!.getSpDbp())
                            // After removal the saved string and the reloaded profiles share the
                            // new, shorter indexing.
                            jsonArray.remove(x)
                            sharedPrefManager!!.saveSPString("spDbp", jsonArray.toString())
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
        builder.show()
    }

    /**
     * Does not clear the adapter itself, so callers clear it first to avoid duplicate rows. It
     * resets all to true, so after any save the full list is shown and taps map straight to array
     * indexes again.
     */
    fun loadData() {
        all = true
        val listType: Type = object : TypeToken<List<DataProfil>>() {}.type
        val gson = Gson()
        profiles = gson.fromJson(sharedPrefManager!!.getSpDbp(), listType)
        adapter!!.addAll(profiles)
    }

    /**
     * Both menus go into the same menu; the search item caris and the add item rp used below are
     * looked up from the combined result.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_cari, menu)
        menuInflater.inflate(R.menu.menu_rp, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val myActionMenuItem = menu.findItem(R.id.caris)
        val searchView = myActionMenuItem.actionView as SearchView
        searchView.queryHint = "Cari..."
        // The listener is set again each time the menu is prepared, replacing the previous one.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Every text change rebuilds the adapter contents from profiles, not from the
                // previous result.
                adapter!!.clear()
                // A blank query restores the full list and switches tap mapping back to direct
                // positions.
                if (newText.trim { it <= ' ' } == "") {
                    all = true
                    adapter!!.addAll(profiles)
                } else {
                    all = false
                    filter(newText.trim { it <= ' ' })
                }
                return true
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        // The add item opens tambah, then falls through to the superclass.
        if (item.itemId == R.id.rp) {
            tambah()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Keeps entries whose title or subtitle contains the text, ignoring case, in profiles order;
     * footer is not searched. Example: text "jaya" keeps an entry titled "SPBU Jaya" and drops one
     * that matches only in its footer. With no matches the adapter stays empty.
     */
    private fun filter(text: String) {
        cariData = ArrayList()
        for (s in profiles) {
            if (s.title.lowercase(Locale.getDefault()).contains(
                    text.lowercase(
                        Locale.getDefault()
                    )
                ) || s.subtitle.lowercase(Locale.getDefault())
                    .contains(text.lowercase(Locale.getDefault()))
            ) {
                (cariData as ArrayList<DataProfil>).add(s)
            }
        }
        // cariData positions now match adapter positions, which the click handler relies on when
        // all is false.
        adapter!!.addAll(cariData)
    }
}
