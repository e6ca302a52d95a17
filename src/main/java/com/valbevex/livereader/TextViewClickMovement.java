package com.valbevex.livereader;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Link movement method for a page: a tap on a link reports its URL, and a long press reports the
 * text of the link under it ("" off a link). Links are handed to the listener, never opened.
 */
public class TextViewClickMovement extends LinkMovementMethod {

    public enum LinkType {
        URL
    }

    public interface OnTextViewClickMovementListener {
        void onLinkClicked(String linkText, LinkType linkType);

        void onLongClick(String text);
    }

    private final OnTextViewClickMovementListener mListener;
    private final GestureDetector mGestureDetector;
    /**
     * The view and text of the touch being followed, read by the gesture callbacks.
     */
    private TextView mWidget;
    private Spannable mBuffer;

    public TextViewClickMovement(final OnTextViewClickMovementListener listener, final Context context) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                URLSpan link = linkAt(event);
                if (link != null)
                    mListener.onLinkClicked(link.getURL(), LinkType.URL);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                URLSpan link = linkAt(event);
                if (link == null)
                    mListener.onLongClick("");
                else
                    mListener.onLongClick(mBuffer.subSequence(mBuffer.getSpanStart(link), mBuffer.getSpanEnd(link)).toString());
            }
        });
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        mWidget = widget;
        mBuffer = buffer;
        return mGestureDetector.onTouchEvent(event);
    }

    URLSpan linkAt(MotionEvent event) {
        int x = (int) event.getX() - mWidget.getTotalPaddingLeft() + mWidget.getScrollX();
        int y = (int) event.getY() - mWidget.getTotalPaddingTop() + mWidget.getScrollY();
        Layout layout = mWidget.getLayout();
        int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
        URLSpan[] links = mBuffer.getSpans(offset, offset, URLSpan.class);
        return links.length > 0 ? links[0] : null;
    }
}
