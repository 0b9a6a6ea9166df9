package com.zenrivio.dynamicbranding;

/**
 * Default names of the branding manager.
 */
final class Defaults {
    private Defaults() {
    }

    /** The storage that a branding download's provision settings go to. */
    static final class Provision {
        static final String STORAGE_NAME = "legacy.provision";

        private Provision() {
        }
    }
}
