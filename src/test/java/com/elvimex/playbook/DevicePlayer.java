package com.elvimex.playbook;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;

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

    @RealObject
    private MediaPlayer player;

    /**
     * The byte range of the last file descriptor set.
     */
    public long offset;
    public long length;

    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        this.offset = offset;
        this.length = length;
        super.setDataSource(fd, offset, length);
    }

    /**
     * Counts the prepares, so that a reset or a later prepare drops the news of an earlier one,
     * as a device's player does.
     */
    private int prepares;

    @Implementation
    @Override
    protected void prepare() {
        setState(State.PREPARED);
        final int prepare = ++prepares;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (prepare == prepares && getState() != State.IDLE && getOnPreparedListener() != null) {
                getOnPreparedListener().onPrepared(player);
            }
        });
    }
}
