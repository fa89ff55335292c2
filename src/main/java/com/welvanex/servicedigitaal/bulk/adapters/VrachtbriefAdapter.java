/*
 * Adapter that shows each stored waybill as "klantcode-vrachtbriefcode" plus sender and receiver
 * as "adres, plaats". The row button gets no listener here; it only carries the waybill hash as
 * its tag, so a click handler set elsewhere can tell which waybill was chosen. Row views are
 * reused through a holder kept in the row's tag.
 */
package com.welvanex.servicedigitaal.bulk.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.welvanex.servicedigitaal.bulk.R;
import com.welvanex.servicedigitaal.bulk.model.Vrachtbrief;

import java.util.List;

public class VrachtbriefAdapter extends ArrayAdapter<Vrachtbrief> {

    Context context;
    int layoutResourceId;
    List<Vrachtbrief> data;

    public VrachtbriefAdapter(Context context, int layoutResourceId, List<Vrachtbrief> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        VrachtbriefHolder holder;

        if (row == null) {
            // The context must be an Activity for this cast to succeed.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new VrachtbriefHolder();
            holder.nummer = (TextView) row.findViewById(R.id.vrachtbrief_item_nummer);
            holder.afzender = (TextView) row.findViewById(R.id.vrachtbrief_item_afzender);
            holder.ontvanger = (TextView) row.findViewById(R.id.vrachtbrief_item_ontvanger);
            holder.button = (Button) row.findViewById(R.id.vrachtbrief_item_button);
            row.setTag(holder);
        } else {
            holder = (VrachtbriefHolder) row.getTag();
        }

        Vrachtbrief vrachtbrief = data.get(position);
        holder.nummer.setText(vrachtbrief.klantcode + "-" + vrachtbrief.vrachtbriefcode);
        holder.afzender.setText(vrachtbrief.afzender.adres + ", " + vrachtbrief.afzender.plaats);
        holder.ontvanger.setText(vrachtbrief.ontvanger.adres + ", " + vrachtbrief.ontvanger.plaats);
        // Set on every bind, because a reused row would otherwise keep the hash of the waybill it
        // showed before.
        holder.button.setTag(vrachtbrief.hash);

        return row;
    }

    static class VrachtbriefHolder {
        TextView nummer;
        TextView afzender;
        TextView ontvanger;
        Button button;
    }
}
