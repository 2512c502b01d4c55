/*
 * Shows a searchable list of the font files in the "fonts" folder and hands a picked font on.
 * onCreate sets the list layout and tells FontExtractor which print screen the pick belongs to and
 * which folder to read, then calls listener(). Each search keystroke goes to FontExtractor.cari.
 * Back and the up arrow both just finish the screen.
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

import com.talralio.strukpom.util.FontExtractor;

import java.util.Objects;

/**
 * Lists the font files of the "fonts" folder through FontExtractor. The extra "a" ("2", "3", "5"
 * or "11") names the print screen that a picked font goes to; FontExtractor then closes this
 * screen.
 */
public class FontActivity extends AppCompatActivity {

    /**
     * Built in onCreate and used by the search box, so the menu relies on onCreate having run
     * first.
     */
    FontExtractor fe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        // A plain list layout: FontExtractor needs only its RecyclerView rcv.
        setContentView(R.layout.activity_bbm);

        Objects.requireNonNull(getSupportActionBar()).setBackgroundDrawable(new ColorDrawable(0));
        Objects.requireNonNull(getSupportActionBar()).setElevation(0);
        Objects.requireNonNull(getSupportActionBar()).setTitle("Font");
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        fe = new FontExtractor(this, this);
        // Without the extra, null is passed on as the print screen.
        fe.setActivity(getIntent().getStringExtra("a"));
        fe.setDir("fonts");
        fe.listener();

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

        // The search item and its SearchView come from menu_cari.
        SearchView searchView = (SearchView) menu.findItem(R.id.caris).getActionView();
        Objects.requireNonNull(searchView).setQueryHint("Cari...");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // already happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on every change, including when the box is emptied.
                fe.cari(newText);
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
        return super.onOptionsItemSelected(item);
    }
}
