/*
 * Drives PlayActivity under Robolectric against a local backend, with DevicePlayer shadowing the
 * app's media player. It checks the book screen, the narrator choice, adding to the shelf, page
 * and auto play, reading stats, the making result and download failures. setUp starts the server,
 * installs the device player, saves an anonymous user and loads the book data. open then picks a
 * book by search, makes it the current book and builds the activity with a makingState extra.
 * Tests read the views of the activity built last and the dialog shown last. server, startServer,
 * waitFor and the other helpers not declared here come from AppTest.
 */
package com.elvimex.playbook;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvimex.playbook.activity.PlayActivity;
import com.elvimex.playbook.api.UserInfoApi;
import com.elvimex.playbook.model.AudioSegment;
import com.elvimex.playbook.model.BookInfo;
import com.elvimex.playbook.model.UserInfo;
import com.elvimex.playbook.search.BookSearch;
import com.elvimex.playbook.util.GsonHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URI;
import java.time.Duration;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The book screen, page and auto play and the reading stats, through PlayActivity as the app
 * opens it.
 */
@Config(shadows = DevicePlayer.class)
public class PlayTest extends AppTest {

    /**
     * Replaced on each open or build, so every view lookup goes to the screen built last; earlier
     * screens are not destroyed here.
     */
    private PlayActivity activity;
    /**
     * The user passed to search and to the API calls; the narrator test swaps it for a bound user.
     */
    private UserInfo user;

    @Before
    public void setUp() throws Exception {
        startServer();
        // Installed before any activity is built, so the player the app gets is the shadowed
        // device.
        DevicePlayer.install();
        user = UserInfoApi.loadAnonymousUser();
        // Saved as the app's own user before the book data loads, so both the app and this test
        // act as the same user.
        BookApplication.getInstance().getUserManager().saveUserInfo(user);
        BookApplication.getInstance().getBookManager().initDatas();
    }

    private BookInfo open(String title, int makingState) throws Exception {
        // Takes the first search hit, so the title must match at least one book or get(0) throws.
        BookInfo book = BookSearch.searchBooks(null, user, title).get(0);
        // The converted book is the one made current and returned, so tests that change or check
        // the returned object see the same object the screen uses.
        book = BookApplication.getInstance().getBookManager().convertBook(book);
        BookApplication.getInstance().setCurrBook(book);
        Intent intent = new Intent(BookApplication.getInstance(), PlayActivity.class);
        // 0 opens the screen plainly; the making test passes 1 and 2 to get its result dialogs.
        intent.putExtra("makingState", makingState);
        activity = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
        // A condition that holds at once, so this call waits only as long as waitFor does before
        // its first check.
        waitFor(() -> true);
        return book;
    }

