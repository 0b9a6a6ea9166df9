package com.zenrivio.fragment.toolkit;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * A menu item of the header's context menu. Its tag gives the "contextAction" (the screen it
 * opens) and the "helpContext" (the help page of the screen).
 */
public class ContextMenuFragment extends MenuFragment {

    protected String contextAction = null;

    protected String helpContext = null;

    private String contextActionAttribute = null;

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        contextActionAttribute = attrs.getAttributeValue(null, "contextAction");
        String help = attrs.getAttributeValue(null, "helpContext");
        if (help != null) {
            helpContext = help;
        }
    }

    /**
     * Loads the context action from the tag, falling back to the fragment's action.
     */
    protected void loadContextAction() {
        contextAction = (contextActionAttribute != null) ? contextActionAttribute : action;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        onCreateContextMenu(menu, inflater);
    }

    public void onCreateContextMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }
}
