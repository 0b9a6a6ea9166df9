/*
 * Contract for assistant views: show and hide, a direction setting, and a callback through which a
 * view asks its host to relayout, switch, dismiss or reset it, or to record an ActionState.
 */
package com.zenrivio.floatingwindow;

public interface IBaseAssistantView {
    public interface UpdateViewRelayoutCallback {
        public void requestRelayout();

        public void switchView();

        public void dismissView();

        public void switchView(String caption);

        public void resetView();

        public void setActionState(ActionState state);
    }

    public enum ActionState {
        ACTION_NONE, ACTION_IGNORED, ACTION_DONE
    }

    public void show();

    public void hide();

    public void setUpdateViewRelayoutCallback(UpdateViewRelayoutCallback callback);

    public void setViewDirection(int direction);
}
