package com.zenrivio.widget;

/**
 * Types of the containers that hold the app's floating popups.
 */
public final class PopupContainer {
    /** The root of a floating popup window: one of the app's own windows. */
    public interface IFloatingWindowContainer extends OwnWindowFilter.OwnWindow {
    }

    private PopupContainer() {
    }
}
