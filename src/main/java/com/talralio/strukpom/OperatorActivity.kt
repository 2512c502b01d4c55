/*
 * Keeps a user-edited list of operators, each a name and a note, as a JSON array string in
 * SharedPrefManager's spOpr. loadData parses that string with Gson into operators and fills the
 * adapter. Adding, editing and deleting each rewrite the JSON with org.json, save it, clear the
 * adapter and call loadData again, so operators mirrors spOpr index for index. The search box
 * fills cariData and clears all, and a row click maps its position back to an index in operators
 * and opens the goAt menu with it.
 */
package com.talralio.strukpom

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talralio.strukpom.adapter.ArrayAdapterWithIcon
import com.talralio.strukpom.adapter.OperatorAdapter
import com.talralio.strukpom.model.DataOperator
import com.talralio.strukpom.util.RecyclerTouchListener
import com.talralio.strukpom.util.SharedPrefManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The operator list of quick.OpActivity, opened from MainActivity's operator field: "Pilih" puts
 * the operator's name into MainActivity.tOperator and closes the list.
 */
class OperatorActivity : AppCompatActivity() {
    /**
     * Parsed from spOpr in loadData; its indices are the positions of the same entries in the
     * saved JSON array.
     */
    private var operators: List<DataOperator> = ArrayList()
    /**
     * Matches of the last non-empty search, read only while all is false.
     */
    private var cariData: ArrayList<DataOperator>? = null

