/*
 * Forwards every BatteryManager2 call to an implementation looked up under the key "mfe.battery"
 * through FrameworkManager. The first implementation found is cached in a static field and shared
 * by later instances. When none was found, each method logs a warning instead: getBatteryInfo2
 * returns a fixed placeholder snapshot, and the observer methods do nothing.
 */
package com.zenrivio.android.battery;

import android.content.Context;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.framework.FrameworkManager;

public class BatteryManagerDelegate implements BatteryManager2
{
	/**
	 * Volatile so that a delegate published by one thread is seen by constructors running on other
	 * threads. Two threads racing may both look it up and store it, which only repeats the lookup.
	 */
	private static volatile BatteryManager2	sharedDelegate;
	private BatteryManager2					delegate;


	public BatteryManagerDelegate(Context context)
	{
		// Reusing the cached implementation means only the first successful constructor pays for
		// the lookup. A failed lookup is not cached, so later constructors try again.
		delegate	= sharedDelegate;

		if(delegate == null)
		{
			delegate	= (BatteryManager2)FrameworkManager.getInstance(context).findItem("mfe.battery");
			if(delegate != null)
				sharedDelegate	= delegate;
			else
				Log2.warn("BatteryManagerDelegate", "Implementation not found.");
		}
	}

	@Override
	public BatteryInfo getBatteryInfo2()
	{
		BatteryInfo	info;

		if(delegate != null)
		{
			info	= delegate.getBatteryInfo2();
		}
		else
		{
			Log2.warn("BatteryManagerDelegate", "getBatteryInfo() returning dummy data.");
			// Placeholder values returned when no implementation exists; health is left at its
			// default 0.
			info			= new BatteryInfo();
			info.status		= 1;
			info.plugged	= 0;
			info.level		= 1;
			info.scale		= 1;
			info.temperature	= 1;
			info.voltage	= 1;
		}

		return info;
	}

	@Override
	public void registerConstraintObserver2(BatteryConstraint constraint, ConstraintObserver observer)
	{
		if(delegate != null)
		{
			delegate.registerConstraintObserver2(constraint, observer);
		}
		else
		{
			Log2.warn("BatteryManagerDelegate", "registerConstraintObserver() do nothing.");
		}
	}

	@Override
	public void registerChangedObserver2(ChangedObserver observer)
	{
		if(delegate != null)
		{
			delegate.registerChangedObserver2(observer);
		}
		else
		{
			Log2.warn("BatteryManagerDelegate", "registerChangedObserver() do nothing.");
		}
	}

	@Override
	public void unregisterConstraintObserver2(ConstraintObserver observer)
	{
		if(delegate != null)
		{
			delegate.unregisterConstraintObserver2(observer);
		}
		else
		{
			Log2.warn("BatteryManagerDelegate", "unregisterConstraintObserver() do nothing.");
		}
	}

	@Override
	public void unregisterChangedObserver2(ChangedObserver observer)
	{
		if(delegate != null)
		{
			delegate.unregisterChangedObserver2(observer);
		}
		else
		{
			Log2.warn("BatteryManagerDelegate", "unregisterChangedObserver() do nothing.");
		}
	}
}
