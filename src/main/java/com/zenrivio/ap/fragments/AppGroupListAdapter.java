package com.zenrivio.ap.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zenrivio.ap.data.AppData;
import com.zenrivio.ap.data.AppDataFilter;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.cloudscan.mc20.PrivacyReputation;
import com.zenrivio.resources.R;
import com.zenrivio.utils.AppInfoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An app list in groups, by the privacy manager's sort mode (1 A-Z, 2 rating high to low,
 * 3 category), filtered by the typed text. Filtering runs as an AppListTask; applyFilterResult
 * shows its result.
 */
public class AppGroupListAdapter extends BaseExpandableListAdapter implements SectionIndexer {
    /** A group of the list and whether it shows expanded. */
    public static class Group {
        public final String title;
        public final List<AppData> apps = new ArrayList<AppData>();
        public boolean expanded = true;

        Group(String title) {
            this.title = title;
        }
    }

    protected final Context context;
    private volatile List<AppData> apps = new ArrayList<AppData>();
    private List<Group> groups = new ArrayList<Group>();
    private List<Group> filtered = null;
    private String filterText = "";
    private String requestedFilter = null;
    private boolean filtering = false;
    private volatile boolean released = false;
    private AppListTask.Listener listener = null;

    public AppGroupListAdapter(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The apps of the list; here the apps that may put privacy at risk. */
    protected void loadApps(List<AppData> out) {
        AppPrivacyManager.getInstance(context).loadNotableApps(out);
    }

    /** Loads the apps with their names and reputations and groups them (off the UI thread). */
    public void load() {
        List<AppData> list = new ArrayList<AppData>();
        loadApps(list);
        for (AppData app : list) {
            app.appName = AppInfoUtils.getAppLabel(context, app.pkgName);
            PrivacyReputation rep = AppPrivacyManager.getInstance(context).getReputation(app.pkgName);
            app.rating = (rep != null) ? rep.categoryRating : 0;
        }
        apps = list;
        groups = group(AppDataFilter.filter(list, filterText));
    }

    public void setFilterText(String text) {
        filterText = text;
    }

    private List<Group> group(List<AppData> list) {
        final int mode = AppPrivacyManager.getInstance(context).getSortMode();
        List<AppData> sorted = new ArrayList<AppData>(list);
        Collections.sort(sorted, new Comparator<AppData>() {
            @Override
            public int compare(AppData a, AppData b) {
                int byKey = (mode == 2) ? b.rating - a.rating : key(a, mode).compareTo(key(b, mode));
                return (byKey != 0) ? byKey : String.valueOf(a.appName).compareToIgnoreCase(String.valueOf(b.appName));
            }
        });
        Map<String, Group> byTitle = new LinkedHashMap<String, Group>();
        for (AppData app : sorted) {
            String title = key(app, mode);
            if (!byTitle.containsKey(title)) {
                byTitle.put(title, new Group(title));
            }
            byTitle.get(title).apps.add(app);
        }
        return new ArrayList<Group>(byTitle.values());
    }

    private String key(AppData app, int mode) {
        if (mode == 2) {
            return (app.rating > 0) ? context.getString(R.string.ap_group_rating, app.rating)
                    : context.getString(R.string.ap_group_unchecked);
        }
        if (mode == 3) {
            PrivacyReputation rep = AppPrivacyManager.getInstance(context).getReputation(app.pkgName);
            return (rep != null && rep.category != null) ? rep.category : context.getString(R.string.ap_group_unchecked);
        }
        String name = String.valueOf(app.appName);
        char c = name.isEmpty() ? '#' : Character.toUpperCase(name.charAt(0));
        return Character.isLetter(c) ? String.valueOf(c).toUpperCase(Locale.ROOT) : "#";
    }

    public void setTaskListener(AppListTask.Listener listener) {
        this.listener = listener;
    }

    public void setFilterListener(AppDataFilter.Listener listener) {
        this.listener = listener;
    }

    public void removeListener(AppListTask.Listener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    /** Filters the apps by the text in a task; a text typed meanwhile is left pending. */
    public void applyFilter(String text) {
        synchronized (this) {
            requestedFilter = text;
            if (filtering) {
                return;
            }
            filtering = true;
        }
        new AppListTask(this, listener, new Runnable() {
            @Override
            public void run() {
                String text;
                synchronized (AppGroupListAdapter.this) {
                    text = requestedFilter;
                }
                List<Group> result = group(AppDataFilter.filter(apps, text));
                synchronized (AppGroupListAdapter.this) {
                    filtered = result;
                    filterText = text;
                    filtering = false;
                }
            }
        }).execute();
    }

    public synchronized boolean hasPendingFilter() {
        return requestedFilter != null && !requestedFilter.equals(filterText);
    }

    /** Shows the last filter run's result (on the UI thread). */
    public synchronized void applyFilterResult() {
        if (filtered != null) {
            groups = filtered;
            filtered = null;
            notifyDataSetChanged();
        }
    }

    /** Groups the apps again by the current sort mode (on the UI thread). */
    public void sort() {
        groups = group(AppDataFilter.filter(apps, filterText));
        notifyDataSetChanged();
    }

    public Group groupAt(int index) {
        return (index >= 0 && index < groups.size()) ? groups.get(index) : null;
    }

    public void release() {
        released = true;
        listener = null;
    }

    boolean isReleased() {
        return released;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).apps.size();
    }

    @Override
    public Group getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public AppData getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).apps.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private View row(View convertView, ViewGroup parent, int layout) {
        return (convertView != null) ? convertView : LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = row(convertView, parent, android.R.layout.simple_expandable_list_item_1);
        ((TextView) view.findViewById(android.R.id.text1)).setText(getGroup(groupPosition).title);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = row(convertView, parent, android.R.layout.simple_list_item_2);
        AppData app = getChild(groupPosition, childPosition);
        ((TextView) view.findViewById(android.R.id.text1)).setText(app.appName);
        PrivacyReputation rep = AppPrivacyManager.getInstance(context).getReputation(app.pkgName);
        ((TextView) view.findViewById(android.R.id.text2)).setText((rep != null && rep.category != null)
                ? context.getString(R.string.ap_details_category, rep.category, rep.categoryRating) : "");
        return view;
    }

    @Override
    public Object[] getSections() {
        Object[] titles = new Object[groups.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = groups.get(i).title;
        }
        return titles;
    }

    /** The flat position of the group's row, with every group expanded. */
    @Override
    public int getPositionForSection(int section) {
        int position = 0;
        for (int i = 0; i < section && i < groups.size(); i++) {
            position += 1 + groups.get(i).apps.size();
        }
        return position;
    }

    @Override
    public int getSectionForPosition(int position) {
        int start = 0;
        for (int i = 0; i < groups.size(); i++) {
            start += 1 + groups.get(i).apps.size();
            if (position < start) {
                return i;
            }
        }
        return Math.max(0, groups.size() - 1);
    }
}
