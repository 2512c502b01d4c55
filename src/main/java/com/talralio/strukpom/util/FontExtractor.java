/*
 * Lists the files of one folder under the app's external files directory as a vertical list of
 * fonts, newest first. Each row previews sample text in its own typeface and offers to pick or
 * delete the font. listener() clears the adapter and starts a thread that turns the folder into
 * JSON via reqFile; on the UI thread Gson parses it into Dir and Files, and Loading stores the
 * result in semuaData and fills InstaAdapter. cari and filter later refill the adapter from that
 * memory. Picking a font hands the file, through static members, to the print screen chosen by
 * setActivity and closes this activity; setDir has to come before listener.
 */
package com.talralio.strukpom.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talralio.strukpom.Print11Activity;
import com.talralio.strukpom.Print2Activity;
import com.talralio.strukpom.Print3Activity;
import com.talralio.strukpom.Print5Activity;
import com.talralio.strukpom.R;
import com.talralio.strukpom.adapter.ArrayAdapterWithIcon;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FontExtractor {
    private static final String TAG = FontExtractor.class.getSimpleName();
    private final RecyclerView inRv;
    /**
     * Full sorted listing from the last load; it stays empty until the first load finishes, so an
     * early search shows nothing.
     */
    List<Files> semuaData = new ArrayList<>();
    List<Files> cariData;
    private InstaAdapter inAdapter;
    private final Context inContext;
    /**
     * inDir names the folder that is read and used for row paths; fn is the key from setActivity
     * that selects the print screen when a font is picked.
     */
    private String inDir,fn;
    private final Activity activity;
    private InstaListener inListener;
    /**
     * Written by the background thread and read by the UI-thread callback that thread posts
     * afterwards.
     */
    private JSONObject response;

    /**
     * The first argument is cast to Activity and searched for R.id.rcv, so it has to be an
     * Activity whose content view already contains that list.
     */
    public FontExtractor(Context in, Activity ctx){
        this.activity = ctx;
        this.inContext = in;
        this.inAdapter = new InstaAdapter(in);
        inRv = ((Activity)inContext).findViewById(R.id.rcv);
    }

    public void setDir(String dir){
        this.inDir = dir;
    }
    /**
     * Takes a key, "2", "3", "5" or "11", naming the print screen that receives a picked font; any
     * other key only closes this activity. It must be set before a font is picked, since a switch
     * on a null String throws NullPointerException.
     */
    public void setActivity(String fn){
        this.fn = fn;
    }

    /**
     * Each call, including the one after a delete, clears the rows, rereads the folder on a new
     * thread, and attaches a fresh layout manager and the adapter again.
     */
    public void listener(){
        inAdapter.clear();

        inListener = new Loading();
        startBackground();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(inContext,RecyclerView.VERTICAL,false);
        inRv.setLayoutManager(linearLayoutManager);
        inRv.setItemAnimator(new DefaultItemAnimator());
        inRv.setAdapter(inAdapter);
    }

    /**
     * A blank query restores all of semuaData in its stored order; text must not be null.
     */
    public void cari(String text){
        inAdapter.clear();
        if (text.trim().isEmpty()){
            inAdapter.addAll(semuaData);
            return;
        }
        filter(text);
    }

    /**
     * Case-insensitive substring match, e.g. "sans" keeps "OpenSans.ttf" and "SANSMONO.ttf".
     */
    private void filter(String text){
        cariData = new ArrayList<>();
        for (Files db : semuaData) {
            if (db.getName().toLowerCase().contains(text.toLowerCase())) {
                cariData.add(db);
            }
        }
        // Urutkan menurun berdasarkan waktu ubah
        Collections.sort(cariData, new MyComparator());
        inAdapter.addAll(cariData);
    }

    /**
     * Compares the last-modified times in milliseconds, o2 before o1, so rows run from the newest
     * file to the oldest.
     */
    private static class MyComparator implements Comparator<Files> {
        @Override
        public int compare(Files o1, Files o2) {
            return Long.compare(o2.modified, o1.modified);
        }
    }

    private interface InstaListener{
        void onResponse(Dir db);
    }

    private class Loading implements InstaListener{

        @Override
        public void onResponse(Dir db) {
            // The list is sorted in place, so later blank searches reuse this newest-first order.
            semuaData = db.getFiles();
            Collections.sort(semuaData, new MyComparator());
            inAdapter.addAll(semuaData);
        }
    }

    private void startBackground(){
        // Folder listing runs off the UI thread, and only parsing and the adapter updates are
        // posted back to it.
        Thread thread = new Thread(() -> {
            File exdir = inContext.getExternalFilesDir(null);
            response = reqFile(new File(exdir,inDir));
            activity.runOnUiThread(() -> {
                Gson gson = new Gson();
                Dir db = gson.fromJson(response.toString(), Dir.class);
                inListener.onResponse(db);
            });
        });
        thread.start();
    }

    private class InstaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        private final Context context;

        private List<Files> files;

        private InstaAdapter(Context context){
            this.context = context;
            this.files = new ArrayList<>();
        }

        public List<Files> getFiles(){
            return files;
        }

        public void setFiles(List<Files> files) {
            this.files = files;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return getViewHolder(parent, inflater);
        }

        private RecyclerView.ViewHolder getViewHolder(ViewGroup parent, LayoutInflater inflater) {
            RecyclerView.ViewHolder viewHolder;
            View v1 = inflater.inflate(R.layout.item_font, parent, false);
            viewHolder = new FileVH(v1);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Files isi = files.get(position);
            FileVH vh = (FileVH) holder;
            File gh = new File(inContext.getExternalFilesDir(null),inDir);
            // The path of the picked or deleted file is rebuilt from the current inDir and the
            // row's name.
            String path =  gh + "/" + isi.getName();

            vh.title.setText(isi.getName());
            vh.subtitle.setText("abcdefg ABCDEFG 0123456");

            // The preview font is read from the "fonts" folder by name, whatever inDir is. If that
            // file is absent, the row gets the default typeface.
            File fon = new File(new File(inContext.getExternalFilesDir(null), "/fonts"),isi.getName());
            if (fon.exists()){
                Typeface fonx = Typeface.createFromFile(fon);
                vh.subtitle.setTypeface(fonx);
            } else {
                vh.subtitle.setTypeface(Typeface.DEFAULT);
            }

            // Hides the divider under the last row only, e.g. with 4 rows positions 0 to 2 show it
            // and 3 hides it. The else branch resets recycled holders that were last bound as the
            // final row.
            if (position==files.size()-1){
                vh.batas.setVisibility(View.GONE);
            } else {
                vh.batas.setVisibility(View.VISIBLE);
            }

            vh.klik.setOnClickListener(v -> {
                final File filex = new File(path);
                // Labels and icons pair up by index: which 0 is Pilih, anything else Hapus.
                String[] str = new String[]{"Pilih","Hapus"};
                Integer[] imgid = new Integer[]{
                    R.drawable.ic_check,
                    R.drawable.ic_sampah
                };
                ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(inContext, str, imgid);
                MaterialAlertDialogBuilder pil = new MaterialAlertDialogBuilder(inContext);
                pil.setAdapter(adapter, (dialog, which) -> {
                    if (which==0){
                        String tim = fn;
                        // Screens 2, 3 and 11 get fn set to 100 and the file placed in cfile, then
                        // tiluT and tilu are called; screen 5 gets pon set to 100 and ripFon. All
                        // of these are static members of the target screen's class.
                        switch (tim) {
                            case "2":
                                Print2Activity.fn = 100;
                                Print2Activity.cfile = filex;
                                Print2Activity.tiluT();
                                Print2Activity.tilu();
                                break;
                            case "3":
                                Print3Activity.fn = 100;
                                Print3Activity.cfile = filex;
                                Print3Activity.tiluT();
                                Print3Activity.tilu();
                                break;
                            case "5":
                                Print5Activity.pon = 100;
                                Print5Activity.cfile = filex;
                                Print5Activity.ripFon();
                                break;
                            case "11":
                                Print11Activity.fn = 100;
                                Print11Activity.cfile = filex;
                                Print11Activity.tiluT();
                                Print11Activity.tilu();
                                break;
                            default:
                        }
                        // Runs for any key, matched or not, closing this activity.
                        activity.finish();
                    } else {
                        MaterialAlertDialogBuilder build = new MaterialAlertDialogBuilder(inContext);
                        build.setTitle("Hapus");
                        build.setMessage("Yakin ?");
                        build.setCancelable(false);
                        build.setPositiveButton("Ya", (dialog1, which1) -> {
                            // The toast and reload happen only if the file still exists, and
                            // whatever delete returns.
                            if (filex.exists()){
                                filex.delete();
                                Toast.makeText(inContext,"Hapus...",Toast.LENGTH_SHORT).show();
                                listener();
                            }
                        });
                        build.setNegativeButton("Tidak", null);
                        build.show();
                    }
                });
                pil.show();
            });
        }

        @Override
        public int getItemCount() {
            // Zero only after setFiles(null) or when nothing is loaded.
            if (files == null) return 0;
            return files.size();
        }

        /**
         * Appends one row and notifies its index, which is the size minus one.
         */
        public void add(Files file){
            files.add(file);
            notifyItemInserted(files.size() - 1);
        }

        public void addAll(List<Files> files){
            for (Files file : files){
                add(file);
            }
        }

        public void remove(Files file){
            int position = files.indexOf(file);
            if (position > -1) {
                files.remove(position);
                notifyItemRemoved(position);
            }
        }

        /**
         * Removes index 0 until empty, one removal notice per row; remove matches by identity
         * since Files has no equals.
         */
        public void clear(){
            while (getItemCount() > 0){
                remove(getItem(0));
            }
        }

        public boolean isEmpty(){
            return getItemCount() == 0;
        }

        public Files getItem(int position){
            return files.get(position);
        }

        /**
         * Views of R.layout.item_font: klik is the tappable row and batas the divider.
         */
        protected static class FileVH extends RecyclerView.ViewHolder {

            private final TextView title;
            private final TextView subtitle;
            private final LinearLayout klik;
            private final View batas;

            public FileVH(View v) {
                super(v);
                klik = v.findViewById(R.id.klik);
                title = v.findViewById(R.id.title);
                subtitle = v.findViewById(R.id.subtitle);
                batas = v.findViewById(R.id.batas);
            }

        }
    }

    /**
     * Gson root for reqFile's output; files stays null when the JSON lacks a "files" key.
     */
    @SuppressWarnings("unused")
    private static class Dir {
        @SerializedName("files")
        @Expose
        private List<Files> files = null;

        private List<Files> getFiles() {
            return files;
        }

        private void setFiles(List<Files> files) {
            this.files = files;
        }

    }

    /**
     * Gson target for one entry of reqFile's output; every field except modified is a
     * preformatted string.
     */
    private static class Files {
        @SerializedName("name")
        @Expose
        private String name;
        @SerializedName("size")
        @Expose
        private String size;
        @SerializedName("date")
        @Expose
        private String date;
        @SerializedName("path")
        @Expose
        private String path;
        @SerializedName("modified")
        @Expose
        private long modified;

        private String getName() {
            return name;
        }

        private String getSize() {
            return size;
        }

        private String getDate() {
            return date;
        }

        private String getPath() {
            return path;
        }

    }

    /**
     * Keeps every non-directory entry with no extension check, so any file in the folder is
     * listed. A missing folder makes listFiles return null, requireNonNull throws, and the catch
     * leaves {"files":[]}; an exception partway keeps the entries already added.
     */
    private JSONObject reqFile(File data){
        File[] files = data.listFiles();
        JSONObject response = new JSONObject();
        JSONArray filArr = new JSONArray();
        try {
            for (File f : Objects.requireNonNull(files)) {
                Date lastModDate = new Date(f.lastModified());
                // Formatted in the default locale's date-time style for every entry, including
                // skipped directories.
                String date = DateFormat.getDateTimeInstance().format(lastModDate);
                if(!f.isDirectory()) {
                    /*Now creating the JSONObject*/
                    JSONObject fil = new JSONObject();
                    fil.put("name", f.getName());
                    fil.put("size", humanReadableByteCount(f.length(),true));
                    fil.put("date", date);
                    fil.put("path",f.getAbsolutePath());
                    fil.put("modified", f.lastModified());
                    filArr.put(fil);
                }
            }
        } catch (Exception ignore) {
        }
        try{
            response.put("files",filArr);
        }catch (JSONException e){
            Log.e(TAG, "Json parsing error: " + e.getMessage());
        }
        return response;
    }

    /**
     * Takes the logarithm to base unit to choose the prefix. For 2,048 bytes with si true: exp 1,
     * prefix k, "2.0 kB"; with si false: exp 1, prefix Ki, "2.0 KiB". Below one unit the raw count
     * is returned, e.g. "512 B".
     */
    private String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

}
