/*
 * Tests the catalog screen under Robolectric against the test server that StandInTest starts. The
 * tests cover browsing pages of at most five books with Prev and Next, picking a category from the
 * menu, a cancelled load followed by another, a tap that opens a book and records it as recent,
 * and the toast on a failed request. Before each test the catalog is opened from the start screen,
 * and the setup waits for the first page.
 */
package com.valbevex.livereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CatalogActivityTest extends StandInTest {

    CatalogActivity catalog;

    @Before
    public void startAtTheCatalog() throws Exception {
        catalog = openCatalog();
    }

    void waitForList() throws InterruptedException {
        waitFor(() -> catalog.mList.getAdapter() != null);
    }

    List<String> names(List<mBook> books) {
        List<String> names = new ArrayList<>();
        for (mBook book : books)
            names.add(book.name);
        return names;
    }

    @Test
    public void pagesFiveBooksAtATime() throws Exception {
        assertEquals(Arrays.asList("Дом у реки", "Тени, что остались", "Пропавший ключ", "Ночной поезд", "Город драконов"),
                names(catalog.books));
        assertEquals(5, catalog.mList.getAdapter().getCount());
        // On the first page Prev is hidden and Next is shown, since more books follow.
        assertEquals(View.INVISIBLE, catalog.btnPrev.getVisibility());
        assertEquals(View.VISIBLE, catalog.btnNext.getVisibility());

        catalog.btnNext.performClick();
        waitForList();
        // The second page holds only the last two books, and Next is hidden because nothing
        // follows.
        assertEquals(Arrays.asList("Песнь камня", "Зимние письма"), names(catalog.books));
        assertEquals(View.VISIBLE, catalog.btnPrev.getVisibility());
        assertEquals(View.INVISIBLE, catalog.btnNext.getVisibility());

        catalog.btnPrev.performClick();
        waitForList();
        assertEquals(5, catalog.books.size());
        assertEquals(View.INVISIBLE, catalog.btnPrev.getVisibility());
    }

    @Test
    public void menuPicksACategory() throws Exception {
        catalog.btnMenu.performClick();
        waitFor(() -> catalog.menuBar.getVisibility() == View.VISIBLE);

        // Menu item 3 is the detectives category, whose three books fit on one page.
        shadowOf(catalog.mMenu).performItemClick(3);
        waitForList();
        assertEquals("Детективы", catalog.txtTitle.getText().toString());
        assertEquals(Arrays.asList("Тени, что остались", "Пропавший ключ", "Ночной поезд"), names(catalog.books));
        assertEquals(View.INVISIBLE, catalog.btnNext.getVisibility());
        // The test waits for the menu bar to hide after the pick.
        waitFor(() -> catalog.menuBar.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void cancelledLoadLeavesTheScreenToTheNextOne() throws Exception {
        catalog.btnNext.performClick();
        // Cancels the Next load's dialog before its result is applied.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(catalog.mMenu).performItemClick(3);
        // Shutting down and waiting lets every queued load finish, and idling the looper then runs
        // their posted results.
        catalog.executorService.shutdown();
        assertTrue(catalog.executorService.awaitTermination(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the category pick shows, and the cancelled Next load changed neither the books nor
        // Prev.
        assertEquals(Arrays.asList("Тени, что остались", "Пропавший ключ", "Ночной поезд"), names(catalog.books));
        assertEquals(View.INVISIBLE, catalog.btnPrev.getVisibility());
    }

    @Test
    public void tapOpensTheBookAndPutsItFirstInTheRecentList() {
        // Three taps, with the first book tapped twice, leave each book once in the recent list,
        // the last one tapped first.
        shadowOf(catalog.mList).performItemClick(0);
        shadowOf(catalog.mList).performItemClick(1);
        shadowOf(catalog.mList).performItemClick(0);
        assertEquals("101", started(catalog, BookActivity.class).getStringExtra("BOOK_ID"));

        List<mBook> recent = util.readBooksList(preferences());
        assertEquals(Arrays.asList("Дом у реки", "Тени, что остались"), names(recent));
        assertEquals("Илья Громов", recent.get(1).author);
        assertEquals("102", recent.get(1).book_id);
    }

    @Test
    public void failedRequestShowsTheToast() throws Exception {
        util.HOST_DOMAIN = "unknown-host.example";
        catalog.btnNext.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Ошибка сервера\nПопробуйте повторить через несколько минут", ShadowToast.getTextOfLatestToast());
        // After the failure Next stays hidden.
        assertEquals(View.INVISIBLE, catalog.btnNext.getVisibility());
    }
}
