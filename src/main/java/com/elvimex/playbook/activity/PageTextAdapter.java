/*
 * Supplies the views for the play pager: one page for each text, plus one final page whose two
 * buttons forward to OnPagerEndListener. instantiateItem builds a new view on every call and adds
 * it to the pager, and destroyItem removes that same view. The view object itself serves as the
 * page key.
 */
package com.elvimex.playbook.activity;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvimex.playbook.R;
import com.elvimex.playbook.view.ShimmerFrameLayout;

import java.util.List;

public class PageTextAdapter extends PagerAdapter {
    /**
     * Callbacks fired by the buttons on the final page; a null listener makes those buttons do
     * nothing.
     */
    public interface OnPagerEndListener {
        void onPagerPlayAgain();
        void onPagerPlayOther();
    }
    /**
     * Kept by reference, not copied, so the count follows the caller's list.
     */
    private List<String> mPageTexts;
    private OnPagerEndListener mEndListener;
    /**
     * Horizontal padding applied to each paragraph's text.
     */
    private int mPaddingLR;

    private LayoutInflater mInflater;

    public PageTextAdapter(List<String> pageTexts,OnPagerEndListener listener,int paddingLR) {
        mPageTexts = pageTexts;
        mEndListener = listener;
        mPaddingLR = paddingLR;
    }
    @Override
    public int getCount() {
        // one extra page at the end for the "play again / play other" item
        return mPageTexts.size()+1;
    }

    /**
     * Any position at or past the text count gives the end page. For example, with 3 texts,
     * position 3 builds the play-again and play-other page.
     */
    public View getView(int position, ViewPager pager) {
        if( mInflater == null ) {
            // The inflater is created on first use from the pager's context and reused afterwards.
            mInflater = LayoutInflater.from(pager.getContext());
        }
        View layout;
        if( mPageTexts.size()<=position) {
            layout = mInflater.inflate(R.layout.play_paragraph_end_item,pager,false);
            layout.setBackgroundResource(R.drawable.play_pager_bg);
            layout.findViewById(R.id.play_again).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( mEndListener != null ) {
                        mEndListener.onPagerPlayAgain();
                    }
                }
            });
            layout.findViewById(R.id.play_other).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( mEndListener != null ) {
                        mEndListener.onPagerPlayOther();
                    }
                }
            });
        } else {
            layout = mInflater.inflate(R.layout.play_paragraph_item,pager,false);
            ShimmerFrameLayout slideTip = (ShimmerFrameLayout)layout.findViewById(R.id.slide_tip);
            // Only the first page shows the slide hint, shimmering in reverse for 2000 ms; every
            // other page hides it.
            if( position == 0 ) {
                slideTip.setVisibility(View.VISIBLE);
                slideTip.setReverse(true);
                slideTip.setDuration(2000);
                slideTip.startShimmerAnimation();
            } else {
                slideTip.setVisibility(View.GONE);
            }
            TextView textView = (TextView)layout.findViewById(R.id.paragraph);
            // Paragraph text is capped at four lines and padded on both sides by mPaddingLR.
            textView.setMaxLines(4);
            textView.setPadding(mPaddingLR,0,mPaddingLR,0);
            textView.setText(mPageTexts.get(position));
        }
        return layout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the key, so comparing identity is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewPager pager = (ViewPager) container;
        View view = getView(position, pager);
        // The view must be added to the pager before it is returned; destroyItem later removes the
        // same object.
        pager.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View)view);
    }
}
