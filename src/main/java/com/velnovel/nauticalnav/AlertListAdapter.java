package com.velnovel.nauticalnav;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Shows weather alert items in a list.
 */
public class AlertListAdapter extends ArrayAdapter<WeatherAlert>
{
    Context context;

    public AlertListAdapter(
        Context context,
        int resourceId,
        List<WeatherAlert> items)
    {
        super(context, resourceId, items);
        this.context = context;
    }

    /** Holds child views for each row. */
    private class ViewHolder
    {
        RelativeLayout layout;
        ImageView icon;
        TextView typeText;
        TextView areaText;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        WeatherAlert row = getItem(position);

        if (convertView == null)
        {
            // Inflate the view
            LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(
                R.layout.wx_alert_list_item, parent, false);

            holder = new ViewHolder();
            holder.layout = (RelativeLayout) convertView.findViewById(R.id.alertItemLayout);
            holder.typeText = (TextView) convertView.findViewById(R.id.alert_type);
            holder.icon = (ImageView) convertView.findViewById(R.id.alert_icon);
            holder.areaText = (TextView) convertView.findViewById(R.id.alert_area_desc);
            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder) convertView.getTag();

        // Set event name
        holder.typeText.setText(row.event);

        // Set area description
        holder.areaText.setText(row.areaDesc);

        // If event name is a warning
        if (row.event.matches(context.getString(R.string.nws_warning_pattern)))
        {
            // Show warning icon
            holder.icon.setImageResource(R.drawable.icon_alert_warning);

            // Show warning color
            holder.layout.setBackgroundResource(R.drawable.container_red);
        }

        // If event name is a watch
        else if (row.event.matches(context.getString(R.string.nws_watch_pattern)))
        {
            // Show watch icon
            holder.icon.setImageResource(R.drawable.icon_alert_watch);

            // Show watch color
            holder.layout.setBackgroundResource(R.drawable.container_yellow);
        }

        // Default color and icon
        else
        {
            // Show default icon
            holder.icon.setImageResource(R.drawable.icon_alert_default);

            // Show default color
            holder.layout.setBackgroundResource(R.drawable.container_blue);
        }

        return convertView;
    }
}
