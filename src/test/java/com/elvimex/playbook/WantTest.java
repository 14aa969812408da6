/*
 * Exercises WantListenerActivity for books without sound, the sign-in flow through
 * WXEntryActivity, and the user screen, all against the server that setUp starts. setUp saves a
 * fresh anonymous user and initialises the book data, so each test begins signed out. signIn binds
 * an account to that same user and saves the server's answer. openWant sets BookApplication's
 * current book before building the screen. Sign-in answers are fed back to the login screen as new
 * intents.
 */
package com.elvimex.playbook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvimex.playbook.activity.MainActivity;
import com.elvimex.playbook.activity.PlayActivity;
import com.elvimex.playbook.activity.WantListenerActivity;
import com.elvimex.playbook.api.UserInfoApi;
import com.elvimex.playbook.data.UserManager;
import com.elvimex.playbook.model.BookInfo;
import com.elvimex.playbook.model.UserInfo;
import com.elvimex.playbook.search.BookSearch;
import com.elvimex.playbook.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Wanting a book without sound, signing in and the user screen.
 */
public class WantTest extends AppTest {

    /**
     * Replaced by each signIn with the server's answer, so later calls use the bound profile.
     */
    private UserInfo user;
    private WantListenerActivity want;

    @Before
    public void setUp() throws Exception {
        startServer();
        user = UserInfoApi.loadAnonymousUser();
        BookApplication.getInstance().getUserManager().saveUserInfo(user);
        BookApplication.getInstance().getBookManager().initDatas();
    }

    private void signIn(String account) throws Exception {
        // The code takes the form account:nonce; a random UUID makes every code new.
        user = UserInfoApi.bindUser(user, account + ":" + UUID.randomUUID());
        BookApplication.getInstance().getUserManager().saveUserInfo(user);
    }

    private BookInfo openWant(BookInfo book) throws Exception {
        // The current book is set before the screen is built, and the converted book is what the
        // method returns.
        BookApplication.getInstance().setCurrBook(BookApplication.getInstance().getBookManager().convertBook(book));
        want = Robolectric.buildActivity(WantListenerActivity.class).setup().get();
        return BookApplication.getInstance().getCurrBook();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void wantScreenShowsTheBookOrTheUnknownBook() throws Exception {
        openWant(BookSearch.searchBooks(null, user, "rain").get(0));
        assertEquals("Rain on the Roof", text(want, R.id.title));
        assertEquals("This book has no sound yet", text(want, R.id.want_listener_tips));
        assertEquals(View.VISIBLE, want.findViewById(R.id.want_listener).getVisibility());
        // Recording stays hidden until the account "owner" signs in further down.
        assertEquals(View.GONE, want.findViewById(R.id.record).getVisibility());
        BookInfo unknown = new BookInfo();
        // An id the catalogue lacks gives the unknown-book title and tip.
        unknown.setId(99);
        openWant(unknown);
        assertEquals("Unknown book", text(want, R.id.title));
        assertEquals("We don't know this book yet", text(want, R.id.want_listener_tips));
        signIn("owner");
        openWant(BookSearch.searchBooks(null, user, "rain").get(0));
        assertEquals(View.VISIBLE, want.findViewById(R.id.record).getVisibility());
    }

    /**
     * Opens the login screen the want button starts.
     */
    private ActivityController<WXEntryActivity> loginScreen() throws Exception {
        openWant(BookSearch.searchBooks(null, user, "rain").get(0));
        // Without a sign-in, the want button starts the login screen and marks the intent with
        // FROM_WANT_LISTENER.
        want.findViewById(R.id.want_listener).performClick();
        Intent intent = shadowOf(want).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra(WantListenerActivity.FROM_WANT_LISTENER, false));
        // The login screen is built from that very intent, so it sees the extra.
        ActivityController<WXEntryActivity> controller = Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
        waitFor(() -> controller.get().findViewById(R.id.login) != null);
        return controller;
    }

