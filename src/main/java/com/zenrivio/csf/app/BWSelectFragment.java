package com.zenrivio.csf.app;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenrivio.csf.frame.BWItem;
import com.zenrivio.csf.frame.BlackListService;
import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.utils.refcount.RefHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen of numbers to check for the list given as "provider": its button hands the checked
 * items to {@link #apply} and closes the screen.
 */
public abstract class BWSelectFragment extends Fragment implements View.OnClickListener {
    private RefHolder<FirewallFrame> frame;
    protected BlackListService list;
    protected List<BWItem> items = new ArrayList<>();
    private ListView listView;

    /** Fills items and returns a label for each. */
    protected abstract List<? extends CharSequence> load();

    /** Acts on the checked items. */
    protected abstract void apply(List<BWItem> checked);

    /** The screen from the layout with android.R.id.list and the button; all rows start checked or none. */
    protected View createView(LayoutInflater inflater, ViewGroup container, int layout, int button, boolean allChecked) {
        View view = inflater.inflate(layout, container, false);
        frame = FirewallFrame.peekInstance();
        if (frame != null) {
            list = (BlackListService) frame.get().getService2(
                    (FirewallFrame.Service) getArguments().getSerializable("provider"));
        }
        List<? extends CharSequence> labels = load();
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, labels));
        for (int i = 0; allChecked && i < labels.size(); i++) {
            listView.setItemChecked(i, true);
        }
        view.findViewById(button).setOnClickListener(this);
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
            apply(checked);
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
