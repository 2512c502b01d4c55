/*
 * Holds a mutable list of DataBeli and shows each entry's getIsi text in one item_beli row. add,
 * addAll, delData, remove and clear change the list and send the matching item-level notification,
 * so only the affected rows are redrawn. setData swaps the list without any notification, so after
 * calling it the caller must refresh the view.
 */
package com.talralio.strukpom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talralio.strukpom.R;
import com.talralio.strukpom.model.DataBeli;

import java.util.ArrayList;
import java.util.List;

public class BeliAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    /**
     * getData hands out this same list, so edits made directly on it are not announced to the
     * RecyclerView.
     */
    private List<DataBeli> dataJudul;

    public BeliAdapter(Context context) {
        this.context = context;
        this.dataJudul = new ArrayList<>();
    }

    public List<DataBeli> getData() {
        return dataJudul;
    }

    public void setData(List<DataBeli> dataJudul) {
        this.dataJudul = dataJudul;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return getViewHolder(parent, inflater);
    }

    @NonNull
    private RecyclerView.ViewHolder getViewHolder(ViewGroup parent, LayoutInflater inflater) {
        View v1 = inflater.inflate(R.layout.item_beli, parent, false);
        return new NisnVH(v1);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        DataBeli data = dataJudul.get(position);
        ((NisnVH) holder).tvIsi.setText(data.getIsi());
    }

    @Override
    public int getItemCount() {
        // A null list passed to setData counts as empty here.
        if (dataJudul == null) {
            return 0;
        }
        return dataJudul.size();
    }

    /**
     * pos is an index; List.remove throws IndexOutOfBoundsException when it falls outside the
     * list.
     */
    public void delData(int pos) {
        dataJudul.remove(pos);
        notifyItemRemoved(pos);
    }

    public void add(DataBeli lc) {
        dataJudul.add(lc);
        // The new item is always appended, so its index is size minus one, e.g. 3 after a fourth
        // item is added.
        notifyItemInserted(dataJudul.size() - 1);
    }

    public void addAll(List<DataBeli> mcList) {
        for (DataBeli mc : mcList) {
            add(mc);
        }
    }

    public void remove(DataBeli city) {
        // indexOf compares with equals and returns the first match; an item that is not in the
        // list is ignored.
        int position = dataJudul.indexOf(city);
        if (position > -1) {
            dataJudul.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clear() {
        // Empties the list by removing the first item again and again, each step sending a removal
        // at index 0.
        while (getItemCount() > 0) {
            remove(getItem(0));
        }
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public DataBeli getItem(int position) {
        return dataJudul.get(position);
    }

    protected static class NisnVH extends RecyclerView.ViewHolder {
        private final TextView tvIsi;

        public NisnVH(View v) {
            super(v);
            tvIsi = v.findViewById(R.id.isi);
        }
    }
}
