/*
 * Cycles a ViewSwitcher between its children with two flip animations that the constructor
 * installs once as the out and in animations. start makes the switcher visible and schedules this
 * Runnable through UiThread, and each run shows the next child and reschedules itself. The cycle
 * continues until resetViews removes the pending callback, hides the switcher and returns it to
 * child 0.
 */
package com.zenrivio.floatingwindow;

import android.view.View;
import android.widget.ViewSwitcher;

import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;

public class SwitcherAnimator implements Runnable {
    private boolean running = false;
    private boolean stopped = false;
    private FlipAnimation outAnimation;
    private FlipAnimation inAnimation;
    private ViewSwitcher switcher;

    public SwitcherAnimator(ViewSwitcher flipper) {
        outAnimation = new FlipAnimation(0, 180, 0, 0.5f);
        outAnimation.setDuration(1000);
        outAnimation.setFillAfter(false);

        inAnimation = new FlipAnimation(-180, 0, 0.5f, 1f);
        inAnimation.setDuration(1000);
        inAnimation.setFillAfter(false);

        switcher = flipper;
        switcher.setOutAnimation(outAnimation);
        switcher.setInAnimation(inAnimation);
        switcher.setAnimateFirstView(false);
    }

    /**
     * stopped is set on the first call and never cleared, so only the first start or stop passes
     * through this reset; later calls depend on their own running checks.
     */
    private void finishStop() {
        if (!stopped) {
            stopped = true;
            running = false;

            resetViews();
        }
    }

    private void resetViews() {
        inAnimation.cancel();
        outAnimation.cancel();
        inAnimation.reset();
        outAnimation.reset();
        switcher.setVisibility(View.INVISIBLE);

        // Both lines require the switcher to hold at least two children.
        switcher.getChildAt(0).setAnimation(null);
        switcher.getChildAt(1).setAnimation(null);

        switcher.reset();
        switcher.setDisplayedChild(0);

        UiThread.removeCallbacks(this);
    }

    public boolean isRunning() {
        return (running);
    }

    public void start() {
        finishStop();

        if (!running) {
            Log2.debug("SwitcherRunable", "start switcher..");
            running = true;
            switcher.setVisibility(View.VISIBLE);
            // The first flip waits 2000 (in the units UiThread.postDelayed takes), and every later
            // flip waits 5000 through run.
            UiThread.postDelayed(this, 2000);
        }
    }

    public void stop() {
        finishStop();

        if (running) {
            Log2.debug("SwitcherRunable", "stop switcher..");
            running = false;

            resetViews();
        }
    }

    @Override
    public void run() {
        switcher.showNext();
        UiThread.postDelayed(this, 5000);
    }
}
