/*
 * Runs the start screen. Two buttons open the catalog and search screens, and a list shows the
 * recent books read from preferences in onResume, each row giving the book's name and author on
 * two lines. Tapping a row opens the reading screen with that book's id.
 */
package com.valbevex.livereader;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Start screen: opens the catalog and the search, and lists the recent books, newest first.
 */
public class MainActivity extends AppCompatActivity {

    SharedPreferences mPreferences;
    ListView mList;
    /**
     * Read again in onResume, so a book opened meanwhile comes first.
     */
    ArrayList<mBook> books = new ArrayList<mBook>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        findViewById(R.id.btnCatalog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, CatalogActivity.class));
            }
        });
        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SearchActivity.class));
            }
        });

        mList = findViewById(R.id.mList);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent myIntent = new Intent(MainActivity.this, BookActivity.class);
                // Row positions match books, because onResume builds the names in the same order
                // from the same list.
                myIntent.putExtra("BOOK_ID", books.get(position).book_id);
                startActivity(myIntent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after onCreate and on each return to this screen, so the list is first
        // filled here and not in onCreate.
        books = util.readBooksList(mPreferences);
        ArrayList<String> names = new ArrayList<String>();
        for (mBook book : books)
            names.add(book.name + "\n" + book.author);
        mList.setAdapter(new ArrayAdapter<String>(this, R.layout.catalog_menu_item, names));
    }
}
