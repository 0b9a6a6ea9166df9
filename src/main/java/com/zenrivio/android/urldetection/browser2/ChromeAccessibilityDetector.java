package com.zenrivio.android.urldetection.browser2;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.zenrivio.android.urldetection.browser.BaseBrowser;
import com.zenrivio.android.urldetection.detector.DetectorObserver.UserMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Chrome variant. It also reports incognito tabs and accepts view-selected events, plus
 * view-focused events on Android O and later.
 */
public class ChromeAccessibilityDetector extends AccessibilityURLDetector{

	public ChromeAccessibilityDetector(Context context, BaseBrowser browser){
		super(context, browser);
	}

    private boolean isViewSelectedEvent(int eventType){
        if (eventType == AccessibilityEvent.TYPE_VIEW_SELECTED) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isOreoViewFocusedEvent(int eventType) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && eventType == AccessibilityEvent.TYPE_VIEW_FOCUSED;
    }

    /**
     * Searches from the parent, when there is one, so the incognito badge next to the URL bar is
     * found. Finding any badge node means Incognito. A null source gives Normal, not Unknown.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public UserMode getUserMode(AccessibilityNodeInfo source) {
		List<String> viewIds;
		UserMode userMode = UserMode.Normal;

		if (source != null) {
			AccessibilityNodeInfo parent = source.getParent();
			if (parent != null) {
				source = parent;
			}

			viewIds = getIncognitoViewIds();
			for (String viewId : viewIds) {
				List<AccessibilityNodeInfo> nodes = source.findAccessibilityNodeInfosByViewId(viewId);
				for (AccessibilityNodeInfo node : nodes) {
					// Only the count of matches matters, so the nodes are recycled at once.
					node.recycle();
				}
				if (nodes.size() > 0) {
					userMode = UserMode.Incognito;
					break;
				}
			}

			if (parent != null) {
				parent.recycle();
			}
		}

        return userMode;
    }
    
    @Override
    protected boolean isIgnoredEventType(int eventType){
        // View-selected events are never ignored.
        if (isViewSelectedEvent(eventType)) {
            return false;            
        }

        // Neither are view-focused events on Android O and later.
        if (isOreoViewFocusedEvent(eventType)) {
            return false;
        }

        return super.isIgnoredEventType(eventType);
    }
    
    @Override
    protected boolean isIgnoredEvent(int eventType, AccessibilityNodeInfo node) {
        boolean ignored = true;
        if (node != null) {          
        	if (isViewSelectedEvent(eventType)) {
        		ignored = false;        		
            } else if (isOreoViewFocusedEvent(eventType)) {
                ignored = false;
            } else if (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
				ignored = false;
			}
			else if((node.getActions()&AccessibilityNodeInfo.ACTION_FOCUS) != 0){
				ignored = false;
			}
        }
        return ignored;
    }
	
   
    @Override
    public List<String> getUrlViewIds() {
    	List<String> urlViewIds = new ArrayList<String>();
        urlViewIds.add("com.android.chrome:id/url_bar");
        return urlViewIds;
   }
    
    @Override
    public List<String> getIncognitoViewIds(){
    	List<String> incognitoViewIds = new ArrayList<String>();
    	incognitoViewIds.add("com.android.chrome:id/incognito_badge");
    	return incognitoViewIds;
    }
    
    
}
