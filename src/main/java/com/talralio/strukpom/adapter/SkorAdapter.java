/*
 * Feeds a RecyclerView with DataSkor history rows inflated from item_histori. Each bind turns the
 * getBeli string into an "Rp "-prefixed grouped amount and takes the third token of getWaktu as
 * the time. It also shows getLiter with an " L" suffix, the jenis and operator text, the receipt
 * number after "# ", and a 1-based row number. The add and remove helpers change one backing list
 * and post matching notifications, while setData replaces it silently. NisnVH caches the row
 * views, so binding only sets text and the divider's visibility.
 */
package com.talralio.strukpom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talralio.strukpom.R;
import com.talralio.strukpom.model.DataSkor;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

public class SkorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Live backing list. getData returns this same reference, so changes made through it post no
     * notifications.
     */
    private List<DataSkor> dataJudul;
    private final Context context;

    public SkorAdapter(Context context) {
        this.context = context;
        this.dataJudul = new ArrayList<>();
    }

    public List<DataSkor> getData() {
        return dataJudul;
    }

    public void setData(List<DataSkor> karyawans) {
        this.dataJudul = karyawans;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater  inflater = LayoutInflater.from(parent.getContext());
        return getViewHolder(parent, inflater);
    }

    private RecyclerView.ViewHolder getViewHolder(ViewGroup parent, LayoutInflater inflater) {
        RecyclerView.ViewHolder viewHolder;
        View view = inflater.inflate(R.layout.item_histori, parent, false);
        viewHolder = new NisnVH(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final DataSkor data = dataJudul.get(position);
        NisnVH vh = (NisnVH) holder;
        // getBeli must hold a plain integer string. Anything else makes parseLong throw
        // NumberFormatException during binding.
        Long jumlah = Long.parseLong(data.getBeli());
        // currency format without symbol, "." grouping and trailing ",00" dropped
        DecimalFormat mFormat= (DecimalFormat) DecimalFormat.getCurrencyInstance();
        // The symbols start from the default locale, then the currency symbol and both separators
        // are overridden. Under a "¤#,##0.00" pattern, 15000 becomes "15.000,00", the regex strips
        // the final ",00", and the row shows "Rp 15.000". A new formatter and symbol set are built
        // on every bind.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setCurrencySymbol("");
        symbols.setMonetaryDecimalSeparator(',');
        symbols.setGroupingSeparator('.');
        mFormat.setDecimalFormatSymbols(symbols);
        String isi = "Rp "+mFormat.format(jumlah).replaceAll(",00$","");
        vh.tvBeli.setText(isi);
        // Takes the third space-separated token: "a b 14:30" gives "14:30". A string with fewer
        // than three tokens throws ArrayIndexOutOfBoundsException.
        String jam = data.getWaktu().split(" ")[2];
        vh.tvWaktu.setText("Jam " + jam);
        vh.tvLiter.setText(data.getLiter()+" L");
        vh.tvJenis.setText(data.getJenis());
        vh.tvStruk.setText("# "+data.getNo());
        // Numbering comes from the adapter position plus one and is separate from the receipt
        // number shown in tvStruk.
        vh.tvNo.setText(String.valueOf(position+1));
        vh.tvOperator.setText(data.getOperator());
        // the divider is hidden below the last row
        if (position == (dataJudul.size()-1)) {
            vh.batas.setVisibility(View.GONE);
        } else {
            vh.batas.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // The null guard lets setData(null) report zero rows.
        return dataJudul == null ? 0 : dataJudul.size();
    }

    /**
     * Holds the eight views of item_histori, found once when the row is inflated and reused for
     * later binds.
     */
    protected static class NisnVH extends RecyclerView.ViewHolder {
        private final TextView tvBeli;
        private final TextView tvLiter;
        private final TextView tvJenis;
        private final TextView tvWaktu;
        private final TextView tvStruk;
        private final TextView tvNo;
        private final TextView tvOperator;
        private final View batas;

        public NisnVH (View view) {
            super(view);
            tvBeli = view.findViewById(R.id.beli);
            tvLiter = view.findViewById(R.id.liter);
            tvJenis = view.findViewById(R.id.jenis);
            tvWaktu = view.findViewById(R.id.waktu);
            tvStruk = view.findViewById(R.id.struk);
            tvNo = view.findViewById(R.id.no);
            tvOperator = view.findViewById(R.id.operator);
            batas = view.findViewById(R.id.batas);
        }
    }

    /**
     * Appends, then notifies the new last index, which is size minus one after the add.
     */
    public void add (DataSkor mc) {
        dataJudul.add(mc);
        notifyItemInserted(dataJudul.size() - 1);
    }

    /**
     * Posts one insert notification per item.
     */
    public void addAll(List<DataSkor> itemList) {
        for (DataSkor item : itemList) {
            add(item);
        }
    }

    /**
     * Removes the first equal element only and ignores values that are absent.
     */
    public void remove(DataSkor dataJudul) {
        int position = this.dataJudul.indexOf(dataJudul);
        if (position > -1) {
            this.dataJudul.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Removes from the front one row at a time, with a removal notification for each.
     */
    public void clear() {
        while (getItemCount() > 0) {
            remove(getItem(0));
        }
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public DataSkor getItem(int position) {
        return dataJudul.get(position);
    }

}
