/*
 * Descriptor for the core module and the holder of its shared API: static api holds one
 * CoreApiImpl, and static module the one CoreModule, as the constructor is private.
 */
package com.zenrivio.csp.core;

import android.content.Context;

import com.zenrivio.csp.common.interfaces.Module;
import com.zenrivio.csp.core.version.VersionInfo;

public class CoreModule implements Module {

    public static CoreApi api = new CoreApiImpl();
    public static Module module = new CoreModule();

    private CoreModule() {
    }

    @Override
    public String getName() {
        return VersionInfo.MODULE_NAME;
    }

    @Override
    public boolean isSupported(Context context) {
        return true;
    }

    @Override
    public String getVersion() {
        // Writes this fixed value into the shared static VERSION while it still equals the
        // template.
        if (VersionInfo.VERSION.compareTo("[MAJORVERSION].[MINORVERSION].[BUILDNUMBER].0") == 0) {
            VersionInfo.VERSION = "2.6.0.0";
        }
        return VersionInfo.VERSION;
    }
}
