/*
 * Checks two start-up paths under Robolectric. With the server down, a first start falls back to
 * the empty-shelf view and hides the grid. An exception handed to the default uncaught-exception
 * handler is written to the crash log under the app's external files folder.
 */
package com.elvimex.playbook;

import android.view.View;

import com.elvimex.playbook.activity.MainActivity;
import com.elvimex.playbook.data.IBookDataManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartupTest extends AppTest {

    @Test
    public void firstStartWithoutServerShowsTheEmptyShelf() throws Exception {
        serverDown();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.shelf_empty) != null);
        waitFor(() -> activity.findViewById(R.id.shelf_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.book_grid).getVisibility());
    }

    @Test
    public void uncaughtExceptionIsWrittenToTheCrashLog() throws Exception {
        BookApplication app = BookApplication.getInstance();
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("broken page"));
        // CRASH_LOG is added to the directory path by plain string concatenation.
        File log = new File(app.getExternalFilesDir(null).getAbsolutePath() + IBookDataManager.CRASH_LOG);
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("IllegalStateException: broken page"));
    }
}
