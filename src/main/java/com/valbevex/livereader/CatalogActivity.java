/*
 * Shows a server-side book catalog five entries at a time, filtered by a genre picked from a
 * slide-in menu, and opens BookActivity for a tapped entry. Every genre pick, Prev tap or Next tap
 * goes through loadList. loadList resets the screen, shows a spinner and queues doLoad on a
 * five-thread pool with the genre and offset as they stood. doLoad posts a request to cat.php,
 * parses up to five books from the JSON array and posts back to the main thread. That post
 * installs them as books and books_ar and attaches a SearchListAdapter that reads books.
 */
package com.valbevex.livereader;

import android.animation.Animator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class CatalogActivity extends AppCompatActivity {

    /**
     * Posts work from pool threads back to the main thread; it is created in onCreate, so it is
     * bound to the main thread's looper.
     */
    Handler mHandler;
    ExecutorService executorService;
    SharedPreferences mPreferences;
    ListView mList, mMenu;
    LinearLayout menuBar;
    ImageView btnBack, btnMenu, btnPrev, btnNext;
    TextView txtTitle;
    /**
     * Cleared at each loadList, replaced by the list that doLoad found and read by
     * SearchListAdapter, which returns it position by position.
     */
    ArrayList<mBook> books = new ArrayList<mBook>();
    /**
     * start_pos is the offset of the first shown entry and moves in steps of five through Prev and
     * Next; genre is the index into items_name last picked, sent to the server as the genre code.
     */
    int start_pos, genre;
    /**
     * fg_menu tracks whether menuBar is slid in; fg_cancel is set when the progress dialog is
     * cancelled.
     */
    boolean fg_cancel, fg_menu;
    /**
     * Full array from the last applied load, kept so its length can decide whether Next is shown.
     */
    JSONArray books_ar;

    /**
     * Menu labels; a label's index is the genre value sent to the server, so reordering them
     * changes which code each label sends.
     */
    String[] items_name = {"Все", "Боевики", "Военные", "Детективы", "Детская проза", "Домашняя", "Драма",
            "Историческая проза", "Классика", "Медицина", "Научная фантастика", "Политика", "Приключение",
            "Психология", "Романы", "Сказки", "Современная проза", "Триллеры", "Ужасы и мистика",
            "Фэнтези", "Юмористическая проза"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.catalog_activity);
        mHandler = new Handler();
        // Up to five loads can run at once; doLoad keeps each one's results apart.
        executorService = Executors.newFixedThreadPool(5);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        mList = findViewById(R.id.mList);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // position indexes books directly, matching the adapter, whose getView reads the
                // same list.
                mBook book = books.get(position);
                Log.i("BOOK", "BOOK:" + book.name);

                Intent myIntent = new Intent(CatalogActivity.this, BookActivity.class);
                myIntent.putExtra("BOOK_ID", book.book_id);
                startActivity(myIntent);

                util.removeBooksList(mPreferences, book);
                util.addBooksList(mPreferences, book);

            }
        });

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        txtTitle = findViewById(R.id.txtTitle);
        menuBar = findViewById(R.id.menuBar);

        mMenu = findViewById(R.id.mMenu);
        mMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Picking a genre restarts at offset 0 and hides the menu, and resetting fg_menu
                // keeps it in step with the bar so the next menu tap shows it again.
                genre = position;
                loadList(0);
                txtTitle.setText(items_name[position]);
                setBars(menuBar, false);
                fg_menu = false;
            }
        });

        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, R.layout.catalog_menu_item, items_name);
        mMenu.setAdapter(adapter);
        fg_menu = false;

        btnMenu = findViewById(R.id.btnMenu);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fg_menu = !fg_menu;
                setBars(menuBar, fg_menu);
            }
        });

        btnPrev = findViewById(R.id.btnPrev);
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back one page of five; Prev is only visible when start_pos > 0, so from 5
                // this loads offset 0.
                loadList(start_pos - 5);
            }
        });

        btnNext = findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next is only visible when the last response held more than five entries, e.g.
                // start 10 with six returned loads 15.
                loadList(start_pos + 5);
            }
        });
        // First load shows genre index 0 from the start.
        loadList(0);

    }

    @Override
    protected void onDestroy() {
        // Lets the running tasks end, then the pool's threads.
        executorService.shutdown();
        super.onDestroy();
    }

    void loadList(int start) {
        start_pos = start;
        // Both paging buttons are hidden and the list is emptied before the request, so neither
        // can act on stale results while a load runs.
        btnPrev.setVisibility(View.INVISIBLE);
        btnNext.setVisibility(View.INVISIBLE);
        books.clear();
        mList.setAdapter(null);
        fg_cancel = false;

        // The dialog is handed to doLoad, whose result is applied only while this dialog is still
        // showing.
        final ProgressDialog pd = new ProgressDialog(CatalogActivity.this);
        pd.setTitle("Необходимо подождать");
        pd.setMessage("Поиск книг...");
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Handle a cancel event from the progress dialog
            @Override
            public void onCancel(DialogInterface dialog) {
                fg_cancel = true;
            }
        });
        pd.show();
        // genre and start_pos are passed as values, so a later menu pick does not alter a request
        // already queued.
        executorService.submit(doLoad(genre, start_pos, pd));

    }

    /**
     * The final parameters shadow the fields of the same name, so inside run, genre and start_pos
     * always mean this request's values.
     */
    Runnable doLoad(final int genre, final int start_pos, final ProgressDialog pd) {
        return new Runnable() {
            @Override
            public void run() {
                // This load's own results. Only the post below, on the main thread, hands them to
                // the screen, so loads that overlap after a cancel don't mix.
                final ArrayList<mBook> found = new ArrayList<mBook>();
                // Stays null when the request fails, so that Next stays hidden.
                JSONArray ar = null;
                try {
                    Log.i("SEARCH", "GENRE:" + items_name[genre] + "  START:" + start_pos);

                    // The request times out after 20 seconds; a timeout lands in the catch and
                    // shows the server error toast.
                    Connection conn = Jsoup.connect("http://" + util.HOST_DOMAIN + "/cat.php")
                            .timeout(20000);

                    Connection.Response resp = conn.method(Connection.Method.POST)
                            .data("code", "ACCESS_CODE_PLACEHOLDER")
                            .data("g", genre + "")
                            .data("start", start_pos + "")
                            .execute();

                    // A reply other than 200 shows the connection error, with ar left null and
                    // found empty, so the list is cleared and Next stays hidden.
                    if (resp.statusCode() == 200) {
                        String str = resp.body();
                        Log.i("HTML", "BODY:" + str);
                        ar = new JSONArray(str);
                        Log.i("GET LIST", "COUNT: " + ar.length());
                        // Only the first five entries become books; a sixth tells the main thread
                        // there is a next page, e.g. seven entries give five rows and a visible
                        // Next.
                        int max = ar.length();
                        if (max > 5)
                            max = 5;

                        for (int i = 0; i < max; i++) {
                            mBook book = new mBook();
                            JSONObject obj = ar.getJSONObject(i);
                            // id is read as an int and stored as a string, the form passed as the
                            // BOOK_ID extra.
                            book.book_id = obj.getInt("id") + "";
                            // Title, author and description may carry HTML entities or tags;
                            // Html.fromHtml renders them and toString keeps only the plain text.
                            book.name = (Html.fromHtml(obj.getString("title"))).toString();
                            book.author = (Html.fromHtml(obj.getString("author"))).toString();

                            book.desc = (Html.fromHtml(obj.getString("desc").replaceAll("\t", ""))).toString();
                            found.add(book);
                        }
                    } else {
                        showError("Ошибка соединения");
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    showError("Ошибка сервера\nПопробуйте повторить через несколько минут");
                }

                // Copied into a final local so the posted Runnable can read it.
                final JSONArray result = ar;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A cancelled load's pd is no longer showing, and its result is dropped.
                        if (!pd.isShowing())
                            return;
                        // A failure to dismiss is only logged, so the result is still applied.
                        try {
                            pd.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // books changes only here on the main thread, before the new adapter is
                        // set, since getCount and getView read it on each call.
                        books = found;
                        books_ar = result;
                        mList.setAdapter(new SearchListAdapter(CatalogActivity.this));

                        if (start_pos > 0)
                            btnPrev.setVisibility(View.VISIBLE);
                        if ((books_ar != null) && (books_ar.length() > 5))
                            btnNext.setVisibility(View.VISIBLE);
                    }
                });
            }
        };
    }

    /**
     * Toasts are shown from the main thread, so pool threads post the message through mHandler.
     */
    void showError(final String er_str) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CatalogActivity.this, er_str, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * A shown bar slides to translationX 0, and a hidden one slides right by its own width.
     */
    void setBars(View bar, boolean vis) {
        if (vis)
            viewAnimate(bar, View.VISIBLE, 0);
        else
            viewAnimate(bar, View.INVISIBLE, 1);
    }

    /**
     * delta scales the view's width into the target translationX; if the view has no width yet,
     * the move is zero.
     */
    void viewAnimate(final View v, final int vis, int delta) {
        v.animate().translationX(v.getWidth() * delta).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Becoming visible happens at the start so the slide-in is seen, while hiding
                // waits for onAnimationEnd so the slide-out is seen.
                if (vis == View.VISIBLE)
                    v.setVisibility(vis);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                v.setVisibility(vis);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Reads the outer books list on each call rather than holding a copy.
     */
    public class SearchListAdapter extends BaseAdapter {
        Context context;
        private LayoutInflater inflater;

        public SearchListAdapter(Context _ct) {
            this.context = _ct;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return books.size();
        }

        /**
         * getItem returns null; item clicks read books by position instead.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View rootView, ViewGroup parent) {
            // Recycled rows are reused, and all three fields are rewritten, so no text from a
            // previous book remains.
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.catalog_list_item, parent, false);
            }

            mBook book = books.get(position);

            TextView txtName = rootView.findViewById(R.id.txtName);
            TextView txtAuthor = rootView.findViewById(R.id.txtAuthor);
            TextView txtDesc = rootView.findViewById(R.id.txtDesc);

            txtName.setText(book.name);
            txtAuthor.setText("Автор: " + book.author);
            txtDesc.setText(book.desc);

            return rootView;
        }
    }

}
