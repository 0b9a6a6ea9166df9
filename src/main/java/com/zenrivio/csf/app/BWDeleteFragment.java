package com.zenrivio.csf.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.csf.frame.BWItem;
import com.zenrivio.csf.utils.number.NumberFormatter;
import com.zenrivio.resources.ResourceIds.IdRes;
import com.zenrivio.resources.ResourceIds.LayoutRes;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletes numbers of the list given as "provider": all of them are checked, and the delete button
 * removes the checked ones and closes the screen.
 */
public class BWDeleteFragment extends BWSelectFragment {
    private static final String TAG = "BWDeleteFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, LayoutRes.csf_bw_delete, IdRes.csf_delete_selected, true);
    }

    @Override
    protected List<CharSequence> load() {
        if (list != null) {
            items = list.getAll();
        }
        List<CharSequence> numbers = new ArrayList<>();
        for (BWItem item : items) {
            numbers.add(NumberFormatter.format(item.mNumber));
        }
        return numbers;
    }

    @Override
    protected void apply(List<BWItem> checked) {
        try {
            list.removeAll(checked.toArray(new BWItem[0]));
        } catch (IllegalAccessException e) {
            Log2.warn(TAG, "removeAll", e);
        }
    }
}
