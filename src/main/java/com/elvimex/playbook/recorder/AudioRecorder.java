/*
 * Records mono AAC audio from the microphone into a temporary file in a given directory, reporting
 * sound level and remaining time. startRecord configures and starts MediaRecorder and posts run on
 * a Handler. Every 100 ms run reports the peak level in decibels and, after seven minutes, the
 * time left before the ten-minute mark. stopRecord ends recording; takes of at least 400 ms are
 * renamed to the SHA-1 of their content and timed with the shared MediaPlayer. mDuration holds the
 * start time while recording and the length afterwards.
 */
package com.elvimex.playbook.recorder;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;

import com.elvimex.playbook.BookApplication;
import com.elvimex.playbook.util.CallBack;
import com.elvimex.playbook.util.Utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class AudioRecorder implements Runnable {
    /**
     * Ten minutes in ms (600,000); the countdown starts at 600,000 - 180,000 = 420,000 ms, seven
     * minutes in.
     */
    private static final int MAX_TIME = 1000 * 60 * 10;
    private static final int START_COUNT_DOWN = MAX_TIME - 1000 * 60 * 3;
    private MediaRecorder mMediaRecorder;
    private Handler mHandler;
    private MediaPlayer mPlayer;
    private String mFileDir;
    private String mSaveFile;

    private CallBack<Float> mAmplitudeUpdate;
    private CallBack<Long> mCountDown;

    /**
     * Holds the start timestamp while recording and the length in ms after stopRecord; it is 0 if
     * stopping fails.
     */
    private long mDuration;


    private boolean isRecording;

    public AudioRecorder() {
        mMediaRecorder = new MediaRecorder();
        // Handler() binds to the constructing thread's Looper, so run executes on that thread.
        mHandler = new Handler();
        mPlayer = BookApplication.getInstance().getMediaPlayer();
    }

    public void startRecord(String fileDir, CallBack<Float> amplitudeUpdate, CallBack<Long> countDown) {
        mAmplitudeUpdate = amplitudeUpdate;
        mCountDown = countDown;
        mFileDir = fileDir;
        // Every take starts under the same temporary name, so an earlier take in this directory
        // that was not renamed is overwritten.
        mSaveFile = fileDir + "/" + "temp.m4a";

        mMediaRecorder.reset();
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setOutputFile(mSaveFile);
        mMediaRecorder.setAudioChannels(1);
        mMediaRecorder.setAudioSamplingRate(44100);
        mMediaRecorder.setAudioEncodingBitRate(128 * 1000);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        try {
            mMediaRecorder.prepare();
            mMediaRecorder.start();

            mDuration = System.currentTimeMillis();
            isRecording = true;
            // Removing pending posts first keeps only one polling chain running.
            mHandler.removeCallbacks(this);
            mHandler.post(this);
        } catch (IOException e) {
            // On failure isRecording stays false, so stopRecord does nothing.
            e.printStackTrace();
        }
    }

    public void stopRecord() {

        if (isRecording) {
            mDuration = System.currentTimeMillis() - mDuration;
            mHandler.removeCallbacks(this);

            try {
                isRecording = false;
                mMediaRecorder.stop();
                mMediaRecorder.reset();
            } catch (Exception e) {
                // stop can throw a RuntimeException, for example when called very soon after
                // start; the take then reports zero duration and keeps its temporary name.
                mDuration = 0;
                return;
            }


            File file = new File(mSaveFile);
            // Recordings shorter than 400 ms are kept under the temporary name
            if (mDuration >= 400) {
                String sha1 = Utils.createSHA1(file);
                File target = new File(mFileDir + "/" + sha1);
                // If the rename fails, mSaveFile and the wall-clock duration stay unchanged.
                if (file.renameTo(target)) {
                    mSaveFile = target.getAbsolutePath();
                    mDuration = getAudioDuration(target);
                }
            }
        }
    }

    /**
     * Gets the length in ms by preparing the shared player on the file, which also resets any
     * playback in progress; the stream may be closed right after setDataSource returns. Returns 0
     * on IOException.
     */
    public int getAudioDuration(File file) {
        int duration;
        try {
            mPlayer.reset();
            try (FileInputStream is = new FileInputStream(file)) {
                FileDescriptor fd = is.getFD();
                mPlayer.setDataSource(fd);
            }
            mPlayer.prepare();
            duration = mPlayer.getDuration();
        } catch (IOException e) {
            e.printStackTrace();
            duration = 0;
        }
        return duration;
    }

    public long getDuration() {
        return mDuration;
    }

    public String getSaveFile() {
        return mSaveFile;
    }

    // Polls the microphone level every 100 ms while recording
    @Override
    public void run() {
        // Stops rescheduling once isRecording is false; with no amplitude callback, the countdown
        // is not reported either.
        if (isRecording && mAmplitudeUpdate != null) {
            mHandler.removeCallbacks(this);
            updateMicStatus();
            mHandler.postDelayed(this, 100);
        }


    }

    private void updateMicStatus() {
        if (mMediaRecorder != null) {
            // getMaxAmplitude gives the peak since the last call; 20·log10 turns it into decibels,
            // so 3276 gives about 70.3, and 0 gives negative infinity.
            float db = (float) (20 * Math.log10(mMediaRecorder.getMaxAmplitude()));
            mAmplitudeUpdate.doCallBack(db);
            long duration = System.currentTimeMillis() - mDuration;
            if (duration > START_COUNT_DOWN && mCountDown != null) {
                // Time left in ms before the ten-minute mark; at 480,000 ms elapsed it reports
                // 120,000.
                mCountDown.doCallBack(MAX_TIME - duration);
            }
        }

    }
}
