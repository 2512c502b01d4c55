/*
 * Renders a list of DataKasir lines as a text preview, one item_kasur row per entry, where each
 * entry's fields decide alignment, icon, bold, size, horizontal stretch and top margin.
 * onBindViewHolder reads a stored setting through SharedPrefManager to pick the base text size.
 * Every size and margin is derived from that base and the screen density. The garis flag applies
 * to all rows at once and toggles a separator view plus vertical padding. add, addAll, remove and
 * clear keep the list and item notifications in step, while setData replaces the list without
 * notifying.
 */
package com.talralio.strukpom.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.talralio.strukpom.R;
import com.talralio.strukpom.model.DataKasir;
import com.talralio.strukpom.util.SharedPrefManager;

import java.util.ArrayList;
import java.util.List;

public class CasAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private List<DataKasir> dataJudul;
    /**
     * Starts true and is read on each bind; setGaris only stores it, so rows already shown keep
     * their old look until they are bound again.
     */
    private boolean garis;
    SharedPrefManager sharedPrefManager;

    public CasAdapter(Context context) {
        this.context = context;
        this.dataJudul = new ArrayList<>();
        this.garis = true;
    }

    public List<DataKasir> getData() {
        return dataJudul;
    }

    public void setData(List<DataKasir> dataJudul) {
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
        View v1 = inflater.inflate(R.layout.item_kasur, parent, false);
        return new NisnVH(v1);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        sharedPrefManager = new SharedPrefManager(context);
        DataKasir data = dataJudul.get(position);
        NisnVH nisnVH = (NisnVH) holder;
        nisnVH.tvNama.setText(data.getNama());

        float scale = context.getResources().getDisplayMetrics().density;
        float controllerSize;
        // The base size in dp is 18 when getSpCar returns "32" and 12 for any other value; every
        // size and margin below scales from it.
        if (sharedPrefManager.getSpCar().equals("32")) {
            controllerSize = 18;
        } else {
            controllerSize = 12;
        }
        // With base 12 at density 2, the default size is 24px, and the doubled size of 24dp
        // becomes 48px.
        float torakDefaultSize = controllerSize * scale; // ukuran font toraksizepx1
        float scaledSize = controllerSize * 2; // ukuran dipakai setelah scale
        float toraksizepx2 = scaledSize * scale; // ukuran dipakai setelah scale
        // Both margins are negative, a quarter of the size pulled upward: base 12 gives 3 - 6 =
        // -3dp and the doubled size gives -6dp, so each row overlaps the one above; the int cast
        // truncates toward zero.
        int marginsTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) ((controllerSize * 0.25) - (controllerSize * 0.5)), context.getResources().getDisplayMetrics());
        int marginsTop2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) ((scaledSize * 0.25) - (scaledSize * 0.5)), context.getResources().getDisplayMetrics());
        LinearLayoutCompat.LayoutParams params = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
        // Every branch sets a gravity because holders are recycled; posisi "1" centres, "2" aligns
        // to the end, and anything else aligns to the start.
        if (data.getPosisi().equals("1")) {
            nisnVH.tvNama.setGravity(Gravity.CENTER_HORIZONTAL); // center horizontal
        } else if (data.getPosisi().equals("2")) {
            nisnVH.tvNama.setGravity(Gravity.END);
        } else {
            nisnVH.tvNama.setGravity(Gravity.START);
        }
        // tipe 2 puts ic_bar at the start, 3 puts ic_qr, and any other value clears a drawable
        // left over from a recycled row.
        if (data.getTipe() == 2) {
            nisnVH.tvNama.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bar, 0, 0, 0);
        } else if (data.getTipe() == 3) {
            nisnVH.tvNama.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_qr, 0, 0, 0);
        } else {
            nisnVH.tvNama.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        // The font file is loaded from assets again on every bind.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/df.ttf");
        if (data.getTebal()) {
            nisnVH.tvNama.setTypeface(typeface, Typeface.BOLD); // Bold
        } else {
            nisnVH.tvNama.setTypeface(typeface);
        }
        if (data.getScale()) {
            params.setMargins(0, marginsTop2, 0, 0);
        } else {
            params.setMargins(0, marginsTop, 0, 0);
        }
        nisnVH.tvNama.setLayoutParams(params);
        // The defaults are set first, base size with 0.9 horizontal scale, so a recycled holder
        // never keeps the size or stretch of its previous row; the branches below override them.
        nisnVH.tvNama.setTextSize(TypedValue.COMPLEX_UNIT_PX, torakDefaultSize);
        nisnVH.tvNama.setTextScaleX(0.9f);

        // scale and wide together double the size and keep 0.9; wide alone keeps the base size and
        // stretches to 1.8, twice as wide; scale alone doubles the size but squeezes to 0.44,
        // about half of 0.9, so glyphs grow taller while staying near their usual width; with
        // neither flag the defaults stay.
        if (data.getScale() && data.getWide()) {
            nisnVH.tvNama.setTextSize(TypedValue.COMPLEX_UNIT_PX, toraksizepx2);
            nisnVH.tvNama.setTextScaleX(0.9f);
        } else if (data.getWide()) {
            nisnVH.tvNama.setTextSize(TypedValue.COMPLEX_UNIT_PX, torakDefaultSize);
            nisnVH.tvNama.setTextScaleX(1.8f);
        } else if (data.getScale()) {
            nisnVH.tvNama.setTextSize(TypedValue.COMPLEX_UNIT_PX, toraksizepx2);
            nisnVH.tvNama.setTextScaleX(.44f);
        }

        if (garis) {
            nisnVH.vGaris.setVisibility(View.VISIBLE);
            // Adds 10dp of padding above and below, e.g. 20px at density 2; the else branch zeroes
            // the padding so recycled rows lose it.
            int paddingInPixels = (int) (10 * scale);
            nisnVH.tvNama.setPadding(0, paddingInPixels, 0, paddingInPixels);
        } else {
            nisnVH.vGaris.setVisibility(View.GONE);
            nisnVH.tvNama.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public int getItemCount() {
        if (dataJudul == null) {
            return 0;
        }
        return dataJudul.size();
    }

    public void add(DataKasir lc) {
        dataJudul.add(lc);
        notifyItemInserted(dataJudul.size() - 1);
    }

    public void addAll(List<DataKasir> mcList) {
        for (DataKasir mc : mcList) {
            add(mc);
        }
    }

    public void remove(DataKasir city) {
        int position = dataJudul.indexOf(city);
        if (position > -1) {
            dataJudul.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clear() {
        // Empties the list by removing the first item repeatedly, each step sending a removal at
        // index 0.
        while (getItemCount() > 0) {
            remove(getItem(0));
        }
    }

    public void setGaris(boolean garis) {
        this.garis = garis;
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public DataKasir getItem(int position) {
        return dataJudul.get(position);
    }

    protected static class NisnVH extends RecyclerView.ViewHolder {
        private final TextView tvNama;
        private final View vGaris;

        public NisnVH(View v) {
            super(v);
            tvNama = v.findViewById(R.id.text);
            vGaris = v.findViewById(R.id.garis);
        }
    }
}
