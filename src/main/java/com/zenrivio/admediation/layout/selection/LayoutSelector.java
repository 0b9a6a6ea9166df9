package com.zenrivio.admediation.layout.selection;

/**
 * Picks the layout an offer is shown with.
 */
public interface LayoutSelector {

    String selectLayout(String offerId);
}
