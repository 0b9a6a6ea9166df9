/*
 * Backs a selectable list or grid of AppInfo entries that can be narrowed by a name search. It
 * holds two lists: modes is the full set and filteredModes is what is shown. getCount, getItem and
 * the select-all calls work on the filtered list, while hasSelected looks at the full one. A
 * ModeFilter from getFilter builds a new filtered list and swaps it in, and the view is then told
 * to redraw. Subclasses supply getView and use the shared view holder and the two background ids.
 */
package com.zenrivio.modes;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.resources.ResourceIds;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseModeAdapter extends BaseAdapter implements Filterable {
    protected Context context;
    protected List<AppInfo> modes;
    protected List<AppInfo> filteredModes;
    /**
     * Drawable ids set in the constructor; subclasses give the first row one background and every
     * other cell the other.
     */
    protected int firstBackground;
    protected int cellBackground;
    public BaseModeAdapter(Context context, List<AppInfo> appInfos, List<AppInfo> filtered) {
        this.context = context;
        this.modes = appInfos;
        this.filteredModes = filtered;

        this.firstBackground = ResourceIds.DrawableRes.bg_entry_first;
        this.cellBackground = ResourceIds.DrawableRes.bg_grid_cell;
    }

    public List<AppInfo> getModes() {
        return modes;
    }
    public List<AppInfo> getFilteredModes() {
        return filteredModes;
    }
    /**
     * Only entries that pass the current filter change; hidden entries keep their selection, and
     * the notify call makes visible rows redraw their check state.
     */
    public void selectAll() {
        for(AppInfo info : filteredModes) {
            info.setSelected(true);
        }
        this.notifyDataSetChanged();
    }
    
    public void deselectAll() {
        for(AppInfo info : filteredModes) {
            info.setSelected(false);
        }
        this.notifyDataSetChanged();
    }
    

    public List<AppInfo> getModeList() {
        return this.modes;
    }

    /**
     * Returns false for a null or empty filtered list, so an empty search result never reads as
     * all selected.
     */
    public boolean isAllSelected() {
        if(filteredModes == null || filteredModes.size() == 0)
            return false;
        for(AppInfo info : filteredModes)
            if(!info.isSelected())
                return false;

        return true;
    }

    /**
     * Scans the full list, not the filtered one, so a selection hidden by the current search still
     * counts.
     */
    public boolean hasSelected() {
        boolean selected = false;
        for(AppInfo info : modes)
            if(info.isSelected()){
                selected = true;
                break;
            }
        return selected;
    }
    static class ModeViewHolder {
        ImageView icon;
        CheckBox checkBox;
        TextView nameView;
        ImageView selectIcon;
    }



    class ModeFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<AppInfo> resultList = new ArrayList<AppInfo>();
            for(AppInfo r : modes) {
                // An empty constraint keeps every entry; otherwise the match is a case-insensitive
                // substring of the name, so "ki" keeps "Kids".
                if(constraint.length() == 0 || r.getName().toLowerCase().contains(constraint.toString().toLowerCase()))
                    resultList.add(r);
            }
            // The filtered list is built here, inside performFiltering, which Filter runs on a
            // worker thread; publishResults swaps it in on the UI thread.

            FilterResults results = new FilterResults();
            results.count = resultList.size();
            results.values = resultList;
            return results;
        }


        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the reference, not the contents, so modes is left untouched; with zero
            // matches the data set is marked invalid instead of changed.
            filteredModes = (List<AppInfo>) results.values;
            if(results.count > 0)
                notifyDataSetChanged();
            else notifyDataSetInvalidated();
        }
    }

    @Override
    public int getCount() {
        return filteredModes.size();
    }

    @Override
    public Filter getFilter() {
        return new ModeFilter();
    }

    @Override
    public Object getItem(int position) {
        return filteredModes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position in the filtered list, so an entry's id changes when the filter
        // changes.
        return position;
    }
}
