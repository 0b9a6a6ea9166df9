/*
 * Builds a "wr" command entirely in its constructor. It sends the mode and the two ints as int
 * parameters and the status array as JSON text. onFinish does nothing.
 */
package com.zenrivio.sm.commands;

import android.content.Context;

import com.zenrivio.vsm.mss.commands.CommandCallback;
import com.zenrivio.vsm.mss.commands.VsmBaseCommandEx;

import org.json.JSONArray;

public class WearableStatusCommand extends VsmBaseCommandEx {

	private static final String TAG = WearableStatusCommand.class
			.getSimpleName();
	public static final CommandCallback NO_OP = new CommandCallback() {
	};
	private Context context = null;

	public enum Keys {
		oas, wp, pp, wst
	}

	public WearableStatusCommand(Context context, JSONArray wsStatus, int wp,
			int oasMode, int pc) {
		super(context, "wr");
		sendIntParam(Keys.oas, oasMode);
		sendIntParam(Keys.wp, wp);
		sendIntParam(Keys.pp, pc);
		sendStringParam(Keys.wst, wsStatus.toString());
		// A mode of 0, 1 or any negative value fills the status from the constructor's context. A
		// mode of 2 or more sends ost as 3 instead.
		if(oasMode < 2) {
			fillStatus(context);	
		} else {
			sendIntParam(VsmBaseCommandEx.Keys.ost, 3);
		}
	}

	@Override
	public void onFinish() {

	}
}
