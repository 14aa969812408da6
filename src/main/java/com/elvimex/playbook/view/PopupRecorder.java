/*
 * A floating recording prompt made of a tip line, an icon and two volume images. The constructor
 * inflates the layout and binds the four views before setting it as the content, so every later
 * method can use them. show, showWarning, updateDB and updateCountDownTime each rewrite parts of
 * the same views.
 */
package com.elvimex.playbook.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.elvimex.playbook.R;

public class PopupRecorder extends PopupWindow {

	@InjectView(R.id.popup_text_tip)
	protected TextView mTip;

	@InjectView(R.id.record_tip_icon)
	protected ImageView mTipIcon;

	@InjectView(R.id.record_volume_left)
	protected ImageView mLeftVolume;

	@InjectView(R.id.record_volume_right)
	protected ImageView mRightVolume;

	public PopupRecorder(Context context) {
		initWindow();
		View view = LayoutInflater.from(context).inflate(
				R.layout.record_popup_view, null);
		ButterKnife.inject(this, view);
		setContentView(view);
	}

	private void initWindow() {
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// The popup is neither touchable nor focusable, so touches and focus stay with the window
		// underneath while it is shown.
		setTouchable(false);
		setFocusable(false);
		setOutsideTouchable(false);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void show(View parent) {
		View view = this.getContentView();
		// A measure spec of 0 is UNSPECIFIED, so the content reports its natural size, which the
		// centring below needs. For a parent 1080 px wide and content 400 px wide, left is 340.
		view.measure(0, 0);
		int left = (parent.getWidth() - view.getMeasuredWidth()) / 2; // 先计算出当前View居中时距离左侧的距离
		showAtLocation(parent, Gravity.NO_GRAVITY, left, parent.getHeight() / 2); // 重新设置起始位置，达到水平居中
		// Restores what showWarning hides or changes, so every show starts in the recording state.
		mLeftVolume.setVisibility(View.VISIBLE);
		mRightVolume.setVisibility(View.VISIBLE);
		mTip.setText(R.string.record_pop_press_tip);
		mTip.setTextColor(Color.WHITE);
		mTipIcon.setImageResource(R.drawable.ic_record);
	}

	/**
	 * Up to 40 dB shows level 0; each further 10 dB is one level, so 55 dB shows img_volume_2. At
	 * 80 and above the top level, img_volume_5, shows.
	 */
	public void updateDB(float db) {
		// NaN fails every comparison below and keeps level 0.
		int resId = R.drawable.img_volume_0;
		if (db <= 40) {
			resId = R.drawable.img_volume_0;
		} else if (40 < db && db < 50) {
			resId = R.drawable.img_volume_1;
		} else if (50 <= db && db < 60) {
			resId = R.drawable.img_volume_2;
		} else if (60 <= db && db < 70) {
			resId = R.drawable.img_volume_3;
		} else if (70 <= db && db < 80) {
			resId = R.drawable.img_volume_4;
		} else if (80 <= db) {
			resId = R.drawable.img_volume_5;
		}
		mLeftVolume.setImageResource(resId);
		mRightVolume.setImageResource(resId);
	}

	public void showWarning() {
		mLeftVolume.setVisibility(View.GONE);
		mRightVolume.setVisibility(View.GONE);
		mTip.setTextColor(Color.WHITE);
		mTip.setText(R.string.record_pop_too_less);
		mTipIcon.setImageResource(R.drawable.ic_prompt);
	}

	public void updateCountDownTime(Long time) {
		// time is in milliseconds and is unboxed, so it must be non-null. 125000 gives ss = 125 %
		// 60 = 5 and mm = 2, shown as 02:05. Minutes wrap at 60, so 3660000 shows 01:00.
		int ss = (int) (time / 1000);
		int mm = 0;
		ss = ss % 60;
		mm = (int) (time / 1000 / 60) % 60;
		mTip.setTextColor(0xffff553a);
		mTip.setText(String.format("%02d:%02d", mm, ss));
	}
}
