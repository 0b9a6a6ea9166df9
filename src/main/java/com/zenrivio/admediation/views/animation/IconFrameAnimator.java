/*
 * Plays a list of icon images as a one-shot frame animation on a layout's view tagged icon and
 * repeats it a configured number of times. playFrames spreads 800 ms evenly over the frames and
 * starts the animation. scheduleNextFrame then waits that total on a timer thread and posts
 * another playFrames to the UI thread until playCount reaches getAnimationCount.
 */
package com.zenrivio.admediation.views.animation;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.zenrivio.admediation.AdInfoImpl;
import com.zenrivio.admediation.imageloader.OfferStorage;
import com.zenrivio.admediation.manager.AdOfferStore;
import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.configurations.core.ConfigurationRegistry;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class IconFrameAnimator {
    private OfferStorage imageLoader ;
    private int totalDuration;
    private Context context;
    private final int fallbackCount = 10;
    private final int defaultFrameDuration = 80;
    /**
     * Counts plays already started on this instance; with the default count of 3, the frames play
     * three times.
     */
    private int playCount = 1;

    public IconFrameAnimator(Context context) {
        this.context = context;
        this.imageLoader = new OfferStorage(new AdOfferStore(context));
    }

    private void scheduleNextFrame(final AdInfoImpl adInfo,final View convertView, final ArrayList<String> icons) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(playCount < getAnimationCount()) {
                    playCount += 1;
                    UiThread.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            playFrames(adInfo, convertView, icons);
                        }
                    });
                }
            }
        }, totalDuration);
    }

    public int getAnimationCount() {
        String animationCount = ConfigurationRegistry.getConfigLoader().getString("icon_animation_count");
        // A missing or empty config value means 3 plays.
        return TextUtils.isEmpty(animationCount) ? 3 :
                Integer.parseInt(animationCount);
    }

    public int computeFrameDuration(int frameCount) {
        try {
            // Integer division: 4 frames give 200 ms each. An empty list divides by zero and falls
            // back to 80 ms.
            return 800 / frameCount;
        } catch (ArithmeticException ex) {
            return defaultFrameDuration;
        }
    }


    public void playFrames(AdInfoImpl adInfo,View convertView, ArrayList<String> icons){
        AnimationDrawable animation = new AnimationDrawable();
        int duration = computeFrameDuration(icons.size());
        for(int i=0; i< icons.size(); i++){
            Drawable iconDrawable = imageLoader.loadIconDrawable(context,adInfo,icons.get(i));
            animation.addFrame(iconDrawable,duration);
        }
        // Used as the timer delay, so the next play starts as this one ends: 4 × 200 = 800 ms.
        totalDuration = icons.size() * duration;
        animation.setOneShot(true);
        ImageView icon = (ImageView) convertView.findViewWithTag("icon");
        icon.setBackgroundDrawable(animation);
        animation.start();
        scheduleNextFrame(adInfo,convertView,icons);

    }


}
