package com.zenrivio.modes;

/**
 * A stored mode: its fixed profile name ("Office", "Kids", "Guest"), the title the user gave it
 * and its lock state (1: leaving for it asks for the PIN).
 */
public class ProfileInfo {
    private final String profileName;
    private final String modeTitle;
    private final int lockState;

    public ProfileInfo(String profileName, String modeTitle, int lockState) {
        this.profileName = profileName;
        this.modeTitle = modeTitle;
        this.lockState = lockState;
    }

    public String getProfileName() {
        return profileName;
    }

    public String getModeTitle() {
        return modeTitle;
    }

    public String getName() {
        return modeTitle;
    }

    public int getLockState() {
        return lockState;
    }
}
