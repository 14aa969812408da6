/*
 * Drives RecordActivity under Robolectric as a user signed in through the login screen, with a
 * local backend and DevicePlayer. setUp starts the server, saves an anonymous user, loads the
 * books, signs in and makes rain the current book. openRecorder reaches the record screen through
 * the want screen's record button, and take imitates holding the record button while a file is
 * written where the recorder puts it. The tests cover keeping and rejecting takes, playing and
 * deleting them, drafts surviving a reopen, the checks made on finish, uploading and publishing,
 * and reopening a published book online and offline.
 */
package com.elvimex.playbook;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvimex.playbook.activity.PlayActivity;
import com.elvimex.playbook.activity.RecordActivity;
import com.elvimex.playbook.activity.RecorderPageAdapter;
import com.elvimex.playbook.activity.WantListenerActivity;
import com.elvimex.playbook.api.AudioRecordApi;
import com.elvimex.playbook.api.UserInfoApi;
import com.elvimex.playbook.model.BookInfo;
import com.elvimex.playbook.model.RecordBook;
import com.elvimex.playbook.model.RecordPage;
import com.elvimex.playbook.model.UserInfo;
import com.elvimex.playbook.search.BookSearch;
import com.elvimex.playbook.util.Utils;
import com.elvimex.playbook.view.PopupRecorder;
import com.elvimex.playbook.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recording a book's pages and publishing them, as a book-store owner, through RecordActivity as
 * the want screen opens it. The microphone is a device: each take's file is put where the
 * recorder writes it, in a folder that it does not make.
 */
@Config(shadows = DevicePlayer.class)
public class RecordTest extends AppTest {

    /**
     * The signed-in local user, read after signIn and used to query the published books.
     */
    private UserInfo user;
    /**
     * Kept so a test can recreate the screen it opened.
     */
    private ActivityController<RecordActivity> controller;
    private RecordActivity activity;
    /**
     * Seeded so the runs repeat; the generator advances on each take, so takes differ in content
     * and so in their SHA1 names.
     */
    private final Random random = new Random(7);
    /**
     * Set by each take to whether the recording popup showed right after the press.
     */
    private boolean recordingPopupShown;

    @Before
    public void setUp() throws Exception {
        startServer();
        DevicePlayer.install();
        // An anonymous user is saved before signing in, so the login screen starts from a saved
        // user.
        BookApplication.getInstance().getUserManager().saveUserInfo(UserInfoApi.loadAnonymousUser());
        BookApplication.getInstance().getBookManager().initDatas();
        signIn();
        user = BookApplication.getInstance().getUserManager().getLocalUser();
        BookInfo rain = BookSearch.searchBooks(null, user, "rain").get(0);
        BookApplication.getInstance().setCurrBook(BookApplication.getInstance().getBookManager().convertBook(rain));
    }

    /**
     * Signs in on the login screen as the account "owner", so that the takes go into a record
     * folder that the sign-in's logout has just deleted.
     */
    private void signIn() throws Exception {
        // Set only for the sign-in and cleared in the finally block, so it cannot reach other
        // tests even when the sign-in fails.
        System.setProperty("playbook.signin.account", "owner");
        try {
            ActivityController<WXEntryActivity> login = Robolectric.buildActivity(WXEntryActivity.class).setup();
            waitFor(() -> login.get().findViewById(R.id.login) != null);
            login.get().findViewById(R.id.login).performClick();
            // The activity the login click starts is handed back to the login screen as a new
            // intent, which ends the sign-in.
            login.newIntent(shadowOf(login.get()).getNextStartedActivity());
            waitFor(() -> BookApplication.getInstance().getUserManager().isUserLogined());
        } finally {
            System.clearProperty("playbook.signin.account");
        }
    }

    /**
     * Opens the record screen from the want screen and waits for its pages.
     */
    private ViewPager openRecorder() throws Exception {
        // The record click on the want screen starts RecordActivity, and that intent is used to
        // build it.
        WantListenerActivity want = Robolectric.buildActivity(WantListenerActivity.class).setup().get();
        want.findViewById(R.id.record).performClick();
        Intent intent = shadowOf(want).getNextStartedActivity();
        controller = Robolectric.buildActivity(RecordActivity.class, intent).setup();
        activity = controller.get();
        waitFor(() -> activity.findViewById(R.id.pager_view) != null);
        ViewPager pager = activity.findViewById(R.id.pager_view);
        // Waits until the pager has attached at least one page view.
        waitFor(() -> pager.getChildCount() > 0);
        return pager;
    }

    private void turnTo(ViewPager pager, int page) throws Exception {
        pager.setCurrentItem(page);
        waitFor(() -> true);
    }

