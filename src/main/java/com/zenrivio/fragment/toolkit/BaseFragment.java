package com.zenrivio.fragment.toolkit;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.fragment.FragmentEx;
import com.zenrivio.fragment.FragmentWrapper;

/**
 * The base of the toolkit fragments: a layout given in code (layoutResId) or by the tag's
 * android:layout, one initialization hook before inflation, fragment-owned dialogs and hiding
 * that its container follows.
 */
public class BaseFragment extends FragmentEx implements CapabilityInflatable, CountableFragment,
        VisibilityHost {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /**
     * The layout inflated by onCreateView; 0 means no view.
     */
    protected int layoutResId = 0;

    /**
     * The title of the fragment, where it shows one.
     */
    protected CharSequence title = null;

    private String levelPreference = null;
    private boolean attributesInitialized = false;
    private VisibilityListener visibilityListener = null;
    private final SparseArray<Dialog> dialogs = new SparseArray<Dialog>();

    private void ensureAttributes(Context context) {
        if (!attributesInitialized) {
            attributesInitialized = true;
            onInitializeAttributes(context);
        }
    }

    /**
     * Called once, before the tag's attributes are read or the view is created: subclasses set
     * their fields (layoutResId, title, ...) here.
     */
    protected void onInitializeAttributes(Context context) {
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        ensureAttributes(context);
        int layout = attrs.getAttributeResourceValue(ANDROID_NS, "layout", 0);
        if (layout != 0) {
            layoutResId = layout;
        }
        String level = attrs.getAttributeValue(null, "levelPreference");
        if (level != null) {
            levelPreference = level;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ensureAttributes(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return (layoutResId != 0) ? inflater.inflate(layoutResId, container, false) : null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onActivityCreated2(savedInstanceState);
    }

    /**
     * Called from onActivityCreated.
     */
    public void onActivityCreated2(Bundle savedInstanceState) {
    }

    /**
     * Called when the fragment's menu contribution may change, with true when it shows.
     */
    public void onPrepareMenu(boolean preparing) {
    }

    /**
     * Called by a pane host when this fragment is covered (true) or uncovered (false).
     */
    protected void onVisibilityChanged(boolean visible) {
    }

    public void onLicenseChanged() {
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        onPrepareMenu(!hidden);
        if (visibilityListener != null) {
            visibilityListener.updateTaskVisibility(new FragmentWrapper(this));
        }
    }

    @Override
    public void setVisibilityListener(VisibilityListener listener) {
        visibilityListener = listener;
    }

    /**
     * Hides or shows this fragment; the container then hides or shows its place.
     */
    public void setHidden(boolean hidden) {
        final FragmentManager fm = getFragmentManager();
        if (fm == null || hidden == isHidden()) {
            return;
        }
        if (hidden) {
            fm.beginTransaction().hide(this).commitAllowingStateLoss();
        } else {
            fm.beginTransaction().show(this).commitAllowingStateLoss();
        }
    }

    @Override
    public String getUniqueTag() {
        return getTag();
    }

    @Override
    public String getLevelPreference() {
        return levelPreference;
    }

    /**
     * Creates the dialog of this id with onCreateDialog once, then shows it. Returns false when
     * there is no such dialog or no activity.
     */
    public boolean showDialog(int id) {
        if (getActivity() == null) {
            return false;
        }
        Dialog dialog = dialogs.get(id);
        if (dialog == null) {
            dialog = onCreateDialog(id);
            if (dialog == null) {
                return false;
            }
            dialogs.put(id, dialog);
        }
        onPrepareDialog(id, dialog);
        dialog.show();
        return true;
    }

    public void dismissDialog(int id) {
        Dialog dialog = dialogs.get(id);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void removeDialog(int id) {
        dismissDialog(id);
        dialogs.remove(id);
    }

    protected Dialog onCreateDialog(int id) {
        return null;
    }

    protected void onPrepareDialog(int id, Dialog dialog) {
    }

    @Override
    public void onDestroy() {
        for (int i = 0; i < dialogs.size(); i++) {
            if (dialogs.valueAt(i).isShowing()) {
                dialogs.valueAt(i).dismiss();
            }
        }
        dialogs.clear();
        super.onDestroy();
    }
}
