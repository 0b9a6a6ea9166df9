package com.zenrivio.csf.app;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.csf.frame.BWItem;
import com.zenrivio.csf.frame.BlackListService;
import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.resources.ResourceIds.IdRes;
import com.zenrivio.resources.ResourceIds.LayoutRes;
import com.zenrivio.utils.refcount.RefHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds numbers of a source (contacts, call log, SMS inbox) to the list given as "provider": the
 * source's numbers are listed once each, and the add button adds the checked ones and closes the
 * screen.
 */
public abstract class BWImportFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "BWImportFragment";

    private RefHolder<FirewallFrame> frame;
    private BlackListService list;
    private final List<BWItem> items = new ArrayList<>();
    private ListView listView;

    /**
     * The source's rows: the number in column 0 and, when there is one, the name in column 1.
     */
    protected abstract Cursor query(ContentResolver resolver);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.csf_bw_import, container, false);
        frame = FirewallFrame.peekInstance();
        if (frame != null) {
            list = (BlackListService) frame.get().getService2(
                    (FirewallFrame.Service) getArguments().getSerializable("provider"));
        }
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
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, labels));
        view.findViewById(IdRes.csf_import_selected).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        List<BWItem> checked = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (listView.isItemChecked(i)) {
                checked.add(items.get(i));
            }
        }
        if (list != null && !checked.isEmpty()) {
            list.addAll(checked);
        }
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (frame != null) {
            frame.release();
            frame = null;
        }
    }
}
