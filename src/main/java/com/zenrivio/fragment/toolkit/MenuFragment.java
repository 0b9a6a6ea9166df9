package com.zenrivio.fragment.toolkit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.font.typeface.TypefaceCache;
import com.zenrivio.font.view.FontTypefaceSpan;
import com.zenrivio.resources.ResourceIds;

/**
 * <p>A MenuFragment is an empty (invisible) fragment used to produce menu.</p>
 */
public class MenuFragment extends ActionFragment {
    /**
     * When defined in fragment, the default value should be <code>0</code>, which means <em>not</em> using it.
     */
    protected int menuRes = Menu.NONE; // == 0

    /**
     * When defined in fragment, the default value should be <code>0</code>, which means <em>not</em> using it.
     */
    protected int menuId = Menu.NONE; // == 0

    /**
     * When defined in fragment, the default value should be <code>0</code>, which means <em>not</em> using it.
     */
    protected int menuGroup = Menu.NONE; // == 0

    /**
     * When defined in fragment, the default value should be <code>0</code>, which means <em>not</em> using it.
     */
    protected int menuOrder = Menu.NONE; // == 0

    /**
     * When defined in fragment, the default value should be <code>0</code>, which means <em>not</em> using it.
     */
    protected int menuIcon = 0;

    /**
     * When defined in fragment, the default value should be <code>null</code>, which means <em>not</em> using it.
     */
    protected CharSequence menuTitle = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A GONE placeholder, so the fragment takes no space; only its menu item matters.
        View ret = new View(getActivity().getApplicationContext());
        ret.setVisibility(View.GONE);
        return ret;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Disabled actions contribute no menu item.
        if (!isActionEnabled()) {
            return;
        }
        Typeface typeface = TypefaceCache.getTypeface(getContext(),0);

        if (menuRes != Menu.NONE) {
            inflater.inflate(menuRes, menu);
            // The menu resource must contain an item with menuId, otherwise findItem returns null
            // and getTitle throws.
            MenuItem item = menu.findItem(menuId);
            SpannableStringBuilder sp = new SpannableStringBuilder(item.getTitle());
            // The span covers the whole title, from 0 to its length.
            sp.setSpan(new FontTypefaceSpan("Telefonica-Regular.ttf", typeface), 0, sp.length(), 18);
            item.setTitle(sp);
        } else {
            // The item starts with an empty title. The icon is set only when non-zero and the
            // title only when menuTitle is set.
            MenuItem item = menu.add(menuGroup, menuId, menuOrder, "");
            if (Menu.NONE != menuIcon) {
                item.setIcon(menuIcon);
            }
            if (menuTitle != null) {
                SpannableStringBuilder sp = new SpannableStringBuilder(menuTitle);
                sp.setSpan(new FontTypefaceSpan("Telefonica-Regular.ttf", typeface), 0, sp.length(), 18);
                item.setTitle(sp);
            }
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isActionEnabled()) {
            // Same enabled check as onCreateOptionsMenu, so setHasOptionsMenu(true) is only called for a fragment
            // that adds a menu item.
            setHasOptionsMenu(true);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Items with another id return false, so the click is left unconsumed for other handlers.
        return (item.getItemId() == menuId) ? takeAction2() : false;
    }

    /**
     * Closes the options menu that holds the item.
     */
    protected void closeMenu() {
        if (getActivity() != null) {
            getActivity().closeOptionsMenu();
        }
    }

    /**
     * Selecting the item runs onMenuItemSelected.
     */
    @Override
    public boolean onActionSelected() {
        return onMenuItemSelected();
    }

    /**
     * What the menu item does; the default takes the fragment's action.
     */
    public boolean onMenuItemSelected() {
        return super.onActionSelected();
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);

        TypedArray array = context.obtainStyledAttributes(attrs,
                ResourceIds.Styleable.MenuFragment);

        // Only attributes actually present are visited, so unset ones keep their field defaults of
        // 0 or null.
        for (int i = 0, N = array.getIndexCount(); i < N; i++) {
            int index = array.getIndex(i);

            if (index == ResourceIds.Styleable.MenuFragment_menuRes) {
                menuRes = array.getResourceId(index, Menu.NONE);
            } else if (index == ResourceIds.Styleable.MenuFragment_menuId) {
                menuId = array.getResourceId(index, Menu.NONE);
            } else if (index == ResourceIds.Styleable.MenuFragment_menuGroup) {
                menuGroup = array.getResourceId(index, Menu.NONE);
            } else if (index == ResourceIds.Styleable.MenuFragment_menuOrder) {
                // The order is a plain integer; the other numeric attributes are resource ids.
                menuOrder = array.getInt(index, Menu.NONE);
            } else if (index == ResourceIds.Styleable.MenuFragment_menuIcon) {
                menuIcon = array.getResourceId(index, Menu.NONE);
            } else if (index == ResourceIds.Styleable.MenuFragment_menuTitle) {
                menuTitle = array.getString(index);
            }
        }

        array.recycle();
    }
}
