/*
 * Describes where an event comes from through module, component, version and app id strings, with
 * no checks here; EventReporter.isValidOrigin requires app id, component and module to be
 * non-empty and joins module and component with a dot.
 */
package com.zenrivio.csp.internal.base.telemetry;

public class EventOrigin {
    private String module;
    private String component;
    private String version;
    private String appId;

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