    private RecordPage currentPage(ViewPager pager) {
        // The adapter's item at the current position, the same object that tags that page's view.
        return ((RecorderPageAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    /**
     * Holds the record button for the given time while the device writes a take.
     */
    private File take(long millis) throws Exception {
        View button = activity.findViewById(R.id.record);
        // Both events carry the same times; how long the button is held comes from the real sleep
        // between them.
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Read right after the press, while the recording popup should be showing.
        PopupWindow popup = shadowOf(BookApplication.getInstance()).getLatestPopupWindow();
        recordingPopupShown = popup != null && popup.isShowing();
        byte[] sound = new byte[2000];
        random.nextBytes(sound);
        // Written after the press, in the recorder's folder, under the name the recorder writes.
        File file = new File(BookApplication.getInstance().getRecordManager().getLocalRecordPath(), "temp.m4a");
        Files.write(file.toPath(), sound);
        // 450 ms of holding is kept and shown as 1''; a hold of 0 ms is not kept.
        Thread.sleep(millis);
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor(() -> true);
        return file;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ViewGroup takes(ViewPager pager, RecordPage page) {
        // Finds the page's view by its tag, the RecordPage, and returns its list of takes.
        return pager.findViewWithTag(page).findViewById(R.id.record_list);
    }

    @Test
    public void holdingTheButtonRecordsTakesNamedBySha1() throws Exception {
        ViewPager pager = openRecorder();
        // intro, two text pages, ending
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(activity.findViewById(R.id.pager_indicator) != null);
        assertEquals("Hold to record", text(R.id.record_tip));
        turnTo(pager, 1);
        RecordPage page = currentPage(pager);
        assertEquals("Drip, drop, on the roof.", page.getPageText());

        File temp = new File(BookApplication.getInstance().getRecordManager().getLocalRecordPath(), "temp.m4a");
        take(450);
        assertTrue(recordingPopupShown);
        PopupRecorder popup = (PopupRecorder) shadowOf(BookApplication.getInstance()).getLatestPopupWindow();
        // 95 shows the fifth and loudest volume image.
        popup.updateDB(95);
        ImageView volume = popup.getContentView().findViewById(R.id.record_volume_left);
        assertEquals("the loudest level", R.drawable.img_volume_5, shadowOf(volume.getDrawable()).getCreatedFromResId());
        assertEquals(1, page.getRecordSize());
        String path = page.getRecordPaths().get(0);
        // A kept take is renamed to the SHA1 of its bytes.
        assertEquals(Utils.createSHA1(new File(path)), new File(path).getName());
        assertEquals(1, (int) page.getRecordDurations().get(0));
        assertEquals("1''", ((TextView) takes(pager, page).getChildAt(0).findViewById(R.id.duration)).getText().toString());
        assertEquals("Hold to record again", text(R.id.record_tip));

        take(0);
        assertEquals("a short take is not kept", 1, page.getRecordSize());
        // A take that is not kept leaves temp.m4a in place.
        assertTrue(temp.exists());
        take(450);
        take(450);
        // Three takes fill a page; a fourth is refused with a toast and the count stays 3.
        assertEquals(3, page.getRecordSize());
        assertEquals("This page is full", text(R.id.record_tip));
        take(450);
        assertEquals(3, page.getRecordSize());
        assertEquals("A page holds at most three recordings", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }

    @Test
    public void backWhileTheRecordsLoadClosesAndARecreatedScreenHasOnePage() throws Exception {
        WantListenerActivity want = Robolectric.buildActivity(WantListenerActivity.class).setup().get();
        want.findViewById(R.id.record).performClick();
        Intent intent = shadowOf(want).getNextStartedActivity();
        // Background tasks are held while the screen opens and closes; countDown in the finally
        // releases them even when an assertion fails.
        CountDownLatch hold = holdBackgroundTasks();
        try {
            activity = Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
            activity.findViewById(R.id.back).performClick();
            assertTrue(activity.isFinishing());
            // A second back while already finishing must not throw.
            activity.onBackPressed();
        } finally {
            hold.countDown();
        }
        awaitBackgroundTasks();

        openRecorder();
        // Recreating a fully loaded screen leaves exactly one fragment.
        controller.recreate();
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void takesPlayAndDeleteAndTheDraftComesBack() throws Exception {
        ViewPager pager = openRecorder();
        turnTo(pager, 1);
        RecordPage page = currentPage(pager);
        take(450);
        take(450);
        View item = takes(pager, page).getChildAt(0);
        // Tapping a take plays its file; tapping it again stops it.
        item.performClick();
        waitFor(() -> BookApplication.getInstance().getMediaPlayer().isPlaying());
        assertEquals(DataSource.toDataSource(page.getRecordPaths().get(0)),
                shadowOf(BookApplication.getInstance().getMediaPlayer()).getDataSource());
        waitFor(() -> true);
        item.performClick();
        assertFalse(BookApplication.getInstance().getMediaPlayer().isPlaying());
        // a take the player cannot read plays nothing
        MediaPlayer player = BookApplication.getInstance().getMediaPlayer();
        // Setting take 2 as the source throws IOException, and ASSERT makes any player call in an
        // invalid state fail the test, so the screen must stop after the failed source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(page.getRecordPaths().get(1)), new IOException("unreadable"));
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        takes(pager, page).getChildAt(1).performClick();
        assertFalse(player.isPlaying());

        File first = new File(page.getRecordPaths().get(0));
        takes(pager, page).getChildAt(0).findViewById(R.id.delete).performClick();
        // Deleting asks first; the positive button removes the take, its file and its row.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertEquals(1, page.getRecordSize());
        assertFalse(first.exists());
        assertEquals(1, takes(pager, page).getChildCount());

        // The remaining take is a draft that a newly opened screen shows again.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        pager = openRecorder();
        turnTo(pager, 1);
        assertEquals(1, currentPage(pager).getRecordSize());
    }

    private void finish() throws Exception {
        // Presses the finish button and waits once.
        activity.findViewById(R.id.finish).performClick();
        waitFor(() -> true);
    }

    @Test
    public void finishChecksThePagesThenUploadsAndPublishes() throws Exception {
        ViewPager pager = openRecorder();
        // Takes are recorded only on position 2, so finish first stops at position 1, which has
        // none.
        turnTo(pager, 2);
        take(450);
        take(450);
        finish();
        assertEquals("This page has no recording yet", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertEquals(1, pager.getCurrentItem());
        take(450);
        // Once position 1 has a take, finish moves to position 2, which has two, and asks to keep
        // one.
        finish();
        assertEquals("Keep one recording on this page", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertEquals(2, pager.getCurrentItem());
        RecordPage page = currentPage(pager);
        takes(pager, page).getChildAt(1).findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();

        // With the server out of reach the upload fails with a network toast and the pager stays.
        pointAtDeadPort();
        finish();
        waitFor(() -> activity.findViewById(R.id.pager_view) != null);
        assertEquals("Please check your network connection", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());

        serverUp();
        finish();
        // Once the server is back, finish uploads and publishes; the button showing Continue marks
        // the end.
        waitFor(() -> activity.findViewById(R.id.uploading_progress_text) != null && text(R.id.uploading_progress_text).equals("Continue"));
        assertEquals("Published", text(R.id.upload_tip1));
        // The book is published on the server and replaces the local copy, with the signed-in
        // owner as narrator and the takes as sound that needs no download.
        RecordBook published = AudioRecordApi.getUserRecordedBooks(user).get(0);
        assertEquals(3, published.getBookId());
        BookInfo rain = BookApplication.getInstance().getBookManager().loadAllBooks().get(0);
        assertEquals(3, rain.getId());
        assertEquals("Owner", rain.getAudios().get(0).getAnchor());
        assertFalse("the takes are the book's sound now",
                BookApplication.getInstance().getBookManager().isNeedToDownloadFile(rain.getAudios().get(0)));
        // Continue finishes the screen and starts PlayActivity.
        activity.findViewById(R.id.uploading_progress_text).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(PlayActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPublishedBookOpensWithItsRecordingsDownloaded() throws Exception {
        ViewPager pager = openRecorder();
        for (int i = 1; i <= 2; i++) {
            turnTo(pager, i);
            take(450);
        }
        finish();
        waitFor(() -> activity.findViewById(R.id.uploading_progress_text) != null && text(R.id.uploading_progress_text).equals("Continue"));
        // Drafts are cleared, so the reopened screen has to take its recordings from the published
        // book.
        BookApplication.getInstance().getRecordManager().clearAllRecordDraft();

        WantListenerActivity want = Robolectric.buildActivity(WantListenerActivity.class).setup().get();
        want.findViewById(R.id.record).performClick();
        Intent intent = shadowOf(want).getNextStartedActivity();
        activity = Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
        TextView progress = activity.findViewById(R.id.progress_text);
        waitFor(() -> activity.findViewById(R.id.pager_view) != null);
        // The published recordings are downloaded before the pager appears, reaching 100%.
        assertEquals("Downloading 100%", progress.getText().toString());
        pager = activity.findViewById(R.id.pager_view);
        turnTo(pager, 2);
        RecordPage page = currentPage(pager);
        assertEquals(1, page.getRecordSize());
        assertTrue(new File(page.getRecordPaths().get(0)).exists());

        // with the server out of reach the published book opens from what was kept
        pointAtDeadPort();
        // With the server out of reach the published book still opens from the files already kept.
        activity = Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
        waitFor(() -> activity.findViewById(R.id.pager_view) != null);
        pager = activity.findViewById(R.id.pager_view);
        turnTo(pager, 2);
        assertEquals(1, currentPage(pager).getRecordSize());
    }
}
