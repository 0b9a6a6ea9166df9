package com.zenrivio.fragment.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.fragment.FragmentFactory;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.fragment.FragmentTransactionEx;
import com.zenrivio.fragment.FragmentWrapper;
import com.zenrivio.resources.ResourceIds;

/**
 * A fragment that inflates and holds other fragments declared in its layout.
 *
 */
public class NestedFragment extends BaseFragment implements LayoutInflater.Factory,
                                                            VisibilityHost.VisibilityListener {
    /**
     * A very special container, which will NEVER been displayed; internal usage only.
     */
    private static final class HiddenContainer extends ViewGroup {
        /*
         * constructor
         */
        public HiddenContainer(Context ctx) {
            super(ctx);
        }

        /**
         * Every add and layout method is a no-op: views given to this container are dropped, so
         * the inflation pass in onActivityCreated2 creates fragments but never shows anything.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
        }

        @Override
        public void addView(View child) {
        }

        @Override
        public void addView(View child, int index, LayoutParams params) {
        }

        @Override
        public void addView(View child, LayoutParams params) {
        }

        @Override
        public void setLayoutParams(LayoutParams params) {
        }
    }

    /**
     * Internal only
     */
    private static final class FragmentViewFactory implements LayoutInflater.Factory {
        @Override
        public View onCreateView(String name, Context context, AttributeSet attrs) {
            // Each fragment tag becomes a FrameLayout with the same attributes, including its id,
            // which updateTaskVisibility later looks up. Other tags return null and get default
            // inflation.
            return "fragment".equals(name) ? new FrameLayout(context, attrs) : null;
        }
    }

    /**
     * The child fragment manager that holds the sub-tasks.
     */
    private FragmentManagerEx taskHost;

    /**
     * The outer fragment manager and sub-tasks transaction.
     */
    private FragmentTransactionEx taskTransaction;

    /**
     * The container layout instance.
     */
    private HiddenContainer container;

    /**
     * The saved state of this fragment to be used while inflating.
     */
    private Bundle savedState;

    /**
     * Replaces the object identified by <code>fragmentId</code> represented by <code>fragment</code> to container in
     * the fragment manager.
     * <p>
     * Note: The fragment instance may be created if non-exists.
     * </p>
     *
     * @param fragmentName the fully-qualified class name of the sub-task to be added
     * @param context      activity context
     * @param attrs        the attribute set associated with the fragment
     * @param fragmentId   the id of the fragment
     * @param tag          the tag of the fragment
     */
    private FragmentWrapper inflateFragment(String fragmentName, Context context, AttributeSet attrs, int fragmentId,
            String tag) {
        // find and operate
        FragmentWrapper wrapper = null;
        // A tag takes precedence over an id. An existing fragment, for example after recreation,
        // is reused instead of being added twice.
        if (tag != null) {
            wrapper = taskHost.findFragmentByTag(tag);
        } else {
            wrapper = taskHost.findFragmentById(fragmentId);
        }

        Object fragment = null;
        if (wrapper == null) {
            wrapper = FragmentFactory.instantiate(context, fragmentName);
            fragment = wrapper.getFragment();
            if (fragment instanceof CapabilityInflatable) {
                ((CapabilityInflatable) fragment).onInflate(((Activity) context), attrs, null);
            } else {
                if (Log2.isLoggable("NestedFragment", Log.WARN)) {
                    Log2.warn("NestedFragment",
                            "Inflating an non-CapabilityInflatable fragment - " + fragmentName);
                }
            }

            // -1 means only a tag was given; the fragment is then placed in the container getId().
            int containerId =
                    (-1 == fragmentId) ? NestedFragment.this.getId() : fragmentId;
            // Added to the shared transaction, which is committed once the whole layout has been
            // read.
            taskTransaction.addFragmentWithTag(containerId, fragment, tag);

        } else {
            fragment = wrapper.getFragment();
            if (fragment instanceof CapabilityInflatable) {
                ((CapabilityInflatable) fragment).onInflate(((Activity) context), attrs, savedState);
            } else {
                if (Log2.isLoggable("NestedFragment", Log.WARN)) {
                    Log2.warn("NestedFragment",
                            "Re-inflating a non-CapabilityInflatable fragment - " + fragmentName);
                }
            }
        }

        return wrapper;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The displayed layout uses FragmentViewFactory, so fragment tags turn into placeholder
        // frames rather than fragments.
        // Cloned from the activity's inflater: the fragment inflater's own factory would make the
        // <fragment> tags real fragments before FragmentViewFactory sees them.
        LayoutInflater cloneI = getActivity().getLayoutInflater().cloneInContext(getActivity());
        cloneI.setFactory(new FragmentViewFactory());
        return cloneI.inflate(layoutResId, container, false);
    }

    @Override
    public void updateTaskVisibility(FragmentWrapper task) {
        // Nothing happens for a null task, a task without a fragment, or one whose id equals getId().
        // Otherwise the placeholder with the task's id is shown or set to GONE.
        if ((task != null) && (task.getFragment() != null) && (task.getFragmentId() != getId())) {
            View root = getView();
            if (root != null) {
                View view = root.findViewById(task.getFragmentId());
                if (view != null) {
                    view.setVisibility(task.isHidden() ? View.GONE : View.VISIBLE);
                }
            }
        }
    }

    /**
     * This is a "callback" invoked while one fragment is added to the group, such as a subtask executed in order, an
     * object (panel, panel, menu, etc.) on a panel.
     * <p>
     * The default implementation registers this fragment as the visibility listener of a VisibilityHost.
     * </p>
     * <p>
     * <strong>IMPORTANT:</strong> You also have to call <code>super.onItemAdded(wrapper);</code> if you override this
     * method.
     * </p>
     *
     * @param wrapper the wrapper containing the fragment instance
     */
    protected void onItemAdded(FragmentWrapper wrapper) {
        // Children that are VisibilityHosts report visibility changes back to this fragment.
        if (wrapper.getFragment() instanceof VisibilityHost) {
            ((VisibilityHost) wrapper.getFragment()).setVisibilityListener(this);
        }
    }

    /**
     * This method is called once the fragment group is finished clean inflating of all its descendants.
     * <p>
     * The default implementation doesn't do anything.
     * </p>
     * <p>
     * <strong>IMPORTANT:</strong> You also have to call <code>super.onPostInflation(succeeded);</code> if you
     * override this method.
     * </p>
     *
     * @param succeeded a boolean value indicating whether the inflation process succeeded or not. <code>true</code>
     *                  means the inflation process succeeded, <code>false</code> otherwise
     */
    protected void onPostInflation(boolean succeeded) {
    }

    /**
     * Inflates the nested fragments declared in the layout and commits them.
     * @param savedInstanceState the origin, saved
     */
    @Override
    public void onActivityCreated2(Bundle savedInstanceState) {
        super.onActivityCreated2(savedInstanceState);

        boolean success = false;
        // Called before the host, transaction and saved state below are set.
        onPreActivityCreated(savedInstanceState);

        try {
            taskHost = getChildFragmentManagerEx();
            taskTransaction = taskHost.beginTransaction();
            // These fields exist only for the inflation pass; onCreateView(String, ...) reads them
            // while the layout is read.
            savedState = savedInstanceState;
            container = new HiddenContainer(getActivity());

            LayoutInflater layoutI = getActivity().getLayoutInflater().cloneInContext(getActivity());
            // Makes this object the factory, so every tag goes through onCreateView(String,
            // Context, AttributeSet).
            layoutI.setFactory(NestedFragment.this);

            // inflate, but not attach
            layoutI.inflate(layoutResId, container, false);

            // Skips the commit when every fragment was reused and nothing new was added.
            if (!taskTransaction.isEmpty()) {
                taskTransaction.commit();
            }
            success = true;
        } catch (Exception e) {
            // Any exception is logged and swallowed; onPostInflation(false) reports it, and
            // GroupFragment then empties its item list.
            Log2.error("NestedFragment", "onActivityCreated()", e);
        } finally {
            // Cleared whatever the outcome, so nothing from the pass outlives it.
            taskTransaction = null;
            container = null;
            taskHost = null;
            savedState = null;
        }
        onPostInflation(success);
    }

    /**
     * This is called from onActivityCreated2() before the nested fragments are inflated.
     */
    protected void onPreActivityCreated(Bundle savedInstanceState) {

    }

    // ////////////////////////////////////////////////
    //
    // Method Overrides and Implementation
    //
    // ////////////////////////////////////////////////

    /**
     * Method implementation: inflates the nested fragments declared by the &lt;fragment&gt; tags.
     *
     * @see android.view.LayoutInflater.Factory#onCreateView(String, android.content.Context, android.util.AttributeSet)
     */
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        if ("fragment".equals(name)) {
            // A class attribute wins over android:name.
            String cSpec = attrs.getAttributeValue(null, "class");
            TypedArray typedA = context.obtainStyledAttributes(attrs,
                    ResourceIds.Styleable.Fragment);
            if (cSpec == null) {
                cSpec = typedA.getString(ResourceIds.Styleable.Fragment_android_name);
            }

            // NOTE: the <fragment> tag must have "android:id" or "android:tag" specifier
            int fragId = typedA.getResourceId(ResourceIds.Styleable.Fragment_android_id, -1);
            // -1 above marks a missing id.
            String tagOfFrag = typedA.getString(ResourceIds.Styleable.Fragment_android_tag);
            typedA.recycle();

            // At least one of id or tag is needed, because lookup and container placement depend
            // on them.
            if ((tagOfFrag == null) && (-1 == fragId)) {
                throw new IllegalArgumentException(attrs.getPositionDescription()
                        + ": Must specify unique android:id or android:tag");
            }

            FragmentWrapper fWrapper = inflateFragment(cSpec, context, attrs, fragId, tagOfFrag);
            // Called for new and reused fragments alike, in layout order.
            onItemAdded(fWrapper);
        }

        // Every tag, fragment or not, yields the same HiddenContainer, so this pass builds no real
        // views.
        return container;
    }
}
