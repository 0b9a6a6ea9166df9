/*
 * Shows a sorted list of launcher apps with a checkbox on each row, tracks which rows are
 * selected, and lets the user select or clear all and then run an action on the selection.
 * Subclasses supply the entries through loadEntries and the action through performAction.
 * createAdapter wraps the entries in AppListAdapter, and showListView later takes that adapter as
 * listAdapter. Selection state lives on the AppEntry objects, so the adapter, the checkbox
 * listeners and updateButtonState all read and write the same flags. The fragment registers with
 * the lock store in onActivityCreated, unregisters in onDestroyView, and reloads its data on each
 * store change.
 */
package com.zenrivio.applock.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.app.ToastFactory;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.applock.AppLockDataSet;
import com.zenrivio.applock.watch.AppLockStore;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.utils.ChangeObserver;
import com.zenrivio.utils.CompatibilityUtils;
import com.zenrivio.widget.AlphaIndexerScrollBar;

import java.text.Collator;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public abstract class AppLockBaseListFragment extends ModalAppListFragment
		implements View.OnClickListener, ChangeObserver {
	/**
	 * Orders entries by label with the default-locale Collator. Entries with an empty label
	 * sort before all others.
	 */
	protected static class AppNameComparator implements Comparator {
		/**
		 * The empty-label checks come first, so those entries sort ahead of the rest. Empty
		 * against non-empty gives -1, two empty labels give 0, and in both cases the collator is
		 * never consulted.
		 */
		private int compareByName(AppEntry entry1, AppEntry entry2) {
			boolean empty1 = TextUtils.isEmpty(entry1.getLabel());
			boolean empty2 = TextUtils.isEmpty(entry2.getLabel());
			if (empty1 || empty2)
				return empty1 == empty2 ? 0 : (empty1 ? -1 : 1);

			// A Collator for the current default locale is fetched on every comparison, so a
			// locale change takes effect on the next sort.
			return Collator.getInstance(Locale.getDefault()).compare(entry1.getLabel(), entry2.getLabel());
		}

		public int compareItems(AppEntry entry1, AppEntry entry2) {
			return compareByName(entry1, entry2);
		}

		/**
		 * This is a raw Comparator, so both arguments must be AppEntry or the cast throws
		 * ClassCastException.
		 */
		public int compare(Object a, Object b) {
			return compareItems((AppEntry)a, (AppEntry)b);
		}
	}

	protected abstract List<AppEntry> loadEntries();

	/**
	 * Backs the list rows and also answers section queries for the alphabet scroll bar. Sections
	 * are plain character codes, not indexes into getSections.
	 */
	protected class AppListAdapter extends BaseAdapter implements SectionIndexer {
		/**
		 * setItems replaces this as a whole and keeps the caller's list object rather than a copy.
		 */
		protected List<AppEntry> items = new LinkedList<AppEntry>();
		private final LayoutInflater inflater;

		public AppListAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Counts the entries whose selected flag is set; getPackageNames(1) uses this count to
		 * size its result array.
		 */
		public int countSelected(){
			int count = 0;
			if (items != null) {
				int size = items.size();
				for (int i=0; i<size; i++){
					if (items.get(i).getSelected()){
						count ++;
					}
				}
			}

			return count;
		}

		/**
		 * Sends a Lock Apps unlock event only when the report manager is available. The version
		 * name comes from PackageManager, and if the package no longer exists the
		 * NameNotFoundException is logged and the event is dropped.
		 */
		private void reportUnlock(Activity context, AppEntry app) {
			// appctx stays null when getActivity() is null, and the delegate is still created with it.
			Context appctx = AppLockBaseListFragment.this.getActivity() == null ?
					null : AppLockBaseListFragment.this.getActivity().getApplicationContext();
			ReportManager2 reportManager = new ReportManagerDelegate(appctx);
			if(reportManager.isAvailable2())
			{
				try
				{
					PackageManager pm = context.getPackageManager();
					PackageInfo pi = pm.getPackageInfo(app.getPackageName(), 0);
					String versionName = pi.versionName;

					Report report = ReportBuilder.create ("event");
					report.putField ("event", "privacy_lock_apps_unlock");
					report.putField ("category", "Lock Apps");
					report.putField ("action", "Unlock Application");
					report.putField ("label", app.getPackageName());
					report.putField ("feature", "Privacy");
					report.putField ("screen", "Privacy - Lock Apps - Locked");
					report.putField ("interactive", "true");
					report.putField ("userInitiated", "true");
					report.putField ("desired", "true");
					report.putField ("&cd13", app.getLabel());
					report.putField ("&cd14", versionName);
					report.putField ("&cd15", app.getPackageName());

					reportManager.report2(report);
					Log2.debug ("REPORT", "reportEventUnLockApp");
				}
				catch (PackageManager.NameNotFoundException e)
				{
					Log2.debug ("REPORT", "reportEventUnLockApp()", e);
				}
				catch (Exception e) {
					Log2.debug ("REPORT", "reportEventUnLockApp() failed", e);
				}
			}
		}

		/**
		 * Works like reportUnlock, but with the lock-specific event, action and screen values.
		 */
		private void reportLock(Activity context, AppEntry app) {
			Context appctx = AppLockBaseListFragment.this.getActivity() == null ?
					null : AppLockBaseListFragment.this.getActivity().getApplicationContext();
			ReportManager2 reportManager = new ReportManagerDelegate(appctx);
			if(reportManager.isAvailable2())
			{
				try
				{
					PackageManager pm = context.getPackageManager();
					PackageInfo pi = pm.getPackageInfo(app.getPackageName(), 0);
					String versionName = pi.versionName;

					Report report = ReportBuilder.create ("event");
					report.putField ("event", "privacy_lock_apps_lock");
					report.putField ("category", "Lock Apps");
					report.putField ("action", "Lock Application");
					report.putField ("label", app.getPackageName());
					report.putField ("feature", "Privacy");
					report.putField ("screen", "Privacy - Lock Apps - Unlocked");
					report.putField ("interactive", "true");
					report.putField ("userInitiated", "true");
					report.putField ("desired", "true");
					report.putField ("&cd13", app.getLabel());
					report.putField ("&cd14", versionName);
					report.putField ("&cd15", app.getPackageName());

					reportManager.report2(report);
					Log2.debug ("REPORT", "reportEventLockApp");
				}
				catch (PackageManager.NameNotFoundException e)
				{
					Log2.debug ("REPORT", "reportEventLockApp()", e);
				}
				catch (Exception e) {
					Log2.debug ("REPORT", "reportEventLockApp() failed", e);
				}
			}
		}

		/**
		 * Fills one row from the entry at pos and wires up its checkbox. getView clears a recycled
		 * checkbox's listener first, so the setChecked below cannot fire a listener left over from
		 * another entry.
		 */
		protected void bindView(int pos, View convertView) {

			ImageView icon = (ImageView) convertView.findViewById(ResourceIds.IdRes.id_app_icon);
			TextView label = (TextView) convertView.findViewById(ResourceIds.IdRes.id_app_name);

			final CheckBox box = (CheckBox) convertView.findViewById(ResourceIds.IdRes.id_app_selected);

			final AppEntry entry = items.get(pos);
			if (entry != null) {
				label.setText(entry.getLabel());
				icon.setImageDrawable(entry.getIcon());
			}

			if (box != null) {
				box.setChecked(entry.getSelected());
				box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean checked) {
						// toggleItem sets the entry flag before it calls setChecked, so this
						// callback then sees equal values and returns. That way the group update
						// is not repeated and no report is sent.
						if (entry.getSelected() == checked)
							return;

						entry.setSelected(checked);
						setGroupChecked(entry, checked);
						updateButtonState();
						
						Activity context = getActivity();
						// Reports go out only when the box becomes checked. An entry that is
						// already locked reports an unlock event, any other entry reports a lock
						// event, and unchecking sends nothing.
						if (context != null && checked) {
							if (lockStore.isLocked(entry.getPackageName())) {
								reportUnlock(context, entry);
							}
							else {
								reportLock(context, entry);
							}
						}
					}
				});
			}
			// Tapping the border area toggles the checkbox, which runs the checked-change listener
			// above.
			convertView.findViewById(ResourceIds.IdRes.checkbox_border).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					box.toggle();
				}
			});
		}

		/**
		 * Flips the entry flag first, then updates the checkbox, its group and the buttons. This
		 * path sends no report, because the checkbox listener sees matching values and returns.
		 */
		public void toggleItem(View convertView, int pos) {
			final CheckBox box = (CheckBox) convertView.findViewById(ResourceIds.IdRes.id_app_selected);

			final AppEntry entry = items.get(pos);
			if (entry != null) {
				if (entry.getSelected()) {
					entry.setSelected(false);
				} else {
					entry.setSelected(true);
				}
				box.setChecked(entry.getSelected());
				setGroupChecked(entry, entry.getSelected());
				updateButtonState();
			}
		}

		/**
		 * Group 0 means ungrouped. Otherwise every entry in the same group is forced to isChecked;
		 * for example, checking an entry in group 3 selects every other group-3 entry. The list is
		 * redrawn only if at least one flag actually changed.
		 */
		void setGroupChecked(AppEntry entry, boolean isChecked) {
			int group = entry.getGroup();
			if (group == 0)
				return;

			boolean hasChanged = false;
			int size = items.size();
			for (int i = 0; i < size; i++)
			{
				AppEntry item = items.get(i);
				if (item.getGroup() == group && isChecked != item.getSelected())
				{
					if (!item.getSelected())
						item.setSelected(true);
					else
						item.setSelected(false);
					hasChanged = true;
				}
			}

			if (hasChanged) {
				notifyDataSetChanged();
			}
		}

		public void setItems(List<AppEntry> newAppList) {
			items = newAppList;
			notifyDataSetChanged();
			updateIndexerVisibility();
		}

		/**
		 * Scope 1 returns only the selected packages, sized by countSelected; any other scope
		 * returns every package, sized by getCount. For example, 5 entries with 2 selected give a
		 * 2-element array for scope 1 and a 5-element array for scope 0.
		 */
		public String[] getPackageNames(int scope) {
			String[] packagesNames = new String[1 == scope ? countSelected() : getCount()];
			int pos=0;
			if (items != null) {
				int size = items.size();
				for (int i=0; i<size; i++) {
					AppEntry item = items.get(i);
					if (item != null && (1 != scope || item.getSelected()))
						packagesNames[pos++] = item.getPackageName();
				}
			}
			return packagesNames;
		}

		/**
		 * Only the flags and the redraw change here, so the caller must run updateButtonState
		 * afterwards, as onClick does.
		 */
		public void selectAll() {
			int size = items.size();
			for (int i=0; i<size; i++)
			{
				items.get(i).setSelected(true);
			}
			notifyDataSetChanged();
		}

		public void deselectAll() {
			int size = items.size();
			for (int i=0; i<size; i++)
			{
				items.get(i).setSelected(false);
			}
			notifyDataSetChanged();
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * section is a character code from getSectionForPosition. '#' is searched as 0 and the
		 * ellipsis as 0x5B, the code just after 'Z', so the ellipsis lands past all letters.
		 */
		public int getPositionForSection(int section) {
			final int count = getCount();
			int sig = section;
			if (section == '#')
				sig = 0;
			else if (section == '\u2026')
				sig = 0x5B;
			for (int i = 0; i < count; i++) {
				String label = items.get(i).getLabel();
				// Labels are compared by their uppercased first character. Empty labels and
				// characters 128 to 255 count as 0, which matches the '#' section.
				char c = TextUtils.isEmpty(label) ? 0 : label.toUpperCase().charAt(0);
				if (c < 256 && c >= 128)
					c = 0;
				// Relies on the list being sorted by label. For example, section 'C' over Alpha,
				// Beta, Delta stops at Delta because 'D' > 'C' and returns 1, the last entry
				// before it. If no character is greater than or equal to the section, the result
				// is -1.
				if (c == sig) {
					return i;
				}
				if (c > sig) {
					return i > 0 ? i - 1 : 0;
				}
			}
			return -1;
		}

		/**
		 * Returns a character code, not an index. Letters A to Z map to themselves, anything below
		 * 'A' or in 128 to 255 maps to '#', and anything above 'Z' maps to the ellipsis. Empty
		 * labels and null entries give 0, and positions past the end give -1.
		 */
		public int getSectionForPosition(int position) {
			final int size = items.size();
			if (position >= size)
				return -1;
			AppEntry entry = items.get(position);
			if (entry == null)
				return 0;
			String label = entry.getLabel();
			if (TextUtils.isEmpty(label))
				return 0;
			char c = label.toUpperCase().charAt(0);
			if (c < 256 && c >= 128 || c < 'A')
				c = '#';
			else if (c > 'Z')
				c = '\u2026';
			return c;
		}

		public Object[] getSections() {
			return null;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final int itemCount;
			View view = null;
			// A fresh row is inflated here; a recycled row keeps its old checkbox listener, so
			// that listener is removed before rebinding.
			if (convertView == null) {
				view = inflater.inflate(ResourceIds.LayoutRes.applock_locked_apps_list_item, parent, false);
			} else {
				view = convertView;
				final CheckBox box = (CheckBox) view.findViewById(ResourceIds.IdRes.id_app_selected);
				box.setOnCheckedChangeListener(null);
			}
			itemCount = getCount();
			// A lone item gets the single background. Otherwise the first row gets the first-entry
			// background, the last row the last-entry one, and the rest the middle one; for
			// example, 3 items get first, mid and last.
			if (0 == position) {
				CompatibilityUtils.setBackgroundKeepPadding(view,
						(itemCount > 1) ? ResourceIds.DrawableRes.tab_bg_entry_first
								: ResourceIds.DrawableRes.tab_bg_entry_single);
			} else {
				if (position == (itemCount - 1)) {
					CompatibilityUtils.setBackgroundKeepPadding(view, ResourceIds.DrawableRes.bg_entry_last);
				} else {
					CompatibilityUtils.setBackgroundKeepPadding(view, ResourceIds.DrawableRes.bg_entry_mid);
				}
			}

			bindView(position, view);

			return view;
		}
	}

	/**
	 * This is the same object as adapter2 and is assigned in showListView; methods that use it
	 * assume that has already happened.
	 */
	protected AppLockBaseListFragment.AppListAdapter listAdapter = null;
	protected Button clearAllButton = null;
	protected Button actionButton = null;
	protected View buttonPanel = null;
	/**
	 * Holds 0 while nothing is selected, when the shared button offers select all, and 1 once
	 * something is selected, when it offers clear all.
	 */
	private int selectAllMode = 0;

	/**
	 * May be called off the UI thread, as the locked-apps background task does, so the toast is
	 * posted to the UI thread using the application context.
	 */
	protected void showToast(Activity context, String msg) {
		if (context == null || msg == null || msg.length() == 0)
			return;

		final Context appCtx = context.getApplicationContext();
		final String appMsg = msg;

		if (appMsg != null && appMsg.length() > 0) {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ToastFactory.createWithText(appCtx, appMsg, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	protected AppLockStore lockStore;

	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		listAdapter.toggleItem(view, position);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Needs lockStore, which onActivityCreated sets.
		lockStore.unregisterObserver(this);
	}

	@Override
	protected void showListView() {
		// Takes the adapter built by createAdapter before super shows the list, so
		// updateButtonState below can read it.
		listAdapter = (AppLockBaseListFragment.AppListAdapter) this.adapter2;
		super.showListView();
		
		updateButtonState();

		ListView listView = getListView();
		AlphaIndexerScrollBar indexerBar 
			= (AlphaIndexerScrollBar)getView().findViewById(ResourceIds.IdRes.indexerScrollBar);
		if (indexerBar != null) {
			// The list adapter is cast to SectionIndexer, which AppListAdapter implements.
			indexerBar.attach(listView, (SectionIndexer)listView.getAdapter());
			indexerBar.setVisibility(View.VISIBLE);
		}
		if (buttonPanel != null)
			buttonPanel.setVisibility(View.VISIBLE);
	}

	protected void updateButtonState() {
		// There are three outcomes. An empty list disables both buttons; items with a selection
		// enable the action button and set the shared button to clear all; items with no selection
		// disable the action button and set it to select all. The label is only rewritten when
		// selectAllMode changes.
		int count = listAdapter.countSelected();
		if (0 == this.adapter2.getCount()) {
			if (actionButton != null)
				actionButton.setEnabled(false);
			if (clearAllButton != null)
				clearAllButton.setEnabled(false);
		} else {
			if (clearAllButton != null)
				clearAllButton.setEnabled(true);
			if (0 != count) {
				if (actionButton != null)
					actionButton.setEnabled(true);
				if (selectAllMode != 1) {
					selectAllMode = 1;
					if (clearAllButton != null)
						clearAllButton.setText(ResourceIds.StringRes.applock_btn_clear_all);
				}
			} else {
				if (actionButton != null)
					actionButton.setEnabled(false);
				if (selectAllMode != 0) {
					selectAllMode = 0;
					if (clearAllButton != null)
						clearAllButton.setText(ResourceIds.StringRes.applock_btn_select_all);
				}
			}
		}

		// The empty view and the list background follow the item count.
		if (this.adapter2.getCount() > 0) {
			emptyView2.setVisibility(View.GONE);
			if (null != listView2)
				listView2.setBackgroundDrawable(null);
		} else {
			emptyView2.setVisibility(View.VISIBLE);
			if (null != listView2)
				listView2.setBackgroundResource(ResourceIds.DrawableRes.tab_bg_entry_single);
		}
	}
	
	public abstract void performAction();

	@Override
	public void onChanged() {
		// Each lock-store change reloads the list data.
		loadData();
	}

	/**
	 * Posted to the UI thread. It does nothing while getView() or adapter2 is still null.
	 */
	protected void updateIndexerVisibility() {
		// setItems calls this while createAdapter runs, so the work is posted to the UI thread. It
		// hides the scroll bar for an empty list and shows it otherwise.
		Activity activity = getActivity();
		if (activity != null)
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View content = getView();
				if (content == null)
					return;
				if (adapter2 == null)
					return;
				AlphaIndexerScrollBar indexerBar 
					= (AlphaIndexerScrollBar)content.findViewById(ResourceIds.IdRes.indexerScrollBar);
				if (adapter2.getCount() == 0)
						indexerBar.setVisibility(View.GONE);
				else
						indexerBar.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Chooses the list layout before the view is created.
		layoutResId = ResourceIds.LayoutRes.applock_locked_list;
	}

	@Override
	public void onActivityCreated(Bundle icicle) {
		// lockStore is set before super.onActivityCreated so it is ready if the list data loads
		// there, since the locked-apps loadEntries reads it.
		lockStore = AppLockDataSet.getInstance(getActivity());
		buttonPanel = getView().findViewById(ResourceIds.IdRes.button_panel);
		// The button panel and scroll bar stay hidden until showListView reveals them.
		if (buttonPanel != null)
			buttonPanel.setVisibility(View.GONE);

		AlphaIndexerScrollBar indexerBar 
			= (AlphaIndexerScrollBar)getView().findViewById(ResourceIds.IdRes.indexerScrollBar);
		if (indexerBar != null)
			indexerBar.setVisibility(View.GONE);

		clearAllButton  = (Button) getView().findViewById(ResourceIds.IdRes.btn_selected_clear_all);
		if (clearAllButton != null)
			clearAllButton.setOnClickListener(this);
		actionButton = (Button)getView().findViewById(ResourceIds.IdRes.btn_action);
		if (actionButton != null)
			actionButton.setOnClickListener(this);

		super.onActivityCreated(icicle);
		
		// Registered only after the list is set up; onDestroyView undoes this.
		lockStore.registerObserver(this);
	}

	@Override
	protected BaseAdapter createAdapter() {
		Context context = this.getActivity();
		BaseAdapter adapter;
		// With getActivity() null there is no adapter.
		if (null == context) {
			adapter = null;
		} else {
			adapter = new AppListAdapter(context);
			List<AppEntry> items = loadEntries();
			((AppListAdapter)adapter).setItems(items);
		}
		return adapter;
	}

	/**
	 * actionButton must exist, so call this only after onActivityCreated has found it.
	 */
	public void setActionButtonText(int textId) {
		actionButton.setText(textId);
	}

	/**
	 * Also gives the list the single-entry background used when it is empty.
	 */
	public void setEmptyText(int emptyId) {
		if (null != emptyView2)
			emptyView2.setText(emptyId);

		if (null != listView2)
			listView2.setBackgroundResource(ResourceIds.DrawableRes.tab_bg_entry_single);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// The shared button selects all in mode 0 and clears all in mode 1, then refreshes the
		// button state, which flips the mode.
		if (id == ResourceIds.IdRes.btn_selected_clear_all) {
			if (0 == selectAllMode)
				listAdapter.selectAll();
			else
				listAdapter.deselectAll();
			updateButtonState();
		} else if (id == ResourceIds.IdRes.btn_action) {
			// performAction may finish its work on another thread, so the button state is
			// refreshed from the selection as it stands now.
			performAction();
			updateButtonState();
		}
	}

}
