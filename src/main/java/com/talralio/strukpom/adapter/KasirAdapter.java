/*
 * Shows a list of DataKasir lines as styled rows, each one TextView whose alignment, font, text
 * size, horizontal stretch, top margin and bottom padding come from that line's own fields and
 * from the font mode held in static fields of Print5Activity. Callers fill the list with setData,
 * add or addAll and empty it with remove or clear. add, remove and clear notify the RecyclerView
 * per item, while setData sends no notification. onBindViewHolder sets every style property on
 * each bind, so a recycled row does not carry over the look of the line it showed before.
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

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.talralio.strukpom.Print5Activity;
import com.talralio.strukpom.R;
import com.talralio.strukpom.model.DataKasir;

import java.util.ArrayList;
import java.util.List;

public class KasirAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    /**
     * Backing list, kept by reference: getData returns the same list that add and remove change,
     * and after setData(null) getItemCount reports zero.
     */
    private List<DataKasir> dataJudul;

    public KasirAdapter(Context context) {
        this.context = context;
        this.dataJudul = new ArrayList<>();
    }

    public List<DataKasir> getData() {
        return dataJudul;
    }

    /**
     * Replaces the list without any notify call, so the caller has to trigger the redraw itself.
     */
    public void setData(List<DataKasir> value) {
        dataJudul = value;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return getViewHolder(parent, inflater);
    }

    private RecyclerView.ViewHolder getViewHolder(ViewGroup parent, LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.item_kasir, parent, false);
        return new NisnVH(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final DataKasir data = dataJudul.get(position);

        NisnVH nisnVH = (NisnVH) holder;

        nisnVH.tvNama.setText(data.getNama());


        // Screen density turns the stored sizes into pixels, because setTextSize below is given
        // pixel units.
        float scale = context.getResources().getDisplayMetrics().density;

        // For fontb lines the base size is divided by 1.37, so a size of 20 becomes about 14.6
        // before density is applied.
        float text = data.getSize();
        if (data.getFontb()) {
            text = data.getSize() / 1.37f;
        }
        // size is the text height in pixels and bmargin the bottom padding in whole pixels,
        // truncated toward zero; at density 2 a text of 20 gives 40 px.
        float size = text * scale;
        float spasi = data.getSpace() * scale;
        int bmargin = (int) spasi;

        // Each pair computes x - 2x, which is -x, so all three top margins are negative and pull
        // the row up toward the one above. For text 20 at density 2, six ≈ 7.69 gives two ≈ -15
        // px, two2 = 5 gives six2 = -10 px, and six3 = 10 gives six4 = -20 px; the int cast
        // truncates toward zero.
        float six = text / 2.6f;
        int two = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, six - six * 2, context.getResources().getDisplayMetrics());
        float two2 = text / 4f;
        int six2 = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, two2 - two2 * 2, context.getResources().getDisplayMetrics());
        float six3 = text / 2f;
        int six4 = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, six3 - six3 * 2, context.getResources().getDisplayMetrics());


        LinearLayoutCompat.LayoutParams tvLayoutParams = new LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);


        // posisi "1" centres the text, "2" aligns it to the end, and any other string aligns it to
        // the start.
        if (data.getPosisi().equals("1")) {
            nisnVH.tvNama.setGravity(Gravity.CENTER_HORIZONTAL);
        } else if (data.getPosisi().equals("2")) {
            nisnVH.tvNama.setGravity(Gravity.END);
        } else {
            nisnVH.tvNama.setGravity(Gravity.START);
        }

        // Print5Activity.pon picks the font set. Values 0, 1 and 2 use bundled asset fonts, and
        // any other value tries the file in Print5Activity.cfile. Modes 0 and 2 show bold lines
        // with a separate bold font file in NORMAL style, while mode 1 and the cfile case apply
        // Typeface.BOLD to a single font. Scaled lines take margin six4 in every mode; unscaled
        // lines take two in mode 0 and six2 otherwise.
        if (Print5Activity.pon == 0) {
            if (data.getTebal()) {
                Typeface font = Typeface.createFromAsset(context.getAssets(),
                        "fonts/struk2bold.ttf");
                nisnVH.tvNama.setTypeface(font, Typeface.NORMAL);
            } else {
                Typeface font = Typeface.createFromAsset(context.getAssets(),
                        "fonts/struk2.ttf");
                nisnVH.tvNama.setTypeface(font, Typeface.NORMAL);
            }
            if (data.getScale()) {
                tvLayoutParams.setMargins(0, six4, 0, 0);
            } else {
                tvLayoutParams.setMargins(0, two, 0, 0);
            }
        } else if (Print5Activity.pon == 1) {
            if (data.getTebal()) {
                Typeface font = Typeface.createFromAsset(context.getAssets(),
                        "fonts/struk.ttf");
                nisnVH.tvNama.setTypeface(font, Typeface.BOLD);
            } else {
                Typeface font = Typeface.createFromAsset(context.getAssets(),
                        "fonts/struk.ttf");
                nisnVH.tvNama.setTypeface(font, Typeface.NORMAL);
            }
            if (data.getScale()) {
                tvLayoutParams.setMargins(0, six4, 0, 0);
            } else {
                tvLayoutParams.setMargins(0, six2, 0, 0);
            }
        } else if (Print5Activity.pon == 2) {
            if (data.getTebal()) {
                Typeface font = Typeface.createFromAsset(context.getAssets(),
                        "fonts/struk3bold.ttf");
                nisnVH.tvNama.setTypeface(font, Typeface.NORMAL);
            } else {
                Typeface font = Typeface.createFromAsset(context.getAssets(),
                        "fonts/struk3.ttf");
                nisnVH.tvNama.setTypeface(font, Typeface.NORMAL);
            }
            if (data.getScale()) {
                tvLayoutParams.setMargins(0, six4, 0, 0);
            } else {
                tvLayoutParams.setMargins(0, six2, 0, 0);
            }
        } else {
            // When the file is absent, the same asset fonts as mode 2 are used instead.
            if (Print5Activity.cfile.exists()) {
                if (data.getTebal()) {
                    Typeface font = Typeface.createFromFile(Print5Activity.cfile);
                    nisnVH.tvNama.setTypeface(font, Typeface.BOLD);
                } else {
                    Typeface font = Typeface.createFromFile(Print5Activity.cfile);
                    nisnVH.tvNama.setTypeface(font, Typeface.NORMAL);
                }
            } else {
                if (data.getTebal()) {
                    Typeface font = Typeface.createFromAsset(context.getAssets(),
                            "fonts/struk3bold.ttf");
                    nisnVH.tvNama.setTypeface(font, Typeface.NORMAL);
                } else {
                    Typeface font = Typeface.createFromAsset(context.getAssets(),
                            "fonts/struk3.ttf");
                    nisnVH.tvNama.setTypeface(font, Typeface.NORMAL);
                }

            }
            if (data.getScale()) {
                tvLayoutParams.setMargins(0, six4, 0, 0);
            } else {
                tvLayoutParams.setMargins(0, six2, 0, 0);
            }
        }


        // Both branches set the padding, so a reused row does not keep the previous line's bottom
        // gap.
        if (data.getSpace() != 0) {
            nisnVH.tvNama.setPadding(0, 0, 0, bmargin);
        } else {
            nisnVH.tvNama.setPadding(0, 0, 0, 0);
        }
        nisnVH.tvNama.setLayoutParams(tvLayoutParams);

        // Both wide and scale give twice the size at normal stretch. Wide alone keeps the size and
        // stretches X by 2. Scale alone doubles the size and halves X, so only the height grows.
        // Neither flag uses the size unchanged.
        if (data.getScale() && data.getWide()) {
            nisnVH.tvNama.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 2);
            nisnVH.tvNama.setTextScaleX(1f);
        } else if (data.getWide()) {
            nisnVH.tvNama.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            nisnVH.tvNama.setTextScaleX(2f);
        } else if (data.getScale()) {
            nisnVH.tvNama.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 2);
            nisnVH.tvNama.setTextScaleX(0.5f);
        } else {
            nisnVH.tvNama.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            nisnVH.tvNama.setTextScaleX(1f);
        }

        nisnVH.tvNama.setTextColor(ContextCompat.getColor(context, R.color.hitam));


    }

    @Override
    public int getItemCount() {
        return dataJudul == null ? 0 : dataJudul.size();
    }

    /**
     * Appends to the end and notifies only the new last position.
     */
    public void add(DataKasir r) {
        dataJudul.add(r);
        notifyItemInserted(dataJudul.size() - 1);
    }

    public void addAll(List<DataKasir> mc) {
        for (DataKasir result : mc) {
            add(result);
        }
    }

    /**
     * Finds the item with equals and removes only its first occurrence; an item not in the list is
     * ignored.
     */
    public void remove(DataKasir r) {
        int position = dataJudul.indexOf(r);
        if (position > -1) {
            dataJudul.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Removes from the front one item at a time, sending one removal notice for each.
     */
    public void clear() {
        while (getItemCount() > 0) {
            remove(getItem(0));
        }
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public DataKasir getItem(int position) {
        return dataJudul.get(position);
    }

    // const view holder

    protected static class NisnVH extends RecyclerView.ViewHolder {
        private final TextView tvNama;

        public NisnVH(View itemView) {
            super(itemView);

            // R.id.text is the single TextView that onBindViewHolder styles.
            tvNama = itemView.findViewById(R.id.text);
        }
    }
}
