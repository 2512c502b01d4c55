/*
 * Builds an editable fuel receipt screen. onCreate reads the object at index 5 of the JSON array
 * stored under spSet and fills the title, subtitle, pompa, selang and footer fields from it. When
 * the intent carries a waktu extra, it normalises that timestamp and fills the sale fields from
 * the other extras. Leaving through the back button or the system back key writes those five
 * fields back into the same slot. Printing goes from the Printama printer picker to printPrintama,
 * which sends the current text of every field line by line. A rewarded ad sets the flag sudah,
 * which hides the credit text on screen and replaces the printed credit line with blank lines.
 */
package com.talralio.strukpom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.anggastudio.printama.Printama;
import com.talralio.strukpom.util.SharedPrefManager;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener only for the hapus button; the other buttons get their own anonymous
 * listeners in onCreate.
 */
public class Print9Activity extends AppCompatActivity implements View.OnClickListener {

    LinearLayout shot, cetak, handap,lhapus;
    EditText a1, a2, a3, a4, a5, a6, a7, a8;
    TextView t1, t2, p1, p2, p3, b_back,kredit;
    /**
     * These three are static, so they outlive this instance; onDestroy clears them only while they
     * still point at this activity's views.
     */
    public static EditText tPom, tAlamat, tFooter;
    EditText tDate, eTime, ePompa, eBbm, eHarga, eVolume, eTotal, eSlang;
    ImageButton b_print,b_store;
    /**
     * Holds the index 5 settings object read once in onCreate, used only to fill the first field
     * values; saving re-reads the stored array instead of writing through this object.
     */
    JSONObject jeson;
    Context con;
    Button hapus;
    /**
     * Becomes true only when the user earns the rewarded ad and stays true for this activity's
     * life: it keeps lhapus hidden on later ad loads and drops the credit line from printouts.
     */
    boolean sudah = false;
    SharedPrefManager sharedPrefManager;
    private AdView mAdView;
    private FrameLayout adContainerView;
    /**
     * Holds a loaded ad until it is dismissed, fails to show or fails to load; while null, hapus
     * only shows a connection toast.
     */
    private RewardedAd rewardedAd;
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print9);

        // Installs a VM policy with no checks enabled, replacing any VM policy already set for the
        // process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        mActivity = this;
        con = Print9Activity.this;
        sharedPrefManager = new SharedPrefManager(this);
        try {
            // This screen reads and writes only the object at index 5 of the stored array.
            JSONArray js = new JSONArray(sharedPrefManager.getSpSet());
            // Only one default object is appended, so index 5 exists afterwards only if the stored
            // array already held five entries; with fewer, getJSONObject(5) throws, the catch logs
            // it and jeson stays null.
            if (js.length() < 6) {
                js.put(new JSONObject("{\"title\":\"PERTAMINI\",\"subtitle\":\"POM MINI XXXXXX\",\"header\":\"JL. XXXXXX\\nTLP. XXXXXX\",\"pompa\":\"\",\"selang\":\"\",\"footer\":\"Gunakan BBM\\nNon Subsidi\"}"));
                sharedPrefManager.saveSPString("spSet", js.toString());
            }
            jeson = new JSONArray(sharedPrefManager.getSpSet()).getJSONObject(5);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        kredit= findViewById(R.id.kredit);
        lhapus = findViewById(R.id.lhapus);
        handap = findViewById(R.id.handap);
        hapus = findViewById(R.id.hapus);
        // Stays hidden until a rewarded ad finishes loading and the reward has not yet been
        // earned.
        lhapus.setVisibility(View.GONE);
        hapus.setOnClickListener(this);

        b_back = findViewById(R.id.back);
        b_print = findViewById(R.id.print);
        b_store = findViewById(R.id.store);
        b_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-reads the stored array so the write-back starts from the current saved state;
                // only five keys of index 5 change, and the header key keeps its stored value.
                // onBackPressed repeats this save, so both must change together.
                try {
                    JSONArray js = new JSONArray(sharedPrefManager.getSpSet());
                    js.getJSONObject(5).put("title", tPom.getText().toString());
                    js.getJSONObject(5).put("subtitle", tAlamat.getText().toString());
                    js.getJSONObject(5).put("pompa", ePompa.getText().toString());
                    js.getJSONObject(5).put("selang", eSlang.getText().toString());
                    js.getJSONObject(5).put("footer", tFooter.getText().toString());
                    sharedPrefManager.saveSPString("spSet", js.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // finish runs whether or not the save succeeded.
                finish();
            }
        });
        b_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPrinterList();
            }
        });
        b_store.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(con,DbpActivity.class);
                // Passes the extra a as the string 9 to DbpActivity.
                intent.putExtra("a","9");
                startActivity(intent);
            }
        });


        // The completion callback is empty, so the ad loads below do not wait for initialisation
        // to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        adContainerView = findViewById(R.id.ad_view_container);
        // Posting defers loadBanner until after the container's first layout pass, so getAdSize
        // can read its real width instead of zero.
        adContainerView.post(
                new Runnable() {
                    @Override
                    public void run() {
                        loadBanner();
                    }
                });
        // The load callback may show lhapus, which is already bound above, so this call must stay
        // after that lookup.
        loadRewardedAd();

        shot = findViewById(R.id.shot);
        cetak = findViewById(R.id.cetak);

        a1 = findViewById(R.id.a1);
        a2 = findViewById(R.id.a2);
        a3 = findViewById(R.id.a3);
        a4 = findViewById(R.id.a4);
        a5 = findViewById(R.id.a5);
        a6 = findViewById(R.id.a6);
        a7 = findViewById(R.id.a7);
        a8 = findViewById(R.id.a8);

        t1 = findViewById(R.id.t1);
        t2 = findViewById(R.id.t2);
        p1 = findViewById(R.id.p1);
        p2 = findViewById(R.id.p2);
        p3 = findViewById(R.id.p3);

        tPom = findViewById(R.id.pom);
        tAlamat = findViewById(R.id.alamat);
        tFooter = findViewById(R.id.footer);
        tDate = findViewById(R.id.date);
        eTime = findViewById(R.id.time);
        ePompa = findViewById(R.id.pompa);
        eBbm = findViewById(R.id.bbm);
        eHarga = findViewById(R.id.harga);
        eVolume = findViewById(R.id.volume);
        eTotal = findViewById(R.id.total);
        eSlang = findViewById(R.id.selang);

        try {
            tFooter.setText(jeson.getString("footer"));
            tPom.setText(jeson.getString("title"));
            tAlamat.setText(jeson.getString("subtitle"));
            ePompa.setText(jeson.getString("pompa"));
            eSlang.setText(jeson.getString("selang"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(getIntent().hasExtra("waktu")){
            Bundle bundle = getIntent().getExtras();
            // Drop the day name and zero-pad single-digit date and time parts
            String sWaktu = bundle.getString("waktu").replace(" 1/", " 01/");
            sWaktu = sWaktu.replace(" 2/", " 02/");
            sWaktu = sWaktu.replace(" 3/", " 03/");
            sWaktu = sWaktu.replace(" 4/", " 04/");
            sWaktu = sWaktu.replace(" 5/", " 05/");
            sWaktu = sWaktu.replace(" 6/", " 06/");
            sWaktu = sWaktu.replace(" 7/", " 07/");
            sWaktu = sWaktu.replace(" 8/", " 08/");
            sWaktu = sWaktu.replace(" 9/", " 09/");
            // Day padding matches the space in front of the day number, so it has to run while the
            // day name and its comma and space still precede it; removing the name first would
            // leave the day at the start, with no space to match.
            sWaktu = sWaktu.replace("Senin, ", "");
            sWaktu = sWaktu.replace("Selasa, ", "");
            sWaktu = sWaktu.replace("Rabu, ", "");
            sWaktu = sWaktu.replace("Kamis, ", "");
            sWaktu = sWaktu.replace("Jum'at, ", "");
            sWaktu = sWaktu.replace("Sabtu, ", "");
            sWaktu = sWaktu.replace("Minggu, ", "");
            // Month padding needs a slash on each side, so a two-digit month never matches; for
            // example 05/3/2024 becomes 05/03/2024.
            sWaktu = sWaktu.replace("/1/", "/01/");
            sWaktu = sWaktu.replace("/2/", "/02/");
            sWaktu = sWaktu.replace("/3/", "/03/");
            sWaktu = sWaktu.replace("/4/", "/04/");
            sWaktu = sWaktu.replace("/5/", "/05/");
            sWaktu = sWaktu.replace("/6/", "/06/");
            sWaktu = sWaktu.replace("/7/", "/07/");
            sWaktu = sWaktu.replace("/8/", "/08/");
            sWaktu = sWaktu.replace("/9/", "/09/");
            // Hour padding matches the space before the hour, while minute padding below needs a
            // colon on each side, so a single-digit last field with no colon after it is left
            // unpadded. Trace: Senin, 5/3/2024 7:8:9 becomes 05/03/2024 07:08:9.
            sWaktu = sWaktu.replace(" 0:", " 00:");
            sWaktu = sWaktu.replace(" 1:", " 01:");
            sWaktu = sWaktu.replace(" 2:", " 02:");
            sWaktu = sWaktu.replace(" 3:", " 03:");
            sWaktu = sWaktu.replace(" 4:", " 04:");
            sWaktu = sWaktu.replace(" 5:", " 05:");
            sWaktu = sWaktu.replace(" 6:", " 06:");
            sWaktu = sWaktu.replace(" 7:", " 07:");
            sWaktu = sWaktu.replace(" 8:", " 08:");
            sWaktu = sWaktu.replace(" 9:", " 09:");
            sWaktu = sWaktu.replace(":0:", ":00:");
            sWaktu = sWaktu.replace(":1:", ":01:");
            sWaktu = sWaktu.replace(":2:", ":02:");
            sWaktu = sWaktu.replace(":3:", ":03:");
            sWaktu = sWaktu.replace(":4:", ":04:");
            sWaktu = sWaktu.replace(":5:", ":05:");
            sWaktu = sWaktu.replace(":6:", ":06:");
            sWaktu = sWaktu.replace(":7:", ":07:");
            sWaktu = sWaktu.replace(":8:", ":08:");
            sWaktu = sWaktu.replace(":9:", ":09:");
            // After stripping, the text must be exactly "date time" separated by one space. A day
            // name not in the list stays as the first token and shifts the fields. Text with no
            // space makes dateTime[1] throw.
            String dateTime[]=sWaktu.split(" ");
            tDate.setText(dateTime[0]);
            eTime.setText(dateTime[1]);
            // In this branch pompa and selang come from getSpPompa and getSpSelang, overwriting
            // the values just loaded from slot 5.
            ePompa.setText(sharedPrefManager.getSpPompa());
            eBbm.setText(bundle.getString("jenis"));
            // Harga and beli are shown exactly as received, with only an Rp. prefix added.
            eHarga.setText("Rp."+bundle.getString("harga"));
            // Only the decimal comma is swapped for a dot, so 2,5 becomes 2.5.
            eVolume.setText(bundle.getString("liter").replace(",","."));
            eTotal.setText("Rp."+bundle.getString("beli"));
            eSlang.setText(sharedPrefManager.getSpSelang());
        }

        // opat runs last so its sizes and margins apply to the views bound above.
        opat();
    }

    /**
     * Replaces whatever the container holds with a new AdView on each call, sizes it with
     * getAdSize and requests it with the collapsible extra set to bottom through the AdMob adapter
     * bundle.
     */
    private void loadBanner() {
        // Create a new ad view.
        mAdView = new AdView(this);
        mAdView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/BANNER_UNIT_ID");
        adContainerView.removeAllViews();
        adContainerView.addView(mAdView);

        AdSize adSize = getAdSize();
        // Set the adaptive ad size on the ad view.
        mAdView.setAdSize(adSize);

        // Start loading the ad in the background.

        Bundle extras = new Bundle();
        extras.putString("collapsible", "bottom");
        AdRequest adRequest =
                new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();

        mAdView.loadAd(adRequest);
    }

    /**
     * Converts the container width from pixels to dp for an anchored adaptive banner; for example
     * 1080 px at density 2.75 is 392.7, which the int cast truncates to 392 dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = adContainerView.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Requests a new rewarded ad only while none is held, so calling it with an ad already loaded
     * does nothing.
     */
    private void loadRewardedAd() {
        if (rewardedAd == null) {
            AdRequest adRequest = new AdRequest.Builder().build();

            RewardedAd.load(
                    this,
                    "ca-app-pub-XXXXXXXXXXXXXXXX/REWARDED_UNIT_ID",
                    adRequest,
                    new RewardedAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull RewardedAd ad) {
                            rewardedAd = ad;
                            // Shows lhapus on each successful load until the reward is earned;
                            // after sudah turns true, later loads leave it hidden.
                            if(sudah==false){
                                lhapus.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            rewardedAd=null;
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.hapus) {
            // Without a loaded ad, tapping only shows a toast asking the user to check the
            // internet connection.
            if (rewardedAd != null) {

                Activity activityContext = mActivity;
                rewardedAd.setFullScreenContentCallback(
                        new FullScreenContentCallback() {
                            @Override
                            public void onAdShowedFullScreenContent() {

                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                rewardedAd = null;
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // rewardedAd must be cleared before loadRewardedAd, since that
                                // method skips loading while an ad is held. A reload happens only
                                // on dismissal; a failure to show clears the ad without requesting
                                // another.
                                rewardedAd = null;
                                lhapus.setVisibility(View.GONE);
                                loadRewardedAd();

                            }
                        });
                rewardedAd.show(
                            activityContext,
                            new OnUserEarnedRewardListener() {
                                @Override
                                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {

                                    // This is the only place sudah is set; it hides kredit now and
                                    // makes printPrintama print blank lines instead of the credit
                                    // line.
                                    sudah = true;
                                    kredit.setVisibility(View.GONE);
                                }
                            });
            } else {
                Toast.makeText(getApplicationContext(), "Cek koneksi internet anda.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Saves the same five keys as the back button before finishing; keep both save blocks
     * identical.
     */
    @Override
    public void onBackPressed() {
        try {
            JSONArray js = new JSONArray(sharedPrefManager.getSpSet());
            js.getJSONObject(5).put("title", tPom.getText().toString());
            js.getJSONObject(5).put("subtitle", tAlamat.getText().toString());
            js.getJSONObject(5).put("pompa", ePompa.getText().toString());
            js.getJSONObject(5).put("selang", eSlang.getText().toString());
            js.getJSONObject(5).put("footer", tFooter.getText().toString());
            sharedPrefManager.saveSPString("spSet", js.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        finish();
    }

    /**
     * The picker passes back a string: any text containing failed is shown as a toast, and
     * anything else starts printing.
     */
    private void showPrinterList() {
        Printama.showPrinterList(this, R.color.colorPrimary, printer -> {
            if(!printer.contains("failed")){
                printPrintama();
            }else{
                Toast.makeText(this, printer, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Prints from the views' current text, not from the saved settings, so unsaved edits still
     * reach the paper. The header and footer views print through printText(-1, ...), while the
     * eight data rows each join a label view a1 to a8 with its trimmed value after a leading
     * space.
     */
    public void printPrintama() {
        Printama.with(this,con).connect(printama -> {
            printama.setLineSpacing(29);
            printama.setFontb(false);
            printama.normalText();
            printama.printText(-1, t1.getText().toString() + "\n");
            // Wide-tall-bold covers only the tPom line; the normalText call after it resets the
            // size for the following lines.
            printama.setWideTallBold();
            printama.printText(-1, tPom.getText().toString() + "\n");
            printama.normalText();
            printama.printText(-1, t2.getText().toString() + "\n\n");
            printama.printText(-1, tAlamat.getText().toString() + "\n\n");
            printama.printText(-1, p1.getText().toString() + "\n\n");
            printama.printText(" " + a1.getText().toString() + tDate.getText().toString().trim()+ "\n");
            printama.printText(" " + a2.getText().toString() + eTime.getText().toString().trim()+ "\n\n");
            printama.printText(" " + a3.getText().toString() + ePompa.getText().toString().trim()+ "\n");
            printama.printText(" " + a4.getText().toString() + eBbm.getText().toString().trim()+ "\n");
            printama.printText(" " + a5.getText().toString() +eHarga.getText().toString().trim()+ "\n");
            printama.printText(" " + a6.getText().toString() + eVolume.getText().toString().trim()+ "\n");
            printama.printText(" " + a7.getText().toString() + eTotal.getText().toString().trim()+ "\n");
            printama.printText(" " + a8.getText().toString() + eSlang.getText().toString().trim()+ "\n\n");
            printama.printText(-1, p2.getText().toString() + "\n");
            // The footer prints enlarged like tPom, and normalText is restored before p3.
            printama.setWideTallBold();
            printama.printText(-1, tFooter.getText().toString().trim() + "\n");
            printama.normalText();
            printama.printText(-1, p3.getText().toString() + "\n");
            // The credit line prints only until the reward is earned; after that, two newlines
            // feed the paper instead.
            if (sudah == false) {
                printama.printText(-1, "POWERED BY SAMPLE STUDIO\n\n\n");
            }else{
                printama.printText("\n\n");
            }
            // close ends the connection after the last line; connection errors go to the second
            // callback, which shows the message through showToast.
            printama.close();
        },e -> {
            showToast(e);
        });
    }

    /**
     * Sets text sizes in raw pixels scaled by density, which matches dp; at density 2, size 31
     * becomes 62 px and 16.2 becomes 32.4 px. The negative margins move tPom up 9 dp and pull the
     * view below it 2 dp closer.
     */
    void opat() {
        float skal = con.getResources().getDisplayMetrics().density;

        LinearLayout.LayoutParams markaP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        markaP.setMargins(0, (int) (-9 * skal), 0, (int) (-2 * skal));
        tPom.setLayoutParams(markaP);
        tPom.setTextSize(TypedValue.COMPLEX_UNIT_PX, 31 * skal);
        tFooter.setTextSize(TypedValue.COMPLEX_UNIT_PX, 31 * skal);

        t1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.2f * skal);
        t2.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.2f * skal);
        p1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.2f * skal);
        p2.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.2f * skal);
        p3.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.2f * skal);
        tAlamat.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.2f * skal);
        kredit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.2f * skal);
        a1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.2f * skal);
        a2.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.2f * skal);
        a3.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.2f * skal);
        a4.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.2f * skal);
        a5.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.2f * skal);
        a6.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.2f * skal);
        a7.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.2f * skal);
        a8.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.2f * skal);
        tDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.2f * skal);
        eTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.2f * skal);
        ePompa.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.2f * skal);
        eBbm.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.2f * skal);
        eHarga.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.2f * skal);
        eVolume.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.2f * skal);
        eTotal.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.2f * skal);
        eSlang.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.2f * skal);
        // Adds a negative line spacing of 10 dp to tighten a multi-line footer; the multiplier of
        // 1 keeps the font's own line height.
        tFooter.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -10f, getResources().getDisplayMetrics()), 1f);

    }

    @Override
    public void onPause() {
        // mAdView stays null until the posted loadBanner has run, hence the null checks here and
        // in onResume and onDestroy.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        // The static fields are shared by every instance. Each is cleared only while it still
        // holds this activity's view, so a newer instance that has already reassigned it keeps its
        // reference.
        if (tPom == findViewById(R.id.pom)) tPom = null;
        if (tAlamat == findViewById(R.id.alamat)) tAlamat = null;
        if (tFooter == findViewById(R.id.footer)) tFooter = null;
        super.onDestroy();
    }
}
