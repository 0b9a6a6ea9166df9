package com.zenrivio.floatingwindow;

import android.content.Context;
import android.view.View;

/**
 * A floating icon on the home screen: its view in a {@link FloatingIconWindow}, shown at a saved
 * place and dragged by the user. Subclasses make the view and handle the click.
 */
public abstract class BaseFloatingIcon {
    /** Told when the icon starts and stops being dragged. */
    public interface DragListener {
        void onStartDragging();

        void onStopDragging();

        void onReset();
    }

    /** A place the dragged icon can be dropped on (screen coordinates). */
    public interface DropTarget {
        boolean isInDropArea(int x, int y);

        boolean onDrop();

        void onEnter();

        void onLeave();
    }

    protected final Context context;
    protected final FloatingIconWindow window;
    protected int statusBarHeight;

    protected BaseFloatingIcon(Context context) {
        this.context = context.getApplicationContext();
        this.window = new FloatingIconWindow(this.context);
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onIconClicked();
            }
        });
    }

    protected abstract View createIconView();

    protected abstract void onIconClicked();

    /** Where the icon shows first: {left, bottom}. */
    protected int[] getInitialPosition() {
        return new int[]{0, context.getResources().getDisplayMetrics().heightPixels / 2};
    }

    public void show() {
        if (!window.isShown()) {
            int[] position = getInitialPosition();
            window.show(createIconView(), position[0], position[1]);
        }
    }

    public void remove() {
        window.remove();
    }

    public boolean isShown() {
        return window.isShown();
    }

    public void setStatusBarHeight(int height) {
        statusBarHeight = height;
    }
}
