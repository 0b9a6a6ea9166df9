/*
 * Contract for reading a battery snapshot and for registering two kinds of callbacks: one told
 * when a BatteryConstraint is met and one told on any change. Unregistering takes only the
 * observer.
 */
package com.zenrivio.android.battery;

public interface BatteryManager2
{
	public BatteryInfo getBatteryInfo2();

    public void registerConstraintObserver2(BatteryConstraint constraint, ConstraintObserver observer);
    public void registerChangedObserver2(ChangedObserver observer);

    public void unregisterConstraintObserver2(ConstraintObserver observer);
    public void unregisterChangedObserver2(ChangedObserver observer);

    public static interface ConstraintObserver
    {
        public void onConstraintMet();
    }

    public static interface ChangedObserver
    {
        public void onChanged();
    }
}
