/*
 * Tests the search screen under Robolectric against the test server that StandInTest starts. The
 * tests cover results for an author's name, the toast for a query under three letters, the toast
 * for no match, a cancelled search, and the description dialog whose positive button opens the
 * book. Before each test, search is opened from the start screen; search() types the query and
 * sends the keyboard's search action.
 */
package com.valbevex.livereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SearchActivityTest extends StandInTest {

    SearchActivity search;

    @Before
    public void openSearch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnSearch).performClick();
        search = follow(main, SearchActivity.class);
    }

    void search(String text) {
        search.mText.setText(text);
        // Firing IME_ACTION_SEARCH on the field runs the search as the keyboard's search key
        // would.
        search.mText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheBooksOfAnAuthor() throws Exception {
        // The lowercase query still finds "Илья Громов", so case does not matter here.
        search("громов");
        waitFor(() -> search.mList.getAdapter() != null);
        assertEquals(2, search.mList.getAdapter().getCount());
        View row = search.mList.getAdapter().getView(1, null, search.mList);
        assertEquals("Ночной поезд", text(row, R.id.txtName));
        assertEquals("Автор: Илья Громов", text(row, R.id.txtAuthor));
        assertEquals("Жанр: Детективы", text(row, R.id.txtGenre));
        // The help text hides once results are shown.
        assertEquals(View.INVISIBLE, search.txtHelp.getVisibility());
    }

    @Test
    public void shortQueryShowsTheToastAndSendsNothing() throws Exception {
        search("ab");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Запрос поиска должен быть не менее 3х букв", ShadowToast.getTextOfLatestToast());
        // No progress dialog and no adapter show that the short query never reached the server.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(search.mList.getAdapter());
    }

    @Test
    public void noMatchShowsTheToast() throws Exception {
        search("несуществующая");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Книг не найдено", ShadowToast.getTextOfLatestToast());
        // With nothing found, the help text stays shown.
        assertEquals(View.VISIBLE, search.txtHelp.getVisibility());
    }

    @Test
    public void cancelledSearchChangesNothing() throws Exception {
        search("громов");
        ShadowDialog.getLatestDialog().cancel();
        search.executorService.shutdown();
        assertTrue(search.executorService.awaitTermination(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        // The cancelled search leaves books empty and sets no adapter.
        assertEquals(0, search.books.size());
        assertNull(search.mList.getAdapter());
    }

    @Test
    public void tapShowsTheDescriptionAndReadOpensTheBook() throws Exception {
        search("Драконов");
        waitFor(() -> search.mList.getAdapter() != null);
        shadowOf(search.mList).performItemClick(0);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        // The description arrives after the dialog opens, so the test waits for its text.
        waitFor(() -> message.getText().toString().equals("Мальчик из порта становится учеником драконьего мастера."));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("105", started(search, BookActivity.class).getStringExtra("BOOK_ID"));
        // Reading also puts the book first in the recent list.
        assertEquals("Город драконов", util.readBooksList(preferences()).get(0).name);
    }
}
