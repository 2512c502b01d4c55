/*
 * Keeps a list of operators, each with a name and a description, stored as a JSON array string in
 * shared preferences under "spOpr", and shows the list in a RecyclerView with add, edit, delete
 * and search. Every change reads the stored string again, alters a JSONArray, writes it back,
 * clears the adapter and calls loadData. loadData parses the string with Gson into operators and
 * refills the adapter. Searching fills cariData and sets all to false, so a tap has to map the
 * visible row back to its index in operators. That index matches the stored array, because both
 * come from the same string. A tap opens goAt, whose menu leads to edit or to a confirmed delete
 * at that index.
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

import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talralio.strukpom.R
import com.talralio.strukpom.adapter.ArrayAdapterWithIcon
import com.talralio.strukpom.adapter.OperatorAdapter
import com.talralio.strukpom.model.DataOperator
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

import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class OpActivity : AppCompatActivity() {
    /**
     * Full list parsed from preferences and replaced on each loadData. An item's index here is its
     * index in the stored JSON array.
     */
    private var operators: List<DataOperator> = ArrayList()
    /**
     * Rows shown during a non-blank search. It stays null until the first such query, so it is
     * only read while all is false.
     */
    private var cariData: ArrayList<DataOperator>? = null

    private lateinit var adapter: OperatorAdapter
    lateinit var sharedPrefManager: SharedPrefManager
    lateinit var con: Context
    /**
     * Index into operators of the last tapped row, handed to goAt.
     */
    var key = 0
    /**
     * True while the adapter shows the whole list, false while it shows cariData. It decides
     * whether a tapped position must be remapped.
     */
    var all = true

    //ads:
    private var adContainerView: FrameLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_bbm)

        supportActionBar?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        supportActionBar?.elevation = 0f

        supportActionBar?.title = "Operator"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

