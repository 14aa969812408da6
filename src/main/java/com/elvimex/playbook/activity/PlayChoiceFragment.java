/*
 * Shows the start screen for the current book, with cover, title, narrator, play button and the
 * add and record buttons chosen by the book's checked state. The host activity must implement
 * OnPlayChoiceClickListener: the fragment reads the book and narrator from it in onAttach and
 * sends every click back to it. The root view is inflated once and reused when the fragment
 * returns from the back stack, and the cover drawable is stored so it can be delivered before or
 * after the view exists.
 */
package com.elvimex.playbook.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvimex.playbook.R;
import com.elvimex.playbook.model.AudioInfo;
import com.elvimex.playbook.model.BookInfo;
import com.elvimex.playbook.util.DialogManager;
import com.elvimex.playbook.util.ViewUtil;

import java.util.List;

public class PlayChoiceFragment extends Fragment implements View.OnClickListener {

    private OnPlayChoiceClickListener mListener;
    private BookInfo mBookInfo;
    private TextView mAddBook;
    private ImageView mCoverView;
    /**
     * Kept so a cover that arrives before onCreateView is applied once the views exist.
     */
    private Drawable mCoverDrawable;
    private TextView mSoundAuthor;
    private TextView mPlay;
    private View mBack;
    private View mSoundChoice;
    private View mRecord;

    private String mAuthor;
    /**
     * Inflated on the first onCreateView only; later calls return this same view.
     */
    private View mRoot;

    public PlayChoiceFragment() {
        // Required empty public constructor
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here with a message naming the
            // activity.
            mListener = (OnPlayChoiceClickListener) activity;
            mBookInfo = mListener.getCurrBook();
            mAuthor = mListener.getSoundAuthor();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnPlayChoiceClickListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears the full-screen flag so the status bar shows again on this screen.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // On return from the back stack the kept root may still hang on its old parent; a view can
        // have only one parent, so it is detached before being returned.
        if (mRoot != null) {
            ViewGroup parent = (ViewGroup) mRoot.getParent();
            if (parent != null) {
                parent.removeView(mRoot);
            }
        } else {
            mRoot = inflater.inflate(R.layout.play_choice_layout, container, false);
            mBack = mRoot.findViewById(R.id.back);
            mBack.setOnClickListener(this);
            mAddBook = (TextView) mRoot.findViewById(R.id.add_book);
            mAddBook.setOnClickListener(this);
            TextView title = (TextView) mRoot.findViewById(R.id.title);
            title.setText(mBookInfo.getName());
            mCoverView = (ImageView) mRoot.findViewById(R.id.book_cover);
            View tag = mRoot.findViewById(R.id.book_checked_tag);
            mSoundChoice = mRoot.findViewById(R.id.sound_author_choice);
            mSoundAuthor = (TextView) mRoot.findViewById(R.id.sound_author);
            View imgChoiceOtherTips = mSoundChoice.findViewById(R.id.img_choice_other);
            View authorTips = mSoundChoice.findViewById(R.id.sound_author_tips);
            TextView choiceOther = (TextView) mSoundChoice.findViewById(R.id.choice_other);
            View noSoundTip = mRoot.findViewById(R.id.no_sound_tip);
            mPlay = (TextView) mRoot.findViewById(R.id.play);
            mPlay.setOnClickListener(this);
            mRecord = mRoot.findViewById(R.id.record);
            mRecord.setOnClickListener(this);
            // Record stays hidden unless the book is CAN_PAGE_LISTEN and the listener allows it.
            mRecord.setVisibility(View.GONE);

            // The two non-playable states disable play and replace the narrator with a tip; the
            // two listen states show the narrator. Any other value keeps the layout's defaults.
            switch (mBookInfo.getChecked()){
                case BookInfo.NOT_PICTURE_BOOK:
                    authorTips.setVisibility(View.GONE);
                    mSoundAuthor.setText(R.string.play_not_a_book_tips);
                    imgChoiceOtherTips.setVisibility(View.GONE);
                    choiceOther.setVisibility(View.GONE);
                    noSoundTip.setVisibility(View.VISIBLE);
                    mPlay.setText(R.string.book_no_sound);
                    mPlay.setEnabled(false);
                    break;
                case BookInfo.NOT_MAKE_BOOK:
                    authorTips.setVisibility(View.GONE);
                    mSoundAuthor.setText(R.string.book_no_sound);
                    imgChoiceOtherTips.setVisibility(View.GONE);
                    choiceOther.setText(R.string.play_not_author_tips);
                    mPlay.setText(R.string.book_no_sound);
                    mPlay.setEnabled(false);
                    break;
                case BookInfo.CAN_PAGE_LISTEN:
                    if (mListener != null) {
                        mRecord.setVisibility(mListener.isCanShowRecord() ? View.VISIBLE : View.GONE);
                    }
                    // falls through: the author row is set up the same way
                case BookInfo.CAN_AUTO_LISTEN:
                    mSoundAuthor.setText(mAuthor);
                    List<AudioInfo> audios = mBookInfo.getAudios();
                    // Choosing another narrator is possible only with more than one audio; with
                    // zero or one the row is disabled and its hints hidden.
                    if(audios != null && audios.size() > 1){
                        mSoundChoice.setOnClickListener(this);
                    }else{
                        mSoundChoice.setEnabled(false);
                        imgChoiceOtherTips.setVisibility(View.GONE);
                        choiceOther.setVisibility(View.GONE);
                    }
                    break;
            }

            tag.setVisibility(mBookInfo.getChecked() == BookInfo.CAN_PAGE_LISTEN ? View.VISIBLE : View.GONE);
            updateAddOrDeleteBookBtn();
            if (mCoverDrawable != null) {
                setImageCover(mCoverDrawable);
            }
        }
        return mRoot;
    }

