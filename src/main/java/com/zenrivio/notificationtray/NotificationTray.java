/*
 * Keeps a process-wide set of app notifications, sorts them by priority into visible and
 * recommended lists, and draws one summary icon for them in the system tray. show,
 * cancelNotification and clearAll change the lists under the instance lock, then call
 * scheduleRefresh and scheduleNotify, which post work to a shared handler. refresh takes the next
 * pending ticker and the visible count and hands them to updateTrayContent, which builds or
 * cancels the icon. Refreshes are spaced roughly three seconds after the last tray change. User
 * cancellations are kept in a map that is saved to and restored from shared preferences.
 */
package com.zenrivio.notificationtray;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.product.ProductInfo;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.notificationtray.notifications.NotificationCallback;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Observable;

/**
 * Extends Observable so that observers hear, on the handler thread, whenever the set of
 * notifications changes.
 */
public class NotificationTray extends Observable {

    private static NotificationTray instance = null;

    /**
     * Snapshot of what the tray icon last showed; updateTrayContent compares against it to skip
     * redundant redraws.
     */
    static class TrayState {
        boolean showing = false;
        CharSequence ticker = null;
        CharSequence secondaryText = null;
        int number = 0;
        TrayNotification event = null;
    }
    
    /**
     * A ticker text queued for display. notification is null for plain tickers added through
     * addTicker.
     */
    static class PendingTicker {
    	CharSequence ticker;
    	CharSequence contentText;
    	int priority;
    	TrayNotification notification;
    }
    
    
    /**
     * Built lazily and shared across instances. appIntent is the delete intent set on every tray
     * icon, and stickyIntent is the tap action of the ticker-only icon.
     */
    private static PendingIntent appIntent = null;
    private static PendingIntent stickyIntent = null;
    
    /**
     * Nothing in this class assigns it, so every int priority passes the priority >=
     * tickerThreshold tests.
     */
    private int tickerThreshold = Integer.MIN_VALUE;
    /**
     * Holds the current notification for each messageId; showing one with an existing id replaces
     * the old entry.
     */
    private final HashMap<Integer, TrayNotification> notifications = new HashMap<Integer, TrayNotification>();
    /**
     * Message ids the user dismissed. Only key presence matters, and the keys are persisted under
     * user_cancel_map.
     */
    private final HashMap<Integer, Integer> userCancelled = new HashMap<Integer, Integer>();
    /**
     * Weak references, so listeners are not kept alive. An entry is dropped when its notification
     * leaves the lists.
     */
    private final HashMap<Integer, WeakReference<NotificationCallback>> callbacks = new HashMap<Integer, WeakReference<NotificationCallback>>();
    /**
     * An entry with priority at or above highPriorityThreshold goes here and the rest go to
     * recommendedList. Exclusion entries are also added to exclusionList, so one entry can sit in
     * two lists.
     */
    private final LinkedList<TrayNotification> visibleList = new LinkedList<TrayNotification>();
    private final LinkedList<TrayNotification> exclusionList = new LinkedList<TrayNotification>();
    private final LinkedList<TrayNotification> recommendedList = new LinkedList<TrayNotification>();
    private int highPriorityThreshold = 0;
    private int minTickerPriority = 0;
    /**
     * First in, first out: refresh takes tickers from the front.
     */
    private final LinkedList<PendingTicker> pendingTickers = new LinkedList<PendingTicker>();
    /**
     * True while a refresh is posted or about to be reposted; it stops a second one from being
     * queued.
     */
    private boolean refreshScheduled = false;
    private final TrayState trayState = new TrayState();
    /**
     * System.nanoTime of the last refresh that actually changed the tray.
     */
    private long lastRefreshNanos = 0;
    
    private final Runnable refreshRunnable = new Runnable() {
    	@Override
    	public void run() {
    		refresh();
    	}
    };
    
    private final Runnable notifyRunnable = new Runnable() {
    	@Override
    	public void run() {
    		notifyObservers();
    	}
    };
    
    private final Context context;
    private final Handler handler;

