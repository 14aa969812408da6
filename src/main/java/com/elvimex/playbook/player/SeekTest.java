package com.elvimex.playbook.player;

import android.app.Activity;
import android.media.MediaPlayer;

import com.elvimex.playbook.R;

/**
 * Tells whether this device's player lands where it is asked to seek, tried once on a short
 * bundled sound and remembered.
 */
public class SeekTest {

    private static Boolean sResult;

    public static synchronized boolean CanSeekAccurately(Activity activity) {
        if (sResult == null) {
            sResult = false;
            MediaPlayer player = MediaPlayer.create(activity, R.raw.scan);
            if (player != null) {
                int target = player.getDuration() / 2;
                player.seekTo(target);
                sResult = Math.abs(player.getCurrentPosition() - target) < 50;
                player.release();
            }
        }
        return sResult;
    }
}
