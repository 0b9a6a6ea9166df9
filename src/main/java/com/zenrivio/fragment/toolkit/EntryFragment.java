package com.zenrivio.fragment.toolkit;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.TwoPaneActivity;
import com.zenrivio.fragment.FragmentWrapper;
import com.zenrivio.resources.ResourceIds.IdRes;

/**
 * An entry of a group: a title and a summary; a click takes its action, or opens the fragment
 * fragmentClassName names in targetContainerId.
 */
public class EntryFragment extends ActionFragment implements View.OnClickListener {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    protected CharSequence summary = null;

    /**
     * The fragment the entry opens as a pane; null opens the action instead.
     */
    protected String fragmentClassName = null;

    /**
     * The container the pane is put in, and its tag (null: the class name).
     */
    protected int targetContainerId = IdRes.subPane;

    protected String targetTag = null;

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        CharSequence text = attributeText(context, attrs, "title");
        if (text != null) {
            title = text;
        }
        text = attributeText(context, attrs, "summary");
        if (text != null) {
            summary = text;
        }
        if (attrs.getAttributeValue(null, "fragment") != null) {
            fragmentClassName = attrs.getAttributeValue(null, "fragment");
        }
    }

    static CharSequence attributeText(Context context, AttributeSet attrs, String name) {
        int res = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        return (res != 0) ? context.getText(res) : attrs.getAttributeValue(ANDROID_NS, name);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A listener the fragment gave its view when making it stays.
        if (!view.hasOnClickListeners()) {
            view.setOnClickListener(this);
        }
        setTitle(title);
        setSummary(summary);
    }

    @Override
    public void onClick(View v) {
        // A checkable entry of a choice is selected in its group instead.
        if (isCheckable() && getParentFragment() instanceof SelectableGroupFragment) {
            SelectableGroupFragment group = (SelectableGroupFragment) getParentFragment();
            group.setSelection(group.indexOfTask(new FragmentWrapper(this)));
            return;
        }
        takeAction2();
    }

    /**
     * Opens fragmentClassName when it is set, else the action.
     */
    @Override
    public boolean onActionSelected() {
        if (fragmentClassName != null) {
            return launchFragment(fragmentClassName, targetContainerId, targetTag, extras);
        }
        return super.onActionSelected();
    }

    /**
     * Shows the pane of this class: the host's pane of that tag when it has one, else a new
     * fragment in the container (the screen's content when the layout has none), on the back
     * stack. Returns false when it can't.
     */
    protected boolean launchFragment(String className, int containerId, String tag, Bundle args) {
        FragmentActivity activity = getActivity();
        if (activity == null || className == null) {
            return false;
        }
        String paneTag = (tag != null) ? tag : className;
        if (activity instanceof TwoPaneActivity && ((TwoPaneActivity) activity).findPane(paneTag) != null) {
            ((TwoPaneActivity) activity).popPane(paneTag);
            return true;
        }
        try {
            Fragment fragment = Fragment.instantiate(activity, className, args);
            int container = (activity.findViewById(containerId) != null) ? containerId : android.R.id.content;
            FragmentManager fm = activity.getSupportFragmentManager();
            fm.beginTransaction().replace(container, fragment, paneTag).addToBackStack(paneTag)
                    .commitAllowingStateLoss();
            fm.executePendingTransactions();
            return true;
        } catch (Exception e) {
            Log2.warn("EntryFragment", "launchFragment(" + className + ")", e);
            return false;
        }
    }

    public boolean isShown() {
        return !isHidden();
    }

    public void setShown(boolean shown) {
        setHidden(!shown);
    }

    /**
     * Whether the entry is one of a choice; a checkable entry shows setSelected's state.
     */
    public boolean isCheckable() {
        return false;
    }

    public void setSelected(boolean selected) {
        View view = getView();
        if (view != null) {
            view.setSelected(selected);
        }
    }

    public void setTitle(CharSequence text) {
        title = text;
        setText(android.R.id.title, text);
    }

    public void setSummary(CharSequence text) {
        summary = text;
        setText(android.R.id.summary, text);
    }

    private void setText(int id, CharSequence text) {
        View view = getView();
        if (view != null && view.findViewById(id) instanceof TextView) {
            TextView tv = (TextView) view.findViewById(id);
            tv.setText(text);
            tv.setVisibility(text != null ? View.VISIBLE : View.GONE);
        }
    }

    public void setIcon(int resId) {
        View view = getView();
        if (view != null && view.findViewById(android.R.id.icon) instanceof ImageView) {
            ((ImageView) view.findViewById(android.R.id.icon)).setImageResource(resId);
        }
    }
}