    @Test
    public void wantBeforeLoginSignsInAndReturnsToTheBook() throws Exception {
        ActivityController<WXEntryActivity> login = loginScreen();
        // The login click starts the sign-in request. Its started intent goes back in through
        // newIntent, the way the answer returns.
        login.get().findViewById(R.id.login).performClick();
        Intent answer = shadowOf(login.get()).getNextStartedActivity();
        login.newIntent(answer);
        // The screen finishes once the sign-in is done.
        waitFor(() -> login.get().isFinishing());
        UserInfo signedIn = BookApplication.getInstance().getUserManager().getLocalUser();
        assertTrue(signedIn.isLogined());
        // The account is bound to the anonymous user from setUp, which keeps its id.
        assertEquals("bound to the local user", user.getId(), signedIn.getId());
        assertEquals("Reader", signedIn.getNickName());
    }

    @Test
    public void foreignStateCancelAndDenialShowTheLoginError() throws Exception {
        ActivityController<WXEntryActivity> login = loginScreen();
        login.get().findViewById(R.id.login).performClick();
        Intent answer = shadowOf(login.get()).getNextStartedActivity();
        // Each wrong answer copies the real one and changes a single extra: a foreign state, then
        // the two error codes of the test's name.
        for (Intent wrong : new Intent[]{
                new Intent(answer).putExtra(WXAPIFactory.EXTRA_STATE, "state_0"),
                new Intent(answer).putExtra(WXAPIFactory.EXTRA_ERR_CODE, -2),
                new Intent(answer).putExtra(WXAPIFactory.EXTRA_ERR_CODE, -4)}) {
            // Resetting lets each assertion see only the toast from its own answer.
            ShadowToast.reset();
            login.newIntent(wrong);
            assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
        }
        assertFalse(BookApplication.getInstance().getUserManager().isUserLogined());
    }

    @Test
    public void aLoginAnsweredToARecreatedScreenSignsIn() throws Exception {
        ActivityController<WXEntryActivity> login = loginScreen();
        // Recreating must not stack a second login fragment on the restored one.
        login.recreate();
        assertEquals("one login screen", 1, login.get().getSupportFragmentManager().getFragments().size());
        login.get().findViewById(R.id.login).performClick();
        Intent answer = shadowOf(login.get()).getNextStartedActivity();
        // the answer comes while the screen is made again from its saved state
        Bundle saved = new Bundle();
        // The old screen is torn down after saving its state. A new one is built from that state
        // with the answer as its intent, and the sign-in must finish there.
        login.pause().stop().saveInstanceState(saved).destroy();
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup(saved);
        waitFor(() -> BookApplication.getInstance().getUserManager().isUserLogined());
    }

    @Test
    public void aLoginThatEndsWhileTheScreenIsStoppedShowsTheUserOnReturn() throws Exception {
        ActivityController<WXEntryActivity> login = Robolectric.buildActivity(WXEntryActivity.class).setup();
        waitFor(() -> login.get().findViewById(R.id.login) != null);
        login.get().findViewById(R.id.login).performClick();
        // The held tasks stop the sign-in from finishing until the screen has saved its state and
        // stopped.
        CountDownLatch hold = holdBackgroundTasks();
        login.newIntent(shadowOf(login.get()).getNextStartedActivity());
        login.pause().saveInstanceState(new Bundle()).stop();
        hold.countDown();
        awaitBackgroundTasks();
        assertTrue(BookApplication.getInstance().getUserManager().isUserLogined());
        login.restart().resume();
        // On return, the screen shows the signed-in profile.
        waitFor(() -> login.get().findViewById(R.id.user_nickname) != null);
    }

    @Test
    public void logoutWhileTheProfileIsRefreshedStaysLoggedOut() throws Exception {
        signIn("reader");
        // The held tasks keep the background profile refresh from landing before the logout.
        CountDownLatch hold = holdBackgroundTasks();
        // a start reads the user from its file and refreshes the profile in the background
        UserManager users = new UserManager(BookApplication.getInstance(), BookApplication.getInstance().getBookManager());
        assertEquals(user.getId(), users.getLocalUser().getId());
        // The refresh is released only after the logout. It must not bring the user back, neither
        // in this manager nor in a new one reading the saved file.
        users.userLogout();
        hold.countDown();
        awaitBackgroundTasks();
        assertNull(users.getLocalUser());
        assertNull(new UserManager(BookApplication.getInstance(), BookApplication.getInstance().getBookManager()).getLocalUser());
    }