//        ads:
        adContainerView = findViewById(R.id.ad_view_container)
        // The dialog-building methods use con, so it has to be set here before any of them can
        // run.
        con = this
        MobileAds.initialize(this) {}
        // Posting waits until the container has been attached and laid out before the banner is
        // built.
        adContainerView?.post { this.loadBanner() }

        // This has to exist before loadData or any dialog, since all of them read spOpr through
        // it.
        sharedPrefManager = SharedPrefManager(this)

        adapter = OperatorAdapter(this)
        val llm = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        val rcv: RecyclerView = findViewById(R.id.rcv)
        rcv.layoutManager = llm
        rcv.itemAnimator = DefaultItemAnimator()
        rcv.adapter = adapter

        rcv.addOnItemTouchListener(RecyclerTouchListener(this, rcv, object : RecyclerTouchListener.ClickListener {
            override fun onClick(view: View, position: Int) {
                key = position
                // while filtering, map the visible position back to the full list
                if (!all) {
                    // Example: if the search shows [C] out of [A, B, C], a tap on row 0 finds C at
                    // index 2, so Edit and Delete act on the third stored entry.
                    key = operators.indexOf(cariData!![position])
                }
                this@OpActivity.goAt(key)
            }

            override fun onLongClick(view: View, position: Int) {}
        }))
        // The list is parsed only when the stored value is not an empty JSON array. Otherwise the
        // adapter starts empty.
        if (sharedPrefManager.spOpr != "[]") {
            loadData()
        }
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    finish()
                }
            })


    }


    private fun loadBanner() {
        val adView = AdView(this)
        adView.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        // Asks for an adaptive anchored banner 360 dp wide in the current orientation.
        adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, 360))
        adContainerView!!.removeAllViews()
        adContainerView!!.addView(adView)
        val adRequest = AdRequest.Builder().build()
    }


    /**
     * Add dialog. If the name is blank after trimming, Simpan only shows a toast and nothing is
     * saved. Otherwise a new object is appended at the end of the stored array.
     */
    fun tambah() {
        val inflaterEdit = LayoutInflater.from(con)
        val viewEdit = inflaterEdit.inflate(R.layout.dialog_operator, null)
        val nama = viewEdit.findViewById<TextInputEditText>(R.id.nama)
        val keterangan = viewEdit.findViewById<TextInputEditText>(R.id.keterangan)

        MaterialAlertDialogBuilder(con)
            .setTitle("Tambah Operator")
            .setView(viewEdit)
            .setPositiveButton("Simpan") { _, _ ->
                val namaS = nama.text.toString().trim { it <= ' ' }
                val keteranganS = keterangan.text.toString().trim { it <= ' ' }
                if (namaS == "") {
                    Toast.makeText(applicationContext, "Jangan kosong...", Toast.LENGTH_SHORT).show()
                } else {
                    try {
                        // The stored string is parsed again rather than built from operators, so
                        // the write keeps every stored entry as it is.
                        val array = JSONArray(sharedPrefManager.spOpr)
                        val jo = JSONObject()
                        jo.put("nama", namaS)
                        jo.put("keterangan", keteranganS)
                        array.put(jo)
                        sharedPrefManager.saveSPString("spOpr", array.toString())
                        // The adapter is cleared first because loadData appends with addAll, and
                        // without this the list would show twice.
                        adapter.clear()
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
     * x is an index into the stored array. If it is out of range, getJSONObject throws, the outer
     * catch logs it and no dialog opens.
     */
    fun edit(x: Int) {
        try {
            val inflaterEdit = LayoutInflater.from(con)
            val viewEdit = inflaterEdit.inflate(R.layout.dialog_operator, null)
            val nama = viewEdit.findViewById<TextInputEditText>(R.id.nama)
            val keterangan = viewEdit.findViewById<TextInputEditText>(R.id.keterangan)

            val array = JSONArray(sharedPrefManager.spOpr)
            val arr = array.getJSONObject(x)

            nama.setText(arr.getString("nama"))
            keterangan.setText(arr.getString("keterangan"))
            val alert = MaterialAlertDialogBuilder(con)
            alert.setTitle("Edit Operator")
                .setView(viewEdit)
                .setPositiveButton("Simpan") { _, _ ->
                    val namaS = nama.text.toString().trim { it <= ' ' }
                    val keteranganS = keterangan.text.toString().trim { it <= ' ' }

                    if (namaS == "") {
                        Toast.makeText(applicationContext, "Jangan kosong...", Toast.LENGTH_SHORT).show()
                    } else {
                        try {
                            // The array is parsed again when Simpan is pressed, and the object at
                            // x is changed in place before the whole array is saved.
                            val arrayEdit = JSONArray(sharedPrefManager.spOpr)
                            val artikelObject = arrayEdit.getJSONObject(x)

                            artikelObject.put("nama", namaS)
                            artikelObject.put("keterangan", keteranganS)
                            sharedPrefManager.saveSPString("spOpr", arrayEdit.toString())
                            adapter.clear()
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
     * Item 0 of the two-entry menu opens edit. Any other item first asks for confirmation and then
     * deletes the entry at x.
     */
    private fun goAt(x: Int) {
        val menu = arrayOf("Edit", "Hapus")
        val icon = arrayOf(R.drawable.ic_edit, R.drawable.ic_sampah)
        val adapterMi = ArrayAdapterWithIcon(con, menu, icon)

        val alert = MaterialAlertDialogBuilder(con)
        alert.setAdapter(adapterMi) { _, item ->
            if (item == 0) {
                edit(x)
            } else {
                MaterialAlertDialogBuilder(con)
                    .setTitle("Hapus")
                    .setMessage("Yakin ?")
                    .setCancelable(false)
                    .setPositiveButton("Ya") { _, _ ->
                        try {
                            val arrayEdit = JSONArray(sharedPrefManager.spOpr)
                            // JSONArray.remove shifts later entries down, so after the reload
                            // every operator after x has an index one lower.
                            arrayEdit.remove(x)
                            sharedPrefManager.saveSPString("spOpr", arrayEdit.toString())
                            adapter.clear()
                            loadData()
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                    .setNegativeButton("Tidak", null)
                    .show()
            }
        }
        alert.show()
    }

    /**
     * Sets all to true because the adapter gets the full list. Gson fills DataOperator from each
     * stored object. Callers clear the adapter first, since addAll appends.
     */
    fun loadData() {
        all = true
        val getListType = object : TypeToken<List<DataOperator>>() {}.type
        val gson = Gson()
        operators = gson.fromJson(sharedPrefManager.spOpr, getListType)
        adapter.addAll(operators)
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_cari, menu)
        menuInflater.inflate(R.menu.menu_rp, menu)
        return true
    }

    /**
     * The search listener is attached here each time the menu is prepared, and it replaces the
     * adapter contents on every keystroke.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val saMenuItem = menu.findItem(R.id.caris)
        val sa = saMenuItem.actionView as SearchView
        sa.queryHint = "Cari... nama/keterangan"
        sa.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                adapter.clear()
                // Trimming characters up to ' ' strips spaces and control characters, so a query
                // made only of whitespace restores the full list.
                val str = newText.trim { it <= ' ' }
                if (str == "") {
                    all = true
                    // The full list comes back from the operators already in memory, with no new
                    // parse of preferences.
                    adapter.addAll(operators)
                } else {
                    all = false
                    filter(str)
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
        // The rp item opens the add dialog. Other items go on to the default handling.
        if (item.itemId == R.id.rp) {
            tambah()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A row matches when the query appears in nama or keterangan, ignoring case under the default
     * locale. For example, "ab" matches a nama of "Abdi". An empty result leaves the adapter
     * empty.
     */
    private fun filter(text: String) {
        //new array list that will hold the filtered data
        cariData = ArrayList<DataOperator>()

        //looping through existing elements
        for (s in operators) {
            //if the existing elements contains the search input
            if (s.nama.lowercase(Locale.getDefault()).contains(text.lowercase(Locale.getDefault())) || s.keterangan.lowercase(Locale.getDefault())
                    .contains(text.lowercase(Locale.getDefault()))
            ) {
                //adding the element to filtered list
                cariData!!.add(s)
            }
        }
        // onQueryTextChange has already cleared the adapter, so only the matches are shown.
        adapter.addAll(cariData)
    }
}
