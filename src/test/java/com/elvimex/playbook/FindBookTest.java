package com.elvimex.playbook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvimex.playbook.activity.MainActivity;
import com.elvimex.playbook.activity.PlayActivity;
import com.elvimex.playbook.activity.SelectBookFragment;
import com.elvimex.playbook.activity.WantListenerActivity;
import com.elvimex.playbook.model.BookInfo;
import com.mining.app.zxing.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Search, scan and the choice among found books, from the shelf's add menu.
 */
public class FindBookTest extends AppTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        startServer();
        BookApplication.getInstance().getBookManager().initDatas();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.findViewById(R.id.book_grid) != null);
    }

    private ListView search(String query) throws Exception {
        main.onSearchClicked();
        waitFor(() -> main.findViewById(R.id.search_text) != null);
        EditText field = main.findViewById(R.id.search_text);
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final ListView list = main.findViewById(R.id.search_list);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return list;
    }

    private String startedActivity() {
        Intent intent = shadowOf(main).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void searchListsTheServersBooksWithCoverAuthorAndTag() throws Exception {
        final ListView list = search("o");
        waitFor(() -> list.getChildCount() >= 4);
        View bear = list.getChildAt(0);
        assertEquals("Bear Goes Fishing", ((TextView) bear.findViewById(R.id.book_title)).getText().toString());
        assertEquals("Ann Oak", ((TextView) bear.findViewById(R.id.book_author)).getText().toString());
        assertEquals("Checked", ((TextView) bear.findViewById(R.id.book_tag)).getText().toString());
        waitFor(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.book_cover)).getDrawable() instanceof BitmapDrawable);
        View moon = list.getChildAt(1);
        assertEquals(View.GONE, moon.findViewById(R.id.book_tag).getVisibility());
        TextView rain = list.getChildAt(2).findViewById(R.id.book_title);
        assertEquals("Rain on the Roof", rain.getText().toString());
        assertEquals("No sound", ((TextView) list.getChildAt(2).findViewById(R.id.book_tag)).getText().toString());
        assertEquals(0xffa6a6a6, rain.getCurrentTextColor());
    }

    @Test
    public void clearCancelAndEmptyQuery() throws Exception {
        main.onSearchClicked();
        waitFor(() -> main.findViewById(R.id.search_text) != null);
        EditText field = main.findViewById(R.id.search_text);
        View clear = main.findViewById(R.id.clear);
        assertEquals(View.GONE, clear.getVisibility());
        field.setText("bear");
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals("", field.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
        int dialogs = ShadowDialog.getShownDialogs().size();
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("an empty query searches nothing", dialogs, ShadowDialog.getShownDialogs().size());
        main.findViewById(R.id.cancel).performClick();
        waitFor(() -> main.findViewById(R.id.search_text) == null && main.findViewById(R.id.book_grid) != null);
    }

    @Test
    public void noMatchAndServerDownSayWhy() throws Exception {
        ListView list = search("zebra");
        TextView empty = main.findViewById(R.id.search_empty);
        assertEquals("No books found", empty.getText().toString());
        assertEquals(View.VISIBLE, empty.getVisibility());
        EditText field = main.findViewById(R.id.search_text);
        field.setText("bear");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && list.getChildCount() == 1);
        assertEquals(View.GONE, empty.getVisibility());
        serverDown();
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Please check your network connection", empty.getText().toString());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void tappingAResultOpensPlayOrWantScreenWithTheShelfCopy() throws Exception {
        BookInfo shelfCopy = new BookInfo();
        shelfCopy.setId(2);
        shelfCopy.setName("The Moon Boat");
        BookApplication.getInstance().getBookManager().persistBookInfo(shelfCopy);
        final ListView list = search("o");
        waitFor(() -> list.getChildCount() >= 4);
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(PlayActivity.class.getName(), startedActivity());
        assertSame(shelfCopy, BookApplication.getInstance().getCurrBook());
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals("no sound", WantListenerActivity.class.getName(), startedActivity());
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(PlayActivity.class.getName(), startedActivity());
        assertTrue(BookApplication.getInstance().getCurrBook().getCoverPath() != null);
    }

    /**
     * Scans the code on the scanner stand-in that the shelf starts, and hands its answer back.
     */
    private Dialog scan(String code) throws Exception {
        main.onScanClicked();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, request.intent).setup();
        final CaptureActivity capture = controller.get();
        ViewGroupFinder.find(capture, EditText.class).setText(code);
        Dialog before = ShadowDialog.getLatestDialog();
        ViewGroupFinder.find(capture, android.widget.Button.class).performClick();
        waitFor(() -> capture.isFinishing() || ShadowDialog.getLatestDialog() != before);
        if (!capture.isFinishing()) {
            return ShadowDialog.getLatestDialog();
        }
        shadowOf(main).receiveResult(request.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        return null;
    }

    private String dialogTitle(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void scanningOneBooksIsbnOpensIt() throws Exception {
        assertNull(scan("9787500000028"));
        assertEquals(PlayActivity.class.getName(), startedActivity());
        assertEquals("The Moon Boat", BookApplication.getInstance().getCurrBook().getName());
        assertNull(scan("9787500000035"));
        assertEquals(WantListenerActivity.class.getName(), startedActivity());
    }

    @Test
    public void scanningASharedIsbnListsTheBooksToChooseFrom() throws Exception {
        assertNull(scan("9787500000059"));
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof SelectBookFragment);
        final ListView list = main.findViewById(R.id.search_list);
        waitFor(() -> list.getChildCount() == 2);
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(WantListenerActivity.class.getName(), startedActivity());
        assertEquals("Little Fox in the Snow", BookApplication.getInstance().getCurrBook().getName());
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(PlayActivity.class.getName(), startedActivity());
        main.findViewById(R.id.back).performClick();
        waitFor(() -> main.findViewById(R.id.book_grid) != null && main.findViewById(R.id.search_list) == null);
    }

    @Test
    public void unknownIsbnAndTextThatIsNoBookCode() throws Exception {
        assertEquals("Unknown book", dialogTitle(scan("9780000000002")));
        assertEquals("Not a book", dialogTitle(scan("hello")));
    }

    /**
     * Finds the first view of a type on an activity's screen.
     */
    static class ViewGroupFinder {
        static <T extends View> T find(Activity activity, Class<T> type) {
            ArrayList<View> views = new ArrayList<>();
            views.add(activity.getWindow().getDecorView());
            while (!views.isEmpty()) {
                View view = views.remove(0);
                if (type.isInstance(view)) {
                    return type.cast(view);
                }
                if (view instanceof android.view.ViewGroup) {
                    for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                        views.add(((android.view.ViewGroup) view).getChildAt(i));
                    }
                }
            }
            return null;
        }
    }
}
