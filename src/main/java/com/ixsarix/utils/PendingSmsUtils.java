package com.ixsarix.utils;

import android.content.Context;
import android.content.res.Resources;

import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.BuddyEntry;
import com.ixsarix.commands.CommandDispatcher;
import com.ixsarix.dataStorage.AppConfigStore;

import java.util.Vector;

/**
 * Helpers for sending SMS messages to the buddies in the app storage.
 */
public class PendingSmsUtils {
	
	/**
	 * Sends the Buddy Add message to the buddies in the store whose status is "0"
	 * and updates their entries.
	 * @param ctx
	 */
	
	public static void sendPendingSms(Context ctx) {
		AppConfigStore appConfigStore = AppConfigStore.getInstance(ctx);
		Vector<BuddyEntry> buddies = appConfigStore.getBuddies();
		String addMessage = getBuddyAddMessage(ctx);
		int sz = buddies.size();
		// Each loop uses the size read once from the stored buddy vector.
		for (int i=0; i < sz; i++) {
			// Field 2 equal to "0" marks a pending buddy. Field 1 is passed as the SMS
			// destination.
			if ((buddies.elementAt(i).getValue(2)).compareTo("0") == 0) {				
				CommandDispatcher.sendSms(addMessage, (buddies.elementAt(i)).getValue(1), ctx, false, false);
				// The id must parse as a long. Otherwise the exception ends the loop after earlier
				// buddies were already messaged.
				appConfigStore.setBlockListFlag(Long.parseLong(buddies.elementAt(i).getId()), true);
			}			
		}
	}	

	public static void sendSmsToAll(Context ctx, String msg) {
		Vector<BuddyEntry> buddies =AppConfigStore.getInstance(ctx).getBuddies();
		int sz = buddies.size();
		for (int i=0; i < sz; i++) {
			// Sends to every buddy whatever its status and changes no flags.
			CommandDispatcher.sendSms(msg, (buddies.elementAt(i)).getValue(1), ctx, false);
		}
	}
	
	public static int countPendingSms(Context ctx) {
		Vector<BuddyEntry> buddies = AppConfigStore.getInstance(ctx).getBuddies();
		int count = 0;
		int sz = buddies.size();
		for (int i=0; i < sz; i++) {
			if ((buddies.elementAt(i).getValue(2)).compareTo("0") == 0) {
				count++;
			}			
		}
		return count;
	}
	
	public static boolean hasPendingSms(Context ctx) {
		Vector<BuddyEntry> buddies = AppConfigStore.getInstance(ctx).getBuddies();
		int sz = buddies.size();
		for (int i=0; i < sz; i++) {
			if ((buddies.elementAt(i).getValue(2)).compareTo("0") == 0) {
				return true;
			}			
		}
		return false;
	}
	
	public static void clearPendingSms(Context ctx) {
		AppConfigStore appStore = AppConfigStore.getInstance(ctx);
		Vector<BuddyEntry> buddies = appStore.getBuddies();
		int sz = buddies.size();
		for (int i=0; i < sz; i++) {
			if ((buddies.elementAt(i).getValue(2)).compareTo("0") == 0) {
				// Marks pending entries the same way sendPendingSms does, but sends no SMS.
				appStore.setBlockListFlag(Long.parseLong(buddies.elementAt(i).getId()), true);
			}			
		}
	}
	
	public static String getBuddyAddMessage(Context ctx) {
		Resources res = ctx.getResources();
		String msgTemplate = res.getString(ResourceIds.StringRes.ws_buddy_add_sms_msg);
		// The application name is the only argument passed to the template.
		String msgBody = StringFormatter.format(msgTemplate,
				new String[] { AppConfigStore.getInstance(ctx)
						.getApplicationName() });
		return msgBody;
	}
	
}
