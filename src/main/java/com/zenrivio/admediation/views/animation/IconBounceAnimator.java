/*
 * Sets an ad icon as the background of a layout's view tagged icon and bounces it with a chain of
 * translate animations. showIcon posts a zero-length reset, and the end of each animation calls
 * advanceState. advanceState uses the shared state string to tell which step ended and posts the
 * next one through scheduleState. After rest or fall, it waits 1000 ms, then runs a 250 ms rise. A
 * rise is followed at once by a 1000 ms bouncing fall.
 */
package com.zenrivio.admediation.views.animation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.zenrivio.admediation.AdInfoImpl;
import com.zenrivio.admediation.imageloader.OfferStorage;
import com.zenrivio.admediation.manager.AdOfferStore;

public class IconBounceAnimator implements Animation.AnimationListener {

    private ImageView icon;
    private Context context;

    // number of bounces left to play, starts at -1 which means loop forever when first started
    private int remainingBounces = -1;
    private OfferStorage imageLoader;

    private String state = "rest";

    public IconBounceAnimator(Context context) {
        this.context = context;
        imageLoader = getImageLoader(context);
    }

    /**
     * The zero-duration animation with fillAfter returns the icon to its origin. Through the
     * listener, it also triggers advanceState from the rest state at once.
     */
    private void resetPosition() {
        icon.clearAnimation();
        TranslateAnimation resetAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,
                0.0f,
                Animation.RELATIVE_TO_PARENT,
                0.0f,
                Animation.RELATIVE_TO_PARENT,
                0.0f,
                Animation.RELATIVE_TO_PARENT,
                0.0f);
        resetAnimation.setDuration(0);
        resetAnimation.setFillAfter(true);
        resetAnimation.setAnimationListener(this);

        icon.startAnimation(resetAnimation);
    }

    public View findTaggedView(String tag, View convertView) {

        return convertView.findViewWithTag(tag);
    }

    public OfferStorage getImageLoader(Context context){
        if(this.imageLoader == null){
            this.imageLoader = new OfferStorage(new AdOfferStore(context)) ;
        }
        return this.imageLoader;
    }

    // keep track of animation states
    public void advanceState() {
        // The check comes before the switch, so the fall after the last rise still plays. With
        // setRemainingBounces(2), the icon rises twice, the count reaches 0 after the second rise,
        // and the chain stops when that fall ends. Starting from -1, the count only decreases, so
        // it never reaches 0.
        if(remainingBounces == 0) return;

        switch (state) {
            case "rise":
                scheduleState("fall", 0);
                remainingBounces -= 1;
                break;
            case "fall":
                scheduleState("rise", 1000);
                break;
            case "rest":
                scheduleState("rise", 1000);
                break;
            default:
                break;
        }
    }

    /**
     * A value of 0 stops the chain at the next animation end; a positive value caps the rises
     * still to come.
     */
    public void setRemainingBounces(int remainingBounces) {
        this.remainingBounces = remainingBounces;
    }

    // start the animation
    public void showIcon(AdInfoImpl adInfo,View convertView, String icon_url) {
        // Expects an ImageView tagged icon; the drawable is set as its background, not its image.
        icon = (ImageView) findTaggedView("icon", convertView);
        Drawable iconDrawable = getImageLoader(context).loadIconDrawable(context, adInfo, icon_url);
        icon.setBackgroundDrawable(iconDrawable);
        scheduleState("rest", 0);
    }

    // animate rise and fall
    public void scheduleState(final String nextState, long delay) {
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                switch (nextState) {
                    case "rise":
                        IconBounceAnimator.this.state = "rise";
                        animateRise();
                        break;
                    case "fall":
                        IconBounceAnimator.this.state = "fall";
                        animateFall();
                        break;
                    case "rest":
                        IconBounceAnimator.this.state = "rest";
                        resetPosition();
                    default:
                        break;
                }
            }
        };
        // Posting to the main looper keeps the animation calls on the UI thread, whatever thread
        // calls this; a delay of 0 still defers the step to a later message.
        new Handler(Looper.getMainLooper()).postDelayed(runner, delay);
    }

    public void animateFall() {
        icon.clearAnimation();
        // Moves from half the parent's height above the rest position back down to it with a
        // bounce; fillAfter holds the icon at the end point between steps.
        TranslateAnimation fallAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,
                0.0f,
                Animation.RELATIVE_TO_PARENT,
                0.0f,
                Animation.RELATIVE_TO_PARENT,
                -0.5f,
                Animation.RELATIVE_TO_PARENT,
                0.0f);
        fallAnimation.setDuration(1000);
        fallAnimation.setFillAfter(true);
        fallAnimation.setInterpolator(new BounceInterpolator());
        fallAnimation.setAnimationListener(this);

        icon.startAnimation(fallAnimation);
    }

    public void animateRise() {
        icon.clearAnimation();
        // Lifts the icon by half the parent's height in 250 ms, ending where the fall begins.
        TranslateAnimation riseAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,
                0.0f,
                Animation.RELATIVE_TO_PARENT,
                0.0f,
                Animation.RELATIVE_TO_PARENT,
                0.0f,
                Animation.RELATIVE_TO_PARENT,
                -0.5f);
        riseAnimation.setDuration(250);
        riseAnimation.setFillAfter(true);
        riseAnimation.setInterpolator(new DecelerateInterpolator());
        riseAnimation.setAnimationListener(this);

        icon.startAnimation(riseAnimation);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        advanceState();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
