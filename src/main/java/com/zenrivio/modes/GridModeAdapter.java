/*
 * Renders mode entries as grid cells, each with an icon, a label and a checked or unchecked marker
 * taken from the entry's selected flag. The first grid row gets its own background, found by
 * comparing the position with the grid's column count.
 */
package com.zenrivio.modes;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.resources.ResourceIds;

import java.util.List;

public class GridModeAdapter extends BaseModeAdapter
{
	GridView grid;
    Drawable checkedIcon;
    Drawable uncheckedIcon;


    public GridModeAdapter(Context ctx, List<AppInfo> modes, List<AppInfo> filteredAppsList, GridView grid) {
    	super(ctx, modes, filteredAppsList);
        this.grid = grid;

        // Both markers are loaded once here and shared by every cell.
        checkedIcon = ctx.getResources().getDrawable(ResourceIds.DrawableRes.ic_gridview_check);
        uncheckedIcon = ctx.getResources().getDrawable(ResourceIds.DrawableRes.ic_gridview_uncheck);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppInfo info = filteredModes.get(position);
        ModeViewHolder holder;
        // New cells keep their looked-up views in a holder tag, so recycled cells skip
        // findViewById.
        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(ResourceIds.LayoutRes.modeview_grid_item, parent, false);
            holder = new ModeViewHolder();
            holder.icon = (ImageView) convertView.findViewById(ResourceIds.IdRes.ivIcon);
            holder.nameView = (TextView) convertView.findViewById(ResourceIds.IdRes.tvName);
            holder.selectIcon = (ImageView) convertView.findViewById(ResourceIds.IdRes.iv_app_select);
            convertView.setTag(holder);
        }else {
            holder = (ModeViewHolder) convertView.getTag();
        }

        holder.icon.setImageDrawable(info.getIcon());
        holder.nameView.setText(info.getLabel());

       // With 4 columns, positions 0 to 3 form the top row and get the first background; position
       // 4 starts the cell background.
       if(position<getColumnCount()) {
            convertView.setBackgroundResource(firstBackground);
       }
       else { 
    	   convertView.setBackgroundResource(cellBackground);
       }
       
       if (filteredModes.get(position).isSelected()) {
    	   holder.selectIcon.setImageDrawable(checkedIcon);
       } else {
    	   holder.selectIcon.setImageDrawable(uncheckedIcon);
       }
       
       return convertView;
    }

 
    public int getColumnCount() {
        int count = 0;
        // Below API 11 the count stays 0, so no cell gets the first-row background.
        if(Build.VERSION.SDK_INT >= 11)
            count = grid.getNumColumns();
        return count;
    }
}
