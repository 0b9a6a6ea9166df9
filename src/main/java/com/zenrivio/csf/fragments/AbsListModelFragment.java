/*
 * Ties a list fragment to a long-lived list model and an adapter that mirrors it. On view creation
 * the adapter is set and the model is either withdrawn from a deposit recorded in the saved state
 * or created, opened and queried. Between onResume and onPause the fragment observes the model,
 * copies its items into the adapter and switches between the progress view and the list by the
 * model's ready state. Saving state deposits the model and marks it to survive onDestroy, which
 * otherwise stops and releases it.
 */
package com.zenrivio.csf.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.csf.app.AsyncModel;
import com.zenrivio.csf.app.ListModel;
import com.zenrivio.resources.ResourceIds.StringRes;
import com.zenrivio.utils.deposit.DepositObject;

import java.util.List;

public abstract class AbsListModelFragment<DataType> extends
        ProgressListFragment implements AsyncModel.Observer {
    private final static String TAG = "AbsListModelFragment";

    protected ListModel<DataType> model;
    /**
     * Set by onSaveInstanceState and cleared by onResume, so the model survives destruction only
     * when state was saved after the last resume.
     */
    private boolean keepModelOnDestroy = false;

    protected abstract int getModelId();
    protected abstract ListModel<DataType> createModel();
    protected abstract ModelAdapter<DataType> createAdapter();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is set before the model exists, so the adapter must handle a null items
        // array until data arrives.
        setListAdapter(createAdapter());
        boolean isRestored = false;
        if (savedInstanceState != null) {
            isRestored = restoreModel(savedInstanceState);
        }
        // A new model is opened and queried only when no matching deposited model was recovered
        // and none is already held.
        if (!isRestored && model == null) {
            Log2.debug(TAG, "onCreate create new mMode");
            model = createModel();
            model.open();
            model.startQuery();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log2.debug(TAG, "onResume()");
        // A resume after a save means the fragment is in use again, so its model must be released
        // normally on a later destroy.
        keepModelOnDestroy = false;

        if (model != null) {
            model.registerObserver(this);
        } else {
            Log2.warn(TAG, "onResume() mModel == null");
        }

        // The adapter is refreshed at once because changes made while unobserved are not
        // delivered.
        onDataChanged2();
        if (model != null) {
            if (model.isReady() == false) {
                showLoading();
            } else {
                showContent();
            }
        }
    }

    @Override
    public void onPause() {
        // Unregistering here keeps the model from calling a fragment that is not in the
        // foreground.
        super.onPause();
        Log2.debug(TAG, "onPause()");
        if (model != null) {
            model.unregisterObserver(this);
        } else {
            Log2.warn(TAG, "onPause() mModel == null");
        }
    }

    @Override
    public void onDestroyView() {
        Log2.debug(TAG, "onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log2.debug(TAG, "onDestroy()");

        // The model is stopped and released here unless it was deposited for a fragment that can
        // still be restored.
        if(!keepModelOnDestroy || isRemoving() || getActivity().isFinishing()){
            if (model != null) {
                model.stopQuery();
                model.release();
            } else {
                Log2.warn(TAG, "onDestroy() mModel == null");
            }
        }
    }

    @Override
    protected void initialize(Context context) {
        super.initialize(context);
        featureName = context.getString(StringRes.feature_csf);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (model != null) {
            // The deposit id is stored under the same key restoreModel reads.
            outState.putInt("model.depositedId", model.deposit());
            keepModelOnDestroy = true;
            Log2.debug(TAG, "onSaveInstanceState()  save mModel");
        } else {
            Log2.warn(TAG, "onSaveInstanceState()   mModel == null");
        }
    }

    /**
     * Returns true only when the saved id yields a deposited ListModel whose model id equals this
     * fragment's, so a model saved by another fragment type is not reused.
     */
    protected boolean restoreModel(Bundle savedInstanceState) {
        DepositObject deposited = null;
        if (savedInstanceState.containsKey("model.depositedId")) {
            deposited = DepositObject.withdraw(savedInstanceState
                    .getInt("model.depositedId"));
            if (deposited != null && deposited instanceof ListModel) {
                ListModel<DataType> restoreModel = (ListModel<DataType>) deposited;
                if (restoreModel.getModelId() == getModelId()) {
                    Log2.debug(TAG,
                            "restoreFromSaveInstanceState()   return true");
                    model = restoreModel;
                    return true;
                }
            }
        }
        Log2.debug(TAG, "restoreFromSaveInstanceState()   return false");
        return false;
    }

    /**
     * Copies the model's items and enabled flag into the adapter when a model exists, and always
     * notifies the list so it redraws.
     */
    @Override
    public void onDataChanged2() {
        ModelAdapter<DataType> adapter = (ModelAdapter<DataType>) getListAdapter();
        if (model != null) {
            adapter.setItems(model.getItems());
            adapter.setEnabled(model.isEnabled());
        }
        adapter.notifyDataSetChanged();
        Log2.debug(TAG, "onDataChanged()");
    }

    @Override
    public void showLoading() {
        hideList();
        showProgress();
    }

    @Override
    public void showContent() {
        hideProgress();
        showList();
    }

    public static abstract class ModelAdapter<DataType> extends BaseAdapter {
        protected Object[] items;
        protected boolean enabled = true;

        protected ModelAdapter() {
        }

        /**
         * A null or empty list is stored as a null array, which getCount reports as zero rows.
         */
        public void setItems(List<DataType> list) {
            if (list == null || list.isEmpty()) {
                items = null;
            } else {
                items = list.toArray();
            }
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public int getCount() {
            return items != null ? items.length : 0;
        }

        public Object getItem(int position) {
            return items[position];
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEmpty() {
            return !enabled && super.isEmpty();
        }
    }
}
