/*
 * Drives MainActivity under Robolectric through what a new user meets: the preset-book picker on a
 * first start, the shelf, its add menu, deleting a book, re-fetching covers and pruning the sounds
 * folder. Each test builds the activity with start() and reads cells only through grid(), which
 * waits until every adapter item has a child view, so child index i is book i. Results outside the
 * screen are checked through BookApplication's book and user managers and through UserInfoApi
 * calls to the server. Tests that need the server gone call serverDown() before the step that
 * would reach it.
 */
package com.elvimex.playbook;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvimex.playbook.activity.MainActivity;
import com.elvimex.playbook.activity.SearchFragment;
import com.elvimex.playbook.api.UserInfoApi;
import com.elvimex.playbook.data.BookDataManager;
import com.elvimex.playbook.data.UserManager;
import com.elvimex.playbook.model.AudioInfo;
import com.elvimex.playbook.model.BookInfo;
import com.elvimex.playbook.util.Utils;
import com.elvimex.playbook.view.CircleProgressText;
import com.mining.app.zxing.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * First start, preset books, the shelf, its add menu and delete, as a new user goes through them.
 */
public class ShelfTest extends AppTest {

    /**
     * The activity from the latest start(); grid(), text() and the helpers all read it, so a
     * second start() changes what they see.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Every test begins with the server started; a test that needs it gone calls serverDown()
        // itself.
        startServer();
    }

    private MainActivity start() throws Exception {
        // setup() runs create, start and resume; the grid may still be missing afterwards, so the
        // wait lets callers look up shelf views at once.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.book_grid) != null);
        return activity;
    }

    private GridView grid() throws Exception {
        // The grid is looked up once, before the wait. If the activity later swaps in a new grid,
        // as after a delete, this reference does not follow it.
        final GridView grid = activity.findViewById(R.id.book_grid);
        // Until every adapter item has a child view, getChildAt(i) can be null or may not yet hold
        // book i.
        waitFor(() -> grid.getChildCount() == grid.getAdapter().getCount());
        return grid;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A first start, then the preset books added to the shelf.
     */
    private void addPresetBooks() throws Exception {
        start();
        // On a first start this button adds the selected presets. The picker's cancel button going
        // away while the grid remains marks the switch to the shelf.
        activity.findViewById(R.id.add_books).performClick();
        waitFor(() -> activity.findViewById(R.id.add_cancel) == null && activity.findViewById(R.id.book_grid) != null);
        // Three is the preset count that the first-start test asserts.
        waitFor(() -> grid().getCount() == 3);
    }

