package com.zenrivio.floatingwindow;

/**
 * Marks an assistant view that keeps its own layout: the presenter gives it no direction and no
 * relayout callback.
 */
public interface PassiveAssistantView extends IBaseAssistantView {
}
