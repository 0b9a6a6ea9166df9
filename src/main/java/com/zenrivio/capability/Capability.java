package com.zenrivio.capability;

/** Something the device can do, found by its name in the CapabilityManager. */
public interface Capability {
    String getCapabilityName();

    boolean isAvailable();
}
