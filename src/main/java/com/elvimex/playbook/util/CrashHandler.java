package com.elvimex.playbook.util;

import android.content.Context;

import com.elvimex.playbook.data.IBookDataManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Writes the trace of an uncaught exception to the crash log under the external files folder,
 * then hands the exception on to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Context mContext;
    private final Thread.UncaughtExceptionHandler mPrevious;

    public CrashHandler(Context context) {
        mContext = context;
        mPrevious = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        File dir = mContext.getExternalFilesDir(null);
        if (dir != null) {
            try (PrintWriter out = new PrintWriter(new FileWriter(dir.getAbsolutePath() + IBookDataManager.CRASH_LOG, true))) {
                out.println(new Date() + " " + thread.getName());
                ex.printStackTrace(out);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, ex);
        }
    }
}