    /**
     * Picks the tap action from the visible count. For 1, builder code 3 wraps the event's own
     * contentIntent. For more than 1, it uses code 1, adding the purchase action when the event's
     * id equals the configured ws_ntf_buy_id. For 0 or less it returns null.
     */
    private static synchronized PendingIntent createContentIntent(Context context, TrayNotification event, int currentNotificationCount) {
    	PendingIntent contentIntent = null;
        if (currentNotificationCount == 1) {
        	contentIntent = new NotificationHelperService.Builder(context,
        			3, event.messageId).setContentIntent(event.contentIntent).build();
        } else if (currentNotificationCount > 1) {
            if(event.messageId == context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_buy_id)) {
            	contentIntent = new NotificationHelperService.Builder(context,
            			1, event.messageId).setPurchaseAction().build();
            } else {
            	contentIntent = new NotificationHelperService.Builder(context,
            			1, event.messageId).build();
            }
        }
        return contentIntent;
    }
    
    /**
     * Lazily creates the single instance. Synchronizing on the class stops two threads from each
     * building one.
     */
    public static synchronized NotificationTray getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationTray(context);
        }
        return instance;
    }

    private NotificationTray(Context context) {
    	// Keeps the application context so that the long-lived singleton does not hold an
    	// activity.
    	this.context = context.getApplicationContext();
    	this.handler = TaskExecutor.getHandler();
    	
    	NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    	// Clears any icon posted under the tray's fixed id and cancels the PendingIntent that
    	// builder code 1 yields, so tray state starts empty.
    	notificationManager.cancel(4369);
    	NotificationHelperService.Builder builder = new NotificationHelperService.Builder(this.context, 1);
		PendingIntent cancelIntent = builder.build();
		cancelIntent.cancel();
		
    	highPriorityThreshold = ConfigManager.getInstance(context).getInt(ConfigManager.Configuration.MIN_HIGH_PRIORITY_NOTIFICATION_LEVEL);
    	minTickerPriority = ConfigManager.getInstance(context).getInt(ConfigManager.Configuration.MIN_TICKER_PRIORITY_NOTIFICATION_LEVEL);
    	
        SharedPreferences preferences = this.context.getSharedPreferences("nt_prefs", Context.MODE_PRIVATE);
        String cancelEntries = preferences.getString("user_cancel_map", null);
        if (cancelEntries != null) {
        	// The saved value is the key set's toString, e.g. "[3, 7]". Stripping brackets and
        	// spaces gives "3,7", which splits into 3 and 7. An empty set saves "[]", which leaves
        	// one empty item; that item fails to parse and is skipped.
        	String cancelled = cancelEntries.replaceAll("[\\[\\] ]", "");
        	if (Log2.isLoggable("NotificationTray", Log.DEBUG)) {
        		Log2.debug("NotificationTray", "Cancelled Entries = " + cancelled);
        	}
        	String[] items = cancelled.split(",");
        	for (int i=0; i<items.length; i++) {
        				try {
        					int n = Integer.parseInt(items[i]);
        					userCancelled.put(n, -1);
        				} catch (NumberFormatException e) { }
        	}
        }
        
        Log2.debug("NotificationTray", "New instance for NotificationTray :: Constructor");
    }
    
    /**
     * Only event code 0 is handled. It records the id as user-cancelled, saves the whole set with
     * a synchronous commit, and then calls the callback if its referent is still alive. Any other
     * code does nothing.
     */
    private void dispatchCallback(int mid, int callEvent) {

        boolean oktocall = false;

        switch (callEvent) {
            case 0: // cancelled by user
                oktocall = true;
                userCancelled.put(mid, -1);
                SharedPreferences preferences = context.getSharedPreferences("nt_prefs", Context.MODE_PRIVATE);
                preferences.edit().putString("user_cancel_map", userCancelled.keySet().toString()).commit();
                break;
        }

        if (oktocall && callbacks.get(mid) != null) {
            NotificationCallback notificationCallback = callbacks.get(mid).get();
            if (notificationCallback != null) {
                notificationCallback.onNotificationChanged(callEvent, mid);
            }
        }
    }

    private boolean updateTrayContent(CharSequence ticker, CharSequence contentText, int number, TrayNotification event) {
    	StateManager state = StateManager.getInstance(context);

        if (Log2.isLoggable("NotificationTray", Log.DEBUG)) {
            Log2.debug("NotificationTray", "updateTrayContent: ticker = " + (ticker != null ? ticker : "null") + ", number = " + Integer.toString(number) + ", event = " + (event != null ? event.toString() : "null"));
            Log2.debug("NotificationTray", "old status: showing = " + Boolean.toString(trayState.showing) + ", ticker = " + (trayState.ticker != null ? trayState.ticker : "null") + ", number = " + Integer.toString(trayState.number) + ", event = " + (trayState.event != null ? trayState.event.toString() : "null"));
        }

        // No redraw is needed when there is no new ticker, the count and top event are unchanged,
        // and the icon is either hidden or still showing notifications. A showing icon with a
        // count of 0 falls through, so a ticker-only icon gets cancelled.
        if (ticker == null && number == trayState.number && event == trayState.event && (!trayState.showing || number != 0)) {
                return false;
        }

        trayState.ticker = ticker;
        trayState.secondaryText = contentText;
        trayState.number = number;
        trayState.event = event;

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later the channel must exist before anything is posted to it. Its
        // "default" id matches the one passed to the builder below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            TrayChannel channel = TrayChannel.createAppChannel(context);
            nm.createNotificationChannel(channel.toNotificationChannel());
        }

        if (ticker == null && number == 0) {
            trayState.showing = false;
            nm.cancel(4369);

            Log2.debug("NotificationTray", "Cancled tray icon.");
        } else {
            ensureAppIntent(context);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");

            builder.setSmallIcon(ResourceIds.DrawableRes.shell);
            builder.setTicker(trayState.ticker);
            builder.setDeleteIntent(appIntent);
            // A count of 0 means only a ticker: the title is the product name and a tap uses
            // stickyIntent. Higher counts use the notification_summary plural, e.g. 3 yields the
            // plural form for 3, with the top event's text as the body.
            switch (number) {
            	case 0: // show ticker
	                ensureStickyIntent(context);
	                builder.setContentTitle((CharSequence) ProductInfo.getString(context, "product_name"));
	                builder.setContentText(trayState.ticker);
	                builder.setContentIntent(stickyIntent);
	                Log2.debug("NotificationTray", "To show ticker tray icon.");
	                break;

	            // event is non-null here, because refresh passes the visible list's size together
	            // with that list's top entry.
	            case 1:// show single message
	                builder.setContentIntent(createContentIntent(context, event, number));
	                builder.setContentTitle((CharSequence) context.getResources().getQuantityString(ResourceIds.PluralsRes.notification_summary, 1, 1));
	                builder.setContentText(event.contentText);
	                Log2.debug("NotificationTray", "To show single event tray icon.");
	                break;

	            default:// show multiple messages
	                builder.setContentTitle((CharSequence) context.getResources().getQuantityString(ResourceIds.PluralsRes.notification_summary, number, number));
	                builder.setContentText(event.contentText);
	                builder.setContentIntent(createContentIntent(context, event, number));
	                Log2.debug("NotificationTray", "To show multi event tray icon.");
	                break;
            }

            // showing becomes true even when the checks below skip posting.
            trayState.showing = true;

            // The icon is posted only when notification management is on and device status is not
            // OK. With wear settings enabled, wearables get a 10×10 red background; otherwise the
            // notification stays on the phone.
            if (state.isManageNotifications()) {
                if (!state.isDeviceStatusOk()) {
                    if (StateManager.getInstance(context).isWearSettingsEnabled()) {
                        Bitmap icon = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
                        icon.eraseColor(Color.rgb(240, 52, 47));
                        NotificationCompat.WearableExtender wearableBuilder = new NotificationCompat.WearableExtender().setBackground(icon);
                        builder.extend(wearableBuilder);
                    } else {
                        builder.setLocalOnly(true);
                    }
                    nm.notify(4369, builder.build());
                }
            }
        }
        return true;
    }

    /**
     * Static and synchronized so the shared intent is built once per process; ensureStickyIntent
     * works the same way.
     */
    private static synchronized void ensureAppIntent(Context context) {
        if (appIntent == null) {
            NotificationHelperService.Builder pendingIntentBuilder = new NotificationHelperService.Builder(context,
                    2);
            appIntent = pendingIntentBuilder.build();
        }
    }

    private static synchronized void ensureStickyIntent(Context context) {
        if (stickyIntent == null) {
            NotificationHelperService.Builder pendingIntentBuilder = new NotificationHelperService.Builder(context,
                    0);
            stickyIntent = pendingIntentBuilder.build();
        }
    }
    
    /**
     * When the DISABLE_ALL_NOTIFICATION config is set, the lists are skipped but the ticker is
     * still queued. addToLists runs first and sets bit 4 on recommended entries, so those never
     * queue a ticker.
     */
    private void addEntry(TrayNotification event) { // Must call this method from within synchronized (this)
    	if (event.priority >= tickerThreshold && !ConfigManager.getInstance(context).getBooleanConfig(ConfigManager.Configuration.DISABLE_ALL_NOTIFICATION)) {
        	addToLists(event);
        }
    	
        if (!event.hasFlag(4)) {
	    	PendingTicker pt = new PendingTicker();
	    	pt.ticker = event.tickerText;
	    	pt.contentText = event.contentText;
	    	pt.priority = event.priority;
	    	pt.notification = event;
	    	pendingTickers.add(pt);
	    	Log2.debug("NotificationTray", "Added to pending ticker list");
        }
    }

    /**
     * Reverses addEntry. It removes the entry from the lists and removes the first pending ticker
     * that points to this same object, compared by identity.
     */
    private void removeEntry(TrayNotification event) { // Must call this method from within synchronized (this)
    	if (event.priority >= tickerThreshold) {
        	removeFromLists(event);
        }
    	
        if (!event.hasFlag(4)) {
	    	Iterator<PendingTicker> iter = pendingTickers.iterator();
	    	while (iter.hasNext()) {
	    		if (iter.next().notification == event) {
	    			iter.remove();
	    			Log2.debug("NotificationTray", "Removed from pending ticker list.");
	    			break;
	    		}
	    	}
        }
    }
    
    /**
     * Exclusion entries go into exclusionList and also into visibleList or recommendedList.
     * Visible entries get bit 1 set. Recommended entries get bit 1 cleared and bit 4 set; the
     * hasFlag guards make each XOR act as a plain clear or set.
     */
    private void addToLists(TrayNotification event) {// Must call this method from within synchronized (this)
    	if (event != null) {
	    	if (event.isExclusion) {
	    		exclusionList.add(event);
	    	}
	        if (event.priority >= highPriorityThreshold) {
	            visibleList.add(event);
	            
	            if (Log2.isLoggable("NotificationTray", Log.DEBUG)) {
	            	Log2.debug("NotificationTray", "Added to visible list: " + event.toString());
	            }
	            if (!event.hasFlag(1)) {
	                event.flags |= 1;
	            }
	        } else {
	            recommendedList.add(event);
	            
	            if (Log2.isLoggable("NotificationTray", Log.DEBUG)) {
	            	Log2.debug("NotificationTray", "Added to recommended list: " + event.toString());
	            }
	            if (event.hasFlag(1)) {
	            	event.flags ^= 1;
	            }
	            if (!event.hasFlag(4)) {
	                event.flags ^= 4;
	            }
	        }
    	}
    }
	
    private void removeFromLists(TrayNotification event) {// Must call this method from within synchronized (this)
        // Removes the callback for this id first. When an entry is replaced, showWithCallback
        // registers the new callback after this runs.
        callbacks.remove(event.messageId);

        if (event != null) {
            if (event.isExclusion) {
                exclusionList.remove(event);
            }
        	// highPriorityThreshold is set only in the constructor, so this test picks the same
        	// list that addToLists chose.
        	if (event.priority >= highPriorityThreshold) {
                visibleList.remove(event);
                if (Log2.isLoggable("NotificationTray", Log.DEBUG)) {
                	Log2.debug("NotificationTray", "Removed from visible list: " + event.tickerText);
                }
            } else {
                recommendedList.remove(event);
                
                if (Log2.isLoggable("NotificationTray", Log.DEBUG)) {
                	Log2.debug("NotificationTray", "Removed from recommended list: " + event.tickerText);
                }
            }
        }
    }
    
    /**
     * Observable's changed flag doubles as a pending marker. It is set together with a single
     * post, and notifyObservers clears it when it runs, so many changes before then reach
     * observers as one notification.
     */
    private void scheduleNotify() {// Must call this method from within synchronized (this)
    	if (!hasChanged()) {
    		setChanged();
    		handler.post(notifyRunnable);
    	}
    }
    
    private void scheduleRefresh() {// Must call this method from within synchronized (this)
    	if (!refreshScheduled) {
    		refreshScheduled = true;
    		postRefreshDelayed();
    	}
    }
    
    /**
     * The delay is 3000 ms minus the time since the last tray change. For example, 1.2 s since
     * then gives 3000 − 1200 = 1800 ms. After 3 s or more the delay is zero or negative, and the
     * refresh runs as soon as the handler can.
     */
    private void postRefreshDelayed() {// Must call this method from within synchronized (this)
    	long now = System.nanoTime();
    	long duration = now - lastRefreshNanos;
    	long delay = 3000L - duration / 1000000;
    	handler.postDelayed(refreshRunnable, delay);
    	if (Log2.isLoggable("NotificationTray", Log.DEBUG)) {
    		Log2.debug("NotificationTray", "Scheduled next refresh action, delay = " + Long.toString(delay));
    	}
    }
    
    private void refresh() {
    	synchronized (this) {
			PendingTicker pt = null;
			// Drops tickers below tickerThreshold and keeps the first one that passes. Only one
			// ticker is shown per pass; the rest wait for later passes.
			while (!pendingTickers.isEmpty()) {
				pt = pendingTickers.removeFirst();
				if (pt.priority >= tickerThreshold) {
					 break;
				 }
				pt = null;
			}
	
			// The timestamp moves only when the tray actually changed, and that timestamp sets the
			// spacing of the next refresh.
			if (updateTrayContent(pt != null ? pt.ticker : null, pt != null ? pt.contentText : null, visibleList.size(), findTopEntry())) {
				lastRefreshNanos = System.nanoTime();
				Log2.debug("NotificationTray", "Updated refresh time stamp.");
			}
	        if (Log2.isLoggable("NotificationTray", Log.DEBUG)) {
	        	Log2.debug("NotificationTray", "Number of pending tickers = " + Integer.toString(pendingTickers.size()) + ", number of visible ntofications = " + Integer.toString(visibleList.size()));
	        }
	        // Refreshing stops once no tickers remain, unless this pass showed a ticker with no
	        // visible notifications. In that case one more pass is posted; it finds no ticker and
	        // a count of 0, and cancels the icon, so a lone ticker stays up about three seconds.
	        if (pendingTickers.isEmpty() && (!visibleList.isEmpty() || pt == null)) {
	        	refreshScheduled = false;
	        } else {
	        	postRefreshDelayed();
	        }
    	}
    }
    
    /**
     * The highest priority wins, and the strict > keeps the earliest-added entry on ties:
     * priorities 5, 7, 7 return the first 7. Returns null when the list is empty.
     */
    private TrayNotification findTopEntry() { // Must call this method from within synchronized (this)
    	TrayNotification n = null;
        if (visibleList != null && visibleList.size() > 0) {
            n = visibleList.peekFirst();
            Iterator<TrayNotification> iter = visibleList.iterator();
            while (iter.hasNext()) {
                TrayNotification e = iter.next();
                if (e.priority > n.priority) {
                    n = e;
                }
            }
        }
        return(n);
    }
    
    //-------------
    // Public apis
    //-------------
    
    void resetTickerShown() {
    	synchronized (this) {
    		// While showing is false, a refresh with no new ticker and an unchanged count and
    		// event is skipped, including the cancel that a count of 0 would otherwise cause.
    		trayState.showing = false;
    	}
    }

    public void cancel2(int notificationId) {
        // With expired false, the id is not recorded as user-cancelled and no callback event is
        // sent.
        cancelNotification(notificationId, false);
    }
    
    public void addTicker(int priority, CharSequence text) {
    	// Tickers below minTickerPriority are dropped before the lock is taken. The content text
    	// is the ticker text itself.
    	if (priority >= minTickerPriority) {
	    	synchronized (this) {
		    	PendingTicker pt = new PendingTicker();
		    	pt.ticker = text;
		    	pt.contentText = text;
		    	pt.priority = priority;
		    	pt.notification = null;
		    	pendingTickers.add(pt);
		    	if (Log2.isLoggable("NotificationTray", Log.DEBUG)) {
		    		Log2.debug("NotificationTray", "Added to pending ticker list: p = " + Integer.toString(priority) + ", text = " + text);
		    	}
		    	scheduleRefresh();
	    	}
    	}
    }
    
    public void cancelNotification(int notificationId, boolean expired) {
    	synchronized(this) {
            if (expired) {
                // Must run before removeEntry, because removeFromLists drops the callback that
                // dispatchCallback would call.
                dispatchCallback(notificationId, 0);
            }
            TrayNotification n = notifications.remove(notificationId);
            if (n != null) {
                removeEntry(n);
                
            	if (n.priority >= tickerThreshold) {
            		scheduleNotify();
            		// A refresh is only needed while the icon is showing; a hidden icon stays
            		// hidden.
            		if (trayState.showing) {
            			scheduleRefresh();
            		}
            	}
            }
    	}
    }
    
    public void show(TrayNotification notification) {
        showWithCallback(notification, null);
    }
    
    public void showWithCallback(TrayNotification notification, WeakReference<NotificationCallback> callback) {
    	// The tray stores a copy, so later changes to the caller's object do not reach it. The
    	// copy also fills in contentText and the timestamp.
    	TrayNotification n = notification.copy();
    	
    	synchronized (this) {
    		TrayNotification old = notifications.put(n.messageId, n);
    		if (old != null) {
    			// The old entry leaves the lists and pending tickers before the new one is added,
    			// so a replaced id appears only once.
    			removeEntry(old);
    		}
    		addEntry(n);
    		
    		// Registered after removeEntry, which would otherwise drop the callback for this id.
    		if (callback != null && callback.get() != null) {
    			callbacks.put(n.messageId, callback);
    		}
    		
    		// Observers hear of the change if either the new entry or the replaced one passes the
    		// threshold.
    		if (n.priority >= tickerThreshold || (old != null && old.priority >= tickerThreshold)) {
    			scheduleNotify();
    		}
    		
    		scheduleRefresh();
    	}
    }
    
    public void clearAll() {
    	synchronized (this) {
    		notifications.clear();
    		visibleList.clear();
    		recommendedList.clear();
    		exclusionList.clear();
    		pendingTickers.clear();
    		scheduleNotify();
    		// Forced to true so that the coming refresh, with no ticker and a count of 0, cancels
    		// the icon instead of returning early.
    		trayState.showing = true;
    		scheduleRefresh();
    	}
    }

    public boolean isUserCancelled(int mid) {
        boolean ucancelled = false;
        // Any value counts: the answer is simply whether the id is present as a key.
        ucancelled = userCancelled.get(mid) != null;
        return(ucancelled);
    }

    public int getActiveCount() {
    	synchronized (this) {
    		// Exclusion entries also sit in one of the other two lists, so they are subtracted.
    		// Two visible plus one recommended, one of them an exclusion, gives 2.
    		return(visibleList.size() + recommendedList.size() - exclusionList.size());
    	}
    }

    public void clearUserCancel(int mid) {
    	// Writes the remaining set back with commit, in the same format the constructor parses.
    	userCancelled.remove(mid);
        SharedPreferences preferences = context.getSharedPreferences("nt_prefs", Context.MODE_PRIVATE);
        preferences.edit().putString("user_cancel_map", userCancelled.keySet().toString()).commit();	
    }

    public int getVisibleSize() {
    	synchronized (this) {
    		return(visibleList.size());
    	}
    }

    public TrayNotification getNotification(int messageId) {
    	TrayNotification notification = null;
    	// Searches a snapshot of the visible and recommended lists. An entry kept only in the
    	// notifications map, because lists were skipped under DISABLE_ALL_NOTIFICATION, is not
    	// found.
    	TrayNotification[] allNotifications = getAllNotifications();
    	if (allNotifications != null && allNotifications.length > 0) {
    		int i = 0;
    		while (i < allNotifications.length) {
    			if (allNotifications[i] != null && messageId == allNotifications[i].messageId) {
    				notification = allNotifications[i];
    				break;
    			}
    			i++;
    		}
    	}
    	return(notification);
    }

    public TrayNotification[] getAllNotifications() {
    	synchronized (this) {
	    	LinkedList<TrayNotification> list = new LinkedList<TrayNotification>();
	    	// Builds a new list on each call, with visible entries first.
	    	list.addAll(visibleList);
	    	list.addAll(recommendedList);
	    	return(list.toArray(new TrayNotification[list.size()]));
    	}
    }
    
    public int getHighPriorityThreshold() {
    	return(highPriorityThreshold);
    }

    public void clearPreferences() {
        Log2.debug("NotificationTray", "Cleaning all preferences....");
        // Clears the in-memory set and removes the saved key, so the next constructor restores
        // nothing.
        userCancelled.clear();
        SharedPreferences preferences = context.getSharedPreferences("nt_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("user_cancel_map");
        editor.commit();
    }
    
    public void cancelAll2() {
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification this app posted, tray icon included, but leaves the lists and
        // trayState untouched, so trayState.showing can still read true.
        nm.cancelAll();
    }

    /** The tray is drawn again soon (what it lists may have changed outside it). */
    public void update() {
        synchronized (this) {
            scheduleRefresh();
        }
    }
}