    @Test
    public void wantWhenLoggedInRequestsTheBookAndShowsItBeingMade() throws Exception {
        signIn("reader");
        openWant(BookSearch.searchBooks(null, user, "rain").get(0));
        want.findViewById(R.id.want_listener).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.message) != null);
        assertEquals("Request sent", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertEquals(View.VISIBLE, want.findViewById(R.id.making_btn).getVisibility());
        assertEquals(View.GONE, want.findViewById(R.id.want_listener).getVisibility());
        // Right after the request, the wait shows as 72 h 0 min or, once a moment has passed, as
        // 71 h 59 min, so both hour values are accepted.
        assertTrue(text(want, R.id.making_time), text(want, R.id.making_time).matches("7[12] h \\d+ min left"));
        // The requested book, id 3, goes to the front of the local shelf, marked as requesting and
        // being made.
        BookInfo first = BookApplication.getInstance().getBookManager().loadAllBooks().get(0);
        assertEquals(3, first.getId());
        assertTrue(first.getExtra().isRequesting());
        assertEquals(BookInfo.MAKE_TYPE_MAKING, first.getMakeType());
        assertTrue(UserInfoApi.getUserBooks(user, 1, 10).get(0).getExtra().isRequesting());
    }

    @Test
    public void userScreenShowsTheProfileAndLogsOut() throws Exception {
        signIn("reader");
        BookInfo moon = BookSearch.searchBooks(null, user, "moon").get(0);
        UserInfoApi.addBook(user, moon);
        moon.getExtra().setReadNum(2);
        moon.getExtra().setTotalReadTime(180);
        // The server gets two reads and 180 seconds of reading for the one shelved book.
        UserInfoApi.updateBookExtra(user, moon);
        ActivityController<MainActivity> shelf = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> shelf.get().findViewById(R.id.user_info) != null);
        shelf.get().findViewById(R.id.user_info).performClick();
        ActivityController<WXEntryActivity> controller =
                Robolectric.buildActivity(WXEntryActivity.class, shadowOf(shelf.get()).getNextStartedActivity()).setup();
        WXEntryActivity screen = controller.get();
        // The profile loads after the screen is built, hence the wait. 180 seconds show as "3", so
        // the read time is shown in minutes.
        waitFor(() -> screen.findViewById(R.id.user_read_time) != null && text(screen, R.id.user_read_time).equals("3"));
        assertEquals("Reader", text(screen, R.id.user_nickname));
        assertEquals("1", text(screen, R.id.user_books));
        assertEquals("2", text(screen, R.id.user_read_num));
        assertEquals("1", text(screen, R.id.user_read_day));
        assertEquals("Every page, a voice", text(screen, R.id.app_version));

        screen.findViewById(R.id.logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        // Confirming the logout closes the screen and clears the local user.
        assertTrue(screen.isFinishing());
        assertNull(BookApplication.getInstance().getUserManager().getLocalUser());
        // Pausing and resuming the shelf makes it show the login icon in place of the user.
        shelf.pause().resume();
        assertEquals(R.drawable.ic_login, shadowOf(((ImageView) shelf.get().findViewById(R.id.user_info)).getDrawable()).getCreatedFromResId());

        // Without a local user until the next start, found books still open, with no recording.
        openWant(BookSearch.searchBooks(null, null, "rain").get(0));
        assertEquals(View.GONE, want.findViewById(R.id.record).getVisibility());
        BookApplication.getInstance().setCurrBook(BookApplication.getInstance().getBookManager().convertBook(
                BookSearch.searchBooks(null, null, "moon").get(0)));
        // PlayActivity also hides recording when there is no user.
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class).setup().get();
        assertEquals(View.GONE, play.findViewById(R.id.record).getVisibility());
    }
}
