/*
 * Shows the logged-in user's profile. On creation it reads the local user, and once the view
 * exists it fills the name, avatar and reading statistics from that cached copy. It then refreshes
 * the statistics when the user manager delivers an updated profile. Back closes the activity, and
 * logout asks for confirmation before logging out and closing it.
 */
package com.elvimex.playbook.wxapi;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.elvimex.playbook.BookApplication;
import com.elvimex.playbook.R;
import com.elvimex.playbook.activity.BaseFragment;
import com.elvimex.playbook.data.IUserManager;
import com.elvimex.playbook.model.UserInfo;
import com.elvimex.playbook.util.CallBack;
import com.elvimex.playbook.util.DialogManager;
import com.elvimex.playbook.util.ViewUtil;

public class WeiXinUserFragment extends BaseFragment {

	@InjectView(R.id.user_nickname)
	protected TextView mNickName;

	@InjectView(R.id.user_image)
	protected ImageView mImage;

	@InjectView(R.id.user_books)
	protected TextView mBooks;

	@InjectView(R.id.user_read_num)
	protected TextView mReadNum;

	@InjectView(R.id.user_read_day)
	protected TextView mReadDays;

	@InjectView(R.id.user_read_time)
	protected TextView mReadTimes;

	@InjectView(R.id.app_version)
	protected TextView mVersion;

	private IUserManager mUserManager;

	private UserInfo mUserInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUserManager = BookApplication.getInstance().getUserManager();
		mUserInfo = mUserManager.getLocalUser();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.weixin_user_layout, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// With no local user only the slogan is set, leaving the statistics fields as the layout
		// defines them.
		if (mUserInfo != null) {

			// The refresh callback may arrive later and calls updateInfo again, replacing the
			// cached numbers set at the end of this block.
			mUserManager.updateUserProfile(new CallBack<UserInfo>() {
				@Override
				public void doCallBack(UserInfo userInfo) {
					updateInfo(userInfo);
				}
			});
			mNickName.setText(mUserInfo.getNickName());
			final String imageUrl = mUserInfo.getHeadImgUrl();
			BookApplication.getInstance().getBookManager()
					.getBookCover(imageUrl, new CallBack<Bitmap>() {
						@Override
						public void doCallBack(Bitmap value) {
							if (value != null) {
								// The avatar is cropped to a circle before display; a null bitmap
								// leaves the layout's default image.
								Bitmap bitmap = ViewUtil
										.getCircleBitmap(value, 0, 0);
								mImage.setImageBitmap(bitmap);
							}
						}
					});
			updateInfo(mUserInfo);
		}
		mVersion.setText(R.string.weixin_app_slogan);
	}

	private void updateInfo(UserInfo userInfo) {

		if (userInfo != null) {
			mBooks.setText(String.format("%d", userInfo.getBookNum()));
			mReadNum.setText(String.format("%d", userInfo.getReadNum()));
			// Integer division by 60 truncates, so 150 gives 2.
			int min = userInfo.getReadTime() / 60;
			mReadTimes.setText(String.format("%d", min));
			// Subtracts the creation value from the current time in seconds and divides by 86400,
			// truncating; anything under one day, including zero or negative, shows as 1. For
			// example, 90000 seconds gives 1 and 200000 gives 2.
			int days = ((int) (System.currentTimeMillis() / 1000) - mUserInfo
					.getCreatedAt()) / (60 * 60 * 24);
			mReadDays.setText(String.format("%d", days > 0 ? days : 1));
		}
	}

	@OnClick(R.id.back)
	public void onBackClicked() {
		getActivity().finish();
	}

	@OnClick(R.id.logout)
	public void onLogout() {
		DialogManager.showUserLogoutDialog(getContext(), mUserInfo,
				new Runnable() {
					@Override
					public void run() {
						mUserManager.userLogout();
						getActivity().finish();
					}
				}, null);
	}
}
