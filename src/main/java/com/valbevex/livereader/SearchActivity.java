/*
 * A search screen that queries a remote book service and opens a chosen result. The search action
 * of the text field passes the query to searchBooks, which clears the list, shows a cancellable
 * spinner and hands doSearch to a thread pool. doSearch POSTs the query, parses the JSON array
 * into mBook objects and posts them back to the UI thread, where they replace books and a new
 * SearchListAdapter reads them. Tapping a row calls ShowBook, whose dialog is filled later by
 * getDesc on the same pool. Confirming that dialog starts BookActivity and moves the book to the
 * front of the stored recent list.
 */
package com.valbevex.livereader;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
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

public class SearchActivity extends AppCompatActivity {

    /**
     * Rows shown by the list. The adapter and the item click both index into this field.
     * searchBooks clears it, and doSearch replaces it only on the UI thread, so a click position
     * always matches the adapter's data.
     */
    ArrayList<mBook> books = new ArrayList<mBook>();
    JSONArray books_ar;

    EditText mText;
    ListView mList;
    /**
     * Created in onCreate on the UI thread, so every Runnable posted to it runs there. Background
     * tasks use it to reach views and toasts.
     */
    Handler mHandler;
    TextView txtHelp;

    /**
     * Reset to false by each searchBooks and set to true when its progress dialog is cancelled.
     */
    boolean fg_cancel;
    /**
     * Shared by searches and description fetches, so several can run at once; onDestroy shuts it
     * down.
     */
    ExecutorService executorService;
    SharedPreferences mPreferences;

