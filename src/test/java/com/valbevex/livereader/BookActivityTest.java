/*
 * Checks the reading screen under Robolectric against the test server that StandInTest starts,
 * mostly with book 101. The tests cover pages that join back to the whole text, a second open that
 * reuses the stored parts and page boundaries, the bookmark and the landscape pairing, link taps
 * and long presses, and what happens on a changed orientation or a failed download. Each open
 * waits, running the main looper, until the worker has posted the adapter. Tests that must not
 * reach the server point util.HOST_DOMAIN at an unknown host.
 */
package com.valbevex.livereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BookActivityTest extends StandInTest {

    /**
     * Preference key under which book 101's page boundaries are saved.
     */
    static final String STATE = "KEY_BOOK_STATE_101";

    BookActivity start(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookActivity.class).putExtra("BOOK_ID", id);
        return Robolectric.buildActivity(BookActivity.class, intent).setup().get();
    }

    BookActivity open(String id) throws Exception {
        BookActivity book = start(id);
        // The adapter is set only after paging ends, so a non-null adapter means mPagination is
        // complete.
        waitFor(() -> book.mPager.getAdapter() != null);
        return book;
    }

    String whole() {
        // Book 101's text as the activity renders it, with parts 1 and 2 joined; it holds only
        // once the book is stored.
        return Html.fromHtml(util.readBookPage(RuntimeEnvironment.getApplication(), "101", 1)
                + util.readBookPage(RuntimeEnvironment.getApplication(), "101", 2)).toString();
    }

    /**
     * The pager's view of a TextView that shows the given text.
     */
    TextView shown(BookActivity book, int id, CharSequence text) {
        // The pager keeps more than one page view as children, so the wanted one is picked by its
        // text.
        for (int i = 0; i < book.mPager.getChildCount(); i++) {
            TextView tv = book.mPager.getChildAt(i).findViewById(id);
            if (tv.getText().toString().equals(text.toString()))
                return tv;
        }
        throw new AssertionError("not shown: " + text);
    }

    @Test
    public void bookFromTheCatalogOpensOnSeveralPages() throws Exception {
        CatalogActivity catalog = openCatalog();
        shadowOf(catalog.mList).performItemClick(0);
        BookActivity book = follow(catalog, BookActivity.class);
        waitFor(() -> book.mPager.getAdapter() != null);

        Pagination pages = book.mPagination;
        assertTrue(pages.size() > 3);
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < pages.size(); i++)
            joined.append(pages.get(i).text);
        // Joined page texts equal the whole text, so no character is lost or repeated at a page
        // break.
        assertEquals(whole(), joined.toString());
        assertTrue(whole().startsWith("Дом стоял у самой реки"));
        assertTrue(whole().trim().endsWith("всё ещё ждёт меня."));

        book.mPager.setCurrentItem(1);
        TextView page = shown(book, R.id.tvPageContent, pages.get(1).text);
        // Each click toggles the bar, starting from hidden.
        page.performClick();
        assertEquals(View.VISIBLE, book.mBar.getVisibility());
        page.performClick();
        assertEquals(View.GONE, book.mBar.getVisibility());
    }

    @Test
    public void secondOpenTakesTheSavedPartsAndPageState() throws Exception {
        open("101");
        String length = whole().length() + "";
        assertTrue(preferences().getString(STATE, "").endsWith("," + length));
        preferences().edit().putString(STATE, "0,100," + length).commit();

        // With the host unreachable any download would fail, so this open can only use the stored
        // parts.
        util.HOST_DOMAIN = "unknown-host.example";
        BookActivity book = open("101");
        assertEquals(2, book.mPagination.size());
        // Pos 100 matches the edited state, which shows the saved state was taken rather than
        // measured again.
        assertEquals(100, book.mPagination.get(1).pos);
    }

    @Test
    public void savedPartKeepsItsLineBreaks() throws Exception {
        util.saveBookPage(RuntimeEnvironment.getApplication(), "<p>Первая строка\nвторая строка</p>", "108", 1);
        // The newline inside the paragraph renders as a space, and no download runs because part 1
        // is already stored.
        assertEquals("Первая строка вторая строка", open("108").mPagination.get(0).text.toString().trim());
    }

    @Test
    public void bookmarkReturnsToThePageLeft() throws Exception {
        // Selecting item 3 saves page 3's offset, which the second open turns back into item 3.
        open("101").mPager.setCurrentItem(3);
        assertEquals(3, open("101").mPager.getCurrentItem());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsTwoPagesAScreen() throws Exception {
        BookActivity book = open("101");
        int pages = book.mPagination.size();
        // The odd page count leaves one page on the last screen; e.g. 7 pages give 7 / 2 + 1 = 4
        // items.
        assertEquals(1, pages % 2);
        assertEquals(pages / 2 + 1, book.mPager.getAdapter().getCount());

        book.mPager.setCurrentItem(pages / 2);
        View last = shown(book, R.id.tvPageContent1, book.mPagination.get(pages - 1).text);
        assertEquals("", ((TextView) ((View) last.getParent()).findViewById(R.id.tvPageContent2)).getText().toString());

        book.mPager.setCurrentItem(1);
        // Item 1 holds pages 2 and 3, with page 3 in the second slot.
        shown(book, R.id.tvPageContent2, book.mPagination.get(3).text);
        // The bookmark for item 1 is page 2's offset, and page 2 lies on item 2 / 2 = 1.
        assertEquals(1, open("101").mPager.getCurrentItem());
    }

    @Test
    public void linkTapAndLongPressOpenTheNotes() throws Exception {
        BookActivity book = open("101");
        TextView page = shown(book, R.id.tvPageContent, book.mPagination.get(0).text);
        Spanned text = (Spanned) page.getText();
        int offset = text.getSpanStart(text.getSpans(0, text.length(), URLSpan.class)[0]) + 1;
        Layout layout = page.getLayout();
        int line = layout.getLineForOffset(offset);
        // One character into the link, 2 px further right and at the middle of its line, in view
        // coordinates that include padding.
        float x = layout.getPrimaryHorizontal(offset) + page.getTotalPaddingLeft() + 2;
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + page.getTotalPaddingTop();

        long down = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // An up 50 ms after the down is a tap on the link, which must open the notes dialog with
        // part 0's text.
        page.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        Dialog notes = ShadowDialog.getLatestDialog();
        TextView message = notes.findViewById(android.R.id.message);
        assertEquals("[1] Старица — старое русло реки, отрезанное от неё.", message.getText().toString().trim());
        notes.dismiss();

        down = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, 20, 0));
        // A down held for a second with no up passes the long-press timeout, and a new dialog must
        // then be showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotSame(notes, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void changedOrientationDropsTheSavedPageState() throws Exception {
        mBook recent = new mBook();
        recent.name = "Дом у реки";
        recent.author = "Анна Северова";
        recent.book_id = "101";
        // Listed among the recent books, whose saved pages an orientation change clears.
        util.addBooksList(preferences(), recent);
        open("101");
        preferences().edit().putString(STATE, "0,100," + whole().length())
                .putInt(util.KEY_SET_ORIENT, Configuration.ORIENTATION_LANDSCAPE).commit();

        // More pages than the two in the saved state means the book was paged again.
        assertTrue(open("101").mPagination.size() > 3);
    }

    @Test
    public void failedDownloadLeavesNoPartsAndShowsTheError() throws Exception {
        // A stored part 0 without part 1 makes the activity download, and the download then fails.
        util.saveBookPage(RuntimeEnvironment.getApplication(), "<p>half</p>", "101", 0);
        util.HOST_DOMAIN = "unknown-host.example";
        BookActivity book = start("101");
        waitFor(book::isFinishing);
        assertEquals("Ошибка загрузки книги\nПопробуйте позже", ShadowToast.getTextOfLatestToast());
        // An empty files directory shows that the failed download also removed the part 0 stored
        // before it.
        assertEquals(0, new File(RuntimeEnvironment.getApplication().getFilesDir(), "").list().length);
    }
}