    private String text(int id) {
        // Casts to TextView, so an id for another kind of view throws ClassCastException and a
        // missing id throws NullPointerException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void bookScreenPerCheckedValue() throws Exception {
        // bear is a checked book that has sound, so play is enabled and the record button stays
        // hidden for the anonymous user.
        open("bear", 0);
        assertEquals("Bear Goes Fishing", text(R.id.title));
        assertEquals("Lily", text(R.id.sound_author));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.book_checked_tag).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.record).getVisibility());
        assertTrue(activity.findViewById(R.id.play).isEnabled());
        // the cover draws as on a device, which holds the app to the clip rules of its target SDK
        View cover = activity.findViewById(R.id.book_cover);
        // The current value is kept so the finally block can put it back whether or not the draw
        // throws.
        int compatibility = ReflectionHelpers.getStaticField(Canvas.class, "sCompatibilityVersion");
        ReflectionHelpers.setStaticField(Canvas.class, "sCompatibilityVersion", 34);
        try {
            // The bitmap takes the cover's laid-out size; Bitmap.createBitmap throws on a width or
            // height of zero, so the cover must already be laid out by setup.
            cover.draw(new Canvas(Bitmap.createBitmap(cover.getWidth(), cover.getHeight(), Bitmap.Config.ARGB_8888)));
        } finally {
            ReflectionHelpers.setStaticField(Canvas.class, "sCompatibilityVersion", compatibility);
        }
        // counting and rain are opened in turn; each disables play, and the author line gives the
        // reason instead of a narrator.
        open("counting", 0);
        assertFalse(activity.findViewById(R.id.play).isEnabled());
        assertEquals("Not a picture book", text(R.id.sound_author));
        open("rain", 0);
        assertFalse(activity.findViewById(R.id.play).isEnabled());
        assertEquals("No sound", text(R.id.sound_author));
    }

    private Dialog latestDialog() {
        // Returns whatever dialog was shown last, so it must be read right after the click that
        // opens the wanted dialog.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void narratorChoiceAddToShelfAndRecordForAStoreOwner() throws Exception {
        BookInfo bear = open("bear", 0);
        // The narrator dialog lists its rows in audio_list.
        activity.findViewById(R.id.sound_author_choice).performClick();
        ViewGroup rows = latestDialog().findViewById(R.id.audio_list);
        // Row 2 is Tom and picking it stores voice index 1, so the rows run one ahead of the voice
        // indexes (2 - 1 = 1).
        assertEquals("Tom", ((TextView) rows.getChildAt(2)).getText().toString());
        rows.getChildAt(2).performClick();
        assertEquals("Tom", text(R.id.sound_author));
        assertEquals(1, bear.getExtra().getLastVoiceIndex());

        assertEquals("Add to shelf", text(R.id.add_book));
        activity.findViewById(R.id.add_book).performClick();
        // The add button hides once the add is done; only then are the toast, the local shelf and
        // the server's first page of ten books checked.
        waitFor(() -> activity.findViewById(R.id.add_book).getVisibility() == View.GONE);
        assertEquals("Added to the shelf", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertTrue(BookApplication.getInstance().getBookManager().loadAllBooks().contains(bear));
        assertEquals(1, UserInfoApi.getUserBooks(user, 1, 10).size());

        // A random account id gives a new bound user on every run; saving it before reopening bear
        // is what makes the record button visible.
        user = UserInfoApi.bindUser(user, "owner:" + java.util.UUID.randomUUID());
        BookApplication.getInstance().getUserManager().saveUserInfo(user);
        open("bear", 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.record).getVisibility());
    }

    /**
     * Opens the book, plays it in page mode and waits for its pages.
     */
    private ViewPager playPages(String title) throws Exception {
        open(title, 0);
        activity.findViewById(R.id.play).performClick();
        // Play shows a mode dialog first; model_page picks page mode, which builds the pager.
        latestDialog().findViewById(R.id.model_page).performClick();
        waitFor(() -> activity.findViewById(R.id.pager_view) != null);
        return activity.findViewById(R.id.pager_view);
    }

    private MediaPlayer player() {
        // The app's single player, which page play, auto play and the tests all share.
        return BookApplication.getInstance().getMediaPlayer();
    }

    private void turnTo(ViewPager pager, int page) throws Exception {
        pager.setCurrentItem(page);
        // Idles the main looper 500 ms so work that the page change posts with a delay runs before
        // the settle step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> true);
    }

    @Test
    public void pagePlayOfSegmentsPlaysEachPagesBytes() throws Exception {
        ViewPager pager = playPages("bear");
        BookInfo bear = BookApplication.getInstance().getCurrBook();
        // intro, four pages, ending, and the end page
        assertEquals(7, pager.getAdapter().getCount());
        // The first page play shows a prepare dialog; its negative button stores not_notify in the
        // activity's private preferences, and the last step of this test depends on that.
        Dialog prepare = latestDialog();
        assertTrue(prepare.isShowing());
        prepare.findViewById(R.id.dialog_negative).performClick();
        assertTrue(activity.getPreferences(0).getBoolean("not_notify", false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> player().isPlaying());

        AudioSegment first = bear.getAudios().get(0).getSegments().get(0);
        File sound = new File(first.getSoundFile());
        // Offsets are keyed by float seconds and must equal the byte start of the frame playing at
        // that time; for 0.6 s that is frame 22 (0.6 * 22050 / 576 = 22.97, cut to 22), byte 2288
        // if no frame is padded.
        assertEquals(frameStart(sound, 0.6), (long) first.getPageOffsets().get(0.6f));
        assertEquals(frameStart(sound, 1.6), (long) first.getPageOffsets().get(1.6f));
        assertEquals(frameStart(sound, 2.6), (long) first.getPageOffsets().get(2.6f));

        // Turning to position 2 keeps the sound playing, and the server logs pageNum 3, one more
        // than the pager position.
        turnTo(pager, 2);
        assertTrue(player().isPlaying());
        waitFor(() -> server.getEvents().stream().anyMatch(e -> e.has("pageNum") && e.get("pageNum").getAsInt() == 3));
        // Position 6 is the last of the 7 pages, the end page, where the sound stops.
        turnTo(pager, 6);
        assertFalse(player().isPlaying());
        View endPage = null;
        // The pager keeps only the views of pages near the current one, so the end page is found
        // among the attached children by its play_again button; if none has it, endPage stays null
        // and the click throws.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(R.id.play_again) != null) {
                endPage = pager.getChildAt(i);
            }
        }
        endPage.findViewById(R.id.play_again).performClick();
        assertEquals(0, pager.getCurrentItem());
        // The menu opens the paragraph list; picking row 3 must put the pager, which may be
        // rebuilt, on position 3.
        activity.findViewById(R.id.menu).performClick();
        waitFor(() -> activity.findViewById(R.id.paragraph_list) != null);
        ListView list = activity.findViewById(R.id.paragraph_list);
        waitFor(() -> list.getChildCount() > 3);
        list.performItemClick(list.getChildAt(3), 3, 3);
        waitFor(() -> activity.findViewById(R.id.pager_view) != null
                && ((ViewPager) activity.findViewById(R.id.pager_view)).getCurrentItem() == 3);

        // leaving right after a page turn starts no sound
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        ((ViewPager) activity.findViewById(R.id.pager_view)).setCurrentItem(4);
        // Leaving right after setCurrentItem(4): the last audio focus request is kept before
        // idling 500 ms, and still being the same object afterwards shows the page turn started no
        // sound.
        activity.onBackPressed();
        Object lastRequest = shadowOf(audio).getLastAudioFocusRequest();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertSame(lastRequest, shadowOf(audio).getLastAudioFocusRequest());
        // Back shows a dialog, which is closed through its negative button.
        latestDialog().findViewById(R.id.dialog_negative).performClick();

        playPages("little fox at night");
        // not_notify is still set, so no prepare dialog shows, and the latest dialog, the mode
        // dialog, has no dialog_negative button.
        assertEquals("don't remind is remembered", null, latestDialog().findViewById(R.id.dialog_negative));
    }

    /**
     * The start of the frame that plays at the given time, from the file's frame headers: the
     * stand-in's sounds are MPEG-2 layer III at 32 kbit/s and 22050 Hz, frames of 576 samples and
     * 104 bytes, one more where the padding bit is set.
     */
    private static long frameStart(File sound, double seconds) throws Exception {
        // Reads the whole file, which must then hold at least as many frames as the loop walks.
        byte[] bytes = java.nio.file.Files.readAllBytes(sound.toPath());
        int offset = 0;
        // The frame count is cut down to an int: 2.6 s gives 57330 / 576 = 99.53, so 99 frames are
        // skipped; 1.6 s gives 61.
        for (int frame = 0; frame < (int) (seconds * 22050 / 576); frame++) {
            // Each skipped frame must start on a 0xff sync byte, so a wrong frame length fails
            // here instead of returning a wrong offset.
            assertEquals(0xff, bytes[offset] & 0xff);
            // Bit 1 of the third header byte is the padding bit, adding one byte to that frame:
            // 104 or 105.
            offset += 104 + ((bytes[offset + 2] >> 1) & 1);
        }
        return offset;
    }

    @Test
    public void pagePlayOfOneFileAPage() throws Exception {
        ViewPager pager = playPages("little fox at night");
        // intro, three pages, ending, and the end page
        assertEquals(6, pager.getAdapter().getCount());
        // This time the prepare dialog is closed with its positive button, so not_notify is not
        // stored.
        latestDialog().findViewById(R.id.dialog_positive).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> player().isPlaying());
        List<String> files = BookApplication.getInstance().getCurrBook().getAudios().get(0).getLocateFiles();
        // The files follow the pager positions: position 0 plays files[0] and position 2 plays
        // files[2].
        assertEquals(DataSource.toDataSource(files.get(0)), shadowOf(player()).getDataSource());
        turnTo(pager, 2);
        assertEquals(DataSource.toDataSource(files.get(2)), shadowOf(player()).getDataSource());
        assertNotNull("the page's sound takes the audio focus",
                shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest());
    }

    @Test
    public void pagePlayOfALastSegmentWithoutAPageRange() throws Exception {
        BookInfo bear = open("bear", 0);
        // Clearing the second segment's page range must not change the page count, which stays 7.
        bear.getAudios().get(0).getSegments().get(1).setRange(null);
        activity.findViewById(R.id.play).performClick();
        latestDialog().findViewById(R.id.model_page).performClick();
        waitFor(() -> activity.findViewById(R.id.pager_view) != null);
        // intro, four pages, ending, and the end page
        assertEquals(7, ((ViewPager) activity.findViewById(R.id.pager_view)).getAdapter().getCount());
    }

    @Test
    public void autoPlayIsOneTimelineThatEndsOnTheEndLayout() throws Exception {
        open("moon", 0);
        // moon goes to auto play on the play click, without a mode dialog being clicked.
        activity.findViewById(R.id.play).performClick();
        waitFor(() -> activity.findViewById(R.id.total_time) != null && player().isPlaying());
        assertEquals("00:01", text(R.id.total_time));
        DevicePlayer device = Shadow.extract(player());
        // offset and length are what the device was handed: the segment starts at byte 0 and runs
        // for the whole file's length.
        assertEquals("one segment plays from its start to the end of its file", 0, device.offset);
        File sound = new File(BookApplication.getInstance().getCurrBook().getAudios().get(0).getSegments().get(0).getSoundFile());
        assertEquals(sound.length(), device.length);
        ImageView play = activity.findViewById(R.id.play);
        // The play button toggles: the first click pauses and the second resumes.
        play.performClick();
        assertFalse(player().isPlaying());
        play.performClick();
        assertTrue(player().isPlaying());
        // Completing the sound swaps the auto play layout for the end layout.
        shadowOf(player()).invokeCompletionListener();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play_end_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.auto_play_layout).getVisibility());
    }

    private TextView button(Dialog dialog, int id) {
        // Returns a TextView, so the caller can read the button's label.
        return dialog.findViewById(id);
    }

    @Test
    public void backFromPlayOfABookOffTheShelfAsksToAddIt() throws Exception {
        BookInfo moon = open("moon", 0);
        activity.findViewById(R.id.play).performClick();
        waitFor(() -> activity.findViewById(R.id.total_time) != null);
        // Back from playing a book that is not on the shelf asks to add it; Add saves it locally,
        // and the server's extra for book 2, moon, counts one read.
        activity.onBackPressed();
        Dialog ask = latestDialog();
        assertEquals("Add", button(ask, R.id.dialog_positive).getText().toString());
        ask.findViewById(R.id.dialog_positive).performClick();
        waitFor(() -> BookApplication.getInstance().getBookManager().loadAllBooks().contains(moon));
        JsonObject extra = shelfExtra(2);
        assertEquals(1, extra.get("read_num").getAsInt());

        BookInfo garden = open("garden", 0);
        activity.findViewById(R.id.play).performClick();
        waitFor(() -> activity.findViewById(R.id.total_time) != null);
        activity.onBackPressed();
        // garden is turned down with the negative button, so it never reaches the local shelf.
        latestDialog().findViewById(R.id.dialog_negative).performClick();
        activity.finish();
        assertFalse(BookApplication.getInstance().getBookManager().loadAllBooks().contains(garden));
    }

    private JsonObject shelfExtra(int bookId) throws Exception {
        // Looks only at the first page of ten shelf books and returns null when the id is not
        // there.
        for (BookInfo book : UserInfoApi.getUserBooks(user, 1, 10)) {
            if (book.getId() == bookId) {
                // Serialises the extra with the app's Gson and parses it back, so fields are read
                // by their JSON names, such as read_num.
                return JsonParser.parseString(GsonHelper.getGson().toJson(book.getExtra())).getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void readingStatsOfAShelfBookAreUploadedAndStored() throws Exception {
        BookInfo moon = BookSearch.searchBooks(null, user, "moon").get(0);
        // The book is put on the server shelf and stored locally before the screen opens, so the
        // stats go to a shelf book.
        assertTrue(UserInfoApi.addBook(user, moon));
        BookApplication.getInstance().getBookManager().persistBookInfo(
                BookApplication.getInstance().getBookManager().convertBook(moon));
        // The local shelf holds only this book, so index 0 is its stored copy, and that copy is
        // made current.
        BookInfo shelfCopy = BookApplication.getInstance().getBookManager().loadAllBooks().get(0);
        BookApplication.getInstance().setCurrBook(shelfCopy);
        // Built without an intent, so there is no makingState extra.
        activity = Robolectric.buildActivity(PlayActivity.class).setup().get();
        activity.findViewById(R.id.play).performClick();
        waitFor(() -> activity.findViewById(R.id.total_time) != null);
        // The read count reaches the server while playing; date_last_read is only checked after
        // leaving and finishing.
        waitFor(() -> shelfExtra(2).get("read_num").getAsInt() == 1);
        activity.onBackPressed();
        activity.finish();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitFor(() -> shelfExtra(2).get("date_last_read").getAsInt() > 0);
        // The local store in the app's books folder must hold the same read count.
        String stored = new String(java.nio.file.Files.readAllBytes(new File(
                BookApplication.getInstance().getDir("books", 0), "books.data").toPath()));
        assertTrue(stored.contains("\"read_num\":1"));
    }

    @Test
    public void makingResultShowsTheResultAndTimeAndDropsANonBook() throws Exception {
        BookInfo moon = BookSearch.searchBooks(null, user, "moon").get(0);
        // requestSince lies 7200 s before modifiedAt (100000 - 2 * 3600 = 92800), which shows as
        // "Made in 2 h".
        moon.setModifiedAt(100000);
        moon.getExtra().setRequestSince(100000 - 2 * 3600);
        moon.getExtra().setRequesting(true);
        BookApplication.getInstance().setCurrBook(moon);
        // makingState 2 shows the success result; closing it clears the requesting flag.
        Intent intent = new Intent(BookApplication.getInstance(), PlayActivity.class).putExtra("makingState", 2);
        activity = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
        Dialog result = latestDialog();
        assertEquals("Your book now has sound.", ((TextView) result.findViewById(R.id.message)).getText().toString());
        assertEquals("Made in 2 h", ((TextView) result.findViewById(R.id.used_time)).getText().toString());
        result.findViewById(R.id.close).performClick();
        assertFalse(moon.getExtra().isRequesting());

        BookInfo stones = BookApplication.getInstance().getBookManager().convertBook(
                BookSearch.searchBooks(null, user, "counting").get(0));
        BookApplication.getInstance().getBookManager().persistBookInfo(stones);
        BookApplication.getInstance().setCurrBook(stones);
        // The same intent is reused and the extra is overwritten; makingState 1 with counting
        // shows the not-a-picture-book result.
        intent.putExtra("makingState", 1);
        activity = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
        assertEquals("Sorry, this is not a picture book.", ((TextView) latestDialog().findViewById(R.id.message)).getText().toString());
        latestDialog().findViewById(R.id.close).performClick();
        // Closing that result finishes the screen and drops the book from the local shelf.
        assertTrue(activity.isFinishing());
        assertFalse(BookApplication.getInstance().getBookManager().loadAllBooks().contains(stones));
    }

    @Test
    public void aCoverThatFailedToDownloadIsFetchedOnTheNextOpen() throws Exception {
        BookInfo moon = BookApplication.getInstance().getBookManager().convertBook(BookSearch.searchBooks(null, user, "moon").get(0));
        BookApplication.getInstance().setCurrBook(moon);
        // The port is kept so the restarted server answers at the URL the app already uses.
        int port = URI.create(server.getUrl()).getPort();
        server.stop();
        Robolectric.buildActivity(PlayActivity.class).setup();
        // Lets the first open's failed cover download end before the server comes back.
        awaitBackgroundTasks();
        server = new BackendServer(new File("stubs/backend"), port);
        server.start();
        Robolectric.buildActivity(PlayActivity.class).setup();
        // The second open downloads the cover, so the file at the book's cover path gains bytes.
        waitFor(() -> new File(moon.getCoverPath()).length() > 0);
    }

    @Test
    public void downloadWithTheServerDownShowsTheNetworkError() throws Exception {
        open("moon", 0);
        // The server goes down after the screen opens, so only the download started by play fails,
        // and the dialog titled Network error appears.
        serverDown();
        activity.findViewById(R.id.play).performClick();
        waitFor(() -> latestDialog() != null && latestDialog().findViewById(R.id.message) != null
                && "Network error".equals(((TextView) latestDialog().findViewById(R.id.title)).getText().toString()));
    }
}
