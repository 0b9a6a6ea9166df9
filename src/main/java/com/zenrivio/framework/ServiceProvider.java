package com.zenrivio.framework;

import android.content.Context;

import com.zenrivio.android.alivelock.AliveLockManagerImpl;
import com.zenrivio.android.attributes.AttributesManagerImpl;
import com.zenrivio.android.battery.BatteryManagerImpl;
import com.zenrivio.android.broadcast.BroadcastManagerImpl;
import com.zenrivio.android.component.ComponentManagerImpl;
import com.zenrivio.android.framework.ItemProvider;
import com.zenrivio.android.network.NetworkManagerImpl;
import com.zenrivio.android.provider.ProviderManagerImpl;
import com.zenrivio.android.settings.StorageManagerImpl;
import com.zenrivio.report.ReportManagerImpl;
import com.zenrivio.resources.R;
import com.zenrivio.schedule.ScheduleManagerImpl;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The items the framework starts with: the framework's modules ({@link #getServices()}), then the
 * framework XML that adds components, storages, channels and providers to them. A tag of that XML
 * names a module by its short name: "component" is the module "mfe.component".
 */
public class ServiceProvider implements ItemProvider {
    protected final Context context;

    public ServiceProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The framework's modules; subclasses add their own. */
    public Collection<Object> getServices() {
        Collection<Object> services = new ArrayList<Object>();
        services.add(new StorageManagerImpl(context));
        services.add(new AttributesManagerImpl(context));
        services.add(new ProviderManagerImpl(context));
        services.add(new ComponentManagerImpl(context));
        services.add(new ReportManagerImpl(context));
        services.add(new BroadcastManagerImpl(context));
        services.add(new AliveLockManagerImpl(context));
        services.add(new ScheduleManagerImpl(context));
        services.add(new NetworkManagerImpl(context));
        services.add(new BatteryManagerImpl(context));
        return services;
    }

    /** Lets a subclass give an item more context before the framework takes it. */
    protected Object injectContext(Object obj) {
        return obj;
    }

    @Override
    public Collection<Object> getItems() {
        Collection<Object> items = new ArrayList<Object>();
        for (Object service : getServices()) {
            items.add(injectContext(service));
        }
        items.add(R.xml.framework);
        return items;
    }

    @Override
    public String resolveName(String name) {
        return "mfe." + name;
    }
}