    /**
     * The drawable is always stored but applied only when the cover view exists; padding and
     * background are cleared so the image fills the view.
     */
    public void setImageCover(Drawable drawable) {
        mCoverDrawable = drawable;
        if (drawable != null && mCoverView != null) {
            mCoverView.setPadding(0, 0, 0, 0);
            mCoverView.setBackgroundResource(0);
            ViewUtil.scaleFixHeightImage(mCoverView, drawable);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mBack) {
            // Finishing directly goes through PlayActivity.finish and skips its back-key add
            // prompt.
            getActivity().finish();
        } else if (mListener != null) {
            if (v == mPlay) {
                mListener.onPlayClicked();
            } else if (v == mSoundChoice) {
                mListener.onSoundChoiceClicked();
            } else if (v == mAddBook) {
                // Toggles on shelf membership: a book on the shelf asks for confirmation before
                // deletion, otherwise it is added at once.
                if (mListener.isBookContains()) {
                    DialogManager.showDeleteBookDialog(getContext(), mBookInfo, new Runnable() {
                        @Override
                        public void run() {
                            mListener.onDeleteBookClicked();
                        }
                    }, null);
                } else {
                    mListener.onAddBookClicked();
                }
            } else if (v == mRecord) {
                mListener.onRecordClicked();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mListener != null) {
            // The narrator and shelf state may have changed while another screen was on top. A
            // book without sound keeps the tip that stands in for its narrator.
            if (mBookInfo.getAudios() != null && mBookInfo.getAudios().size() > 0) {
                setAuthor(mListener.getSoundAuthor());
            }
            updateAddOrDeleteBookBtn();
        }
    }

    /**
     * Writes the view directly, so it must be called after onCreateView has created mSoundAuthor.
     */
    public void setAuthor(String author) {
        this.mAuthor = author;
        mSoundAuthor.setText(author);
    }

    /**
     * The button shows only for a book not on the shelf; isBookContains rechecks the manager's
     * list each time.
     */
    public void updateAddOrDeleteBookBtn() {
        if (mAddBook != null && mListener != null) {

            if (mListener.isBookContains()) {
                mAddBook.setVisibility(View.GONE);
            } else {
                mAddBook.setText(R.string.scan_add_book);
                mAddBook.setVisibility(View.VISIBLE);
            }
        }
    }

    public interface OnPlayChoiceClickListener {
        void onPlayClicked();

        BookInfo getCurrBook();

        String getSoundAuthor();

        boolean isBookContains();

        void onAddBookClicked();

        void onDeleteBookClicked();

        void onSoundChoiceClicked();

        boolean isCanShowRecord();

        void onRecordClicked();
    }
}
