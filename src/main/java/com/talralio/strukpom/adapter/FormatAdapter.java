/*
 * Lists a fixed array of strings in item_struk rows with case-insensitive substring search. filter
 * fills filteredItems and, in step, originalPositions with each match's index in the array. As a
 * result, a click reports the index in the full array rather than the visible row number.
 * resetFilter restores every item and is what an empty query calls, while klear empties both lists
 * so nothing shows.
 */
package com.talralio.strukpom.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talralio.strukpom.R;

import java.util.ArrayList;
import java.util.List;

public class FormatAdapter extends RecyclerView.Adapter<FormatAdapter.ViewHolder> {
    private final List<String> filteredItems;
    /**
     * Parallel to filteredItems: entry i is the array index of row i, so both lists are cleared
     * and filled together.
     */
    private final List<Integer> originalPositions;
    private final String[] originalItems;
    private final OnItemClickListener listener;

    public FormatAdapter(String[] items, OnItemClickListener listener) {
        this.originalItems = items;
        this.listener = listener;
        this.filteredItems = new ArrayList<>();
        this.originalPositions = new ArrayList<>();
        // The adapter starts with every item shown; no notification is sent here.
        resetFilter(); // Initialize with all items
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_struk, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.title.setText(filteredItems.get(position));
        // The divider is hidden only on the last visible row and shown on all others, which also
        // resets recycled holders.
        if (position == filteredItems.size() - 1) {
            holder.batas.setVisibility(View.GONE);
        } else {
            holder.batas.setVisibility(View.VISIBLE);
        }
        holder.itemView.setOnClickListener(view -> {
            int originalPosition = originalPositions.get(position);
            listener.onItemClick(originalPosition);
        });
    }

    @Override
    public int getItemCount() {
        return filteredItems.size();
    }

    public void filter(String query) {
        filteredItems.clear();
        originalPositions.clear();
        // query must not be null. Example: items Kopi, Teh, Kopi Susu with query "kop" give rows
        // Kopi and Kopi Susu with original positions 0 and 2, so tapping the second row calls
        // onItemClick(2).
        if (!query.isEmpty()) {
            for (int i = 0; i < originalItems.length; i++) {
                if (originalItems[i].toLowerCase().contains(query.toLowerCase())) {
                    filteredItems.add(originalItems[i]);
                    originalPositions.add(i);
                }
            }
        } else {
            resetFilter();
        }
        // A full refresh is used because any rows may have appeared or vanished.
        notifyDataSetChanged();
    }

    private void resetFilter() {
        filteredItems.clear();
        originalPositions.clear();
        for (int i = 0; i < originalItems.length; i++) {
            filteredItems.add(originalItems[i]);
            originalPositions.add(i);
        }
    }

    public void klear() {
        filteredItems.clear();
        originalPositions.clear();
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        View batas;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            batas = itemView.findViewById(R.id.batas);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
