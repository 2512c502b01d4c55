/*
 * Shows a list of saved receipt formats, lets the user pick one to load into a print screen, and
 * lets the user delete formats. The "a" intent extra, kept in fn, picks one of three JSON arrays
 * in SharedPrefManager: "5", "7" or "10". loadFormat reads that array's "nama" names into
 * menuItems, which feed FormatAdapter. Tapping a row opens showItemOptions, which either pushes
 * that entry's "data" array into the matching print activity's static fields and closes, or
 * removes the entry, saves the array back and rebuilds the list.
 */
package com.talralio.strukpom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talralio.strukpom.adapter.ArrayAdapterWithIcon;
import com.talralio.strukpom.adapter.FormatAdapter;
import com.talralio.strukpom.util.SharedPrefManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormatActivity extends AppCompatActivity{

    /**
     * Holds the banner; initV sets it, so initV must run before the post call that reads it in
     * onCreate.
     */
    private FrameLayout adContainerView;
    SharedPrefManager sharedPrefManager;
    RecyclerView rcv;
    /**
     * Replaced with a new instance after every delete, so the search listener always reads this
     * field at call time.
     */
    FormatAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_struk);
        // Repeated requireNonNull calls throw at once if the theme supplies no action bar, rather
        // than failing later.
        Objects.requireNonNull(getSupportActionBar()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Objects.requireNonNull(getSupportActionBar()).setElevation(0f);
        Objects.requireNonNull(getSupportActionBar()).setTitle("Format");
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setCancelable(false);
        builder.setMessage("Loading...");
        // The dialog is stored in the public loading field; nothing in this class shows it.
        loading = builder.create();
        initV();
        // Must be set before any row tap, since showItemOptions builds both of its dialogs from
        // con.
        con = this;
        sharedPrefManager = new SharedPrefManager(FormatActivity.this);
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {
            }
        });
        // Posting defers loadBanner until the container has been laid out and attached.
        adContainerView.post(this::loadBanner);
        // Throws if the intent has no extras or no "a" string, so callers must always pass "a".
        fn = getIntent().getExtras().getString("a");
        if (fn.equals("5")){
            Objects.requireNonNull(getSupportActionBar()).setSubtitle("Custom + Font");
        }
        else if (fn.equals("7")){
            Objects.requireNonNull(getSupportActionBar()).setSubtitle("Custom");
        }
        else {
            Objects.requireNonNull(getSupportActionBar()).setSubtitle("Custom + Barcode");
        }
        // Must run after sharedPrefManager exists and before the adapter is built, because the
        // adapter takes menuItems.
        loadFormat();
        rcv = findViewById(R.id.rcv);
        rcv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new FormatAdapter(menuItems, this::showItemOptions);
        rcv.setAdapter(adapter);

        // Back simply closes the screen, so no format is applied.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                FormatActivity.this.finish();
            }
        };
        this.getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Format names shown in the list, one per stored JSON object. A value of fn other than "5",
     * "7" or "10" leaves this null.
     */
    String[] menuItems;
    /**
     * Format key taken from the intent; it selects the SharedPrefManager array and the print
     * activity.
     */
    String fn;
    Context con;
    public AlertDialog loading;

    /**
     * Builds a banner sized to a 360 dp wide adaptive slot for the current orientation and puts it
     * in the container.
     */
    private void loadBanner() {
        AdView adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, 360);
        // Set the adaptive ad size on the ad view.
        adView.setAdSize(adSize);
        // Clears the container first so that repeated calls never stack banners.
        adContainerView.removeAllViews();
        adContainerView.addView(adView);
        // The request is built but the ad is not loaded.
        AdRequest adRequest = new AdRequest.Builder().build();
    }

    /**
     * Rebuilds menuItems from the stored JSON array for fn, one name per element in stored order.
     * Example: the array [{"nama":"A"},{"nama":"B"}] gives {"A","B"}.
     */
    void loadFormat(){
        try {
            // The cases differ only in which stored array they read.
            switch (fn) {
                case "5":
                    JSONArray jArr = new JSONArray(sharedPrefManager.getSpDbc1());
                    menuItems = new String[jArr.length()];
                    for (int i = 0; i < jArr.length(); i++) {
                        // If an element lacks "nama" the exception is swallowed, and every slot
                        // from that index on stays null.
                        JSONObject jso = jArr.getJSONObject(i);
                        menuItems[i] = jso.getString("nama");
                    }
                    break;
                case "7":
                    JSONArray jArr2 = new JSONArray(sharedPrefManager.getSpDbc2());
                    menuItems = new String[jArr2.length()];
                    for (int i = 0; i < jArr2.length(); i++) {
                        JSONObject jso = jArr2.getJSONObject(i);
                        menuItems[i] = jso.getString("nama");
                    }
                    break;
                case "10":
                    JSONArray jArr3 = new JSONArray(sharedPrefManager.getSpDbc3());
                    menuItems = new String[jArr3.length()];
                    for (int i = 0; i < jArr3.length(); i++) {
                        JSONObject jso = jArr3.getJSONObject(i);
                        menuItems[i] = jso.getString("nama");
                    }
                    break;
            }
        }
        catch (JSONException ignored){

        }

    }

    /**
     * Runs when a row is tapped. pos is the index the adapter reports, and it is used directly as
     * the index into the stored JSON array.
     */
    void showItemOptions(int pos) {
        // Copied for use inside the nested delete lambda.
        int a = pos;
        String[] options = {"Pilih", "Hapus"};
        Integer[] icons = {R.drawable.ic_check, R.drawable.ic_sampah};
        ArrayAdapterWithIcon iconAdapter = new ArrayAdapterWithIcon(con, options, icons);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(con);
        builder.setAdapter(iconAdapter, (dialog, which) -> {
            // Index 0 is "Pilih" (choose); index 1, "Hapus", takes the else branch.
            if (which == 0) {
                try {
                    switch (fn) {
                        case "5":
                                JSONArray jArr = new JSONArray(sharedPrefManager.getSpDbc1());
                                JSONObject jso = jArr.getJSONObject(pos);
                                // The static json field, static adapter and loadData of the print
                                // activity are used directly, so that activity must have set its
                                // adapter up first.
                                Print5Activity.json = jso.getJSONArray("data").toString();
                                Print5Activity.adapter.clear();
                                Print5Activity.loadData();
                            break;
                        case "7":
                                JSONArray jArr2 = new JSONArray(sharedPrefManager.getSpDbc2());
                                JSONObject jso2 = jArr2.getJSONObject(pos);
                                Print7Activity.json = jso2.getJSONArray("data").toString();
                                Print7Activity.adapter.clear();
                                Print7Activity.loadData();
                            break;
                        case "10":
                                JSONArray jArr3 = new JSONArray(sharedPrefManager.getSpDbc3());
                                JSONObject jso3 = jArr3.getJSONObject(pos);
                                Print10Activity.json = jso3.getJSONArray("data").toString();
                                Print10Activity.adapter.clear();
                                Print10Activity.loadData();
                            break;
                    }
                    // Only reached if every JSON step succeeded; on a parse failure the screen
                    // stays open.
                    finish();
                }catch (JSONException ignored){

                }
            } else {
                // Asks for confirmation; "Tidak" just dismisses the dialog and leaves the data
                // unchanged.
                MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(con).setTitle("Hapus").setMessage("Yakin ?").setCancelable(false).setPositiveButton("Ya",(dialog1, which1) -> {
                    try {
                        switch (fn) {
                            case "5":
                                JSONArray jArr = new JSONArray(sharedPrefManager.getSpDbc1());
                                // Removes by position. Example: deleting index 1 from a
                                // three-element array saves two elements, the old index 2 moving
                                // to index 1.
                                jArr.remove(a);
                                // Writes under the key whose getter matches this case, so the next
                                // read sees the shortened array.
                                sharedPrefManager.saveSPString("spDbc1", jArr.toString());
                                break;
                            case "7":
                                JSONArray jArr2 = new JSONArray(sharedPrefManager.getSpDbc2());
                                jArr2.remove(a);
                                sharedPrefManager.saveSPString("spDbc2", jArr2.toString());
                                break;
                            case "10":
                                JSONArray jArr3 = new JSONArray(sharedPrefManager.getSpDbc3());
                                jArr3.remove(a);
                                sharedPrefManager.saveSPString("spDbc3", jArr3.toString());
                                break;
                        }
                        // Re-reads from storage so that menuItems matches the saved array before
                        // the new adapter is built.
                        loadFormat();
                        adapter.klear();
                        // A fresh adapter over the new array replaces the old one, wired to the
                        // same tap callback.
                        adapter = new FormatAdapter(menuItems, this::showItemOptions);
                        rcv.setAdapter(adapter);
                    }catch (JSONException ignored){

                    }
                }).setNegativeButton("Tidak",null);
                alert.show();
            }
        });
        builder.show();
    }

    void initV(){
        adContainerView = findViewById(R.id.ad_view_container);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu that contains the search item used in onPrepareOptionsMenu.
        getMenuInflater().inflate(R.menu.menu_cari, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, so the query listener is attached again every time.
        MenuItem mi = menu.findItem(R.id.caris);
        SearchView searchView = (SearchView)mi.getActionView();
        Objects.requireNonNull(searchView).setQueryHint("Cari...");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false on submit leaves the SearchView's default handling in place.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String s) {
                // filter recycler view as the query changes
                adapter.filter(s);
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The action bar's up arrow, enabled in onCreate, closes the screen like back.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
