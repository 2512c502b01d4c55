/*
 * Shows the .png files of one folder under the app's external files directory as a two-column
 * grid, newest first, with a per-row menu to print, open, share or delete the image. listener()
 * clears the list and starts a background thread; reqFile turns the folder listing into JSON,
 * which Gson parses into Dir and Files on the UI thread. Loading then stores the full list in
 * semuaData and fills InstaAdapter. cari and filter later rebuild the adapter from semuaData
 * without rereading the disk. setDir has to be called before listener, because both the listing
 * and each row's image path are built from inDir, and a null child name makes the File constructor
 * throw.
 */
package com.talralio.strukpom.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talralio.strukpom.PrintActivity;
import com.talralio.strukpom.R;
import com.talralio.strukpom.adapter.ArrayAdapterWithIcon;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.imageview.ShapeableImageView;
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

public class FileExtractor {
    private static final String TAG = FileExtractor.class.getSimpleName();
    private final RecyclerView inRv;
    /**
     * Full sorted listing from the last load, read by cari and filter; until the first load
     * finishes it is the initial empty list, so a search then shows no rows.
     */
    List<Files> semuaData = new ArrayList<>();
    /**
     * Rows matching the last non-blank search, rebuilt on each filter call.
     */
    List<Files> cariData;
    private InstaAdapter inAdapter;
    private final Context inContext;
    private String inDir;
    private final Activity activity;
    private InstaListener inListener;
    /**
     * Written by the background thread in startBackground and read by the UI-thread callback that
     * the thread posts afterwards.
     */
    private JSONObject response;

    /**
     * The first argument is cast to Activity and searched for R.id.filesrt, so it has to be an
     * Activity whose content view already holds that RecyclerView; the second argument is used for
     * runOnUiThread.
     */
    public FileExtractor(Context in, Activity ctx){
        this.activity = ctx;
        this.inContext = in;
        this.inAdapter = new InstaAdapter(in);
        inRv = ((Activity)inContext).findViewById(R.id.filesrt);
    }

    public void setDir(String dir){
        this.inDir = dir;
    }

    /**
     * The adapter is emptied first so rows from the previous load do not stay. inListener is set
     * before the thread starts because the posted callback calls it. The grid is wired up at once,
     * and rows arrive when the read finishes.
     */
    public void listener(){
        inAdapter.clear();

        inListener = new Loading();
        startBackground();

        inRv.setLayoutManager(new GridLayoutManager(inContext,2));
        inRv.setItemAnimator(new DefaultItemAnimator());
        inRv.setAdapter(inAdapter);
    }

    /**
     * Swaps in a new layout manager to change the column count, e.g. 3 gives three columns; the
     * adapter and its rows are kept.
     */
    public void ganti(int spanCount){
        inRv.setLayoutManager(new GridLayoutManager(inContext,spanCount));
    }

    /**
     * A blank or whitespace-only query restores every row of semuaData in its stored newest-first
     * order; any other query shows only matches. text must not be null, since trim is called on
     * it.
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
     * Case-insensitive substring match on the file name, e.g. the query "Struk" keeps
     * "struk_01.png" and "STRUK2.png"; lower-casing uses the default locale.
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

    /**
     * Receives the parsed listing on the UI thread.
     */
    private interface InstaListener{
        void onResponse(Dir db);
    }

    private class Loading implements InstaListener{

        @Override
        public void onResponse(Dir db) {
            // The parsed list becomes semuaData and is sorted in place, so later blank searches
            // reuse this order.
            semuaData = db.getFiles();
            Collections.sort(semuaData, new MyComparator());
            inAdapter.addAll(semuaData);
        }
    }

    private void startBackground(){
        Thread thread = new Thread(() -> {
            // Listing and formatting the folder runs off the UI thread; only parsing and the
            // adapter updates are posted back, since the adapter's views have to be changed on the
            // UI thread.
            File exdir = inContext.getExternalFilesDir(null);
            response = reqFile(new File(exdir,inDir));
            activity.runOnUiThread(() -> {
                Gson gson = new Gson();
                // Gson maps reqFile's keys ("files", "name", "size", "date", "path", "modified")
                // onto Dir and Files, so a key renamed on one side stops matching the other.
                Dir db = gson.fromJson(response.toString(), Dir.class);
                inListener.onResponse(db);
            });
        });
        thread.start();
    }

    private class InstaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        private final Context context;

        /**
         * Rows on screen; add and remove send the matching notify calls, while setFiles swaps the
         * list without notifying.
         */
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
            View v1 = inflater.inflate(R.layout.file_view, parent, false);
            viewHolder = new FileVH(v1);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Files isi = files.get(position);
            FileVH vh = (FileVH) holder;
            // The path is rebuilt from the current inDir and the name instead of being read from
            // Files.path.
            File gh = new File(inContext.getExternalFilesDir(null),inDir);
            String path =  gh + "/" + isi.getName();

            vh.name.setText(isi.getName());
            vh.date.setText(isi.getDate());

