/*
 * Lets the user keep a list of entries with nama, harga and subsidi fields, stored as one JSON
 * array string in shared preferences. The user can browse, search, add, edit, delete or pick an
 * entry. Every change reads the stored array, modifies it, writes it back under "spBbm", then
 * clears the adapter and calls loadData. loadData re-parses the same string with Gson into
 * produkList, so a list position always equals the JSON array index. Searching shows a filtered
 * copy, and a tap is mapped back to the full-list index before goAt offers pick, edit or delete.
 * Picks and changes reach MainActivity through its static posisi and setBbm.
 */
package com.talralio.strukpom;

import android.content.Context;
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

public class ProdukActivity extends AppCompatActivity {

    /**
     * Mirrors the stored array in order after each loadData, so an index here is also the index in
     * the JSON array that edit and delete change.
     */
    private List<DataProduk> produkList = new ArrayList<>();
    private ProdukAdapter adapter;
    /**
     * Rows shown while a search is active. Built only by filter, and read in onClick only when all
     * is false, which is set just before filter runs.
     */
    private List<DataProduk> cariData;
    private FrameLayout adContainerView;
    Context context;
    /**
     * Index in produkList of the last tapped row, after mapping out of any active filter.
     */
    int key;
    SharedPrefManager sharedPrefManager;
    /**
     * True while the adapter shows produkList unfiltered; decides whether a tapped position must
     * be mapped through cariData.
     */
    boolean all = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);

        setContentView(R.layout.activity_bbm);

        // Color 0 is fully transparent, so together with elevation 0 the action bar shows no
        // background or shadow.
        Objects.requireNonNull(getSupportActionBar()).setBackgroundDrawable(new ColorDrawable(0));
        Objects.requireNonNull(getSupportActionBar()).setElevation(0);
        Objects.requireNonNull(getSupportActionBar()).setTitle("BBM");
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        adContainerView = findViewById(R.id.ad_view_container);

        context = this;
        MobileAds.initialize(this, initializationStatus -> {});
        // Posting runs loadBanner later on the UI thread, after onCreate has returned, rather than
        // inside it.
        adContainerView.post(this::loadBanner);

        sharedPrefManager = new SharedPrefManager(this);

        adapter = new ProdukAdapter(this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        RecyclerView rcv = findViewById(R.id.rcv);
        rcv.setLayoutManager(mLayoutManager);
        rcv.setItemAnimator(new DefaultItemAnimator());
        rcv.setAdapter(adapter);

        rcv.addOnItemTouchListener(new RecyclerTouchListener(this,
                rcv, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int posisi) {
                // while filtering, map the clicked row back to its index in the full list
                if (all){
                    key = posisi;
                }else {
                    // For entries Alpha, Beta and Gamma with query "ga", cariData is [Gamma];
                    // tapping row 0 gives indexOf 2, the entry's position in the full list and in
                    // the stored array.
                    key = produkList.indexOf(cariData.get(posisi));
                }
                goAt(key);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        // A stored value of exactly "[]" is skipped, leaving the list empty.
        if(!sharedPrefManager.getSpBbm().equals("[]")){
            loadData();
        }

        // Back closes the screen, the same as the home button.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }

    private void loadBanner() {
        AdView adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // Adaptive anchored banner 360 dp wide for the current orientation; any earlier view in
        // the container is removed before this one is added.
        adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, 360));
        adContainerView.removeAllViews();
        adContainerView.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
    }

    void tambah(){
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_bbm,  null);
        TextInputEditText nama = v.findViewById(R.id.nama);
        TextInputEditText harga = v.findViewById(R.id.harga);
        TextInputEditText subsidi = v.findViewById(R.id.subsidi);

        MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(context)
                .setTitle("Tambah BBM")
                .setView(v)
                .setPositiveButton("Simpan", (dialog, which) -> {
                    String mn = nama.getText().toString().trim();
                    String hrg = harga.getText().toString().trim();
                    String s = subsidi.getText().toString().trim();
                    // A blank subsidi is stored as "0". nama and harga are required, and if either
                    // is blank only a toast is shown and nothing is saved.
                    if (s.isEmpty()){
                        s = "0";
                    }
                    if (mn.isEmpty() || hrg.isEmpty()){
                        Toast.makeText(getApplicationContext(), "Jangan kosong...", Toast.LENGTH_SHORT).show();
                    }else {
                        // Any JSONException here drops the save silently, with no toast.
                        try {
                            // Reads the current stored array and appends the new object, so after
                            // the reload it is the last entry. All three values are stored as
                            // strings.
                            JSONArray jsArray = new JSONArray(sharedPrefManager.getSpBbm());
                            JSONObject jso = new JSONObject();
                            jso.put("nama", mn);
                            jso.put("harga", hrg);
                            jso.put("subsidi", s);
                            jsArray.put(jso);

                            sharedPrefManager.saveSPString("spBbm", jsArray.toString());
                            // Clearing first keeps loadData's addAll from duplicating the rows
                            // already shown.
                            adapter.clear();
                            loadData();

                            // MainActivity.setBbm is called after each stored change, as it also
                            // is in edit and delete.
                            MainActivity.setBbm();
                        } catch (JSONException ignored) {
                        }
                    }
                })
                .setNegativeButton("Batal", null);
        alert.show();
    }

    void edit(int a){
        try {
            // The prefill parse and the save parse are separate, so Simpan writes into whatever
            // array is stored at that moment, at the same index a. A missing key or an
            // out-of-range a throws JSONException, and then no dialog appears.
            JSONArray jsArray = new JSONArray(sharedPrefManager.getSpBbm());
            JSONObject json = jsArray.getJSONObject(a);
            View v = LayoutInflater.from(context).inflate(R.layout.dialog_bbm,  null);
            TextInputEditText nama = v.findViewById(R.id.nama);
            TextInputEditText harga = v.findViewById(R.id.harga);
            TextInputEditText subsidi = v.findViewById(R.id.subsidi);
            nama.setText(json.getString("nama"));
            harga.setText(json.getString("harga"));
            subsidi.setText(json.getString("subsidi"));

            MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(context)
                    .setTitle("Edit BBM")
                    .setView(v)
                    .setPositiveButton("Simpan", (dialog, which) -> {
                        String mn = nama.getText().toString().trim();
                        String hrg = harga.getText().toString().trim();
                        String s = subsidi.getText().toString().trim();
                        if (s.isEmpty()){
                            s = "0";
                        }
                        if (mn.isEmpty() || hrg.isEmpty()){
                            Toast.makeText(getApplicationContext(), "Jangan kosong...", Toast.LENGTH_SHORT).show();
                        }else {
                            try {
                                JSONArray jsArray1 = new JSONArray(sharedPrefManager.getSpBbm());
                                // Only these three fields are overwritten; any other keys in the
                                // object are kept.
                                jsArray1.getJSONObject(a).put("nama", mn);
                                jsArray1.getJSONObject(a).put("harga", hrg);
                                jsArray1.getJSONObject(a).put("subsidi", s);
                                sharedPrefManager.saveSPString("spBbm", jsArray1.toString());

                                adapter.clear();
                                loadData();

                                MainActivity.setBbm();
                            } catch (JSONException ignored) {
                            }
                        }
                    })
                    .setNegativeButton("Batal", null);
            alert.show();
        } catch (JSONException ignored) {
        }
    }

    private void goAt(int posisi) {
        // The chosen option's position picks the action: 0 picks the entry, 1 edits it, and
        // anything else deletes it after confirmation.
        String[] pilihan = new String[]{"Pilih", "Edit", "Hapus"};
        Integer[] icon = new Integer[]{R.drawable.ic_check, R.drawable.ic_edit, R.drawable.ic_sampah};
        ArrayAdapterWithIcon iconAdapter = new ArrayAdapterWithIcon(context, pilihan, icon);

        MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(context);
        alert.setAdapter(iconAdapter,
                (dialog, which) -> {
                    if (which == 0) {
                        // Hands the full-list index to MainActivity through its static posisi,
                        // then closes this screen.
                        MainActivity.posisi = posisi;
                        MainActivity.setBbm();
                        finish();
                    } else if (which == 1) {
                        edit(posisi);
                    } else {
                        MaterialAlertDialogBuilder alert2 = new MaterialAlertDialogBuilder(context);
                        alert2.setTitle("Hapus")
                                .setMessage("Yakin ?")
                                .setCancelable(false)
                                .setPositiveButton("Ya", (dialog1, which1) -> {
                                    try {
                                        JSONArray jsArray = new JSONArray(sharedPrefManager.getSpBbm());
                                        // Removing shifts later entries down by one, and reloading
                                        // right after keeps produkList indices matching.
                                        // MainActivity.posisi is then reset to 0 instead of being
                                        // left on a shifted or removed index.
                                        jsArray.remove(posisi);
                                        sharedPrefManager.saveSPString("spBbm", jsArray.toString());

                                        adapter.clear();
                                        loadData();

                                        MainActivity.posisi = 0;
                                        MainActivity.setBbm();
                                    } catch (JSONException ignored) {
                                    }
                                })
                                .setNegativeButton("Tidak", null)
                                .show();
                    }
                });
        alert.show();
    }


    void loadData() {
        // Resets to the unfiltered state, because the adapter receives the whole list; callers
        // clear the adapter first.
        all = true;
        Type type = new TypeToken<List<DataProduk>>() {
        }.getType();
        produkList = new Gson().fromJson(sharedPrefManager.getSpBbm(), type);
        adapter.addAll(produkList);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both menus are inflated into the same menu: caris holds the SearchView and rp opens
        // tambah.
        getMenuInflater().inflate(R.menu.menu_cari, menu);
        getMenuInflater().inflate(R.menu.menu_rp, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem searchViewItem = menu.findItem(R.id.caris);
        SearchView searchViewAndroidActionBar = (SearchView) searchViewItem.getActionView();

        Objects.requireNonNull(searchViewAndroidActionBar).setQueryHint("Cari...");
        // The listener is set again each time the menu is prepared. Only text changes act; submit
        // returns false and does nothing.
        searchViewAndroidActionBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.clear();
                // A query of only spaces trims to empty and brings back the full list.
                newText = newText.trim();
                if (newText.isEmpty()){
                   all = true;
                   adapter.addAll(produkList);
                }else {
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
        if(item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        // After opening the add dialog, rp still falls through to the superclass call.
        if(item.getItemId()==R.id.rp){
            tambah();
        }
        return super.onOptionsItemSelected(item);
    }

    private void filter(String text){
        cariData = new ArrayList<>();
        for (DataProduk s : produkList) {
            // Case-insensitive substring match on the name, keeping produkList order. With Alpha,
            // Beta and Gamma, query "A" keeps all three and "et" keeps only Beta.
            if (s.getNama().toLowerCase().contains(text.toLowerCase())) {
                cariData.add(s);
            }
        }
        adapter.addAll(cariData);
    }
}
