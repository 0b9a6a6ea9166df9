package com.zenrivio.csf.app;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.csf.frame.BWItem;
import com.zenrivio.csf.frame.BlackListService;
import com.zenrivio.resources.ResourceIds.IdRes;
import com.zenrivio.resources.ResourceIds.LayoutRes;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds numbers of a source (contacts, call log, SMS inbox) to the list given as "provider": the
 * source's numbers are listed once each, and the add button adds the checked ones and closes the
 * screen.
 */
public abstract class BWImportFragment extends BWSelectFragment {
    private static final String TAG = "BWImportFragment";

    /**
     * The source's rows: the number in column 0 and, when there is one, the name in column 1.
     */
    protected abstract Cursor query(ContentResolver resolver);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, LayoutRes.csf_bw_import, IdRes.csf_import_selected, false);
    }

    @Override
    protected List<String> load() {
        List<String> labels = new ArrayList<>();
        List<String> numbers = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = query(getActivity().getContentResolver());
            while (cursor != null && cursor.moveToNext()) {
                String number = cursor.getString(0);
                String name = (cursor.getColumnCount() > 1) ? cursor.getString(1) : null;
                if (number != null && number.length() > 0 && !numbers.contains(number)) {
                    numbers.add(number);
                    items.add(new BWItem(number, name, BlackListService.MASK_CALL | BlackListService.MASK_SMS));
                    labels.add((name != null && name.length() > 0) ? name + "\n" + number : number);
                }
            }
        } catch (Exception e) {
            Log2.warn(TAG, "query", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return labels;
    }

    @Override
    protected void apply(List<BWItem> checked) {
        list.addAll(checked);
    }
}
