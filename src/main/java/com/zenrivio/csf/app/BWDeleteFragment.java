package com.zenrivio.csf.app;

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
import com.zenrivio.csf.utils.number.NumberFormatter;
import com.zenrivio.resources.ResourceIds.IdRes;
import com.zenrivio.resources.ResourceIds.LayoutRes;
import com.zenrivio.utils.refcount.RefHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletes numbers of the list given as "provider": all of them are checked, and the delete button
 * removes the checked ones and closes the screen.
 */
public class BWDeleteFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "BWDeleteFragment";

    private RefHolder<FirewallFrame> frame;
    private BlackListService list;
    private List<BWItem> items = new ArrayList<>();
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.csf_bw_delete, container, false);
        frame = FirewallFrame.peekInstance();
        if (frame != null) {
            list = (BlackListService) frame.get().getService2(
                    (FirewallFrame.Service) getArguments().getSerializable("provider"));
        }
        if (list != null) {
            items = list.getAll();
        }
        List<CharSequence> numbers = new ArrayList<>();
        for (BWItem item : items) {
            numbers.add(NumberFormatter.format(item.mNumber));
        }
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, numbers));
        for (int i = 0; i < numbers.size(); i++) {
            listView.setItemChecked(i, true);
        }
        view.findViewById(IdRes.csf_delete_selected).setOnClickListener(this);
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
        try {
            if (list != null && !checked.isEmpty()) {
                list.removeAll(checked.toArray(new BWItem[0]));
            }
        } catch (IllegalAccessException e) {
            Log2.warn(TAG, "removeAll", e);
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
