/*
 * Splits a text into pages that fit a given width and height, either by rebuilding them from
 * stored offsets or by measuring lines with StaticLayout. layout fills the page list, and size and
 * get read it afterwards. doCancel may stop the measuring loop early, leaving only the pages found
 * so far.
 */
package com.valbevex.livereader;

import android.content.SharedPreferences;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Pagination {
    private final int mWidth;
    private final int mHeight;
    private final CharSequence mText;
    private final TextPaint mPaint;
    private final List<bookPage> mPages;
    private final float mSpacingMult;
    private final float mSpacingAdd;
    private final boolean mIncludePad;

    /**
     * Checked once per line in layout; once set, it stays set for this object.
     */
    private boolean fg_cancel = false;

    public Pagination(final CharSequence theText,
                        final int pageW, final int pageH,
                        final TextPaint thePaint,
                        final float spacingMult, final float spacingAdd, final boolean includePad) {
        super();

        mText = theText;
        mWidth = pageW;
        mHeight = pageH;
        mPaint = thePaint;
        mSpacingMult = spacingMult;
        mSpacingAdd = spacingAdd;
        mIncludePad = includePad;
        mPages = new ArrayList<bookPage>();
    }

    public void doCancel() {
        fg_cancel = true;
        Log.i("***SET CANCEL", "TRUE");
    }

    /**
     * Each page keeps its own text slice plus its start and end offsets into the full text.
     */
    void addPage(CharSequence text, int offset, int end) {
        bookPage page = new bookPage(text.subSequence(offset, end), offset);
        page.start = offset;
        page.end = end;
        mPages.add(page);
    }

    public void layout(SharedPreferences mPreferences, String book_id) {
        int current_height;
        // The stored state is a comma-separated list of page start offsets, ending with the text
        // length.
        String str_state = mPreferences.getString(String.format(util.KEY_BOOK_STATE, book_id),"");
        if(str_state.length() > 0) {
            String[] pos = str_state.split(",");
            int last = Integer.parseInt(pos[pos.length-1]);
            // Stored offsets are reused only when their last value equals the current text length,
            // e.g. "0,120,250" for 250 characters gives pages 0–120 and 120–250; any other length
            // repaginates.
            if(last == mText.length()) {
                for(int i=0; i< (pos.length-1); i++) {
                    addPage(mText, Integer.parseInt(pos[i]), Integer.parseInt(pos[i+1]));
                }
                return;
            }
        }

        Log.i("***PARAMS", "spacingMult:" + mSpacingMult + " spacingAdd:" + mSpacingAdd + " includePad:" + mIncludePad);
        StaticLayout mLayout = new StaticLayout(mText, mPaint, mWidth, Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, mIncludePad);
        final int line_count = mLayout.getLineCount();
        final CharSequence text = mLayout.getText();
        int offset = 0;
        current_height = mHeight;
        for (int i = 0; i < line_count; i++) {
            // A line whose bottom passes the limit starts a new page at its first character, and
            // the next limit is that line's top plus one page height, e.g. height 1000 and a line
            // spanning 980–1020 moves the limit to 1980.
            if (current_height < mLayout.getLineBottom(i)) {
                final int start = mLayout.getLineStart(i);
                addPage(text, offset, start);
                offset = start;
                current_height = mLayout.getLineTop(i) + mHeight;

            }
            // The last line always closes the final page, whether or not a break just happened.
            if( i == (line_count-1)) {
                addPage(text,offset,mLayout.getLineEnd(i));
                break;
            }

            // Cancelling keeps the pages already added and drops the rest of the text.
            if (fg_cancel) {
                Log.i("***CANCEL", "CANCEL");
                break;
            }

        }
    }

    public int size() { return mPages.size(); }

    public bookPage get(int idx) {
        // Out-of-range indexes give null instead of an exception.
        return (idx >= 0 && idx < mPages.size()) ? mPages.get(idx) : null;
    }

}
