/*
 * Adapter for the rit list of one waybill that shows only rits not marked as deleted. It holds
 * both the full list and a filtered one: list positions index the filtered list, while the edit
 * button passes the rit's index in the full list to VrachtbriefActivity.showWijzigenDialog. Row
 * views are reused through a holder stored in the row's tag.
 */
package com.welvanex.servicedigitaal.bulk.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welvanex.servicedigitaal.bulk.R;
import com.welvanex.servicedigitaal.bulk.VrachtbriefActivity;
import com.welvanex.servicedigitaal.bulk.model.Rit;

import java.util.ArrayList;
import java.util.List;

public class RitAdapter extends ArrayAdapter<Rit> {

    Context context;
    int layoutResourceId;
    String eenheid;
    boolean showWijzigen;
    List<Rit> alleRitten;
    List<Rit> actieveRitten;

    public RitAdapter(Context context, int layoutResourceId, List<Rit> data, String eenheid, boolean showWijzigen) {
        // The list given to super and actieveRitten are separate new lists built from data at
        // construction, so later edits to data do not change which rows are shown, while
        // alleRitten is data itself.
        super(context, layoutResourceId, filterData(data));
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.alleRitten = data;
        this.actieveRitten = filterData(data);
        this.eenheid = eenheid;
        this.showWijzigen = showWijzigen;
    }

    private static List<Rit> filterData(List<Rit> data) {
        List<Rit> result = new ArrayList<Rit>();
        for (Rit r : data) if (!r.isVerwijderd()) result.add(r);
        return result;
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        RitHolder holder;

        if (row == null) {
            // The context must be an Activity for this cast, and a VrachtbriefActivity for the
            // edit button's click handler.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new RitHolder();
            holder.nummer = (TextView) row.findViewById(R.id.rit_item_nummer);
            holder.laden = (TextView) row.findViewById(R.id.rit_item_laden);
            holder.lossen = (TextView) row.findViewById(R.id.rit_item_lossen);
            holder.hoeveelheid = (TextView) row.findViewById(R.id.rit_item_hoeveelheid);
            holder.wijzigButton = (ImageButton) row.findViewById(R.id.rit_item_wijzigen);

            row.setTag(holder);
        } else {
            holder = (RitHolder) row.getTag();
        }

        Rit rit = actieveRitten.get(position);
        // Numbering is 1-based over visible rows only, so deleted rits leave no gaps in the
        // numbers.
        holder.nummer.setText((position + 1) + ".");
        holder.laden.setText(rit.getLaadTijd());
        holder.lossen.setText(rit.getLosTijd().isPresent() ? rit.getLosTijd().get() : "");
        // Without an amount the unit is still shown, with a leading space.
        holder.hoeveelheid.setText((rit.getHoeveelheid().isPresent() ? VrachtbriefActivity.formatDouble(rit.getHoeveelheid().get()) : "") + " " + eenheid);
        // INVISIBLE rather than GONE keeps the button's space in the row.
        holder.wijzigButton.setVisibility(showWijzigen ? View.VISIBLE : View.INVISIBLE);

        // Translates the visible position back to the full list via indexOf, which returns the
        // first equal element; with [A, B deleted, C], C shows as row 2 at position 1 but passes
        // 2.
        final int originalPosition = this.alleRitten.indexOf(rit);
        holder.wijzigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((VrachtbriefActivity) context).showWijzigenDialog(originalPosition);
            }
        });

        return row;
    }

    static class RitHolder {
        TextView nummer;
        TextView laden;
        TextView lossen;
        TextView hoeveelheid;
        ImageButton wijzigButton;
    }
}
