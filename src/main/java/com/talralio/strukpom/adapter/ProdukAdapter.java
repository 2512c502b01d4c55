/*
 * Shows DataProduk entries with an initial-letter badge, the name, and the price and subsidy both
 * formatted as rupiah text. Prices arrive as strings and are parsed and formatted on every bind by
 * rupiah. List upkeep follows the other adapters: add, delData and remove send item-level
 * notifications, and setData sends none.
 */
package com.talralio.strukpom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talralio.strukpom.R;
import com.talralio.strukpom.model.DataProduk;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

public class ProdukAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    /**
     * Held by reference; setData(null) leaves getItemCount at zero.
     */
    private List<DataProduk> dataJudul;

    public ProdukAdapter(Context context) {
        this.context = context;
        this.dataJudul = new ArrayList<>();
    }

    public List<DataProduk> getData() {
        return dataJudul;
    }

    public void setData(List<DataProduk> value) {
        dataJudul = value;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return getViewHolder(parent, inflater);
    }

    private RecyclerView.ViewHolder getViewHolder(ViewGroup parent, LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.item_produk, parent, false);
        return new NisnVH(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final DataProduk data = dataJudul.get(position);

        NisnVH nisnVH = (NisnVH) holder;
        // The badge is the upper-cased first character of the trimmed name, so the name needs at
        // least one non-space character.
        String synop = data.getNama().trim().substring(0, 1);
        nisnVH.tvNo.setText(synop.toUpperCase());
        nisnVH.tvNama.setText(data.getNama());
        nisnVH.tvHarga.setText(rupiah(data.getHarga()));
        nisnVH.tvSubsidi.setText(rupiah(data.getSubsidi()));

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
     * The string must be a whole number that fits in a long; otherwise parseLong throws
     * NumberFormatException. The formatter starts from the default locale's currency pattern, then
     * gets its symbols replaced: an empty currency sign, a comma for decimals and a dot for
     * thousands. Where that pattern shows two decimals, "15000" formats as "15.000,00", the regex
     * removes the trailing ",00", and the result is "Rp. 15.000".
     */
    String rupiah(String rp) {
        Long harga = Long.parseLong(rp);
        DecimalFormat formatter = (DecimalFormat)
                DecimalFormat.getCurrencyInstance();
        DecimalFormatSymbols formatRp = new DecimalFormatSymbols();
        formatRp.setCurrencySymbol("");
        formatRp.setMonetaryDecimalSeparator(',');
        formatRp.setGroupingSeparator('.');
        formatter.setDecimalFormatSymbols(formatRp);
        String rupiah = formatter.format(harga).replaceAll(",00$", "");

        return "Rp. " + rupiah;
    }


    /**
     * Removes by index rather than by equals; pos must be a valid index.
     */
    public void delData(int pos){
        dataJudul.remove(pos);
        notifyItemRemoved(pos);
    }

    public void add(DataProduk r){
        dataJudul.add(r);
        notifyItemInserted(dataJudul.size()-1);
    }

    public void addAll(List<DataProduk> mc) {
        for (DataProduk result : mc) {
            add(result);
        }

    }

    /**
     * Removes only the first equal entry; an entry not in the list is ignored.
     */
    public void remove(DataProduk r) {
        int position = dataJudul.indexOf(r);
        if (position > -1) {
            dataJudul.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Empties the list from the front, sending one removal notice per item.
     */
    public void clear() {
        while (getItemCount() > 0) {
            remove(getItem(0));
        }
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public DataProduk getItem(int position){
        return dataJudul.get(position);
    }



    // const view holder

    protected static class NisnVH extends RecyclerView.ViewHolder {
        private final TextView tvNo, tvNama, tvHarga, tvSubsidi;
        private final View batas;

        public NisnVH(View itemView) {
            super(itemView);

            tvNo = itemView.findViewById(R.id.no);
            tvNama = itemView.findViewById(R.id.nama);
            tvHarga = itemView.findViewById(R.id.harga);
            tvSubsidi = itemView.findViewById(R.id.subsidi);
            batas = itemView.findViewById(R.id.batas);
        }
    }
}
