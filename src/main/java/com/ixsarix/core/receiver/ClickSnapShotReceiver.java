package com.ixsarix.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;

import com.zenrivio.android.diagnostics.Tracer;
import com.ixsarix.activities.DummyActivity;
import com.ixsarix.dataStorage.WSFeatureConfig;

public class ClickSnapShotReceiver extends BroadcastReceiver {

	private String tag = ClickSnapShotReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Tracer.d(tag, "Click Snapshot Received");
		// Nothing happens while EMugshot is disabled.
		if (WSFeatureConfig.EMugshot.isEnabled(context)) {
			Intent mIntent = new Intent(context.getApplicationContext(), DummyActivity.class);
			mIntent.putExtra("CAMERA_FACE", Camera.CameraInfo.CAMERA_FACING_FRONT);
			// The initiator is forwarded, with 0 when the extra is absent.
			mIntent.putExtra("CommandInitiatorPrefs", intent.getIntExtra
					("CommandInitiatorPrefs", 0));
			// Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.getApplicationContext().startActivity(mIntent);
		}
	}
}
