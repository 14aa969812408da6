/*
 * Builds the page texts shown in a ViewPager together with an audio player, and keeps the two in
 * step. Selecting a page plays that page, and when an intro page finishes playing on its own, the
 * pager moves on. Audio of type 1 uses RecordPagePlayer over local files, and other types use
 * AudioSegmentPlayer over a Gson copy of the segments. That copy gains marker entries for an extra
 * intro and ending page. onCreateView must run before any player callback, because the callbacks
 * read mPager; it builds the pager and starts page 0, sometimes after a prepare dialog.
 */
package com.elvimex.playbook.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvimex.playbook.R;
import com.elvimex.playbook.model.AudioInfo;
import com.elvimex.playbook.model.AudioSegment;
import com.elvimex.playbook.player.AudioSegmentPlayer;
import com.elvimex.playbook.player.IPagePlayer;
import com.elvimex.playbook.player.RecordPagePlayer;
import com.elvimex.playbook.util.DialogManager;
import com.elvimex.playbook.util.GsonHelper;
import com.elvimex.playbook.view.PageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PagePlayManager implements IPlayContainer, PageTextAdapter.OnPagerEndListener,ViewPager.OnPageChangeListener{
    /**
     * Preference key; once it is stored as true, the prepare dialog is skipped and playback starts
     * directly.
     */
    private static final String NOT_NOTIFY = "not_notify";
    private ViewPager mPager;
    private IPagePlayer mPlayer;
    private PageTextAdapter mAdapter;
    private PlayFragment mFragment;
    private PlayFragment.PlayFragmentListener mMenuListener;

    private List<String> mPageTexts;
    /**
     * True when an intro page sits at index 0, which shifts every book page one index later.
     */
    private boolean isNeedAudioIntro;

    public PagePlayManager(PlayFragment fragment, PlayFragment.PlayFragmentListener listener){
        mFragment = fragment;
        mMenuListener = listener;
        initPlayer(mFragment.mAudioInfo);
    }

    private void initPlayer(AudioInfo audioInfo) {
        // Type 1 selects the record player; every other type selects the segment player.
        if( audioInfo.getType() ==1 ) {
            initRecordPlayer(audioInfo);
        } else {
            initSegmentPlayer();
        }
    }

    private void initRecordPlayer(AudioInfo audioInfo) {
        // A positive intro count puts an intro text first, and a positive ending count appends an
        // ending text. The book's texts are copied into a new list before these additions.
        isNeedAudioIntro = audioInfo.getIntro()>0;
        mPageTexts = new ArrayList<>(mFragment.mBookInfo.getPageTexts());
        if( isNeedAudioIntro ) {
            mPageTexts.add(0,mFragment.getString(R.string.play_sound_author_intro));
        }
        if( audioInfo.getEnding() > 0 ) {
            mPageTexts.add(mFragment.getString(R.string.play_sound_author_ending));
        }
        mPlayer = new RecordPagePlayer(mFragment.getContext(),audioInfo.getLocateFiles()) {
            @Override
            public void onPlayStatusChanged(boolean isPlaying) {
                // When playback stops on the intro page without being interrupted, the pager moves
                // to index 1, the first book page. This only happens when an intro page exists.
                if( !isPlaying && isNeedAudioIntro && mPager.getCurrentItem() == 0 && !mPlayer.isInterrupted()) {
                    mPager.setCurrentItem(1,true);
                }
            }
        };
    }

    private void initSegmentPlayer() {
        mPageTexts = new ArrayList<>(mFragment.mBookInfo.getPageTexts());
        List<AudioSegment> segments = mFragment.mAudioInfo.getSegments();
        AudioSegment segment = segments.get(0);
        List<Float> voiceMarker = segment.getVoiceMarker();
        // A first marker above 0 in the first segment means audio comes before the first page, so
        // an intro page is inserted.
        isNeedAudioIntro = voiceMarker.get(0)>0;
        if( isNeedAudioIntro ) {
            mPageTexts.add(0,mFragment.getString(R.string.play_sound_author_intro));
        }
        boolean isNeedAudioEnding = false;
        AudioSegment endSegment = segments.get(segments.size()-1);
        File file = new File(endSegment.getSoundFile());
        voiceMarker = endSegment.getVoiceMarker();
        // An ending page is added when the last segment's sound file is longer than the offset of
        // its last marker. For example, an offset of 50000 and a file of 60000 bytes adds the
        // ending page.
        float mark = voiceMarker.get(voiceMarker.size()-1);
        long endOffset = endSegment.getPageOffsets().get(mark);
        if( file.length() > endOffset ) {
            mPageTexts.add(mFragment.getString(R.string.play_sound_author_ending));
            isNeedAudioEnding = true;
        }
        List<AudioSegment> audioSegments = cloneAudioSegments(segments,isNeedAudioIntro,isNeedAudioEnding);
        mPlayer = new AudioSegmentPlayer(mFragment.getActivity(),audioSegments) {
            @Override
            public void onPlayStatusChanged(boolean isPlaying) {
                if( !isPlaying && isNeedAudioIntro && mPager.getCurrentItem() == 0 && !mPlayer.isInterrupted()) {
                    mPager.setCurrentItem(1,true);
                }
            }
        };
    }

    /**
     * Round-trips the segments through Gson to get a separate copy, so the added markers and
     * shifted ranges do not change the fragment's audio info.
     */
    private List<AudioSegment> cloneAudioSegments(List<AudioSegment> segments,boolean isNeedAudioIntro,boolean isNeedAudioEnding) {
        Gson gson = GsonHelper.getGson();
        String json = gson.toJson(segments);
        List<AudioSegment> targetSegments = gson.fromJson(json,new TypeToken<List<AudioSegment>>(){}.getType());
        AudioSegment first = targetSegments.get(0);
        ArrayList<Float> voiceMarker = first.getVoiceMarker();
        Map<Float,Long> offsets = first.getPageOffsets();
        int[] range = first.getRange();
        // With an intro, marker 0f mapped to offset 0 is put first, and the first segment's range
        // end grows by one. Every later range shifts up by one. For example, ranges [0,2] and
        // [3,5] become [0,3] and [4,6].
        if( isNeedAudioIntro ) {
            voiceMarker.add(0,0f);
            offsets.put(0f,0l);
            if( range != null ) {
                range[1]+=1;
            }
            for( int i=1;i<targetSegments.size();i++ ) {
                range = targetSegments.get(i).getRange();
                if( range != null ) {
                    range[0]+=1;
                    range[1]+=1;
                }
            }
        }
        AudioSegment end = targetSegments.get(targetSegments.size()-1);
        voiceMarker = end.getVoiceMarker();
        offsets = end.getPageOffsets();
        range = end.getRange();
        // With an ending, marker -1f is appended to the last segment and mapped to that sound
        // file's length, and the segment's range end grows by one to include the ending page.
        if( isNeedAudioEnding ) {
            voiceMarker.add(-1f);
            long fileLength = new File(end.getSoundFile()).length();
            offsets.put(-1f,fileLength);
            if( range != null ) {
                range[1]+=1;
            }
        }
        return targetSegments;
    }

    private void checkPrepare() {
        // Reads the flag from the activity's private preferences. While it is unset the dialog is
        // shown; otherwise page 0 plays at once.
        boolean isNotify = mFragment.getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean(NOT_NOTIFY, false);
        if(!isNotify) {
            showPrepareDialog();
        } else {
            mPlayer.playNewPage(0);
        }
    }

    private void showPrepareDialog() {
        // All three choices start page 0; only the first also stores NOT_NOTIFY, so later visits
        // skip the dialog.
        DialogManager.showPrepareDialog(mFragment.getActivity(), mFragment.mBookInfo.getName(), new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor editor = mFragment.getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                editor.putBoolean(NOT_NOTIFY, true);
                editor.apply();
                mPlayer.playNewPage(0);
            }
        }, new Runnable() {
            @Override
            public void run() {
                mPlayer.playNewPage(0);
            }
        }, new Runnable() {
            @Override
            public void run() {
                mPlayer.playNewPage(0);
            }
        });
    }

    @Override
    public void onCreateView(LayoutInflater inflater, ViewGroup container) {
        inflater.inflate(R.layout.play_pager,container);
        mPager = (ViewPager) container.findViewById(R.id.pager_view);
        // Padding each side with 10% of the width, with clipping off, leaves the neighbouring
        // pages visible at the edges. For example, a width of 1080 gives 108 px of padding, a 43
        // px page margin and 86 px of text padding.
        int width = mFragment.getResources().getDisplayMetrics().widthPixels;
        final int pagerPadding = (int)(width*0.1f);
        mPager.setClipToPadding(false);
        mPager.setPadding(pagerPadding,0,pagerPadding,0);
        final int pageMargin = (int)(width*0.04f);
        mPager.setPageMargin(pageMargin);
        // The adapter is made once and reused when the view is recreated, and it shares the
        // mPageTexts list.
        if( mAdapter == null ) {
            mAdapter = new PageTextAdapter(mPageTexts,this,(int)(width*0.08f));
        }
        mPager.setAdapter(mAdapter);
        PageIndicator indicator = (PageIndicator) container.findViewById(R.id.pager_indicator);
        indicator.setViewPager(mPager);
        indicator.setOnPageChangeListener(this);
        // Playback starts only after the pager and indicator are set, because the player callbacks
        // use mPager.
        checkPrepare();
    }

    @Override
    public void onPlayBtnClicked() {
        if(mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
        	// Resuming continues at whichever page the pager currently shows.
        	mPlayer.playContinue(mPager.getCurrentItem());
        }
    }

    @Override
    public void onBackClicked() {
        // The player is destroyed before the fragment is popped, so audio stops along with the
        // screen.
        mPlayer.destroy();
        mFragment.getFragmentManager().popBackStack();
    }

    @Override
    public void onMenuClicked() {
        if( mMenuListener != null ) {
            // Passes the full text list, including any intro and ending pages, with the current
            // pager index.
            mMenuListener.onMenuClicked(mPageTexts,getCurrentPageIndex());
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int index) {
        // The last index is the adapter's extra end page, where playback pauses and -1 is sent.
        // For example, with 5 texts the count is 6, and index 5 pauses; any other index plays that
        // page and sends index plus 1.
        if( mAdapter.getCount()-1 <= index ) {
            mPlayer.pause();
            mFragment.sendCollection(-1);
        } else {
            playAudio(index);
            mFragment.sendCollection(index + 1);
        }
    }

    private void playAudio(int index) {
        mPlayer.playNewPage(index);
    }

    public void scrollToParagraph(final int index) {
        // Posted to the pager's message queue, so the move runs on the UI thread after the work
        // already queued there.
        mPager.post(new Runnable() {
            @Override
            public void run() {
                mPager.setCurrentItem(index);
            }
        });
    }

    @Override
    public void onPagerPlayOther() {
        // The first and third choices only finish the activity. The second calls onAddBookClicked
        // and then finishes, and its cast requires the host activity to be PlayActivity.
        DialogManager.showWhetherAddDialog(mFragment.getActivity(), mFragment.mBookInfo.getName(), new Runnable() {
            @Override
            public void run() {
                mFragment.getActivity().finish();
            }
        }, new Runnable() {
            @Override
            public void run() {
                PlayActivity playActivity = (PlayActivity) mFragment.getActivity();
                playActivity.onAddBookClicked();
                playActivity.finish();
            }
        }, new Runnable() {
            @Override
            public void run() {
                mFragment.getActivity().finish();
            }
        });
    }

    @Override
    public void onPagerPlayAgain() {
        // Moving back to page 0 goes through onPageSelected, which plays that page again.
        mPager.setCurrentItem(0);
    }

    @Override
    public void onDestroy() {
        mPlayer.destroy();
    }

    public int getCurrentPageIndex() {
        return mPager.getCurrentItem();
    }
}
