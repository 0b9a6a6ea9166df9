/*
 * Renders mode entries as list rows with an icon, a name and a checkbox showing the entry's
 * selected flag, reusing rows through the shared view holder. Only the row at position 0 gets the
 * first background.
 */
package com.zenrivio.modes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.resources.ResourceIds;

import java.util.List;

public class ListModeAdapter extends BaseModeAdapter implements Filterable {

    private LayoutInflater inflater;
    public ListModeAdapter(Context ctx, List<AppInfo> appInfoList, List<AppInfo> filteredAppsList) {
        super(ctx, appInfoList, filteredAppsList);
        // The inflater is fetched once and reused for every new row.
        inflater = LayoutInflater.from(ctx);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ModeViewHolder holder;
        if(convertView == null) {
            convertView = inflater.inflate(ResourceIds.LayoutRes.appinfo_list_item, parent, false);
            holder = new ModeViewHolder();
            holder.icon = (ImageView) convertView.findViewById(ResourceIds.IdRes.icon);
            holder.nameView = (TextView) convertView.findViewById(ResourceIds.IdRes.appname);
            holder.checkBox = (CheckBox) convertView.findViewById(ResourceIds.IdRes.chkbox_appselect);
            convertView.setTag(holder);
        }else {
            holder =  (ModeViewHolder) convertView.getTag();
        }
        // Position is within the filtered list, so after a search the first matching row gets the
        // first background.
        if (position == 0) {
   			convertView.setBackgroundResource(firstBackground);
   		} else {
   			convertView.setBackgroundResource(cellBackground);
   		}

        // Rows show getName, the same value the filter matches against.
        holder.icon.setImageDrawable(filteredModes.get(position).getIcon());
        holder.nameView.setText(filteredModes.get(position).getName());
        // The checkbox is set from the flag on every bind, so a recycled row never keeps a
        // previous entry's check.
        holder.checkBox.setChecked(filteredModes.get(position).isSelected());
        return convertView;
    }
}
