/*
 * Feeds a RecyclerView with DataProfil rows inflated from item_profil, each showing a 1-based
 * number, a title and a subtitle with line breaks flattened to spaces. One list backs every
 * method. The add and remove helpers change it and post the matching fine-grained notifications,
 * while setData swaps it without any notification. NisnVH looks up a row's views once, and
 * onBindViewHolder reuses them on every bind.
 */
package com.talralio.strukpom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talralio.strukpom.R;
import com.talralio.strukpom.model.DataProfil;

import java.util.ArrayList;
import java.util.List;

public class ProfilAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Live backing list. getData hands out this same reference, so edits made through it post no
     * notifications.
     */
    private List<DataProfil> dataJudul;
    private final Context context;

    public ProfilAdapter(Context context) {
        this.context = context;
        this.dataJudul = new ArrayList<>();
    }

    public List<DataProfil> getData() {
        return dataJudul;
    }

    /**
     * Replaces the reference only. No notify call follows, so a list already on screen needs a
     * refresh from the caller.
     */
    public void setData(List<DataProfil> karyawans) {
        this.dataJudul = karyawans;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater  inflater = LayoutInflater.from(parent.getContext());
        return getViewHolder(parent, inflater);
    }

    /**
     * viewType is ignored, so every row uses one layout. attachToRoot is false because
     * RecyclerView attaches the row itself.
     */
    private RecyclerView.ViewHolder getViewHolder(ViewGroup parent, LayoutInflater inflater) {
        RecyclerView.ViewHolder viewHolder;
        View view = inflater.inflate(R.layout.item_profil, parent, false);
        viewHolder = new NisnVH(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final DataProfil data = dataJudul.get(position);
        NisnVH vh = (NisnVH) holder;
        vh.tvNo.setText(String.valueOf(position+1));
        // Newlines become spaces so each field stays on one line. A null title or subtitle throws
        // here.
        vh.tvTitle.setText(data.getTitle().replace("\n", " "));
        vh.tvSubtitle.setText(data.getSubtitle().replace("\n", " "));
        // the divider is hidden below the last row
        if (position == (dataJudul.size()-1)) {
            vh.batas.setVisibility(View.GONE);
        } else {
            vh.batas.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // The null check makes setData(null) report zero rows instead of failing in the count.
        return dataJudul == null ? 0 : dataJudul.size();
    }

    /**
     * Removes by index. List.remove throws for any index outside 0..size-1.
     */
    public void delData (int posisi) {
        dataJudul.remove(posisi);
        notifyItemRemoved(posisi);
    }

    protected static class NisnVH extends RecyclerView.ViewHolder {
        private final TextView tvNo;
        private final TextView tvTitle;
        private final TextView tvSubtitle;
        private final View batas;

        public NisnVH (View view) {
            super(view);
            tvNo = view.findViewById(R.id.no);
            tvTitle = view.findViewById(R.id.title);
            tvSubtitle = view.findViewById(R.id.subtitle);
            batas = view.findViewById(R.id.batas);
        }
    }

    /**
     * Appends, then notifies the new last index: a list of 2 grows to 3 and position 2 is
     * announced.
     */
    public void add (DataProfil mc) {
        dataJudul.add(mc);
        notifyItemInserted(dataJudul.size() - 1);
    }

    /**
     * Posts one insert notification per item rather than a single range notification.
     */
    public void addAll(List<DataProfil> itemList) {
        for (DataProfil item : itemList) {
            add(item);
        }
    }

    /**
     * Removes only the first element that is equal by equals(). A value not in the list is ignored
     * without notification.
     */
    public void remove(DataProfil dataJudul) {
        int position = this.dataJudul.indexOf(dataJudul);
        if (position > -1) {
            this.dataJudul.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Empties the list from the front and posts one removal notification per row.
     */
    public void clear() {
        while (getItemCount() > 0) {
            remove(getItem(0));
        }
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public DataProfil getItem(int position) {
        return dataJudul.get(position);
    }

}
