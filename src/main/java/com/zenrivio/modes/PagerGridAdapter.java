/*
 * Shows one fixed-size page of a longer AppInfo list in a grid. The public page field picks the
 * slice, and each position maps to list index pageSize*page+position. Cells past the end of the
 * list are returned as GONE rather than left out of the count.
 */
package com.zenrivio.modes;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.resources.ResourceIds;

import java.util.List;

public class PagerGridAdapter extends BaseAdapter {
  
	/**
	 * Zero-based page number, read on every call, so changing it and notifying the grid shows
	 * another slice.
	 */
	public int page;
	private int pageSize = 16;
	protected Context context;
	protected List<AppInfo> items ;	

	public PagerGridAdapter(Context context, List<AppInfo> items, int pageSize){
		this.context = context;
		this.items = items;
		this.pageSize = pageSize;
	}

	public int getCount() {
		int count;
		// With 20 items, a page size of 16 and page 1, 20 > 16 gives a count of 16, and getView
		// hides indexes 20 to 31; the modulo branch applies once pageSize*page reaches the list
		// size, e.g. 16 items on page 1 gives 0.
		if (items != null && items.size() > pageSize*page) {
			count = pageSize;
		}else if (items== null){
			count = 0;
		}else {
			count = (items.size() % pageSize);
		}
		if (Log2.isLoggable("PagerGridAdapter", Log.DEBUG))
			Log2.debug("PagerGridAdapter", "getCount:" + count);
		return count;
	}

	public Object getItem(int index) {
		int position = pageSize*page+index;
		if (items.size() > position){
			return items.get(position);
		}
		// A position past the end of the list yields null.
		return null;
	}

	public long getItemId(int position) {
		// All items share id 0.
		return 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		PagerViewHolder holder ;
		int index = pageSize*page+position;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(ResourceIds.LayoutRes.home_grid_item, null);
			holder = new PagerViewHolder();
			holder.icon = (ImageView) convertView.findViewById(ResourceIds.IdRes.ivIcon);
			holder.nameView = (TextView) convertView.findViewById(ResourceIds.IdRes.tvName);
			convertView.setTag(holder);
		} else {
			holder = (PagerViewHolder) convertView.getTag();
		}

		if (items.size() > index) {
			AppInfo info = items.get(index);
			holder.icon.setImageDrawable(info.getIcon());
			holder.nameView.setText(info.getName());
			convertView.setVisibility(View.VISIBLE);
		} else {
			// Hiding the cell keeps the grid's count at a full page while showing only real
			// entries.
			convertView.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class PagerViewHolder {
		ImageView icon;
		TextView nameView;
		boolean selected = false;
	}

}
