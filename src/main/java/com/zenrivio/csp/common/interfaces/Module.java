/*
 * CspClient keys modules by getName, and build compares getVersion with the SDK version.
 */
package com.zenrivio.csp.common.interfaces;

import android.content.Context;

public interface Module {

    String getName();
    boolean isSupported(Context context);
    String getVersion();
}
