/*
 * Hosts the WeChat login flow. On creation it shows the profile fragment when a user is already
 * logged in, and otherwise attaches a login fragment; then it hands the launching intent to the
 * SDK. The SDK calls back onResp on this activity, and onNewIntent routes later intents the same
 * way. The login fragment reads the SDK handle through getWXAPI and calls showUserFragment once
 * its login succeeds.
 */
package com.elvimex.playbook.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.elvimex.playbook.BookApplication;
import com.elvimex.playbook.activity.BaseActivity;
import com.elvimex.playbook.activity.WantListenerActivity;
import com.elvimex.playbook.data.IUserManager;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.List;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

	private IWXAPI mApi;

	private WeiXinLoginFragment mLoginFragment;

	private WeiXinUserFragment mUserFragment;

	private IUserManager mUserManager;

	/**
	 * True when launched from the want-listener screen; reaching the logged-in state then finishes
	 * the activity instead of showing the profile.
	 */
	private boolean isDirectFinish;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isDirectFinish = getIntent().getBooleanExtra(WantListenerActivity.FROM_WANT_LISTENER,
				false);
		mUserManager = BookApplication.getInstance().getUserManager();
		if (mUserManager.isUserLogined()) {
			showUserFragment();
		} else if (savedInstanceState == null) {
			//未登陆，需要登陆
			mLoginFragment = new WeiXinLoginFragment();
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			// Added at once, so an answer in the launching intent finds it attached.
			ft.add(android.R.id.content, mLoginFragment).commitNow();

		}
		// After recreation the fragment manager restores the fragments itself, so the fields are
		// pointed at those instances rather than adding new ones.
		if (savedInstanceState != null) {

			List<Fragment> fragments = getSupportFragmentManager()
					.getFragments();
			for (Fragment f : fragments) {
				if (f instanceof WeiXinLoginFragment) {
					mLoginFragment = (WeiXinLoginFragment) f;
				} else if (f instanceof WeiXinUserFragment) {
					mUserFragment = (WeiXinUserFragment) f;
				}
			}
		}
		mApi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false);
		mApi.registerApp("YOUR_WEIXIN_APP_ID");
		mApi.handleIntent(getIntent(), this);
		setIsNeedFinishAnimate(false);
		setIsNeedStartAnimate(false);
	}

	public void showUserFragment() {
		if (isDirectFinish) {
			finish();
		} else {
			mUserFragment = new WeiXinUserFragment();
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.replace(android.R.id.content, mUserFragment).commit();
		}
	}

	public IWXAPI getWXAPI() {
		return mApi;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		mApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		Toast.makeText(this, req.toString(), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onResp(BaseResp resp) {
		// Answers are dropped once a user is logged in, or when no login fragment exists, for
		// example when the profile was shown at start.
		if (!mUserManager.isUserLogined() && mLoginFragment != null) {
			mLoginFragment.onResp(resp, mUserManager.getLocalUser());
		}
	}
}
