/*
 * Shows a book for reading. After the pager's first layout gives a page's size, a single worker
 * thread loads the book's parts from storage, downloading them from book.php first if needed. It
 * joins parts from 1 on into one HTML text and has Pagination split it at the size of a styled
 * page TextView. The worker saves the page boundaries to preferences and posts back to the main
 * thread, which sets the adapter and turns to the bookmarked page. Each page change saves a new
 * bookmark, and cancelling the progress dialog sets fg_cancel, which the download loop and the
 * step after paging check.
 */
package com.valbevex.livereader;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

/**
 * Reading screen: downloads the book's parts once, splits its text into pages that fit a page's
 * TextView and shows them in a ViewPager, one page a screen, two in landscape.
 */
public class BookActivity extends AppCompatActivity {

    /**
     * Set on the worker thread in doLoad and read on the main thread by the page listener and the
     * cancel listener; null until paging starts.
     */
    Pagination mPagination;
    /**
     * True in landscape, where pager position p covers pages 2p and 2p+1.
     */
    boolean fg_landscape;
    /**
     * Volatile because the cancel listener sets it on the main thread while download and doLoad
     * read it on the worker thread.
     */
    volatile boolean fg_cancel;
    String book_id;

    Handler mHandler;
    /**
     * One thread, so loads run one after another and never side by side; shut down in onDestroy.
     */
    ExecutorService executorService;
    SharedPreferences mPreferences;
    ViewPager mPager;
    View mBar;
    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_activity);
        mHandler = new Handler();
        executorService = Executors.newSingleThreadExecutor();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        book_id = getIntent().getStringExtra("BOOK_ID");

        // Pages depend on the orientation, so a change drops the recent books' saved pages.
        int orient = getResources().getConfiguration().orientation;
        fg_landscape = (orient == Configuration.ORIENTATION_LANDSCAPE);
        // A missing saved orientation defaults to the current one, so a first start resets
        // nothing.
        if (mPreferences.getInt(util.KEY_SET_ORIENT, orient) != orient)
            util.resetPaginationState(mPreferences);
        // Stored on every start so the next start compares against this one's orientation.
        mPreferences.edit().putInt(util.KEY_SET_ORIENT, orient).commit();

        mBar = findViewById(R.id.mBar);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mPager = findViewById(R.id.mPager);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The bookmark is the first shown page's character offset, which holds in either
                // orientation.
                bookPage page = mPagination.get(fg_landscape ? position * 2 : position);
                mPreferences.edit().putInt(String.format(util.KEY_BOOK_MARK, book_id), page.pos).commit();
            }
        });

        pd = new ProgressDialog(this);
        pd.setTitle("Необходимо подождать");
        pd.setMessage("Загрузка книги...");
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Set first so a running download stops at its next loop check.
                fg_cancel = true;
                if (mPagination != null)
                    mPagination.doCancel();
                finish();
            }
        });
        pd.show();

        // A page's size is known once the pager is laid out.
        mPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so later layout passes, such as the bar showing or hiding, don't
                // submit another load.
                mPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // doLoad reads the view's size here on the main thread, before its runnable runs
                // on the worker.
                executorService.submit(doLoad(pageTextView()));
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Lets the running load end, then the worker's thread.
        executorService.shutdown();
        super.onDestroy();
    }

    /**
     * A page laid out at the pager's size, and its (first) TextView styled as the adapter styles it.
     */
    TextView pageTextView() {
        // Inflated without attaching, so the pager's own pages are untouched; this view only
        // serves to measure.
        View page = getLayoutInflater().inflate(R.layout.book_page, mPager, false);
        // In landscape the first of the layout's two text views gives the size of one page.
        TextView tv = page.findViewById(fg_landscape ? R.id.tvPageContent1 : R.id.tvPageContent);
        setTextStyle(tv);
        // Measuring and laying out at exactly the pager's size gives the TextView a real width and
        // height, which stay zero on a view never laid out.
        page.measure(View.MeasureSpec.makeMeasureSpec(mPager.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(mPager.getHeight(), View.MeasureSpec.EXACTLY));
        page.layout(0, 0, mPager.getWidth(), mPager.getHeight());
        return tv;
    }

    /**
     * Downloads the book unless its text is saved, pages it (or takes its saved page state), saves
     * the page boundaries as "start0,start1,…,endOfLast" and shows the page of the bookmark.
     */
    Runnable doLoad(final TextView tv) {
        // Text area inside the compound padding; e.g. a 400 px wide view with 16 px padding on
        // each side leaves 368 px for a line.
        final int width = tv.getWidth() - tv.getCompoundPaddingLeft() - tv.getCompoundPaddingRight();
        final int height = tv.getHeight() - tv.getCompoundPaddingTop() - tv.getCompoundPaddingBottom();
        return new Runnable() {
            @Override
            public void run() {
                // An empty part 1 means the book is not stored, so it is downloaded; if that fails
                // the screen closes, and download has already posted the error toast.
                if (util.readBookPage(BookActivity.this, book_id, 1).length() == 0 && !download()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                            finish();
                        }
                    });
                    return;
                }

                StringBuilder html = new StringBuilder();
                String part;
                // Parts are read from 1 until the first empty one; part 0 holds the notes and
                // stays out of the page text.
                for (int p = 1; (part = util.readBookPage(BookActivity.this, book_id, p)).length() > 0; p++)
                    html.append(part);
                mPagination = new Pagination(Html.fromHtml(html.toString()), width, height, tv.getPaint(),
                        tv.getLineSpacingMultiplier(), tv.getLineSpacingExtra(), tv.getIncludeFontPadding());
                mPagination.layout(mPreferences, book_id);
                // A cancel during paging ends here without saving state or touching views; the
                // cancel listener has already finished the activity.
                if (fg_cancel)
                    return;

                StringBuilder state = new StringBuilder();
                for (int i = 0; i < mPagination.size(); i++)
                    state.append(mPagination.get(i).start).append(',');
                // Example: pages starting at 0, 120 and 260, the last ending at 400, give
                // "0,120,260,400"; this step needs at least one page, as it reads get(size() - 1).
                state.append(mPagination.get(mPagination.size() - 1).end);
                mPreferences.edit().putString(String.format(util.KEY_BOOK_STATE, book_id), state.toString()).commit();

                // Views are changed only on the main thread, so the adapter and current item are
                // set through the handler.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                        mPager.setAdapter(new EndLessAdapter(BookActivity.this));
                        int mark = mPreferences.getInt(String.format(util.KEY_BOOK_MARK, book_id), 0);
                        // Picks the last page whose pos is at most the mark, or 0; e.g. pos 0,
                        // 100, 200 and mark 150 give page 1.
                        int page = 0;
                        while (page + 1 < mPagination.size() && mPagination.get(page + 1).pos <= mark)
                            page++;
                        // In landscape page 1 lies on item 1 / 2 = 0; false skips the scroll
                        // animation.
                        mPager.setCurrentItem(fg_landscape ? page / 2 : page, false);
                    }
                });
            }
        };
    }

    /**
     * Saves part 0 (the notes), 1, 2, … from book.php until it answers []. A failure or a cancel
     * removes the parts saved so far, so that a half book is never taken as whole.
     */
    boolean download() {
        // Declared outside the loop so the cleanup below knows the last part number tried.
        int p = 0;
        try {
            // A cancel stops the loop before the next request and falls through to the cleanup,
            // returning false.
            for (; !fg_cancel; p++) {
                Connection.Response resp = Jsoup.connect("https://" + util.HOST_DOMAIN + "/book.php").timeout(20000)
                        .method(Connection.Method.POST)
                        .data("code", "YOUR_API_CODE")
                        .data("id", book_id)
                        .data("page", p + "")
                        .postDataCharset("UTF8")
                        .execute();
                // A body that is not a JSON array, or an element without a text field, throws and
                // is handled as a failed download.
                JSONArray ar = new JSONArray(resp.body());
                // An empty array marks the end, and every part saved so far stays as the whole
                // book.
                if (ar.length() == 0)
                    return true;
                util.saveBookPage(this, ar.getJSONObject(0).getString("text"), book_id, p);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Posted to the main thread, since this runs on the worker.
            showError("Ошибка загрузки книги\nПопробуйте позже");
        }
        // Deletes parts 0 through p, the part that failed or was cancelled included, whether or
        // not it was saved.
        for (int i = 0; i <= p; i++)
            util.delBookPage(this, book_id, i);
        return false;
    }

    void dismiss() {
        // dismiss can throw if the dialog's window is already gone.
        try {
            pd.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callable from the worker thread, as the toast is posted to the main thread.
     */
    void showError(final String er_str) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BookActivity.this, er_str, Toast.LENGTH_LONG).show();
            }
        });
    }

    void setBG(View v) {
        v.setBackgroundColor(ContextCompat.getColor(this, R.color.page_bg));
    }

    /**
     * Also styles the measuring view in pageTextView, so a change here moves where pages break.
     */
    void setTextStyle(TextView tv) {
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv.setTextColor(ContextCompat.getColor(this, R.color.page_text));
    }

    /**
     * Shows or hides the bar with btnBack.
     */
    void tapPage() {
        mBar.setVisibility(mBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    void ShowNotes() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Примечания");
        // Part 0 is the notes part that download saves first and doLoad leaves out of the page
        // text.
        builder.setMessage(Html.fromHtml(util.readBookPage(this, book_id, 0)));
        builder.setPositiveButton("Закрыть", null);
        builder.show();
    }
}
