package com.lorberia.fragments;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.wsstorage.StateManager;
import com.lorberia.utils.WearableDataSender;

public class WearInitializationFragment extends TaskFragment {
	@Override
	public void runTask() {
		StateManager stateManager=StateManager.getInstance(getActivity());
		// Connected nodes are checked only until a watch has connected once. Each path calls
		// finishTask exactly once; when a check is started, the background task makes that call.
		if(!stateManager.isWatchConnectionOnce()) {
			TaskExecutor.execute(new Runnable() {
				@Override
				public void run() {
					WearableDataSender.getInstance().checkConnectedNodes(getActivity());
					finishTask();
				}
			});
		}else {
			finishTask(); //Finish the initialization.
		}
	}
}
