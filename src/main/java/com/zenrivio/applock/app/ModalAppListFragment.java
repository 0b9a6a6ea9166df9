/*
 * Base for list fragments whose adapter is built off the UI thread. onActivityCreated finds the
 * list, loading and empty views, then calls loadData. loadData shows the loading view, calls the
 * subclass's createAdapter on a background task and posts the result back to the UI thread. There
 * showListView installs the adapter, fades from the loading view to the list and shows the empty
 * text when the adapter has no items.
 */
package com.zenrivio.applock.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.collect.UiThread;
import com.zenrivio.fragment.toolkit.ListFragmentEx;
import com.zenrivio.resources.ResourceIds.IdRes;

public abstract class ModalAppListFragment extends ListFragmentEx
{
	protected interface CountListener
	{
		void onCountChanged(int count);
	}
	
	private CountListener countListener;
	protected BaseAdapter adapter2;
	protected TextView emptyView2;
	protected View listView2;
	protected View loadingView;
	
	protected void notifyCountChanged()
	{
		// With no listener nothing is reported; with one, adapter2 must already be set, since its
		// count is read.
		if (countListener != null)
			countListener.onCountChanged(adapter2.getCount());
	}
	
	protected void showListView()
	{
		FragmentActivity activity = getActivity();

		if (activity != null)
		{
			setListAdapter(adapter2);
			emptyView2.setVisibility(adapter2.getCount() > 0 ? View.GONE : View.VISIBLE);
			loadingView.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
			loadingView.setVisibility(View.GONE);
			listView2.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
			listView2.setVisibility(View.VISIBLE);
			notifyCountChanged();
		}
	}
	
	protected void showLoading()
	{
		FragmentActivity activity = getActivity();

		if (activity != null)
		{
			listView2.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
			emptyView2.setVisibility(View.GONE);
			// Row selection is turned off while loading.
			getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
		}
	}

	protected void loadData()
	{
		final FragmentActivity activity = getActivity();

		if (activity != null)
		{
			// This is posted rather than called directly, so loadData can be called from any
			// thread.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					showLoading();
				}
			});

			// build the adapter in the background, then show it on the UI thread
			TaskExecutor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					final BaseAdapter adapter = createAdapter();

					// If getActivity() returns null once the adapter is built, the result is dropped and the
					// loading view stays.
					if (getActivity() != null)
					{
						UiThread.post(new Runnable()
						{
							@Override
							public void run()
							{
								// Assigned on the UI thread just before showListView, which reads
								// it.
								adapter2 = adapter;
								showListView();
							}
						});
					}
				}
			});
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// The views are looked up before loadData, whose posted tasks use them.
		listView2 = getView().findViewById(android.R.id.list);
		loadingView = getView().findViewById(IdRes.loading_container);
		emptyView2 = (TextView) getView().findViewById(IdRes.list_empty);
		loadData();
	}

	protected abstract BaseAdapter createAdapter();
}