    private lateinit var adapter: OperatorAdapter
    lateinit var sharedPrefManager: SharedPrefManager
    /**
     * Index in operators, and so in spOpr, of the last clicked row.
     */
    var key = 0
    /**
     * True when the adapter shows all of operators, false when it shows cariData.
     */
    var all = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_bbm)

        supportActionBar?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        supportActionBar?.elevation = 0f
        supportActionBar?.title = "Operator"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        sharedPrefManager = SharedPrefManager(this)

        adapter = OperatorAdapter(this)
        val rcv: RecyclerView = findViewById(R.id.rcv)
        rcv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rcv.itemAnimator = DefaultItemAnimator()
        rcv.adapter = adapter

        rcv.addOnItemTouchListener(RecyclerTouchListener(this, rcv, object : RecyclerTouchListener.ClickListener {
            override fun onClick(view: View, position: Int) {
                // While filtering, the position belongs to cariData and is mapped back to its
                // index in operators, which is also its index in spOpr.
                key = if (all) position else operators.indexOf(cariData!![position])
                goAt(key)
            }

            override fun onLongClick(view: View, position: Int) {}
        }))
        // With "[]" there is nothing to show, so the parse is skipped and the list stays empty.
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

    /**
     * Appends a new operator from the dialog; on save a blank name is refused with a toast, while
     * the note may be empty.
     */
    fun tambah() {
        val viewEdit = LayoutInflater.from(this).inflate(R.layout.dialog_operator, null)
        val nama = viewEdit.findViewById<TextInputEditText>(R.id.nama)
        val keterangan = viewEdit.findViewById<TextInputEditText>(R.id.keterangan)

        MaterialAlertDialogBuilder(this)
            .setTitle("Tambah Operator")
            .setView(viewEdit)
            .setPositiveButton("Simpan") { _, _ ->
                val namaS = nama.text.toString().trim { it <= ' ' }
                // Trimming every char up to ' ' strips spaces and control characters from both
                // ends, so "  A1 " is saved as "A1".
                val keteranganS = keterangan.text.toString().trim { it <= ' ' }
                if (namaS == "") {
                    Toast.makeText(applicationContext, "Jangan kosong...", Toast.LENGTH_SHORT).show()
                } else {
                    try {
                        // Reads the saved string again rather than using operators, so the new
                        // object lands after the last saved entry.
                        val array = JSONArray(sharedPrefManager.spOpr)
                        val jo = JSONObject()
                        jo.put("nama", namaS)
                        jo.put("keterangan", keteranganS)
                        array.put(jo)
                        sharedPrefManager.saveSPString("spOpr", array.toString())
                        // loadData only adds to the adapter, so it is cleared first to keep rows
                        // from appearing twice.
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
     * x indexes spOpr, and the dialog opens prefilled with that entry.
     */
    fun edit(x: Int) {
        try {
            val viewEdit = LayoutInflater.from(this).inflate(R.layout.dialog_operator, null)
            val nama = viewEdit.findViewById<TextInputEditText>(R.id.nama)
            val keterangan = viewEdit.findViewById<TextInputEditText>(R.id.keterangan)

            // getString throws JSONException when a key is absent, and the outer catch then skips
            // the whole dialog.
            val arr = JSONArray(sharedPrefManager.spOpr).getJSONObject(x)
            nama.setText(arr.getString("nama"))
            keterangan.setText(arr.getString("keterangan"))
            MaterialAlertDialogBuilder(this)
                .setTitle("Edit Operator")
                .setView(viewEdit)
                .setPositiveButton("Simpan") { _, _ ->
                    val namaS = nama.text.toString().trim { it <= ' ' }
                    val keteranganS = keterangan.text.toString().trim { it <= ' ' }
                    if (namaS == "") {
                        Toast.makeText(applicationContext, "Jangan kosong...", Toast.LENGTH_SHORT).show()
                    } else {
                        try {
                            // The array is read afresh and the object at x is changed in place, so
                            // other entries keep their order and indices.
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
     * x is an index into operators and spOpr, not a position in a filtered list.
     */
    private fun goAt(x: Int) {
        // The order fixes the items handled below: 0 picks, 1 edits, anything else deletes.
        val menu = arrayOf("Pilih", "Edit", "Hapus")
        val icon = arrayOf(R.drawable.ic_check, R.drawable.ic_edit, R.drawable.ic_sampah)
        val adapterMi = ArrayAdapterWithIcon(this, menu, icon)

        MaterialAlertDialogBuilder(this)
            .setAdapter(adapterMi) { _, item ->
                if (item == 0) {
                    // Writes into MainActivity's static field and closes, returning the user there
                    // with the name filled in.
                    MainActivity.tOperator.setText(operators[x].nama)
                    finish()
                } else if (item == 1) {
                    edit(x)
                } else {
                    // Deleting asks for confirmation, and the dialog cannot be dismissed by
                    // tapping outside.
                    MaterialAlertDialogBuilder(this)
                        .setTitle("Hapus")
                        .setMessage("Yakin ?")
                        .setCancelable(false)
                        .setPositiveButton("Ya") { _, _ ->
                            try {
                                val arrayEdit = JSONArray(sharedPrefManager.spOpr)
                                // remove shifts later entries down by one: removing index 1 of
                                // three entries moves the old index 2 to 1. Reloading then
                                // rebuilds operators so its indices match again.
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
            .show()
    }

    fun loadData() {
        // Resets all because the full list is shown again, even if a search was active.
        all = true
        val getListType = object : TypeToken<List<DataOperator>>() {}.type
        // Each object's "nama" and "keterangan" fill a DataOperator, and the parsed list replaces
        // operators.
        operators = Gson().fromJson(sharedPrefManager.spOpr, getListType)
        adapter.addAll(operators)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_cari, menu)
        // menu_rp supplies the rp item that onOptionsItemSelected turns into the add dialog.
        menuInflater.inflate(R.menu.menu_rp, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The listener is set here and set again each time the menu is prepared.
        val sa = menu.findItem(R.id.caris).actionView as SearchView
        sa.queryHint = "Cari... nama/keterangan"
        sa.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Every change rebuilds the rows from scratch: a blank query shows all operators,
                // and anything else shows only the matches.
                adapter.clear()
                val str = newText.trim { it <= ' ' }
                if (str == "") {
                    all = true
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
        // After opening the add dialog, the call still goes on to super.
        if (item.itemId == R.id.rp) {
            tambah()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Case-insensitive substring match on name or note, so "shift" matches a note "Shift Pagi".
     */
    private fun filter(text: String) {
        cariData = ArrayList<DataOperator>()
        for (s in operators) {
            if (s.nama.lowercase(Locale.getDefault()).contains(text.lowercase(Locale.getDefault())) ||
                s.keterangan.lowercase(Locale.getDefault()).contains(text.lowercase(Locale.getDefault()))
            ) {
                // Matches keep the order of operators, so positions in the filtered list rise with
                // their indices in operators.
                cariData!!.add(s)
            }
        }
        adapter.addAll(cariData)
    }
}
