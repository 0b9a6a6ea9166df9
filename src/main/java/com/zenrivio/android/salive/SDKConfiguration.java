package com.zenrivio.android.salive;

import java.util.List;

/**
 * The configuration of the local URL lists: the hosts an OEM adds to the known-good list.
 */
public class SDKConfiguration {
    public List<String> oemGList;
}
