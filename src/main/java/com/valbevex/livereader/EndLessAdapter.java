/*
 * Feeds the book reader's ViewPager with page views built from BookActivity's Pagination, one page
 * per view in portrait and two side by side in landscape. It reads the pagination and orientation
 * once at construction and styles each text view and background through the activity. Taps, link
 * clicks and long clicks on the text go back to the activity. A new view is inflated for each
 * position and removed from the pager on destroy.
 */
package com.valbevex.livereader;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class EndLessAdapter extends PagerAdapter implements TextViewClickMovement.OnTextViewClickMovementListener {

    /**
     * Both are read once here, so later changes on the activity are not seen by this adapter.
     */
    boolean fg_landscape;
    Pagination mPagination;

    BookActivity act;

    public EndLessAdapter(BookActivity _act) {
        act = _act;
        mPagination = act.mPagination;
        fg_landscape = act.fg_landscape;
    }

    @Override
    public int getCount() {
        // Landscape pairs pages, rounding up so an odd last page gets its own view: 5 pages give 3
        // views.
        if (fg_landscape)
            return (int) Math.ceil((double) mPagination.size() / 2);
        else
            return mPagination.size();
    }

    @Override
    public Object instantiateItem(View collection, final int position) {
        RelativeLayout rootView;
        TextView tvContent;
        bookPage page;

        LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each position gets a newly inflated layout; nothing is recycled.
        rootView = (RelativeLayout) inflater.inflate(R.layout.book_page, null, false);
        ((ViewPager) collection).addView(rootView, 0);

        act.setBG(rootView);

        if (fg_landscape) {
            tvContent = rootView.findViewById(R.id.tvPageContent1);
            tvContent.setMovementMethod(new TextViewClickMovement(this, act));
            tvContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    act.tapPage();
                }
            });
            act.setTextStyle(tvContent);

            // View position p shows pages 2p and 2p+1, e.g. view 2 shows pages 4 and 5.
            page = mPagination.get(position * 2);
            if (page != null) {
                tvContent.setText(page.text);
            }

            // The right-hand text is only filled when that page exists, so with an odd count the
            // last view's second text view stays as inflated.
            if ((position * 2 + 1) < mPagination.size()) {
                tvContent = rootView.findViewById(R.id.tvPageContent2);
                tvContent.setMovementMethod(new TextViewClickMovement(this, act));
                tvContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        act.tapPage();
                    }
                });
                act.setTextStyle(tvContent);

                page = mPagination.get(position * 2 + 1);
                if (page != null) {
                    tvContent.setText(page.text);
                }
            }

        } else {
            tvContent = rootView.findViewById(R.id.tvPageContent);
            tvContent.setMovementMethod(new TextViewClickMovement(this, act));
            tvContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    act.tapPage();
                }
            });
            act.setTextStyle(tvContent);

            // get returns null out of range, which leaves the text empty instead of throwing.
            page = mPagination.get(position);
            if (page != null) {
                tvContent.setText(page.text);
            }
        }

        // The root view itself is the key object, which is why isViewFromObject compares by
        // identity.
        return rootView;
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void onLinkClicked(String linkText, TextViewClickMovement.LinkType linkType) {
        // Empty link text is ignored, while a long click opens the notes whatever the text.
        if(linkText.length() > 0) {
            Log.d("CLICK", "LINK:" + linkText);
            act.ShowNotes();
        }
    }

    @Override
    public void onLongClick(String linkText) {
        act.ShowNotes();
    }
}
