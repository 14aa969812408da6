/*
 * Feeds a ViewPager one page per RecordPage, each built from scratch in instantiateItem. A page
 * shows the page text, tips and one row per recording. The page view itself is the key object for
 * the pager, so isViewFromObject is an identity check. Each row's view tag holds its recording
 * path, and that path is what both the row and its delete button report to the listener.
 * updateItems swaps the list, and getItemPosition then makes the pager rebuild its pages.
 */
package com.elvimex.playbook.activity;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.elvimex.playbook.R;
import com.elvimex.playbook.model.RecordPage;

import java.util.List;

public class RecorderPageAdapter extends PagerAdapter {

    /**
     * Receives the path of a recording row; a row click also passes that row's play icon.
     */
    public static interface RecorderPageListener {
        public void onItemClicked(String path, ImageView imageView);
        public void onDeleteClicked(String path);
    }

    LayoutInflater mInflater;
    private List<RecordPage> mPageItems;
    private RecorderPageListener mListener;

    public RecorderPageAdapter(Context context, RecorderPageListener listener) {
        mInflater = LayoutInflater.from(context);
        mListener = listener;
    }

    public void updateItems(List<RecordPage> pageItems) {
        mPageItems = pageItems;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A list that was never set counts as zero pages.
        return mPageItems != null ? mPageItems.size() : 0;
    }

    /**
     * Pages already built are built again from the new list after updateItems.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * The position must be within the current list.
     */
    public View createView(int position, ViewPager viewPager) {
        View v = mInflater.inflate(R.layout.recorder_pager_item, viewPager, false);
        ViewHolder holder = new ViewHolder(v);
        RecordPage recordPage = getItem(position);
        // page sentence
        holder.pageText.setText(recordPage.getPageText());
        // Only the first and last pages are centred. With five pages, 0 and 4 are centred and 1 to
        // 3 are left-aligned; with a single page, position 0 is centred.
        if (position > 0 && position < getCount() - 1) {
            holder.pageText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        } else {
            holder.pageText.setGravity(Gravity.CENTER);
        }
        int recordSize = recordPage.getRecordSize();
        boolean hasRecord = recordSize > 0;
        // This tip appears only on the intro and ending pages.
        holder.canEmptyTip.setVisibility(recordPage.isIntroPage() || recordPage.isEndingPage() ? View.VISIBLE : View.GONE);
        holder.listEmptyTip.setVisibility(hasRecord ? View.GONE: View.VISIBLE);
        holder.recordList.setVisibility(hasRecord ? View.VISIBLE : View.GONE);
        // Path and duration are paired by index, so both lists need at least recordSize entries.
        for (int j = 0; j < recordSize; j++) {
            String recordPath = recordPage.getRecordPaths().get(j);
            int duration = recordPage.getRecordDurations().get(j);
            addRecordItemView(holder, recordPath, duration);
        }
        v.setTag(recordPage);
        // The holder is stored under the layout id as key, so page and holder can each be read
        // back from the view.
        v.setTag(R.layout.recorder_pager_item, holder);
        return v;
    }

    /**
     * Can also append a row to a page that is already shown, so it forces the list visible and
     * hides the empty tip itself.
     */
    public void addRecordItemView(ViewHolder holder, String recordPath, int durationSecond) {
        holder.recordList.setVisibility(View.VISIBLE);
        holder.listEmptyTip.setVisibility(View.GONE);
        View attach = mInflater.inflate(R.layout.record_item, holder.recordList, false);
        // Both click handlers below read the path back from this tag instead of capturing it.
        attach.setTag(recordPath);
        TextView durationText = (TextView) attach.findViewById(R.id.duration);
        durationText.setText(getFormatTime(durationSecond));
        attach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The row's play icon goes to the listener along with the path.
                    ImageView iconView = (ImageView) v.findViewById(R.id.play_icon);
                    mListener.onItemClicked((String) v.getTag(), iconView);
                }
            }
        });
        attach.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The path is read from the button's direct parent, so the delete button must
                    // sit directly inside the row's root view.
                    View parent = (View) v.getParent();
                    mListener.onDeleteClicked((String) parent.getTag());
                }
            }
        });
        holder.recordList.addView(attach);
    }

    /**
     * Minutes wrap at 60 and hours are not shown: 75 gives 1'15'', 42 gives 42'' and 3675 also
     * gives 1'15''.
     */
    public String getFormatTime(int s) {
        int second = s % 60;
        int minutes = (s / 60) % 60;
        if (minutes <= 0) {
            return String.format("%d''", second);
        }
        return String.format("%d'%d''", minutes, second);
    }

    public RecordPage getItem(int position) {
        // Returns null when no list has been set.
        return mPageItems != null ? mPageItems.get(position) : null;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The container is cast to ViewPager because createView inflates against it.
        ViewPager viewPager = (ViewPager) container;
        View view = createView(position, viewPager);
        viewPager.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Bound from the page view when constructed, so every field is set before createView uses it.
     */
    public class ViewHolder {
        @InjectView(R.id.pager_text)
        TextView pageText;
        @InjectView(R.id.can_empty_tip)
        View canEmptyTip;
        @InjectView(R.id.list_title)
        TextView listTitle;
        @InjectView(R.id.list_empty_tip)
        View listEmptyTip;
        @InjectView(R.id.record_list)
        ViewGroup recordList;

        ViewHolder(View v) {
            ButterKnife.inject(this, v);
        }
    }
}
