package com.elvimex.playbook;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Robolectric's media player as a device's behaves: a prepare() returns prepared, and the prepared
 * listener hears of it afterwards, through the looper. Every file plays for a second.
 */
@Implements(MediaPlayer.class)
public class DevicePlayer extends ShadowMediaPlayer {

    public static final int DURATION = 1000;

    public static void install() {
        setMediaInfoProvider(source -> new MediaInfo(DURATION, 0));
    }

    @Implementation
    @Override
    protected void prepare() {
        setState(State.PREPARED);
        new Handler(Looper.getMainLooper()).post(this::invokePreparedListener);
    }
}
