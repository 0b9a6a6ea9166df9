package com.zenrivio.admediation.dataManager;

import java.util.ArrayList;

/**
 * This interface will report back to the caller when the Discover Data has been
 * loaded.
 */

public interface DiscoveryPageCallback {

    /**
     * Receives the loaded Discover pages together with the event type.
     */
    void onPagesLoaded(ArrayList<DiscoverypageData> pages, String eventType);
}
