/*
 * Base class for sinks that filter and rename incoming attribute maps before handing them to a
 * subclass. The constructor takes the starting key mappings from the subclass; only when a
 * non-empty name is set are keyMap entries added and the options section passed to configure; the
 * filter section is read last. send runs allowData first and, if the data is accepted, passes the
 * remapped map to sendData and returns its result.
 */
package com.elmetor.analytics.framework.sink;

import android.content.Context;

import com.elmetor.analytics.framework.broadcast.DataSource;
import com.elmetor.analytics.framework.broadcast.Sink;
import com.elmetor.analytics.framework.configuration.Configuration;
import com.elmetor.analytics.framework.filter.AnyMatchFilter;
import com.elmetor.analytics.framework.filter.Matcher;
import com.elmetor.analytics.framework.exception.InitializationException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class TelemetrySink implements Sink {

    protected final Context context;

    protected Configuration configuration;

    protected Map<String, String> keyMappings = new HashMap<String, String>();

    private String name;

    protected Matcher filter;

    /**
     * With a filter present, false means exclude mode: matching data is dropped.
     */
    protected boolean include = false;

    /**
     * createKeyMappings and configure run inside this constructor, before subclass field
     * initializers, so anything they assign to a subclass field that has an initializer is
     * overwritten afterwards.
     */
    protected TelemetrySink(Context context, Configuration configuration) throws InitializationException {
        this.context = context;
        this.initialize(configuration);
        // Comes after initialize, so a null configuration fails there with its own message rather
        // than here.
        this.configureFilter(configuration.getSection("filter"));
    }

    private void initialize(Configuration configuration) throws InitializationException {
        if (configuration == null) {
            throw new NullPointerException("Cannot initialize Telemetry Sink with null configuration.");
        }

        this.configuration = configuration;
        this.keyMappings = createKeyMappings();
        this.name = this.configuration.getString("name");
        if ( this.name != null && !"".equals(this.name) ) {
            List<Configuration> keyMapList = this.configuration.getSectionList("keyMap");
            if (keyMapList != null) {
                addKeyMappings(keyMapList);
            }
            Configuration sinkOptions = this.configuration.getSection("options");
            if (sinkOptions != null) {
                configure(sinkOptions);
            }
        }
    }

    private void configureFilter(Configuration filterConfiguration) throws InitializationException {
        // A filter is built only when conditions is non-empty and type is include or exclude, in
        // any case; otherwise filter stays null and every map passes.
        if (filterConfiguration != null && filterConfiguration.getSectionList("conditions") != null
                && filterConfiguration.getSectionList("conditions").size() > 0) {
            if (filterConfiguration.getString("type") != null
                    && !"".equalsIgnoreCase(filterConfiguration.getString("type"))
                    && ("include".equalsIgnoreCase(filterConfiguration.getString("type"))
                    || "exclude".equalsIgnoreCase(filterConfiguration.getString("type")))) {
                if ("include".equalsIgnoreCase(filterConfiguration.getString("type"))) {
                    this.include = true;
                }
                filter = new AnyMatchFilter(filterConfiguration.getSectionList("conditions"));
            }
        }
    }

    protected Map<String, String> getKeyMappings() {
        return keyMappings;
    }

    protected abstract void configure(Configuration configuration) throws InitializationException;

    protected void addKeyMappings(List<Configuration> keyMaps) {
        if (keyMaps != null) {
            for (Configuration config : keyMaps) {
                getKeyMappings().put(config.getString("attributeKey"), config.getString("sinkKey"));
            }
        }
    }

    protected abstract boolean sendData(Map<String, String> data);

    /**
     * For include mode, matching data returns true and the rest false; for exclude mode, the
     * results are reversed, so a match on {"event":"x"} returns false.
     */
    public boolean allowData(Map<String, String> data) {
        if (filter == null) {
            // No filter specified, send all data passed in
            return true;
        } else {
            if (filter.matches(data)) {
                return include;
            } else {
                return !include;
            }
        }
    }

    protected abstract Map<String, String> createKeyMappings();

    /**
     * Keys whose mapping is null or empty keep their name. For example, mappings {"a":"x"} turn
     * {"a":"1","b":"2"} into {"x":"1","b":"2"}. If two keys map to the same target, the later one
     * in HashMap iteration order wins.
     */
    protected Map<String, String> remapKeys(Map<String, String> data) {
        Map<String, String> remappedKeys = new HashMap<String, String>();

        for (HashMap.Entry<String, String> entity : data.entrySet()) {
            if (this.getKeyMappings().get(entity.getKey()) != null
                    && !"".equalsIgnoreCase(this.getKeyMappings().get(entity.getKey()))) {
                remappedKeys.put(this.getKeyMappings().get(entity.getKey()), entity.getValue());
            } else {
                remappedKeys.put(entity.getKey(), entity.getValue());
            }
        }

        return remappedKeys;
    }

    public String getName(){
        return this.name;
    }

    @Override
    public boolean send(DataSource dataSource) {
        if (!allowData(dataSource.getData())) {
            return false;
        }
        return sendData(remapKeys(dataSource.getData()));
    }
}
