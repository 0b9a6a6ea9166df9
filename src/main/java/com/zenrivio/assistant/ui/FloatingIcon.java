package com.zenrivio.assistant.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.zenrivio.floatingwindow.AssistantIconView;
import com.zenrivio.floatingwindow.BaseFloatingIcon;
import com.zenrivio.floatingwindow.FloatingViewManager;
import com.zenrivio.floatingwindow.FloatingWindowPresenter;
import com.zenrivio.utils.WindowManagerWrapper;

/**
 * The assistant's floating icon. A tap opens the big window (the presenter with the panel of the
 * current view); dragging it onto the trash removes it for good; its place is kept.
 */
public class FloatingIcon extends BaseFloatingIcon implements BaseFloatingIcon.DragListener {
    private final FloatingIconPositionSaver positionSaver;
    private final RemoveLayerController removeLayer;
    private FloatingWindowPresenter bigWindow;

    public FloatingIcon(Context context) {
        super(context);
        positionSaver = new FloatingIconPositionSaver(this.context);
        removeLayer = new RemoveLayerController(this.context, window, new RemoveLayerController.DropHandler() {
            @Override
            public boolean onDrop(BaseFloatingIcon.DropTarget target, long duration) {
                FloatingWindowManager.getInstance(FloatingIcon.this.context).markFloatingWindowRemoved();
                remove();
                return true;
            }
        });
        window.setDragListener(this);
    }

    private int orientation() {
        return context.getResources().getConfiguration().orientation;
    }

    @Override
    protected View createIconView() {
        return new AssistantIconView(context);
    }

    @Override
    protected int[] getInitialPosition() {
        int[] position = super.getInitialPosition();
        return new int[]{positionSaver.loadLeft(orientation(), position[0]),
                positionSaver.loadBottom(orientation(), position[1])};
    }

    @Override
    protected void onIconClicked() {
        // A tap shows the panel that the current statuses call for.
        FloatingViewManager.getInstance(context).updateViewName();
        openBigWindow();
    }

    /** Opens the big window next to the icon, unless it is open already. */
    public void openBigWindow() {
        if (bigWindow == null || bigWindow.isDismissed()) {
            bigWindow = new FloatingWindowPresenter(context, window.getView(), 0, 0,
                    new WindowManagerWrapper(context, true));
            bigWindow.onCreateWindow(new Intent().putExtra("IS_ON_RIGHT_EDGE",
                    window.getLeft() > context.getResources().getDisplayMetrics().widthPixels / 2));
        }
    }

    public boolean isBigWindowOpen() {
        return bigWindow != null && !bigWindow.isDismissed();
    }

    @Override
    public void remove() {
        if (bigWindow != null) {
            bigWindow.dismissView();
            bigWindow = null;
        }
        super.remove();
    }

    @Override
    public void onStartDragging() {
        removeLayer.onStartDragging();
    }

    @Override
    public void onStopDragging() {
        removeLayer.onStopDragging();
        positionSaver.updatePosition(orientation(), window.getLeft(), window.getBottom());
    }

    @Override
    public void onReset() {
    }
}