    ImageView btnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);

        mHandler = new Handler();
        executorService = Executors.newFixedThreadPool(5);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        mList = findViewById(R.id.mList);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position maps directly to books because getView reads the same list.
                mBook book = books.get(position);
                Log.i("BOOK", "BOOK:" +book.name);
                ShowBook(book);
            }
        });

        mText = findViewById(R.id.mText);
        mText.setOnEditorActionListener(new EditText.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is handled; any other action falls through to the return
                // below.
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String str = mText.getText().toString();
                    Log.i("mText", "SEARCH:" + str);
                    // Short queries get a toast and no request, e.g. "ab" has length 2 and is
                    // rejected, while "abc" is sent.
                    if(str.length() < 3)
                        showError("Запрос поиска должен быть не менее 3х букв");
                    else
                        searchBooks(str);
                }
                // Returning false leaves the event unconsumed, so the editor's default handling of
                // the action still runs.
                return false;

            }
        });

        txtHelp = findViewById(R.id.txtHelp);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Lets the running tasks end, then the pool's threads.
        executorService.shutdown();
        super.onDestroy();
    }

    void searchBooks(String text){
        // The help text stays visible until a search returns at least one book.
        txtHelp.setVisibility(View.VISIBLE);
        books.clear();
        // Detaching the adapter keeps the list from drawing rows from the now empty books.
        mList.setAdapter(null);
        fg_cancel = false;

        ProgressDialog pd = new ProgressDialog(this);
        pd.setTitle("Необходимо подождать");
        pd.setMessage("Поиск книг...");
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setIndeterminate(true);
        // Cancelling hides the dialog. The result post checks isShowing, so the cancelled search's
        // books are dropped.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                fg_cancel = true;
            }
        });
        pd.show();

        // Returns at once; the dialog stays up until doSearch's UI post dismisses it.
        executorService.submit(doSearch(text, pd));
    }

    Runnable doSearch(final String text, final ProgressDialog pd){
        return new Runnable(){
            @Override
            public void run() {
                // This search's own results. Only the post below, on the UI thread, hands them to
                // the screen, so a search started after a cancelled one gets no books of it.
                final ArrayList<mBook> found = new ArrayList<mBook>();

                try {
                    Log.i("SEARCH", "TEXT:" + text);
                    // The 20000 ms timeout bounds both the connection and the read.
                    Connection conn = Jsoup.connect("https://" + util.HOST_DOMAIN + "/se.php").timeout(20000);
                    // The query is sent as form data encoded in UTF-8, so non-ASCII text reaches
                    // the server intact.
                    Connection.Response resp = conn.method(Connection.Method.POST)
                            .data("code", "YOUR_API_CODE")
                            .data("text", text)
                            .postDataCharset("UTF8")
                            .execute();

                    // A non-200 status still reaches the list update posted below, which dismisses
                    // pd.
                    if(resp.statusCode() != 200){
                        showError("Ошибка соединения");
                    }
                    String result = resp.body();

                    Log.i("HTML", "BODY:"+result);
                    // The body must be a JSON array. Anything else throws into the catch below,
                    // leaving found empty.
                    JSONArray ar = new JSONArray(result);
                    Log.i("GET LIST", "COUNT: "+ar.length());
                    for(int i=0; i<ar.length(); i++){
                        mBook book = new mBook();
                        JSONObject item = ar.getJSONObject(i);
                        // The numeric id is stored as text, e.g. 42 becomes "42", which is the
                        // form BookActivity and the recent list receive.
                        book.book_id = item.getInt("id") + "";
                        // Html.fromHtml decodes entities and drops tags, e.g. "&amp;" becomes "&".
                        // The genre is read from the "gender" key.
                        book.genre = Html.fromHtml(item.getString("gender")).toString();
                        book.name = Html.fromHtml(item.getString("title")).toString();
                        book.author = Html.fromHtml(item.getString("author")).toString();
                        found.add(book);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                    showError("Ошибка поиска");
                }

                // Reached on success and on failure alike; this post is the one place that ends
                // the spinner.
                mHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        // A cancelled search's pd is no longer showing, and its result is dropped.
                        if(!pd.isShowing())
                            return;
                        try {
                            // Any exception from dismiss is logged so that the list update below
                            // still happens.
                            pd.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Swapping the reference here, on the UI thread, keeps the adapter and
                        // click listener from seeing a partly filled list.
                        books = found;
                        mList.setAdapter(new SearchListAdapter(SearchActivity.this));
                        // After a failed search this shows a second toast, following the error
                        // toast, because found is empty.
                        if(books.size() == 0)
                            showError("Книг не найдено");
                        else
                            txtHelp.setVisibility(View.INVISIBLE);
                    }
                });
            }
        };
    }

    /**
     * Posts the toast through mHandler, so worker threads can call this safely.
     */
    void showError(final String er_str){
        mHandler.post(new Runnable(){
            @Override
            public void run() {
                Toast.makeText(SearchActivity.this, er_str, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Reads the outer books field on every call rather than a copy, so it follows each
     * reassignment made in doSearch.
     */
    public class SearchListAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        Context context;

        public SearchListAdapter(Context context){
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return books.size();
        }

        @Override
        public Object getItem(int index) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Inflates a row only when the list offers no recycled one.
            if(view == null){
                view = inflater.inflate(R.layout.search_list_item, parent, false);
            }

            mBook book = books.get(position);

            TextView txtName = view.findViewById(R.id.txtName);
            TextView txtAuthor = view.findViewById(R.id.txtAuthor);
            TextView txtGenre = view.findViewById(R.id.txtGenre);
            // All three fields are set on every call, so a recycled row never keeps another book's
            // text.
            txtName.setText(book.name);
            txtAuthor.setText("Автор: " + book.author);
            txtGenre.setText("Жанр: " + book.genre);

            return view;
        }
    }


    /**
     * Fetches one book's description and writes it into the dialog that ShowBook already showed.
     * That dialog was built with a placeholder message, which gives it the message view that
     * setMessage updates here.
     */
    Runnable getDesc(final String book_id, final AlertDialog pd){
        return new Runnable(){
            @Override
            public void run() {

                try {
                    Log.i("DESCRIPTION", "ID:"+book_id);
                    Connection conn = Jsoup.connect("https://"+util.HOST_DOMAIN+"/desc.php").timeout(20000);
                    Connection.Response resp = conn.method(Connection.Method.POST)
                            .data("code", "YOUR_API_CODE")
                            .data("id", book_id)
                            .postDataCharset("UTF8")
                            .execute();

                    if(resp.statusCode() != 200){
                        showError("Ошибка соединения");
                        // On a bad status the dialog keeps its placeholder text, and only a toast
                        // reports the problem.
                        return;
                    }
                    String result = resp.body();
                    Log.i("HTML", "BODY:"+result);

                    JSONArray ar = new JSONArray(result);
                    Log.i("GET LIST", "COUNT: " + ar.length());
                    // Only the first element is read. An empty array leaves the placeholder in
                    // place.
                    if(ar.length() > 0){
                        String desc = ar.getJSONObject(0).getString("desc");
                        // Tabs are removed before HTML decoding, which turns entities into text
                        // and drops tags.
                        desc = desc.replaceAll("\t", "");
                        final String desc_tgt = Html.fromHtml(desc).toString();
                        // setMessage changes a view, so it runs through the UI handler.
                        mHandler.post(new Runnable(){
                            @Override
                            public void run() {
                                pd.setMessage(desc_tgt);
                            }
                        });
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                    showError("Ошибка сервера\nПопробуйте позже");
                }
            }
        };
    }


    /**
     * Shows the book's title with a loading message, then submits getDesc to fill in the
     * description. Choosing to read starts BookActivity with the book id as the "BOOK_ID" extra
     * and moves the book to the front of the recent list. Both the removal and the add rewrite the
     * stored list.
     */
    void ShowBook(final mBook book){
        Log.i("SHOW BOOK", "BOOK:"+book.name);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(book.name);
        builder.setMessage("Загрузка описания...");

        builder.setPositiveButton("Читать", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(SearchActivity.this, BookActivity.class);
                intent.putExtra("BOOK_ID", book.book_id);
                SearchActivity.this.startActivity(intent);

                // move the book to the top of the recent list
                util.removeBooksList(mPreferences, book);
                util.addBooksList(mPreferences, book);
            }
        });
        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog pd = builder.create();
        pd.show();

        // Submitted after show, so the dialog already exists when the description arrives.
        executorService.submit(getDesc(book.book_id, pd));
    }

}
