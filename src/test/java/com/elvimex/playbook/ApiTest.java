/*
 * Runs the user API end to end against a local server that AppTest starts before every test, with
 * a new anonymous user fetched in setUp. Other users and books are made inside the tests through
 * the same API. Asynchronous work, such as uploads and event sending, is awaited with waitFor,
 * which polls a condition. The tests check the values the server returns, and also how the client
 * reports refusals and transport errors: null, false or an exception.
 */
package com.elvimex.playbook;

import com.elvimex.playbook.api.AudioRecordApi;
import com.elvimex.playbook.api.CommitInfo;
import com.elvimex.playbook.api.IFile;
import com.elvimex.playbook.api.UploadTask;
import com.elvimex.playbook.api.UserInfoApi;
import com.elvimex.playbook.model.BookInfo;
import com.elvimex.playbook.model.RecordBook;
import com.elvimex.playbook.model.UserInfo;
import com.elvimex.playbook.search.BookSearch;
import com.elvimex.playbook.util.Collection;
import com.elvimex.playbook.util.Utils;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ApiTest extends AppTest {

    private UserInfo user;

    @Before
    public void setUp() throws Exception {
        startServer();
        user = UserInfoApi.loadAnonymousUser();
    }

    /**
     * Maps ids 1 to 3 onto three fixed ISBNs and takes the first search hit. The later checks
     * expect these books to have the same ids on the server, for example notifyMakeBook on book(3)
     * returns id 3.
     */
    private BookInfo book(int id) throws Exception {
        String[] isbns = {"9787500000011", "9787500000028", "9787500000035"};
        return BookSearch.searchIsbn(null, user, isbns[id - 1]).get(0);
    }

    @Test
    public void shelfCallsAndTheProfileCountedFromThem() throws Exception {
        BookInfo bear = book(1);
        assertTrue(UserInfoApi.addBook(user, bear, book(2)));
        // The read count is changed on the local copy and then pushed with updateBookExtra. The
        // shelf read back shows 3 on its first entry, so the test expects bear to come first.
        bear.getExtra().setReadNum(3);
        bear.getExtra().setTotalReadTime(120);
        assertTrue(UserInfoApi.updateBookExtra(user, bear));
        List<BookInfo> shelf = UserInfoApi.getUserBooks(user, 1, 1000);
        assertEquals(2, shelf.size());
        assertEquals(3, shelf.get(0).getExtra().getReadNum());

        // The profile totals are counted from the shelf: two books, and the read count and time
        // set on bear. The secret key is expected to stay unchanged.
        UserInfo profile = UserInfoApi.updateUserInfo(user);
        assertEquals(2, profile.getBookNum());
        assertEquals(3, profile.getReadNum());
        assertEquals(120, profile.getReadTime());
        assertEquals(user.getSecretKey(), profile.getSecretKey());

        assertTrue(UserInfoApi.deleteBook(user, bear));
        // A second delete of the same book is refused by the server and comes back as false, not
        // as an exception.
        assertFalse(UserInfoApi.deleteBook(user, bear));
        assertEquals(1, UserInfoApi.getUserBooks(user, 1, 1000).size());
        // An extra for a book no longer on the shelf is refused, so updateBookExtra returns false.
        assertFalse("extra of a book off the shelf", UserInfoApi.updateBookExtra(user, bear));
    }

    @Test
    public void searchByTitleAndByIsbn() throws Exception {
        List<BookInfo> foxes = BookSearch.searchBooks(null, null, "little fox");
        assertEquals(2, foxes.size());
        // The title search gives two books that share one ISBN, and a search on that ISBN returns
        // both.
        assertEquals(foxes.get(0).getIsbn(), foxes.get(1).getIsbn());
        assertEquals(2, BookSearch.searchIsbn(null, user, foxes.get(0).getIsbn()).size());
        assertTrue(BookSearch.searchIsbn(null, user, "9780000000000").isEmpty());
        assertTrue(BookSearch.searchBooks(null, user, "no such title").isEmpty());
    }

    @Test
    public void loginBindingAndMakeRequests() throws Exception {
        // Binding keeps the anonymous user's id and marks the user as logged in.
        UserInfo bound = UserInfoApi.bindUser(user, "reader:" + java.util.UUID.randomUUID());
        assertTrue(bound.isLogined());
        assertEquals(user.getId(), bound.getId());
        // The test expects every reader code to lead to the same account, so a login with a new
        // code, and binding a fresh anonymous user, both give back the first user's id.
        UserInfo again = UserInfoApi.userLogin("reader:" + java.util.UUID.randomUUID());
        assertEquals(user.getId(), again.getId());
        UserInfo fresh = UserInfoApi.loadAnonymousUser();
        assertEquals("an account is one user", user.getId(),
                UserInfoApi.bindUser(fresh, "reader:" + java.util.UUID.randomUUID()).getId());
        // A malformed code is refused, and userLogin throws rather than returning null.
        try {
            UserInfoApi.userLogin("not a code");
            fail();
        } catch (Exception expected) {
        }
        assertEquals(3, UserInfoApi.notifyMakeBook(user, book(3)).getId());
    }

    @Test
    public void refusedSignatureAndUnreachableServer() throws Exception {
        UserInfo forged = UserInfoApi.loadAnonymousUser();
        // A wrong secret key makes the signature fail: the signed GET gives null, the POST gives
        // false, and the profile call throws.
        forged.setSecretKey("guessed");
        assertNull(UserInfoApi.getUserBooks(forged, 1, 10));
        assertFalse(UserInfoApi.addBook(forged, book(1)));
        // Without a user the request is expected to be refused, giving null.
        assertNull(AudioRecordApi.getUserRecordedBooks(null));
        try {
            UserInfoApi.updateUserInfo(forged);
            fail("a refused profile must not pass as a user");
        } catch (Exception expected) {
        }
        // With the server stopped, the transport error comes out as an exception, not as null.
        serverDown();
        try {
            UserInfoApi.getUserBooks(user, 1, 10);
            fail();
        } catch (Exception expected) {
        }
    }

    @Test
    public void uploadCommitAndPublishedRecords() throws Exception {
        final File take = new File(Files.createTempDirectory("take").toFile(), "take.m4a");
        Files.write(take.toPath(), "a page read aloud".getBytes());
        // The file's SHA-1 is its upload key; requestUpload returns one upload URL for each key
        // given.
        final String sha1 = Utils.createSHA1(take);
        final List<String> urls = AudioRecordApi.requestUpload(user, Collections.singletonList(sha1));
        final boolean[] done = new boolean[1];
        new UploadTask(new UploadTask.UploadResultCallBack() {
            public void onUploading(long total, long sent) {
            }

            public void onSuccess() {
                done[0] = true;
            }

            public void onFailure(String msg) {
                fail(msg);
            }
        }).execute(new IFile() {
            public String getFile() {
                return take.getAbsolutePath();
            }

            public String getUrl() {
                return urls.get(0);
            }
        });
        // UploadTask reports back asynchronously, so the test polls until onSuccess has set the
        // flag.
        waitFor(() -> done[0]);

        CommitInfo info = new CommitInfo();
        info.book_id = 3;
        info.have_intro_page = 0;
        info.have_ending_page = 0;
        // The same key twice makes two pages share one uploaded file. A commit that names a key
        // never uploaded is refused.
        info.file_keys = Arrays.asList(sha1, sha1);
        assertTrue(AudioRecordApi.commitUpdate(user, info));
        info.file_keys = Arrays.asList(sha1, "0000");
        assertFalse("a key never uploaded", AudioRecordApi.commitUpdate(user, info));

        RecordBook record = AudioRecordApi.getUserRecordedBooks(user).get(0);
        assertEquals(3, record.getBookId());
        // The published record lists four pages. The test expects page 1 to carry the committed
        // key and page 2 to carry the book's own text.
        assertEquals(4, record.getRecordPages().size());
        assertEquals(sha1, record.getRecordPages().get(1).getFileSha1());
        assertEquals("Splash, splash, in the street.", record.getRecordPages().get(2).getPageText());
        // After the commit the book shows checked as 0, and its first audio has two URLs, one for
        // each committed key.
        assertEquals(0, book(3).getChecked());
        assertEquals(2, book(3).getAudios().get(0).getUrls().size());
    }

    @Test
    public void readingEventsReachTheServer() throws Exception {
        Map<String, Object> event = new HashMap<>();
        event.put("action", "turnPage");
        event.put("pageNum", 2);
        Collection.sendData(BookApplication.getInstance(), event);
        // Events are sent asynchronously, so the test polls the server's list. The platform field,
        // which the test did not put into the event, is expected to be added on the way.
        waitFor(() -> server.getEvents().size() == 1);
        assertEquals("turnPage", server.getEvents().get(0).get("action").getAsString());
        assertEquals("Android", server.getEvents().get(0).get("platform").getAsString());
    }
}
