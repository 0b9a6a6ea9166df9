package com.zenrivio.activitystack;

import android.app.Activity;

import com.zenrivio.activitystack.ActivityStack.ActivityFilter;

public final class ActivityFilters {

    /*package*/ static final class AcceptAllFilter implements ActivityFilter {
        /**
         * Returns whether or not the {@link Activity} should be selected.
         *
         * @param activity the Activity to filter
         * @return <code>true</code> if this filter selects the specified activity
         */
        @Override
        public boolean accepts(Activity activity) {
            return true;
        }
    }

    /**
     * Stateless, so one shared instance serves every caller.
     */
    public static final ActivityFilter acceptAll = new AcceptAllFilter();

    public static final class ExceptActivityFilter implements ActivityFilter {
        private final Activity activity;

        public ExceptActivityFilter(Activity activity) {
            this.activity = activity;
        }

        @Override
        public boolean accepts(Activity activity) {
            // Compares by identity; it accepts every activity but the stored one.
            return this.activity != activity;
        }
    }

    public static final class SameClassFilter implements ActivityFilter {
        private final Activity activity;

        public SameClassFilter(Activity activity) {
            this.activity = activity;
        }

        @Override
        public boolean accepts(Activity activity) {
            // Accepts instances of the stored activity's class or its subclasses, but never the
            // stored activity itself.
            return this.activity != activity && this.activity.getClass().isInstance(activity);
        }
    }
}
