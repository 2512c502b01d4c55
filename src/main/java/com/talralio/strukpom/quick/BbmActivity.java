/*
 * Manages a list of BBM entries, each with nama, harga and subsidi, stored as one JSON array
 * string in shared preferences. Each add, edit or delete parses the stored string, changes it,
 * saves it back, then clears the adapter and reloads through loadData. A search box filters the
 * loaded list by name. The all flag records whether the adapter shows the full list or filtered
 * results, so a tapped row can be mapped back to its position in the stored array. Tapping a row
 * opens an Edit/Hapus menu, and a banner ad is placed once the container has been laid out.
 */
package com.talralio.strukpom.quick;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talralio.strukpom.R;
import com.talralio.strukpom.adapter.ArrayAdapterWithIcon;
import com.talralio.strukpom.adapter.ProdukAdapter;
import com.talralio.strukpom.model.DataProduk;
import com.talralio.strukpom.util.RecyclerTouchListener;
import com.talralio.strukpom.util.SharedPrefManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BbmActivity extends AppCompatActivity {
    /**
     * Decoded from the same string that the edit and delete code parses, so an index into this
     * list is also an index into the stored JSON array.
     */
    private List<DataProduk> produkList = new ArrayList<>();
    private ProdukAdapter adapter;
    SharedPrefManager sharedPrefManager;
    /**
     * Position in the stored JSON array of the last tapped entry, passed to goAt.
     */
    int key;
    Context con;
    /**
     * Filtered subset built by filter(). It is read only while all is false and stays null until
     * the first non-empty search.
     */
    private List<DataProduk> cariData;

    /**
     * True when adapter rows line up one-to-one with produkList, false while search results are
     * shown.
     */
    boolean all = true;

    private FrameLayout adContainerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_bbm);
        Objects.requireNonNull(getSupportActionBar()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Objects.requireNonNull(getSupportActionBar()).setElevation(0);
        Objects.requireNonNull(getSupportActionBar()).setTitle("BBM");
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        adContainerView = findViewById(R.id.ad_view_container);

        con = this;
        MobileAds.initialize(this, initializationStatus -> {});

        // Posted so the banner is built after the container is laid out; the ad size comes from a
        // fixed width of 360.
        adContainerView.post(this::loadBanner);

        sharedPrefManager = new SharedPrefManager(this);

        adapter = new ProdukAdapter(this);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        final RecyclerView rcv = findViewById(R.id.rcv);
        rcv.setLayoutManager(layoutManager);
        rcv.setItemAnimator(new DefaultItemAnimator());
        rcv.setAdapter(adapter);
        rcv.addOnItemTouchListener(new RecyclerTouchListener(this, rcv, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // In filtered mode the adapter position indexes cariData, so the entry is looked
                // up in produkList. cariData holds the same objects, so indexOf returns the first
                // match. For example, if a search leaves the entries at stored indexes 3 and 7,
                // tapping row 1 gives key 7.
                if (all) {
                    key = position;
                } else {
                    key = produkList.indexOf(cariData.get(position));
                }
                goAt(key);
            }

            @Override
            public void onLongClick(View view, int position) {}
        }));

        // Decoding is skipped only when the stored string is exactly "[]", which leaves the list
        // empty.
        if (!sharedPrefManager.getSpBbm().equals("[]")) {
            loadData();
        }

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });

    }
    private void loadBanner() {
        // Create a new ad view.
        AdView adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, 360));

        // Replace ad container with new ad view.
        adContainerView.removeAllViews();
        adContainerView.addView(adView);

        new AdRequest.Builder().build();
    }

    void tambah() {
        View tam = LayoutInflater.from(con).inflate(R.layout.dialog_bbm, null);
        final TextInputEditText nama = tam.findViewById(R.id.nama);
        final TextInputEditText harga = tam.findViewById(R.id.harga);
        final TextInputEditText subsidi = tam.findViewById(R.id.subsidi);
        new MaterialAlertDialogBuilder(con).setTitle("Tambah BBM").setView(tam).setPositiveButton("Simpan", (dialog, which) -> {
            String namas = nama.getText().toString().trim();
            String hargas = harga.getText().toString().trim();
            String subsidis = subsidi.getText().toString().trim();
            // A blank subsidy is saved as "0". A blank name or price rejects the whole entry with
            // a toast instead.
            if(subsidis.isEmpty()) {
                subsidis = "0";
            }
            if (!namas.isEmpty() && !hargas.isEmpty()) {
                try {
                    // Parses the persisted string rather than using produkList, so the new object
                    // is appended to the stored array, with all values kept as strings.
                    JSONArray array = new JSONArray(sharedPrefManager.getSpBbm());
                    JSONObject object = new JSONObject();
                    object.put("nama", namas);
                    object.put("harga", hargas);
                    object.put("subsidi", subsidis);
                    array.put(object);
                    sharedPrefManager.saveSPString("spBbm", array.toString());
                    // The adapter is cleared first because loadData only adds rows; without this,
                    // every entry would appear twice.
                    adapter.clear();
                    loadData();
                } catch (JSONException ne) {
                }
            } else {
                Toast.makeText(getApplicationContext(), "Jangan kosong...", Toast.LENGTH_SHORT).show();
            }
        }).setNegativeButton("Batal", null).show();
    }

    void edit(final int posisi) {
        try {
            // posisi must be a valid index into the stored array. An out-of-range index throws
            // JSONException here, and the method ends without showing a dialog.
            JSONObject baca = new JSONArray(sharedPrefManager.getSpBbm()).getJSONObject(posisi);
            View tam = LayoutInflater.from(con).inflate(R.layout.dialog_bbm, null);
            final TextInputEditText nama = tam.findViewById(R.id.nama);
            final TextInputEditText harga = tam.findViewById(R.id.harga);
            final TextInputEditText subsidi = tam.findViewById(R.id.subsidi);
            nama.setText(baca.getString("nama"));
            harga.setText(baca.getString("harga"));
            subsidi.setText(baca.getString("subsidi"));

            new MaterialAlertDialogBuilder(con).setTitle("Edit BBM").setView(tam).setPositiveButton("Simpan", (dialog, which) -> {
                String namas = nama.getText().toString().trim();
                String hargas = harga.getText().toString().trim();
                String subsidis = subsidi.getText().toString().trim();
                if (subsidis.isEmpty()) {
                    subsidis = "0";
                }
                if (!namas.isEmpty() && !hargas.isEmpty()) {
                    try {
                        JSONArray array = new JSONArray(sharedPrefManager.getSpBbm());
                        // Updates the object at posisi in place, so the entry keeps its position
                        // in the list.
                        array.getJSONObject(posisi).put("nama", namas);
                        array.getJSONObject(posisi).put("harga", hargas);
                        array.getJSONObject(posisi).put("subsidi", subsidis);
                        sharedPrefManager.saveSPString("spBbm", array.toString());
                        adapter.clear();
                        loadData();
                    } catch (JSONException ne) {
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Jangan kosong...", Toast.LENGTH_SHORT).show();
                }
            }).setNegativeButton("Batal", null).show();
        } catch (JSONException e) {
        }
    }

    private void goAt(final int posisi) {
        final String[] items = {"Edit", "Hapus"};
        final Integer[] icons = {R.drawable.ic_edit, R.drawable.ic_sampah};
        ArrayAdapterWithIcon iconAdapter = new ArrayAdapterWithIcon(con, items, icons);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(con);
        builder.setAdapter(iconAdapter, (dialog, item) -> {
            if (item == 0) {
                edit(posisi);
            } else {
                new MaterialAlertDialogBuilder(con).setTitle("Hapus").setMessage("Yakin ?").setCancelable(false).setPositiveButton("Ya", (dialog1, which) -> {
                    try {
                        JSONArray array = new JSONArray(sharedPrefManager.getSpBbm());
                        // JSONArray.remove shifts later entries down by one; the reload that
                        // follows renumbers the rows to match, so later taps still map correctly.
                        array.remove(posisi);
                        sharedPrefManager.saveSPString("spBbm", array.toString());
                        adapter.clear();
                        loadData();
                    } catch (JSONException ne) {
                    }
                }).setNegativeButton("Tidak", null).show();
            }
        });
        builder.show();
    }

    void loadData() {
        // Marks the adapter as showing the full list, since it is refilled with produkList below,
        // even if text is still in the search box.
        all = true;
        Type type = new TypeToken<List<DataProduk>>() {
        }.getType();
        // Replaces produkList with a new list decoded from the stored string through the
        // DataProduk list type.
        produkList = new Gson().fromJson(sharedPrefManager.getSpBbm(), type);
        adapter.addAll(produkList);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cari, menu);
        getMenuInflater().inflate(R.menu.menu_rp, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final SearchView searchView = (SearchView) menu.findItem(R.id.caris).getActionView();
        Objects.requireNonNull(searchView).setQueryHint("Cari...");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to SearchView; filtering happens on every
                // text change instead.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each text change rebuilds the adapter. An empty query restores the full list and
                // full-list mode, and anything else shows filter results in filtered mode.
                adapter.clear();
                newText = newText.trim();
                if (newText.isEmpty()) {
                    all = true;
                    adapter.addAll(produkList);
                } else {
                    all = false;
                    filter(newText);
                }
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // The rp menu item opens the add dialog, then the call still goes on to the superclass.
        if (item.getItemId() == R.id.rp) {
            tambah();
        }
        return super.onOptionsItemSelected(item);
    }

    private void filter(final String text) {
        cariData = new ArrayList<>();
        for (DataProduk p : produkList) {
            // Case-insensitive substring match on the name, so "sol" matches "Solar" because both
            // sides are lowercased before comparing.
            if (p.getNama().toLowerCase().contains(text.toLowerCase())) {
                cariData.add(p);
            }
        }
        adapter.addAll(cariData);
    }
}
