/*
 * Shows an editable fuel-sale receipt, fills it from a stored settings entry and from the sale
 * data in the launching intent, and prints it line by line to a thermal printer through Printama.
 * onCreate reads slot 5 of the JSON settings array into jeson, binds the views, fills them, then
 * applies fixed text sizes in opat. Leaving by the back button or the back key writes the station
 * fields back into slot 5. A banner ad and a rewarded ad are loaded; earning the reward sets
 * sudah, which hides the on-screen credit line and drops it from the printout.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Print8Activity extends AppCompatActivity implements View.OnClickListener {
    TextView b_back,p1,t1,t2,kredit;
    LinearLayout shot,cetak,lhapus,handap;
    EditText a1,a2,a3,a4,a5,a6,a7,a8;
    EditText tPom,tDate,eTime,ePompa,eBbm,eHarga,eVolume,eTotal,eSlang;
    Context con;
    /**
     * Slot 5 of the settings array, read once in onCreate; it supplies the starting values for
     * title, subtitle, header, pump, hose and footer. It stays null if parsing fails.
     */
    JSONObject jeson;
    SharedPrefManager sharedPrefManager;
    ImageButton b_print,b_store;
    /**
     * Static, so these three fields outlive this instance and can be replaced by a later one;
     * onDestroy clears them only if they still hold this activity's views.
     */
    public static EditText tFooter,tAlamat,tHeader;
    /**
     * Set only by the rewarded-ad callback and never saved, so each new instance starts with the
     * credit line shown and printed.
     */
    boolean sudah=false;
    private Activity mActivity;
    private FrameLayout adContainerView;
    private RewardedAd rewardedAd;
    Button hapus;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print8);
        // A Builder with no detections switched on, so installing its policy replaces any VM
        // policy with one that checks nothing.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        mActivity = this;
        con = this;
        sharedPrefManager = new SharedPrefManager(this);

        try {
            JSONArray arr = new JSONArray(sharedPrefManager.getSpSet());
            // Appends one default entry, so an array holding five entries gains the sixth slot
            // that this screen reads at index 5; the array is saved and then re-parsed before that
            // read.
            if (arr.length()<6){
                arr.put(new JSONObject("{\"title\":\"PERTAMINI\",\"subtitle\":\"POM MINI XXXXXX\",\"header\":\"JL. XXXXXX\\nTLP. XXXXXX\",\"pompa\":\"\",\"selang\":\"\",\"footer\":\"Gunakan BBM\\nNon Subsidi\"}"));
                sharedPrefManager.saveSPString("spSet", arr.toString());
            }
            JSONArray json = new JSONArray(sharedPrefManager.getSpSet());
            jeson=json.getJSONObject(5);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        kredit = findViewById(R.id.kredit);
        lhapus = findViewById(R.id.lhapus);
        handap = findViewById(R.id.handap);
        hapus = findViewById(R.id.hapus);
        lhapus.setVisibility(View.GONE);
        hapus.setOnClickListener(this);
        b_back = findViewById(R.id.back);
        b_print =  findViewById(R.id.print);
        b_store =  findViewById(R.id.store);

        b_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes only the six station fields back into slot 5; date, time, fuel type,
                // price, volume and total come from each sale and are not stored. The settings
                // string is re-read here so other slots stay as saved.
                try {
                    JSONArray arr = new JSONArray(sharedPrefManager.getSpSet());
                    arr.getJSONObject(5).put("title", tPom.getText().toString());
                    arr.getJSONObject(5).put("subtitle", tAlamat.getText().toString());
                    arr.getJSONObject(5).put("header", tHeader.getText().toString());
                    arr.getJSONObject(5).put("pompa", ePompa.getText().toString());
                    arr.getJSONObject(5).put("selang", eSlang.getText().toString());
                    arr.getJSONObject(5).put("footer", tFooter.getText().toString());
                    sharedPrefManager.saveSPString("spSet", arr.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                finish();
            }
        });

        b_print.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                showPrinterList();
            }
        });
        b_store.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                // Opens the stored-records screen and passes "8" under key "a", matching the
                // layout number of this receipt screen.
                Intent intent = new Intent(con, DbpActivity.class);
                intent.putExtra("a", "8");
                startActivity(intent);
            }
        });

        // The completion callback does nothing; the banner and rewarded ad loads below do not wait
        // for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Since we're loading the banner based on the adContainerView size, we need to wait until this
        // view is laid out before we can get the width.
        adContainerView = findViewById(R.id.ad_view_container);
        adContainerView.post(new Runnable() {
            @Override
            public void run() {
                loadBanner();
            }
        });

        // Starts loading at once so the button in lhapus can appear as soon as an ad is ready.
        loadRewardedAd();

        shot =  (LinearLayout)  findViewById(R.id.shot);
        cetak =  (LinearLayout)  findViewById(R.id.cetak);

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
        tPom = findViewById(R.id.pom);
        tAlamat = findViewById(R.id.alamat);
        tFooter = findViewById(R.id.footer);
        tHeader = findViewById(R.id.header);

        tDate = findViewById(R.id.date);
        eTime = findViewById(R.id.time);
        ePompa = findViewById(R.id.pompa);
        eBbm = findViewById(R.id.bbm);
        eHarga = findViewById(R.id.harga);
        eVolume = findViewById(R.id.volume);
        eTotal = findViewById(R.id.total);
        eSlang = findViewById(R.id.selang);

        // Runs before the intent block, so when sale data is present the pump and hose values set
        // here are overwritten by the per-sale settings.
        try {
            tFooter.setText(jeson.getString("footer"));
            tPom.setText(jeson.getString("title"));
            tAlamat.setText(jeson.getString("subtitle"));
            ePompa.setText(jeson.getString("pompa"));
            eSlang.setText(jeson.getString("selang"));
            tHeader.setText(jeson.getString("header"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Normalises the sale time string into a zero-padded date and a time, split on the first
        // space. Example: "Senin, 5/3/2024 7:4:09" becomes "Senin, 05/3/2024 7:4:09", then
        // "05/3/2024 7:4:09", then "05/03/2024 7:4:09", then "05/03/2024 07:4:09", then
        // "05/03/2024 07:04:09".
        if (getIntent().hasExtra("waktu")) {
            Bundle bundle = getIntent().getExtras();
            String jwaktu = bundle.getString("waktu");
            // Day padding runs while the weekday and its trailing space are still present, since
            // it matches on the space before the day; a day with no space before it is left
            // unpadded.
            jwaktu = jwaktu.replace(" 1/"," 01/");
            jwaktu = jwaktu.replace(" 2/"," 02/");
            jwaktu = jwaktu.replace(" 3/"," 03/");
            jwaktu = jwaktu.replace(" 4/"," 04/");
            jwaktu = jwaktu.replace(" 5/"," 05/");
            jwaktu = jwaktu.replace(" 6/"," 06/");
            jwaktu = jwaktu.replace(" 7/"," 07/");
            jwaktu = jwaktu.replace(" 8/"," 08/");
            jwaktu = jwaktu.replace(" 9/"," 09/");

            // Removes the weekday prefix so the date is the first space-separated token.
            jwaktu = jwaktu.replace("Senin, ","");
            jwaktu = jwaktu.replace("Selasa, ","");
            jwaktu = jwaktu.replace("Rabu, ","");
            jwaktu = jwaktu.replace("Kamis, ","");

            jwaktu = jwaktu.replace("Jum'at, ","");
            jwaktu = jwaktu.replace("Sabtu, ","");
            jwaktu = jwaktu.replace("Minggu, ","");

            jwaktu = jwaktu.replace("/1/","/01/");
            jwaktu = jwaktu.replace("/2/","/02/");
            jwaktu = jwaktu.replace("/3/","/03/");
            jwaktu = jwaktu.replace("/4/","/04/");
            jwaktu = jwaktu.replace("/5/","/05/");
            jwaktu = jwaktu.replace("/6/","/06/");
            jwaktu = jwaktu.replace("/7/","/07/");
            jwaktu = jwaktu.replace("/8/","/08/");
            jwaktu = jwaktu.replace("/9/","/09/");

            // Pads the hour, which follows a space, and then the minutes, which sit between two
            // colons; the final seconds field has no pattern here.
            jwaktu = jwaktu.replace(" 0:"," 00:");
            jwaktu = jwaktu.replace(" 1:"," 01:");
            jwaktu = jwaktu.replace(" 2:"," 02:");
            jwaktu = jwaktu.replace(" 3:"," 03:");
            jwaktu = jwaktu.replace(" 4:"," 04:");
            jwaktu = jwaktu.replace(" 5:"," 05:");
            jwaktu = jwaktu.replace(" 6:"," 06:");
            jwaktu = jwaktu.replace(" 7:"," 07:");
            jwaktu = jwaktu.replace(" 8:"," 08:");
            jwaktu = jwaktu.replace(" 9:"," 09:");
            jwaktu = jwaktu.replace(":0:",":00:");
            jwaktu = jwaktu.replace(":1:",":01:");
            jwaktu = jwaktu.replace(":2:",":02:");
            jwaktu = jwaktu.replace(":3:",":03:");
            jwaktu = jwaktu.replace(":4:",":04:");
            jwaktu = jwaktu.replace(":5:",":05:");
            jwaktu = jwaktu.replace(":6:",":06:");
            jwaktu = jwaktu.replace(":7:",":07:");
            jwaktu = jwaktu.replace(":8:",":08:");
            jwaktu = jwaktu.replace(":9:",":09:");
            // Expects at least a date and a time separated by a space; a string without one leaves
            // index 1 out of range.
            String[] tanggal = jwaktu.split(" ");

            tDate.setText(tanggal[0]);
            eTime.setText(tanggal[1]);
            ePompa.setText(sharedPrefManager.getSpPompa());
            eBbm.setText(bundle.getString("jenis"));
            // rupiah yields dot-grouped digits, and the dots are then swapped for commas. Example:
            // "15000" gives "15.000" and then "Rp. 15,000".
            String jharga = "Rp. "+rupiah(bundle.getString("harga")).replace(".",",");
            eHarga.setText(jharga);
            // Turns a decimal comma into a dot and adds the litre unit. Example: "2,5" gives "2.5
            // (L)".
            eVolume.setText(bundle.getString("liter").replace(",",".")+" (L)");
            String jtotal = "Rp. "+rupiah(bundle.getString("beli")).replace(".",",");
            eTotal.setText(jtotal);
            eSlang.setText(sharedPrefManager.getSpSelang());
        }
        // Runs after all views are bound, because it sizes most of them.
        opat();
    }

    /**
     * Called from the post in onCreate, after the container has its laid-out width. Any earlier
     * view in the container is removed first, so only one banner is present.
     */
    private void loadBanner() {
        mAdView = new AdView(this);
        mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adContainerView.removeAllViews();
        adContainerView.addView(mAdView);

        AdSize adSize = getAdSize();
        mAdView.setAdSize(adSize);

        Bundle extras = new Bundle();
        // Asks for a collapsible banner anchored at the bottom, passed as AdMob network extras.
        extras.putString("collapsible", "bottom");
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();

        // Start loading the ad in the background.
        mAdView.loadAd(adRequest);
    }

    /**
     * Turns the container width into density-independent pixels for an adaptive banner size.
     * Example: 1080 px at density 2.75 gives 392 dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;
        float adWidthPixels = adContainerView.getWidth();

        // If the ad hasn't been laid out, default to the full screen width
        if (adWidthPixels == 0) {
            // Falls back to the full screen width when the container still reports zero width.
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Loads only when no rewarded ad is held, so repeated calls never start a second load.
     */
    private void loadRewardedAd() {
        if (rewardedAd == null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            RewardedAd.load(this, "ca-app-pub-0000000000000000/1111111111",
                    adRequest, new RewardedAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // Leaves the reference null, so a later tap on the button shows the
                            // connection toast.
                            rewardedAd = null;
                        }

                        @Override
                        public void onAdLoaded(RewardedAd ad) {
                            rewardedAd = ad;
                            // Shows the removal button only while the reward has not yet been
                            // earned.
                            if(!sudah) {
                                lhapus.setVisibility(View.VISIBLE);
                            }
                        }
                    });
        }
    }

    /**
     * Handles only the hapus button: shows the rewarded ad if one is loaded, otherwise asks the
     * user to check the connection.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.hapus) {
            if (rewardedAd != null) {
                Activity activityContext = mActivity;
                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when ad is shown.
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when ad fails to show.
                        rewardedAd = null;
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when ad is dismissed.
                        // Set the ad reference to null so you don't show the ad a second time.
                        rewardedAd = null;
                        // Hides the button and preloads the next ad after each dismissal; once
                        // sudah is true, the next load keeps the button hidden.
                        lhapus.setVisibility(View.GONE);
                        loadRewardedAd();
                    }
                });
                OnUserEarnedRewardListener onUserEarnedRewardListener = new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        // Earning the reward hides the credit text now, and printPrintama checks
                        // sudah to leave the credit line off.
                        sudah=true;
                        kredit.setVisibility(View.GONE);
                    }
                };
                rewardedAd.show(activityContext, onUserEarnedRewardListener);
            } else {
                Toast.makeText(getApplicationContext(), "Cek koneksi internet anda.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Saves the same six station fields as the back button, then finishes.
     */
    @Override
    public void onBackPressed() {
        try {
            JSONArray arr = new JSONArray(sharedPrefManager.getSpSet());
            arr.getJSONObject(5).put("title", tPom.getText().toString());
            arr.getJSONObject(5).put("subtitle", tAlamat.getText().toString());
            arr.getJSONObject(5).put("header", tHeader.getText().toString());
            arr.getJSONObject(5).put("pompa", ePompa.getText().toString());
            arr.getJSONObject(5).put("selang", eSlang.getText().toString());
            arr.getJSONObject(5).put("footer", tFooter.getText().toString());
            sharedPrefManager.saveSPString("spSet", arr.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        finish();
    }

    /**
     * Printama passes back a string; one containing "failed" is shown as a toast, and anything
     * else starts printing.
     */
    private void showPrinterList(){
        Printama.showPrinterList(this, R.color.colorPrimary, printerList -> {
            if (!printerList.contains("failed")) {
                printPrintama();
            } else {
                Toast.makeText(this, printerList, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showToast(String msg){
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends the receipt in on-screen order, switching font and height between sections. Each
     * detail row is its static label a1 to a8 followed by the trimmed value, so trailing spaces
     * typed into a value never reach the paper.
     */
    public void printPrintama(){
        Printama printama = Printama.with(this, con);
        printama.connect(connection -> {
                connection.setFontb(false);
                connection.normalText();
                connection.printText(t1.getText().toString()+"\n");
                connection.setTall();
                // The overload with -1 is used for the title, subtitle, header, footer and credit
                // lines, and the plain one for the rest.
                connection.printText(-1, tPom.getText().toString()+"\n");
                connection.normalText();
                connection.printText(t2.getText().toString()+"\n");
                connection.printText(-1, tAlamat.getText().toString()+"\n");
                connection.setFontb(true);
                connection.printText(-1, tHeader.getText().toString()+"\n");
                connection.setFontb(false);
                connection.printText(p1.getText().toString()+"\n");
                // Font B stays on for all eight detail rows and the header above them.
                connection.setFontb(true);

                connection.printText(a1.getText().toString()+tDate.getText().toString().trim()+"\n");
                connection.printText(a2.getText().toString()+eTime.getText().toString().trim()+"\n");
                connection.printText(a3.getText().toString()+ePompa.getText().toString().trim()+"\n");
                connection.printText(a4.getText().toString()+eBbm.getText().toString().trim()+"\n");
                connection.printText(a5.getText().toString()+eHarga.getText().toString().trim()+"\n");
                connection.printText(a6.getText().toString()+eVolume.getText().toString().trim()+"\n");
                connection.printText(a7.getText().toString()+eTotal.getText().toString().trim()+"\n");
                connection.printText(a8.getText().toString()+eSlang.getText().toString().trim()+"\n\n");

                connection.setFontb(false);
                connection.setTall();
                connection.printText(-1, tFooter.getText().toString()+"\n");
                connection.normalText();
                // Ends with either the credit line or just blank lines, each feeding paper before
                // the connection is closed.
                if(!sudah) {
                    connection.printText(-1, "POWERED BY SAMPLE SOFTWARE\n\n\n");
                }else {
                    connection.printText("\n\n");
                }
                // Closed inside the connect callback after the last line, so every print command
                // runs on the open connection.
                connection.close();
        }, error -> showToast(error));
    }

    void opat(){
        final float scale = con.getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Negative margins pull the title closer to its neighbours. Example: -9 dp at density 2
        // gives -18 px above it.
        layoutParams.setMargins(0, ((int) (-9 * scale)), 0, ((int) (-2 * scale)));
        tPom.setLayoutParams(layoutParams);

        tPom.setTextSize(TypedValue.COMPLEX_UNIT_PX,36 * scale);
        tFooter.setTextSize(TypedValue.COMPLEX_UNIT_PX,36 * scale);
        t1.setTextSize(TypedValue.COMPLEX_UNIT_PX,18 * scale);
        t2.setTextSize(TypedValue.COMPLEX_UNIT_PX,18 * scale);
        p1.setTextSize(TypedValue.COMPLEX_UNIT_PX,18 * scale);
        tAlamat.setTextSize(TypedValue.COMPLEX_UNIT_PX,18 * scale);
        kredit.setTextSize(TypedValue.COMPLEX_UNIT_PX,18 * scale);
        a1.setTextSize(TypedValue.COMPLEX_UNIT_PX,13.5f * scale);
        a2.setTextSize(TypedValue.COMPLEX_UNIT_PX,13.5f * scale);
        a3.setTextSize(TypedValue.COMPLEX_UNIT_PX,13.5f * scale);
        a4.setTextSize(TypedValue.COMPLEX_UNIT_PX,13.5f * scale);
        a5.setTextSize(TypedValue.COMPLEX_UNIT_PX,13.5f * scale);
        a6.setTextSize(TypedValue.COMPLEX_UNIT_PX,13.5f * scale);
        a7.setTextSize(TypedValue.COMPLEX_UNIT_PX,13.5f * scale);
        a8.setTextSize(TypedValue.COMPLEX_UNIT_PX,13.5f * scale);
        tHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX,13.5f * scale);
        tDate.setTextSize(TypedValue.COMPLEX_UNIT_PX,13.5f * scale);
        eTime.setTextSize(TypedValue.COMPLEX_UNIT_PX,13.5f * scale);
        ePompa.setTextSize(TypedValue.COMPLEX_UNIT_PX,13.5f * scale);
        eBbm.setTextSize(TypedValue.COMPLEX_UNIT_PX,13.5f * scale);
        eHarga.setTextSize(TypedValue.COMPLEX_UNIT_PX,13.5f * scale);
        eVolume.setTextSize(TypedValue.COMPLEX_UNIT_PX,13.5f * scale);
        eTotal.setTextSize(TypedValue.COMPLEX_UNIT_PX,13.5f * scale);
        eSlang.setTextSize(TypedValue.COMPLEX_UNIT_PX,13.5f * scale);
        // Header lines get 1 dp extra spacing and footer lines lose 10 dp, with the multiplier
        // left at 1.
        tHeader.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()),1);
        tFooter.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -10, getResources().getDisplayMetrics()),1);
    }
    /**
     * Formats a numeric string with the default currency format, blanking the symbol and using ','
     * for decimals and '.' for grouping; a trailing ",00" is then cut. Example: "15000" gives
     * "15.000,00" and then "15.000" when the currency has two fraction digits. The input must
     * parse as a double, or parseDouble throws.
     */
    String rupiah(String harga){
        double jjarga = Double.parseDouble(harga);
        DecimalFormat formatter = (DecimalFormat) DecimalFormat.getCurrencyInstance();
        DecimalFormatSymbols formatRp = new DecimalFormatSymbols();
        formatRp.setCurrencySymbol("");
        formatRp.setMonetaryDecimalSeparator(',');
        formatRp.setGroupingSeparator('.');
        formatter.setDecimalFormatSymbols(formatRp);

        String aaa = formatter.format(jjarga);
        return aaa.replaceAll(",00$", "");
    }

    /** Called when leaving the activity */
    @Override
    public void onPause() {
        // Pauses the banner before the superclass call, while the view is still active.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    /** Called when returning to the activity */
    @Override
    public void onResume() {
        super.onResume();
        // Resumes the banner after the superclass has resumed the activity.
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    /** Called before the activity is destroyed */
    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        // Compares by identity with this activity's own views, so a newer instance that already
        // replaced the static fields keeps its views.
        if (tFooter == findViewById(R.id.footer)) tFooter = null;
        if (tAlamat == findViewById(R.id.alamat)) tAlamat = null;
        if (tHeader == findViewById(R.id.header)) tHeader = null;
        super.onDestroy();
    }
}
