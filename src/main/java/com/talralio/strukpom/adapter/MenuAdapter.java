/*
 * Lists menu entries given as plain strings, with a text filter that narrows the list while
 * keeping each row tied to its index in the original array. filteredItems and originalPositions
 * are parallel lists, rebuilt together by filter or resetFilter. The click listener reports the
 * original index, not the row position. Each string is split on "+" into a title and a subtitle,
 * and its icon is chosen from keywords in the title.
 */
package com.talralio.strukpom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.talralio.strukpom.R;

import java.util.ArrayList;
import java.util.List;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.ViewHolder> {
    private final String[] originalItems;
    private final List<String> filteredItems;
    private final OnItemClickListener listener;
    /**
     * originalPositions.get(i) is the index in originalItems of filteredItems.get(i), so both
     * lists must always grow and shrink together.
     */
    private final List<Integer> originalPositions; // Menyimpan posisi asli item
    Context con;

    public MenuAdapter(Context context, String[] items, OnItemClickListener listener) {
        this.originalItems = items;
        this.listener = listener;
        this.filteredItems = new ArrayList<>();
        originalPositions = new ArrayList<>();
        con = context;


        // Fills both lists at construction, so every item shows before filter is ever called.
        resetFilter(); // inisialisasi awal dengan semua item
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_struk, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // "Format 2 + Barcode" gives title "Format 2" and subtitle "Barcode"; a string without "+"
        // gets an empty subtitle.
        String[] item = filteredItems.get(position).split("\\+");
        holder.title.setText(item[0].trim());
        if (item.length > 1) {
            holder.sub.setText(item[1].trim());
        } else {
            holder.sub.setText("");
        }
        // Checks run in order and the first match wins, comparing the lowercased title by
        // substring, so a title such as "Format 10" also matches "format 1". The Custom checks
        // compare the whole untrimmed string exactly. If no check matches, the logo is left as it
        // was.
        if (item[0].trim().toLowerCase().contains("format 1")) {
            holder.logo.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_file_1));
        } else if (item[0].trim().toLowerCase().contains("format 2") ||
                item[0].trim().toLowerCase().contains("format 3") ||
                item[0].trim().toLowerCase().contains("format 4")) {
            holder.logo.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_file_2));
        } else if (item[0].trim().toLowerCase().contains("format 5")) {
            holder.logo.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_file_3));
        } else if (item[0].trim().toLowerCase().contains("format 6") ||
                item[0].trim().toLowerCase().contains("format 7")) {
            holder.logo.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_file_4));
        } else if (item[0].trim().toLowerCase().contains("format 8")) {
            holder.logo.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_file_5));
        } else if (filteredItems.get(position).equals("Custom") ||
                filteredItems.get(position).equals("Custom + Barcode")) {
            holder.logo.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_custom_1));
        } else if (filteredItems.get(position).equals("Custom + Font")) {
            holder.logo.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_custom_2));
        } else if (item[0].trim().toLowerCase().contains("picture")) {
            holder.logo.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_image_1));
        } else if (item[0].trim().toLowerCase().contains("pdf")) {
            holder.logo.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_pdf_1));
        } else if (item[0].trim().toLowerCase().contains("scan")) {
            holder.logo.setImageDrawable(ContextCompat.getDrawable(con, R.drawable.ic_recognition));
        }

        // position is captured at bind time and mapped through originalPositions: with items A, B
        // and C filtered by "c", tapping row 0 reports 2.
        holder.itemView.setOnClickListener(v -> {
            // Mengirim posisi asli item ke listener
            int originalPos = originalPositions.get(position);
            listener.onItemClick(originalPos);
        });

        // The divider is hidden under the last visible row and shown again elsewhere, because
        // holders are reused.
        if (position == filteredItems.size() - 1) {
            holder.batas.setVisibility(View.GONE);
        } else {
            holder.batas.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        return filteredItems.size();
    }

    /**
     * Matching is a case-insensitive substring test over the whole raw string, subtitle included,
     * and an empty query restores every item. The full notifyDataSetChanged rebinds all rows,
     * which also refreshes the positions captured by the click listeners.
     */
    public void filter(String query) {
        filteredItems.clear();
        originalPositions.clear();

        if (!query.isEmpty()) {
            for (int i = 0; i < originalItems.length; i++) {
                if (originalItems[i].toLowerCase().contains(query.toLowerCase())) {
                    filteredItems.add(originalItems[i]);
                    originalPositions.add(i); // Menyimpan posisi asli
                }
            }
        } else {
            // Jika query kosong, tampilkan semua item
            resetFilter();
        }
        notifyDataSetChanged();
    }

    private void resetFilter() {
        filteredItems.clear();
        originalPositions.clear();
        for (int i = 0; i < originalItems.length; i++) {
            filteredItems.add(originalItems[i]);
            originalPositions.add(i); // Menyimpan posisi asli
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title, sub;
        View batas;
        ImageView logo;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            sub = itemView.findViewById(R.id.sub);
            batas = itemView.findViewById(R.id.batas);
            logo = itemView.findViewById(R.id.logo);
        }
    }
}
