/*
 * Walks the start screen: its buttons open the catalog and the search, a book tapped in the
 * catalog appears in the recent list once the start screen resumes, and a tap on that row opens
 * the book.
 */
package com.valbevex.livereader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends StandInTest {

    @Test
    public void startOpensCatalogAndSearchAndListsRecentBooks() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.btnCatalog).performClick();
        CatalogActivity catalog = follow(main, CatalogActivity.class);
        main.findViewById(R.id.btnSearch).performClick();
        started(main, SearchActivity.class);

        // A book opened from the catalog is listed when the start screen comes back.
        waitFor(() -> catalog.mList.getAdapter() != null);
        shadowOf(catalog.mList).performItemClick(1);
        // Pausing and resuming runs onResume, which reads the recent list again.
        controller.pause().resume();
        ListView list = main.findViewById(R.id.mList);
        // One row for the book tapped in the catalog, with name and author on two lines.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Тени, что остались\nИлья Громов", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());

        shadowOf(list).performItemClick(0);
        assertEquals("102", started(main, BookActivity.class).getStringExtra("BOOK_ID"));
    }
}
