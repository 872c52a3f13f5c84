package com.velnovel.nauticalnav;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Vector;

// Extend the ArrayAdapter class
public class RouteAdapter extends ArrayAdapter<RouteLeg> {

    Context context;

    public RouteAdapter(Context context, int resource, Vector<RouteLeg> legs) {
        super(context, resource, legs);
        this.context = context;
    }

    /**
     * Holds the row's child views so a recycled row needs no findViewById calls.
     */
    private class ViewHolder {
        TextView titleView;
        TextView startView;
        TextView endView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Assign the view we are converting to a local variable
        ViewHolder viewHolder;
        View row;

        // Get the data item for this position
        RouteLeg leg = getItem(position);

        // Check if we're recycling a view
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.route_detail_list_item, parent, false);

            // Cache views into viewHolder
            viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView) row.findViewById(R.id.leg_title);
            viewHolder.startView = (TextView) row.findViewById(R.id.leg_start);
            viewHolder.endView = (TextView) row.findViewById(R.id.leg_end);

            // Cache the viewHolder object in the view
            row.setTag(viewHolder);
        }
        else {
            // If the view is not null, we can reuse it directly
            row = convertView;
            // Recycled rows come from this adapter's inflate above, so their tag is always a
            // ViewHolder.
            viewHolder = (ViewHolder) row.getTag();
        }

        DecimalFormat df = new DecimalFormat("0.00");

        // Leg numbers start at 1. Here the bearing keeps two decimals ("45.50"), while the map
        // label truncates it to an integer.
        String title = String.format("Leg %s: %s NM bearing %s\u00B0", String.valueOf(position + 1), df.format(leg.distance), df.format(leg.bearing));
        viewHolder.titleView.setText(title);

        // Zero counts as north or east. Coordinates are cast to float before formatting, which
        // loses some precision.
        String start = String.format("Start: %s %s, %s %s",
                GeoUtils.formatDms((float)leg.start.latitude), leg.start.latitude >= 0 ? 'N' : 'S',
                GeoUtils.formatDms((float)leg.start.longitude), leg.start.longitude >= 0 ? 'E' : 'W');

        viewHolder.startView.setText(start);

        String end = String.format("End:  %s %s, %s %s",
                GeoUtils.formatDms((float)leg.end.latitude), leg.end.latitude >= 0 ? 'N' : 'S',
                GeoUtils.formatDms((float)leg.end.longitude), leg.end.longitude >= 0 ? 'E' : 'W');

        viewHolder.endView.setText(end);

        // Return the completed view to render on screen
        return row;
    }
}
