/*
 * Shows DataOperator entries as rows with an initial-letter badge, a title and a description
 * flattened to one line. The list is changed through add, addAll, delData, remove and clear, each
 * sending item-level notifications. setData swaps the list without notifying.
 */
package com.talralio.strukpom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talralio.strukpom.R;
import com.talralio.strukpom.model.DataOperator;

import java.util.ArrayList;
import java.util.List;

public class OperatorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    /**
     * Held by reference and may be null after setData, in which case getItemCount reports zero.
     */
    private List<DataOperator> dataJudul;

    public OperatorAdapter(Context context) {
        this.context = context;
        this.dataJudul = new ArrayList<>();
    }

    public List<DataOperator> getData() {
        return dataJudul;
    }

    public void setData(List<DataOperator> value) {
        dataJudul = value;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return getViewHolder(parent, inflater);
    }

    private RecyclerView.ViewHolder getViewHolder(ViewGroup parent, LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.item_profil, parent, false);
        return new NisnVH(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final DataOperator data = dataJudul.get(position);

        NisnVH nisnVH = (NisnVH) holder;
        // The badge is the first character of the trimmed name, upper-cased, so " budi" shows "B".
        // The name needs at least one non-space character for substring to succeed.
        String synop = data.getNama().trim().substring(0, 1);
        nisnVH.tvNo.setText(synop.toUpperCase());
        // Newlines become spaces so multi-line names and descriptions read on a single line.
        nisnVH.tvTitle.setText(data.getNama().replace("\n", " "));
        nisnVH.tvSubtitle.setText(data.getKeterangan().replace("\n", " "));

        // Hides the divider under the last row only, resetting it on reused holders.
        if (position == (dataJudul.size() - 1)) {
            nisnVH.batas.setVisibility(View.GONE);
        } else {
            nisnVH.batas.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        return dataJudul == null ? 0 : dataJudul.size();
    }


    /**
     * Removes by index, unlike remove, which searches by equals; pos must be a valid index.
     */
    public void delData(int pos) {
        dataJudul.remove(pos);
        notifyItemRemoved(pos);
    }

    public void add(DataOperator r) {
        dataJudul.add(r);
        notifyItemInserted(dataJudul.size() - 1);
    }

    public void addAll(List<DataOperator> mc) {
        for (DataOperator result : mc) {
            add(result);
        }

    }

    public void remove(DataOperator r) {
        int position = dataJudul.indexOf(r);
        if (position > -1) {
            dataJudul.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Empties the list from the front, one removal notice per item.
     */
    public void clear() {
        while (getItemCount() > 0) {
            remove(getItem(0));
        }
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public DataOperator getItem(int position) {
        return dataJudul.get(position);
    }

    // const view holder

    protected static class NisnVH extends RecyclerView.ViewHolder {
        private final TextView tvNo;
        private final TextView tvTitle;
        private final TextView tvSubtitle;
        private final View batas;

        public NisnVH(View itemView) {
            super(itemView);

            tvNo = itemView.findViewById(R.id.no);
            tvTitle = itemView.findViewById(R.id.title);
            tvSubtitle = itemView.findViewById(R.id.subtitle);
            batas = itemView.findViewById(R.id.batas);
        }
    }
}