    private List<String> shelfNames() throws Exception {
        List<String> names = new ArrayList<>();
        GridView grid = grid();
        // After grid() there is one child per book, so the names come out in shelf order.
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.book_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void firstStartShowsThePresetBooksAllSelected() throws Exception {
        start();
        // A user exists after the first start even though nobody has signed in.
        assertTrue(BookApplication.getInstance().getUserManager().isUserExistence());
        GridView grid = grid();
        assertEquals(3, grid.getCount());
        // Every preset starts selected, so the button counts all three.
        assertEquals("Add 3 books", text(R.id.add_books));
        View first = grid.getChildAt(0);
        assertTrue(((android.widget.ImageView) first.findViewById(R.id.book_image)).getDrawable() != null);
        // A click turns a book off, which dims its cell to alpha 0.3 and lowers the count by one.
        // A second click restores both.
        grid.performItemClick(first, 0, 0);
        assertEquals("Add 2 books", text(R.id.add_books));
        assertEquals(0.3f, first.getAlpha(), 0.01);
        grid.performItemClick(first, 0, 0);
        assertEquals("Add 3 books", text(R.id.add_books));
        assertEquals(1f, first.getAlpha(), 0.01);
        // a cell scrolled to another book shows and toggles that book's selection
        grid.performItemClick(first, 0, 0);
        // Rebinding the now-unselected first cell to position 1, as scrolling would, must show
        // book 1's own state (selected, alpha 1), not what was left from book 0.
        View reused = grid.getAdapter().getView(1, first, grid);
        assertEquals(1f, reused.getAlpha(), 0.01);
        // Book 0 is still off, so turning off book 1 through the reused cell leaves 1 of 3.
        grid.performItemClick(reused, 1, 1);
        assertEquals("Add 1 books", text(R.id.add_books));
        // Binding the same view back to position 0 shows that book 0 kept its unselected state.
        assertEquals(0.3f, grid.getAdapter().getView(0, reused, grid).getAlpha(), 0.01);
        grid.performItemClick(reused, 0, 0);
        // Turning books 0 and 1 back on restores the count of 3.
        grid.performItemClick(grid.getAdapter().getView(1, reused, grid), 1, 1);
        assertEquals("Add 3 books", text(R.id.add_books));
        // Turning off all three leaves nothing to add, so the button reads Continue.
        for (int i = 0; i < 3; i++) {
            grid.performItemClick(grid.getChildAt(i), i, i);
        }
        assertEquals("Continue", text(R.id.add_books));
    }

    @Test
    public void addingPresetBooksFillsTheShelfHereAndOnTheServer() throws Exception {
        addPresetBooks();
        assertEquals(List.of("Bear Goes Fishing", "The Moon Boat", "Garden Friends"), shelfNames());
        assertEquals(View.VISIBLE, grid().getChildAt(0).findViewById(R.id.book_checked_tag).getVisibility());
        assertEquals(View.GONE, grid().getChildAt(1).findViewById(R.id.book_checked_tag).getVisibility());
        // Every stored book has a non-empty cover file, so the covers were downloaded as part of
        // adding.
        for (BookInfo book : BookApplication.getInstance().getBookManager().loadAllBooks()) {
            assertTrue(new File(book.getCoverPath()).length() > 0);
        }
        // Page 1, with up to 10 books, of the server's copy of this user's shelf.
        assertEquals(3, UserInfoApi.getUserBooks(BookApplication.getInstance().getUserManager().getLocalUser(), 1, 10).size());
    }

    @Test
    public void aStartWithoutAUserKeepsTheNewAnonymousUser() throws Exception {
        BookApplication.getInstance().getBookManager().initDatas();
        start();
        // A new UserManager reads the stored state from scratch, so the check proves the user made
        // at start was saved and not only held in memory.
        waitFor(() -> new UserManager(BookApplication.getInstance(), BookApplication.getInstance().getBookManager()).isUserExistence());
    }

    @Test
    public void pruningAFullSoundsFolderLeavesTheShelfOrder() throws Exception {
        serverDown();
        BookDataManager manager = new BookDataManager(BookApplication.getInstance());
        manager.initDatas();
        File sounds = new File(manager.getRootFileDir(), "sounds");
        try (RandomAccessFile full = new RandomAccessFile(new File(sounds, "full"), "rw")) {
            // 151L * 1024 * 1024 = 158,334,976 bytes. setLength reaches that size without the test
            // writing the bytes.
            full.setLength(151L * 1024 * 1024);
        }
        List<BookInfo> books = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            BookInfo book = new BookInfo();
            book.setId(i);
            // the second was read last and comes first in the pruning order
            book.getExtra().setDateLastRead(i * 100);
            AudioInfo audio = new AudioInfo();
            audio.setType(1);
            File sound = new File(sounds, "book" + i);
            assertTrue(sound.createNewFile());
            // Each book's audio points at its own empty file in the sounds folder, the file that
            // pruning may remove.
            audio.setLocateFiles(List.of(sound.getPath()));
            book.setAudios(new ArrayList<>(List.of(audio)));
            books.add(book);
        }
        manager.persistBookInfos(books);
        // A second manager loads the shelf as a new start would. The test then waits for pruning
        // to remove a file.
        List<BookInfo> shelf = new BookDataManager(BookApplication.getInstance()).loadAllBooks();
        // Book 1, last read at 100 against book 2's 200, loses its sound; book 2's file stays.
        waitFor(() -> !new File(sounds, "book1").exists());
        // The loaded list keeps ids 1 and 2 in that order, whatever was pruned.
        assertEquals(1, shelf.get(0).getId());
        assertEquals(2, shelf.get(1).getId());
        assertTrue(new File(sounds, "book2").exists());
    }

