package com.zenrivio.commands;

import java.util.Locale;

/** The command codes the app and its server exchange; toString() gives the code as sent. */
public enum Commands {
    LK, ULK, L, WIPE, AL, SK, FD, DC, UU, SQ, BS, CLU, UPGRADE, UPGRADEACCOUNT, AUTHSIM, DATAPOST;

    @Override
    public String toString() {
        return name().toLowerCase(Locale.US);
    }
}
