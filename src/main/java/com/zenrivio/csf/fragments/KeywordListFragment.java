package com.zenrivio.csf.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.csf.CSFComponent;
import com.zenrivio.csf.app.ListModel;
import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.csf.frame.KeywordItem;
import com.zenrivio.csf.frame.KeywordListService;
import com.zenrivio.resources.ResourceIds.DrawableRes;
import com.zenrivio.resources.ResourceIds.IdRes;
import com.zenrivio.resources.ResourceIds.LayoutRes;
import com.zenrivio.resources.ResourceIds.StringRes;
import com.zenrivio.utils.refcount.RefHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The keyword list: a message holding one of these words is blocked unless its sender is trusted.
 * The add button and a tap on a row open the editor; the menu deletes all.
 */
public final class KeywordListFragment extends AbsListModelFragment<KeywordItem>
        implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "KeywordListFragment";
    private static final int MENU_ID_DELETE_ALL = 2;

    @Override
    public String[] getComponents() {
        return CSFComponent.getComponents(getActivity());
    }

    @Override
    public String getTitle() {
        return getString(StringRes.csf_keyword_list);
    }

    @Override
    protected int getLayoutId() {
        return LayoutRes.csf_list_with_blacklist;
    }

    @Override
    protected int getModelId() {
        return KeywordListFragment.class.getName().hashCode();
    }

    @Override
    protected ListModel<KeywordItem> createModel() {
        return new KeywordListModel(getActivity(), getModelId());
    }

    @Override
    protected ModelAdapter<KeywordItem> createAdapter() {
        return new ModelAdapter<KeywordItem>() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = View.inflate(parent.getContext(), android.R.layout.simple_list_item_1, null);
                }
                ((TextView) convertView).setText(((KeywordItem) items[position]).mKeyword);
                return convertView;
            }
        };
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(getString(StringRes.csf_keyword_list_is_empty));
        getListView().setEmptyView(view.findViewById(android.R.id.empty));
        getListView().setOnItemClickListener(this);
        ((TextView) view.findViewById(IdRes.pageTitle)).setText(StringRes.csf_keyword_list);
        TextView add = (TextView) view.findViewById(IdRes.csf_add_number);
        add.setText(StringRes.csf_btn_add_keyword);
        add.setOnClickListener(this);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(0, MENU_ID_DELETE_ALL, 1000, StringRes.csf_menu_delete_items).setIcon(DrawableRes.ic_clear);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ID_DELETE_ALL) {
            save(getActivity(), null, null, true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        edit(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        edit((KeywordItem) getListAdapter().getItem(position));
    }

    private void edit(final KeywordItem oldItem) {
        final Context appContext = getActivity().getApplicationContext();
        final EditText text = new EditText(getActivity());
        text.setHint(StringRes.csf_keyword_hint);
        if (oldItem != null) {
            text.setText(oldItem.mKeyword);
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(oldItem == null ? StringRes.csf_btn_add_keyword : StringRes.csf_menu_edit_item)
                .setView(text)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        KeywordItem newItem = new KeywordItem(text.getText().toString().trim());
                        if (!newItem.isEmpty()) {
                            save(appContext, oldItem, newItem, false);
                        }
                    }
                }).show();
    }

    /** Adds or updates a keyword, or clears the list. */
    private static void save(Context context, KeywordItem oldItem, KeywordItem newItem, boolean clear) {
        RefHolder<FirewallFrame> frame = FirewallFrame.peekInstance();
        if (frame == null) {
            return;
        }
        try {
            KeywordListService list = (KeywordListService) frame.get().getService2(FirewallFrame.Service.KeywordList);
            if (list == null) {
                return;
            }
            if (clear) {
                list.clear();
            } else if (oldItem == null) {
                list.add(newItem);
            } else {
                list.update(oldItem, newItem);
            }
        } catch (IllegalAccessException e) {
            Log2.warn(TAG, "save", e);
        } finally {
            frame.release();
        }
    }

    /** The keywords of the filter frame, reloaded whenever the list changes. */
    static class KeywordListModel extends ListModel<KeywordItem> implements KeywordListService.Listener<KeywordItem> {
        private final Context context;
        private RefHolder<FirewallFrame> frame;
        private KeywordListService list;
        private List<KeywordItem> items = new ArrayList<>();
        private boolean ready = false;

        KeywordListModel(Context context, int modelId) {
            super(modelId);
            this.context = context.getApplicationContext();
        }

        @Override
        public void open() {
            frame = FirewallFrame.peekInstance();
            if (frame != null) {
                list = (KeywordListService) frame.get().getService2(FirewallFrame.Service.KeywordList);
            }
            if (list != null) {
                list.addListener(this);
            }
        }

        @Override
        public void startQuery() {
            reload();
        }

        @Override
        public void stopQuery() {
        }

        @Override
        public void release() {
            if (list != null) {
                list.removeListener(this);
                list = null;
            }
            if (frame != null) {
                frame.release();
                frame = null;
            }
        }

        private void reload() {
            List<KeywordItem> all = (list != null) ? list.getAll() : null;
            items = (all != null) ? all : new ArrayList<KeywordItem>();
            ready = true;
            UiThread.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataChanged();
                }
            });
        }

        @Override
        public boolean isReady() {
            return ready;
        }

        @Override
        public boolean isBusy() {
            return false;
        }

        @Override
        public boolean isEnabled() {
            return list != null;
        }

        @Override
        public List<KeywordItem> getItems() {
            return items;
        }

        @Override
        public void deleteItem(KeywordItem item) {
            try {
                if (list != null) {
                    list.remove(item);
                }
            } catch (IllegalAccessException e) {
                Log2.warn(TAG, "deleteItem", e);
            }
        }

        @Override
        public void onItemAdded(KeywordItem item) {
            reload();
        }

        @Override
        public void onItemUpdated(KeywordItem oldItem, KeywordItem newItem) {
            reload();
        }

        @Override
        public void onItemRemoved(KeywordItem item) {
            reload();
        }

        @Override
        public void onCleared() {
            reload();
        }
    }
}
