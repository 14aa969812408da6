/*
 * Drives the WeChat authorization login. A click shows a progress dialog and sends an auth request
 * tagged with a fresh state, and the host activity hands the SDK's answer to onResp. An accepted
 * code is exchanged in a background task for a user, who is saved through the user manager before
 * the host shows the profile. The state is kept in the saved bundle so an answer after recreation
 * can still match.
 */
package com.elvimex.playbook.wxapi;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elvimex.playbook.BookApplication;
import com.elvimex.playbook.R;
import com.elvimex.playbook.api.UserInfoApi;
import com.elvimex.playbook.model.UserInfo;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WeiXinLoginFragment extends Fragment {

	private WXEntryActivity mActivity;

	protected String mCurrentState;

	private UserInfo mOldUserInfo;

	private Dialog mProgress;

	private View mRootLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast assumes the host is WXEntryActivity, whose getWXAPI and showUserFragment this
		// fragment calls.
		mActivity = (WXEntryActivity) getActivity();
		// The request may still be answered after this screen was recreated.
		if (savedInstanceState != null) {
			mCurrentState = savedInstanceState.getString("state");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("state", mCurrentState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.weixin_login_layout, container,
				false);
		ButterKnife.inject(this, layout);
		mRootLayout = layout;
		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		// If the dialog is still up when the screen returns, it is hidden after 500 ms unless
		// onResp removes the callback first.
		if (mRootLayout != null && mProgress != null && mProgress.isShowing()) {
			mRootLayout.postDelayed(dismissProgressRunnable, 500);
		}
		// A login that finished while this screen was stopped shows the profile now.
		if (BookApplication.getInstance().getUserManager().isUserLogined()) {
			mActivity.showUserFragment();
		}
	}

	@OnClick(R.id.login)
	public void onLoginClicked(View v) {
		requestLogin();
	}

	private void requestLogin() {
		if (!mActivity.getWXAPI().isWXAppInstalled()) {
			Toast.makeText(getActivity(), R.string.weixin_no_install,
					Toast.LENGTH_LONG).show();
		} else {
			// prepare progress show
			if (mProgress == null) {
				mProgress = new Dialog(getContext(), R.style.nullBgDialog);
				mProgress.setContentView(R.layout.progress_layout);
			}
			mProgress.show();
			final SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			// Each request gets a new state of "state_" plus the current millisecond time, so an
			// answer to an older request no longer matches in onResp.
			mCurrentState = "state_" + System.currentTimeMillis();
			req.state = mCurrentState;
			mActivity.getWXAPI().sendReq(req);
		}
	}

	public void onResp(BaseResp resp, UserInfo oldUserInfo) {
		// A response arrived, so keep the progress visible until the login finishes instead of
		// letting the delayed dismissal hide it. A recreated screen may answer before its view
		// exists, with nothing posted yet.
		if (mRootLayout != null) {
			mRootLayout.removeCallbacks(dismissProgressRunnable);
		}
		if (mProgress != null && !mProgress.isShowing()) {
			mProgress.show();
		}
		// Cancel, denial and every unlisted code fall into the error branch; only ERR_OK reaches
		// the state check, and only then is resp cast to SendAuth.Resp.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_USER_CANCEL:
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
		default:
			onLoginError();
			break;
		case BaseResp.ErrCode.ERR_OK:
			final SendAuth.Resp response = (SendAuth.Resp) resp;
			// only accept the response to the request sent from here
			if (response.state.equals(mCurrentState)) {
				String code = response.code;
				onUserAgree(code, oldUserInfo);
			} else {
				onLoginError();
			}
		}
	}

	private void onUserAgree(String code, UserInfo oldUserInfo) {
		mOldUserInfo = oldUserInfo;
		// The background call exchanges the code for a user; a failure yields null after
		// publishing progress, which onProgressUpdate answers with the generic error toast.
		new AsyncTask<String, String, UserInfo>() {

			@Override
			protected UserInfo doInBackground(String... params) {
				try {
					UserInfo userInfo;
					final String code = params[0];
					// A known local user is passed along so the code is bound to that account;
					// without one the code is used for a plain login.
					if (mOldUserInfo != null) {
						userInfo = UserInfoApi.bindUser(mOldUserInfo, code);
					} else {
						userInfo = UserInfoApi.userLogin(code);
					}
					return userInfo;
				} catch (Exception e) {
					e.printStackTrace();
					publishProgress(e.getMessage());
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(String... values) {
				// getResources throws when the fragment is not attached, so the toast is skipped
				// then.
				if (!isAdded()) {
					return;
				}
				Toast.makeText(
						getActivity(),
						getResources().getString(
								R.string.weixin_login_err), Toast.LENGTH_LONG)
						.show();
			}

			@Override
			protected void onPostExecute(UserInfo result) {
				if (null != result) {
					saveUserInfo(result);
				}
				// The dialog stays up until here even on success, and is left alone if the
				// fragment was removed meanwhile.
				if (mProgress != null && isAdded()) {
					mProgress.dismiss();
				}
			}
		}.execute(new String[] { code });
	}

	private void onLoginError() {
		if (mProgress != null) {
			mProgress.dismiss();
		}
		Toast.makeText(getActivity(), R.string.weixin_login_err,
				Toast.LENGTH_LONG).show();
	}

	private void saveUserInfo(UserInfo userInfo) {
		// Any previous user is logged out before the new one is saved and their books are loaded.
		BookApplication.getInstance().getUserManager().userLogout();
		BookApplication.getInstance().getUserManager().saveUserInfo(userInfo);
		BookApplication.getInstance().getUserManager()
				.loadUserBooks(null, null);
		// Once the screen is stopped or gone, onResume shows the profile instead.
		if (isResumed()) {
			mActivity.showUserFragment();
		}
	}

	@OnClick(R.id.back)
	public void onBackClicked(View v) {
		getActivity().finish();
	}

	private Runnable dismissProgressRunnable = new Runnable() {
		@Override
		public void run() {
			if (mProgress != null && mProgress.isShowing()) {
				mProgress.dismiss();
			}
		}
	};
}
