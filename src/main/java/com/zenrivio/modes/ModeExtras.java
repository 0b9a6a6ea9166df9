package com.zenrivio.modes;

/**
 * Intent extras of the mode screens.
 */
public final class ModeExtras {
    public static final String ADMIN_MODE = "com.zenrivio.modes.ADMIN_MODE";

    private ModeExtras() {
    }
}
