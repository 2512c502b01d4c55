/*
 * Shows the saved receipt images in a searchable grid. onCreate creates a FileExtractor for the
 * "strukpom" folder, stores it both in the private field and in the static FE, and calls
 * listener(). The menu passes search text and the column items on to it. The static reference lets
 * another screen reach the live grid, and onDestroy clears it only while it still points at this
 * screen's extractor.
 */
package com.talralio.strukpom;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.talralio.strukpom.util.FileExtractor;

import java.util.Objects;

/**
 * Archive of the receipt images saved under the "strukpom" folder, shown by FileExtractor in a
 * grid. The menu searches by file name and sets the number of columns.
 */
public class GaleriActivity extends AppCompatActivity {

    /**
     * PrintActivity reloads the grid through this after saving an image it was opened with.
     */
    static FileExtractor FE;

    /**
     * Keeps this screen's own extractor so onDestroy can tell whether FE still belongs to it.
     */
    private FileExtractor fe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_galeri);

        Objects.requireNonNull(getSupportActionBar()).setBackgroundDrawable(new ColorDrawable(0));
        Objects.requireNonNull(getSupportActionBar()).setElevation(0);
        Objects.requireNonNull(getSupportActionBar()).setTitle("Arsip");
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        FE = fe = new FileExtractor(this, this);
        FE.setDir("strukpom");
        FE.listener();

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cari, menu);
        // Items 1 to 3 set that many columns.
        for (int i = 1; i <= 3; i++) {
            // The item id is i itself, which onOptionsItemSelected reads back as the column count.
            menu.add(Menu.NONE, i, Menu.NONE, i + " Kolom");
        }

        SearchView searchView = (SearchView) menu.findItem(R.id.caris).getActionView();
        Objects.requireNonNull(searchView).setQueryHint("Cari...");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                FE.cari(newText);
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() >= 1 && item.getItemId() <= 3) {
            // The item id is the column count, so "2 Kolom" has id 2 and calls ganti(2).
            FE.ganti(item.getItemId());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // A newer GaleriActivity may already have replaced FE, and clearing it then would cut that
        // screen off, so FE is dropped only while it is this screen's own extractor.
        if (FE == fe) {
            FE = null;
        }
        super.onDestroy();
    }
}