            // The file is decoded at full size on each bind; a file that cannot be decoded gives
            // null, which leaves the image view empty.
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            vh.ivTextDrawable.setImageBitmap(bitmap);

            vh.menu.setOnClickListener(v -> {
                // Labels and icons pair up by index, and the which checks below rely on the same
                // order: 0 Print, 1 Buka, 2 Bagikan, anything else Hapus.
                String[] str = new String[]{"Print","Buka","Bagikan","Hapus"};
                Integer[] imgid = new Integer[]{
                        R.drawable.ic_printer,
                        R.drawable.ic_open,
                        R.drawable.ic_share,
                        R.drawable.ic_sampah
                };
                ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(inContext, str, imgid);
                MaterialAlertDialogBuilder pil = new MaterialAlertDialogBuilder(inContext);
                pil.setAdapter(adapter, (dialog, which) -> {
                    if (which==0){
                        Intent i = new Intent(context, PrintActivity.class);
                        // PrintActivity receives the absolute path of the chosen image under the
                        // extra key "path".
                        i.putExtra("path", path);
                        context.startActivity(i);
                    } else if (which==1){
                        Uri uri;
                        File file = new File(path);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = FileProvider.getUriForFile(inContext, inContext.getPackageName() + ".fileprovider", file);
                        } else {
                            uri = Uri.fromFile(file);
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The MIME type is looked up through the ContentResolver for the chosen
                        // URI, and the read flag lets the receiving app open a content URI.
                        intent.setDataAndType(uri, inContext.getContentResolver().getType(uri));
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        inContext.startActivity(Intent.createChooser(intent, "Choose an Application:"));
                    } else if (which==2){
                        Uri uri;
                        File file = new File(path);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = FileProvider.getUriForFile(inContext, inContext.getPackageName() + ".fileprovider", file);
                        } else {
                            uri = Uri.fromFile(file);
                        }
                        // Uses the same URI choice as the open branch, but sends ACTION_SEND so
                        // the chooser lists sharing targets.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setDataAndType(uri, inContext.getContentResolver().getType(uri));
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        inContext.startActivity(Intent.createChooser(intent, "Choose an Application:"));
                    } else {
                        MaterialAlertDialogBuilder build = new MaterialAlertDialogBuilder(inContext);
                        build.setTitle("Hapus");
                        build.setMessage("Yakin ?");
                        build.setCancelable(false);
                        // Only a successful delete reloads the list from disk; if delete returns
                        // false, the rows stay as they are.
                        build.setPositiveButton("Ya", (dialog1, which1) -> {
                            File delco = new File(path);
                            if (delco.delete()){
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
            // files is null only after setFiles(null), and the count is then zero.
            if (files == null) return 0;
            return files.size();
        }

        /**
         * Appends one row and notifies its index, e.g. with three rows the new one is at index 3.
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
         * Removes index 0 until the list is empty, sending one removal notice per row. remove
         * finds the row by identity, because Files does not override equals.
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
         * Holds the views of R.layout.file_view; the image goes into the view with id no.
         */
        protected static class FileVH extends RecyclerView.ViewHolder {

            private final TextView name;
            private final TextView date;
            private final RelativeLayout menu;
            private final ShapeableImageView ivTextDrawable;

            public FileVH(View v) {
                super(v);

                name = v.findViewById(R.id.name);
                date = v.findViewById(R.id.date);
                menu = v.findViewById(R.id.menu);
                ivTextDrawable = v.findViewById(R.id.no);
            }

        }
    }

    /**
     * Gson root for reqFile's output; files stays null when the JSON has no "files" key.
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
     * Keeps only non-directory entries whose names end in ".png", case-sensitively, so "IMG.PNG"
     * is skipped. If the folder is missing or unreadable, listFiles returns null, requireNonNull
     * throws, and the catch leaves the array empty, giving {"files":[]}. An exception partway
     * through keeps the entries already added.
     */
    private JSONObject reqFile(File data){
        File[] files = data.listFiles();
        JSONObject response = new JSONObject();
        JSONArray filArr = new JSONArray();
        try {
            for (File f : Objects.requireNonNull(files)) {
                Date lastModDate = new Date(f.lastModified());
                // Formatted in the default locale's date-time style, before the filter, so skipped
                // entries are formatted too.
                String date = DateFormat.getDateTimeInstance().format(lastModDate);
                if(!f.isDirectory() && f.getName().endsWith(".png")) {
                    /*Now creating the JSONObject*/
                    JSONObject fil = new JSONObject();
                    fil.put("name", f.getName());
                    // The size is stored as text, in powers of 1000.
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
     * Picks the largest unit that fits by taking the logarithm to base unit. For 1,500,000 bytes
     * with si true: unit 1000, exp 2, prefix M, "1.5 MB". With si false the same bytes give exp 2,
     * prefix Mi, "1.4 MiB". Below one unit, e.g. 999, it returns "999 B". The decimal separator
     * follows the default locale.
     */
    private String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

}
