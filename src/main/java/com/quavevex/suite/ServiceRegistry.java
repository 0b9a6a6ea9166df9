/*
 * Service provider for the suite. When the framework injects context into objects, it adds a
 * WsFrameworkItem child to feature checkers and a GtiStorage child to storage factories, in each
 * case only if they are inflater containers. It also appends a RemoteConfigScheduler to the
 * inherited service list.
 */
package com.quavevex.suite;

import android.content.Context;

import com.zenrivio.android.gti.storage.GtiStorage;
import com.zenrivio.android.inflater.Inflater;
import com.zenrivio.android.settings.StorageFactory;
import com.zenrivio.license.FeatureChecker2;
import com.zenrivio.framework.ServiceProvider;
import com.zenrivio.fw.ws.WsFrameworkItem;

import java.util.Collection;

public class ServiceRegistry  extends ServiceProvider {

	public ServiceRegistry(Context context) {
		super(context);
	}

	@Override
	protected Object injectContext(Object obj) {
		// Only objects that are both a FeatureChecker2 and an Inflater.Container get the child;
		// others pass through untouched.
		if (obj instanceof FeatureChecker2) {
			if (obj instanceof Inflater.Container)
				((Inflater.Container)obj).addChild(new WsFrameworkItem(context));
		}
		if (obj instanceof StorageFactory && obj instanceof Inflater.Container) {
			((Inflater.Container)obj).addChild(new GtiStorage(context));
		}
		// Returns the same object, so types that match neither check still come back unchanged.
		return obj;
	}

	@Override
	public Collection<Object> getServices() {
		Collection<Object> services = super.getServices();
        // Add our service here
        services.add(new RemoteConfigScheduler(context));
		return services;
	}

}
