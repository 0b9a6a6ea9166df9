package com.ixsarix.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;

/**
 * Plays the alarm sound on the alarm stream, looping if asked, at full volume if asked; stop()
 * can put the volume back as it was.
 */
public class AlarmPlayer {

    private final Context context;
    private final AudioManager audio;
    private MediaPlayer player;
    private int savedVolume = -1;

    public AlarmPlayer(Context context) {
        this.context = context.getApplicationContext();
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void play(int resId, boolean loop, boolean fullVolume) {
        play(Uri.parse("android.resource://" + context.getPackageName() + "/" + resId), loop, fullVolume);
    }

    public void play(File file, boolean loop, boolean fullVolume) {
        play(Uri.fromFile(file), loop, fullVolume);
    }

    public synchronized void play(Uri uri, boolean loop, boolean fullVolume) {
        stop(false, loop);
        if (fullVolume) {
            if (savedVolume < 0) {
                savedVolume = audio.getStreamVolume(AudioManager.STREAM_ALARM);
            }
            audio.setStreamVolume(AudioManager.STREAM_ALARM, audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
        }
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
            player.setDataSource(context, uri);
            player.setLooping(loop);
            player.prepare();
            player.start();
        } catch (Exception e) {
            stop(false, loop);
        }
    }

    /** Stops the sound; restoreVolume puts the alarm volume back as it was before play. */
    public synchronized void stop(boolean restoreVolume, boolean loop) {
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                // never started
            }
            player.release();
            player = null;
        }
        if (restoreVolume && savedVolume >= 0) {
            audio.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0);
            savedVolume = -1;
        }
    }
}