    @Test
    public void cancelShowsTheShelfAsItIs() throws Exception {
        start();
        // Cancelling the preset picker adds nothing, so the shelf shows its empty view.
        activity.findViewById(R.id.add_cancel).performClick();
        waitFor(() -> activity.findViewById(R.id.shelf_empty) != null);
        waitFor(() -> activity.findViewById(R.id.shelf_empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void secondStartGoesStraightToTheShelfAndFetchesMissingCovers() throws Exception {
        addPresetBooks();
        BookInfo bear = BookApplication.getInstance().getBookManager().loadAllBooks().get(0);
        // The book stays stored with a cover path that now has no file behind it.
        assertTrue(new File(bear.getCoverPath()).delete());
        // No picker this time: the grid counts all three books without any waiting.
        start();
        assertEquals("the local books at once", 3, ((GridView) activity.findViewById(R.id.book_grid)).getCount());
        // The missing cover is downloaded again to the same path.
        waitFor(() -> new File(bear.getCoverPath()).exists());
        assertEquals(List.of("Bear Goes Fishing", "The Moon Boat", "Garden Friends"), shelfNames());
    }

    @Test
    public void aShelfCellReusedForABookWithItsCoverKeepsThatCover() throws Exception {
        addPresetBooks();
        // the bear's cover is gone from the shelf's folder but kept from an earlier download
        BookInfo bear = BookApplication.getInstance().getBookManager().loadAllBooks().get(0);
        // The cache file is named by Utils.md5 of the cover URL, the name a kept earlier download
        // has.
        File kept = new File(BookApplication.getInstance().getCacheDir(), Utils.md5(bear.getCoverUrl()));
        Files.copy(new File(bear.getCoverPath()).toPath(), kept.toPath());
        assertTrue(new File(bear.getCoverPath()).delete());
        // With the server down, only the cached copy can supply the bear's cover.
        serverDown();
        // Held tasks keep the bear's cover load pending while its cell is reused. The finally
        // releases them even if start() or a lookup throws.
        CountDownLatch hold = holdBackgroundTasks();
        ImageView image;
        Drawable moonCover;
        try {
            start();
            GridView grid = grid();
            // the bear's cell, its cover still loading, is reused for the moon boat
            image = grid.getAdapter().getView(1, grid.getChildAt(0), grid).findViewById(R.id.book_image);
            moonCover = image.getDrawable();
        } finally {
            hold.countDown();
        }
        awaitBackgroundTasks();
        // Once the held load has run, the cell must still show the moon boat's drawable, not the
        // bear's late cover.
        assertSame(moonCover, image.getDrawable());
    }

    @Test
    public void addMenuOffersScanAndSearch() throws Exception {
        addPresetBooks();
        View mask = activity.findViewById(R.id.bg_mask);
        // Once the presets are on the shelf, the same button opens a popup menu instead of adding
        // books.
        activity.findViewById(R.id.add_books).performClick();
        android.widget.PopupWindow popup = shadowOf(BookApplication.getInstance()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // A mask shows behind the popup and is hidden again when an item closes it.
        assertEquals(View.VISIBLE, mask.getVisibility());
        popup.getContentView().findViewById(R.id.book_scan).performClick();
        assertFalse(popup.isShowing());
        assertEquals(View.GONE, mask.getVisibility());
        // Scan starts CaptureActivity for a result.
        assertEquals(CaptureActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        activity.findViewById(R.id.add_books).performClick();
        popup = shadowOf(BookApplication.getInstance()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.book_search).performClick();
        // Search places a SearchFragment in the activity's content view.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof SearchFragment);
    }

    private void longPressFirstBookAndConfirm() throws Exception {
        GridView grid = grid();
        // Calls the long-click listener directly rather than simulating a touch. The confirm
        // dialog must name the first book inside 《》 before its positive button is pressed.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("《Bear Goes Fishing》", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        dialog.findViewById(R.id.dialog_positive).performClick();
    }

    @Test
    public void deleteRemovesTheBookOnTheServerAndHere() throws Exception {
        addPresetBooks();
        // The book is read before the delete so that its cover path can be checked afterwards.
        BookInfo bear = BookApplication.getInstance().getBookManager().loadAllBooks().get(0);
        final GridView before = grid();
        longPressFirstBookAndConfirm();
        // A delete rebuilds the shelf with a new grid, so the wait compares against the grid
        // captured beforehand.
        waitFor(() -> activity.findViewById(R.id.book_grid) != before);
        assertEquals(List.of("The Moon Boat", "Garden Friends"), shelfNames());
        assertFalse(new File(bear.getCoverPath()).exists());
        // The server's shelf is down from three books to two.
        assertEquals(2, UserInfoApi.getUserBooks(BookApplication.getInstance().getUserManager().getLocalUser(), 1, 10).size());
    }

    @Test
    public void deleteWithTheServerDownShowsTheNetworkErrorAndKeepsTheBook() throws Exception {
        addPresetBooks();
        serverDown();
        final Dialog confirm;
        longPressFirstBookAndConfirm();
        // The confirm dialog is captured right after the click so that the wait can tell the error
        // dialog apart from it.
        confirm = ShadowDialog.getLatestDialog();
        waitFor(() -> ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null);
        assertEquals("Network error", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
        // When the server call fails, all three books stay on the local shelf.
        assertEquals(3, BookApplication.getInstance().getBookManager().loadAllBooks().size());
    }

    @Test
    public void requestedBookShowsHoursLeftThenTurnsMadeWithOneMessage() throws Exception {
        serverDown();
        BookApplication.getInstance().getBookManager().initDatas();
        // Seconds since the epoch, the unit given to setRequestSince.
        int now = (int) (System.currentTimeMillis() / 1000);
        List<BookInfo> books = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            BookInfo book = new BookInfo();
            book.setId(i);
            book.setName("Wanted " + i);
            book.setMakeType(BookInfo.MAKE_TYPE_MAKING);
            book.getExtra().setRequesting(true);
            // the first asked a day ago (less a minute, so a second ticking by keeps 48 h), the
            // second four days ago
            book.getExtra().setRequestSince(now - (i == 1 ? 24 * 3600 - 60 : 4 * 24 * 3600));
            books.add(book);
        }
        BookApplication.getInstance().getBookManager().persistBookInfos(books);
        start();
        GridView grid = grid();
        CircleProgressText ring = grid.getChildAt(0).findViewById(R.id.progress);
        // Book 1's ring shows the hours left on its request.
        assertEquals(View.VISIBLE, ring.getVisibility());
        assertEquals("48 h", ring.getText().toString());
        // Book 2, asked four days ago, shows no ring and is turned to made.
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.progress).getVisibility());
        // The assertion reads the test's own BookInfo, so the shelf changes the persisted
        // instances in place.
        assertEquals(BookInfo.MAKE_TYPE_MADE, books.get(1).getMakeType());
        Dialog message = ShadowDialog.getLatestDialog();
        assertEquals("New message", ((TextView) message.findViewById(R.id.title)).getText().toString());
        ((android.widget.BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
        waitFor(() -> true);
        // Rebinding the cells must not raise the message for book 2 a second time.
        assertEquals("one message only", message, ShadowDialog.getLatestDialog());
    }
}
