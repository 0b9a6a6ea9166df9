package com.zenrivio.fragment.toolkit;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivio.android.collect.UiThread;
import com.zenrivio.resources.ResourceIds;

/**
 * Extended ListFragment
 */
public class ListFragmentEx extends BaseFragment {

	// The view's fields
	ListAdapter adapter;
	ListView listView;
	View emptyView;
	TextView emptyTextView;
	CharSequence emptyText;
	View listContainer;
	View progressContainer;
	boolean listShown;

	
	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The parent is cast to ListView because this listener is only set on the list view.
			onListItemClick((ListView)parent, v, position, id);
		}
	};
	
	/**
	 * Creates the fragment's view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * This is called once the inflation is done.
	 * @param view
	 * @param savedInstanceState
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// ensureList needs the root view, so it can only run once the view exists.
		ensureList();
	}

    private final Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
        	// This runs after the adapter is hooked up, because ensureList posts it last.
        	listView.focusableViewAvailable(listView);
        }
    };	
	
    /**
     * This is called when the view of the fragment is destroyed; the
     * references to the views are released.
     */
    @Override
	public void onDestroyView() {
        // The pending focus runnable dereferences listView, so it is removed before listView is
        // cleared.
        UiThread.removeCallbacks(focusRunnable);
        listView = null;
        listShown = false;
        listContainer = null;
        progressContainer = null;
        emptyView = null;
        emptyView = null;
        emptyTextView = null;
		super.onDestroyView();
	}

	/**
     * Provide the cursor for the list view.
     */
    public void setListAdapter(ListAdapter adapter) {
        // The list is shown only when the first adapter arrives while the list is hidden.
        // Replacing an adapter leaves visibility as it is.
        boolean hadAdapter = this.adapter != null;
        this.adapter = adapter;
        if (listView != null) {
            listView.setAdapter(adapter);
            if (!listShown && !hadAdapter) {
            	// Animate only when the view is attached to a window.
            	final boolean focusEnabled = (getView().getWindowToken() != null);
                // The list was hidden, and previously didn't have an
                // adapter.  It is now time to show it.
                setListShown(true, focusEnabled);
            }
        }
    }
    
	
    /**
     * This method will be called when an item in the list is selected.
     * Subclasses should override.
     *
     * @param l The ListView where the click happened
     * @param v The view that was clicked within the ListView
     * @param position The position of the view in the list
     * @param id The row id of the item that was clicked
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    /**
     * Shows the list or the progress indicator, optionally animated.
     */
    private void setListShown(boolean shown, boolean animate) {
        ensureList();
        // A layout whose root is itself a ListView has no progress container, so calling this for
        // such a layout always throws.
        if (progressContainer == null) {
            throw new IllegalStateException("mProgressCntr is null");
        }
        // This is a no-op when already in the requested state, so repeated calls do not restart
        // animations.
        if (listShown == shown) {
            return;
        }
        listShown = shown;
        if (shown) {
            if (animate) {
                // Cross-fade: progress fades out while the list fades in. The hiding branch does
                // the reverse.
                progressContainer.startAnimation(
                	AnimationUtils.loadAnimation(getActivity(),
                    android.R.anim.fade_out));
                listContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    android.R.anim.fade_in));
            } else {
                progressContainer.clearAnimation();
                listContainer.clearAnimation();
            }
            progressContainer.setVisibility(View.GONE);
            listContainer.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                progressContainer.startAnimation(
                	AnimationUtils.loadAnimation(getActivity(),
                    android.R.anim.fade_in));
                listContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    android.R.anim.fade_out));
            } else {
                progressContainer.clearAnimation();
                listContainer.clearAnimation();
            }
            progressContainer.setVisibility(View.VISIBLE);
            listContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Get the ListView
     */
    public ListView getListView() {
        // The list is built lazily. This throws if the fragment's view does not exist yet.
        ensureList();
        return listView;
    }

    /**
     * Make sure the list is created
     */
    private void ensureList() {
        if (listView != null) {
            return;
        }
        View root = getView();
        if (root == null) {
            throw new IllegalStateException("root view is null");
        }
        // A ListView root is used directly, with no empty view, progress container or list
        // container.
        if (root instanceof ListView) {
            listView = (ListView)root;
        } else {
            // The internalEmpty text view is preferred. android.R.id.empty is looked up only when
            // it is absent, and emptyText is applied only to the text view.
            emptyTextView = (TextView)root.findViewById(ResourceIds.IdRes.internalEmpty);
            if (emptyTextView == null) {
                emptyView = root.findViewById(android.R.id.empty);
            } else {
                emptyTextView.setVisibility(View.GONE);
            }
            progressContainer = root.findViewById(ResourceIds.IdRes.progressContainer);
            listContainer = root.findViewById(ResourceIds.IdRes.listContainer);
            View rawListView = root.findViewById(android.R.id.list);
            // instanceof is false for null too, so a missing list also ends here.
            if (!(rawListView instanceof ListView)) {
               throw new RuntimeException("android.R.id.list is not a ListView.");
            }
            
            listView = (ListView)rawListView;
            if (listView == null) {
                throw new RuntimeException("View for android.R.id.list is null");
            }
            if (emptyView != null) {
                listView.setEmptyView(emptyView);
            } else if (emptyText != null) {
                emptyTextView.setText(emptyText);
                listView.setEmptyView(emptyTextView);
            }
        }
        // Set to true so the setListShown(false, false) below really switches to progress, and so
        // setListAdapter does not treat the list as hidden.
        listShown = true;
        listView.setOnItemClickListener(itemClickListener);
        if (adapter != null) {
        	ListAdapter adapter = this.adapter;
            // Cleared first so setListAdapter sees no previous adapter and attaches the pending
            // one to the list view just found.
            this.adapter = null;
            setListAdapter(adapter);
        } else {
            // We are starting without an adapter, so assume we won't
            // have our data right away and start with the progress indicator.
        	if ( progressContainer != null )
        		setListShown(false, false);
        }

        // Make sure focus is effective...this must be after adapter
        // has been hooked up.
        UiThread.post(focusRunnable);
    }

    /**
     * {@inheritDoc}
     * @see BaseFragment#onAttach(android.content.Context)
     */
    @Override
    public void onAttach(Context activity) {
	    super.onAttach(activity);
	    // Default layout. A subclass can replace it after calling super.
	    layoutResId = ResourceIds.LayoutRes.list_content;
	}

}
