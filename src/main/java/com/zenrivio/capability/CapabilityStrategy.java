package com.zenrivio.capability;

import java.util.Collection;

/** Answers for a composite capability from its child capabilities. */
public interface CapabilityStrategy {
    boolean isAvailable(Collection<Capability> capabilities);
}
