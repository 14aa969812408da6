package com.elvimex.playbook.player.soundfile;

import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the frame layout of an MP3 file, without decoding it, so that a time can be turned into
 * the byte offset of the frame that plays then.
 */
public class CheapSoundFile {

    public interface ProgressListener {
        /**
         * Called with the share read so far; false stops the reading.
         */
        boolean reportProgress(double fractionComplete);
    }

    private static final int[][] BITRATES = {
            // MPEG-1 Layer III
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            // MPEG-2 and 2.5 Layer III
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

    /**
     * Byte offset and start time in milliseconds of each frame; the last entries mark the end.
     */
    private final List<Long> mOffsets = new ArrayList<>();
    private final List<Double> mTimes = new ArrayList<>();

    /**
     * Null for a file that is no MP3, or when the listener stopped the reading.
     */
    public static CheapSoundFile create(File file, String extension, ProgressListener listener)
            throws IOException {
        if (!"mp3".equalsIgnoreCase(extension)) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return read(in, file.length(), listener);
        }
    }

    public static CheapSoundFile createFromAssets(AssetManager assets, String name, ProgressListener listener)
            throws IOException {
        if (!name.toLowerCase().endsWith(".mp3")) {
            return null;
        }
        try (InputStream in = assets.open(name)) {
            return read(in, in.available(), listener);
        }
    }

    private static CheapSoundFile read(InputStream input, long length, ProgressListener listener)
            throws IOException {
        InputStream in = new BufferedInputStream(input);
        CheapSoundFile sf = new CheapSoundFile();
        byte[] header = new byte[10];
        long offset = 0;
        double time = 0;
        in.mark(10);
        if (readFully(in, header, 10) == 10 && header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
            // An ID3v2 tag: its size is four 7-bit bytes.
            long size = ((header[6] & 0x7f) << 21) | ((header[7] & 0x7f) << 14) | ((header[8] & 0x7f) << 7)
                    | (header[9] & 0x7f);
            offset = 10 + size;
            skipFully(in, size);
        } else {
            in.reset();
        }
        if (readFully(in, header, 4) < 4) {
            return sf.end(offset, time);
        }
        while (true) {
            int frameLength = 0;
            int samples = 0;
            int rate = 0;
            if ((header[0] & 0xff) == 0xff && (header[1] & 0xe0) == 0xe0) {
                int version = (header[1] >> 3) & 3; // 3: MPEG-1, 2: MPEG-2, 0: MPEG-2.5
                int layer = (header[1] >> 1) & 3;   // 1: Layer III
                int bitrateIndex = (header[2] >> 4) & 0xf;
                int rateIndex = (header[2] >> 2) & 3;
                int padding = (header[2] >> 1) & 1;
                if (version != 1 && layer == 1 && bitrateIndex > 0 && bitrateIndex < 15 && rateIndex < 3) {
                    boolean mpeg1 = version == 3;
                    rate = SAMPLE_RATES[rateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
                    samples = mpeg1 ? 1152 : 576;
                    int bitrate = BITRATES[mpeg1 ? 0 : 1][bitrateIndex] * 1000;
                    frameLength = samples / 8 * bitrate / rate + padding;
                }
            }
            if (frameLength > 4) {
                sf.mOffsets.add(offset);
                sf.mTimes.add(time);
                time += samples * 1000.0 / rate;
                offset += frameLength;
                if (skipFully(in, frameLength - 4) < frameLength - 4) {
                    break;
                }
                if (listener != null && length > 0 && !listener.reportProgress(offset * 1.0 / length)) {
                    return null;
                }
            } else {
                // Not a frame header: move on one byte and look again.
                System.arraycopy(header, 1, header, 0, 3);
                offset++;
                int next = in.read();
                if (next < 0) {
                    break;
                }
                header[3] = (byte) next;
                continue;
            }
            if (readFully(in, header, 4) < 4) {
                break;
            }
        }
        return sf.end(offset, time);
    }

    private CheapSoundFile end(long offset, double time) {
        mOffsets.add(offset);
        mTimes.add(time);
        return this;
    }

    /**
     * The byte offset of the frame that plays at the given time in milliseconds (despite the
     * name); the end of the audio for a time past it, -1 for a negative time.
     */
    public long secondsToOffset(int milliseconds) {
        if (milliseconds < 0) {
            return -1;
        }
        int frame = 0;
        while (frame < mTimes.size() - 1 && mTimes.get(frame + 1) <= milliseconds) {
            frame++;
        }
        return mOffsets.get(frame);
    }

    private static int readFully(InputStream in, byte[] buffer, int count) throws IOException {
        int read = 0;
        while (read < count) {
            int n = in.read(buffer, read, count - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        return read;
    }

    private static long skipFully(InputStream in, long count) throws IOException {
        long skipped = 0;
        while (skipped < count) {
            long n = in.skip(count - skipped);
            if (n <= 0) {
                if (in.read() < 0) {
                    break;
                }
                n = 1;
            }
            skipped += n;
        }
        return skipped;
    }
}
