/*
 * Adds slide transitions to activity navigation: a left slide when starting an activity and a
 * right slide when finishing, each controlled by its own flag. A one-off start without animation
 * clears the start flag only around that call. Back presses are offered first to resumed
 * BaseFragments, and the default back handling runs only if none of them consumes the press.
 */
package com.elvimex.playbook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.elvimex.playbook.R;

import java.util.List;

public class BaseActivity extends AppCompatActivity
{
	private boolean isNeedFinishAnimate = true;
	private boolean isNeedStartAnimate = true;

	@Override
	public void finish()
	{
		super.finish();
		if ( isNeedFinishAnimate() )
		{
			doFinishAnimate();
		}
	}

	/**
	 * The animation argument decides on its own, ignoring the isNeedFinishAnimate flag.
	 */
	public void finish(boolean animation)
	{
		super.finish();
		if ( animation )
		{
			doFinishAnimate();
		}
	}

	/**
	 * 关闭界面的时候显示右移动画
	 */
	protected void doFinishAnimate()
	{
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	public void startActivity(Intent intent, boolean animation)
	{
		// startActivity(Intent) routes through the startActivityForResult override below, so the
		// flag is cleared just for this call and restored right after.
		if ( !animation )
		{
			isNeedStartAnimate = false;
		}
		super.startActivity(intent);
		if ( !animation )
		{
			isNeedStartAnimate = true;
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options)
	{
		// overridePendingTransition takes effect only right after the start or finish call, so the
		// animation is applied after super.
		super.startActivityForResult(intent, requestCode, options);
		if ( isNeedStartAnimate() )
		{
			doStartAnimate();
		}
	}

	/**
	 * 打开界面时显示左移动画
	 */
	protected void doStartAnimate()
	{
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	public boolean isNeedFinishAnimate()
	{
		return isNeedFinishAnimate;
	}

	public void setIsNeedFinishAnimate(boolean isNeedFinishAnimate)
	{
		this.isNeedFinishAnimate = isNeedFinishAnimate;
	}

	public boolean isNeedStartAnimate()
	{
		return isNeedStartAnimate;
	}

	public void setIsNeedStartAnimate(boolean isNeedStartAnimate)
	{
		this.isNeedStartAnimate = isNeedStartAnimate;
	}

	@Override
	public void onBackPressed()
	{
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		boolean isProcessed = false;
		for (int i = 0; fragments != null && i < fragments.size(); i++)
		{
			Fragment fragment = fragments.get(i);
			if ( fragment != null && fragment.isResumed() && fragment instanceof BaseFragment )
			{
				// onBackPressed is evaluated before isProcessed, so every resumed BaseFragment
				// receives the press even after an earlier one has consumed it.
				if ( ((BaseFragment) fragment).onBackPressed() || isProcessed )
				{
					isProcessed = true;
				}
			}
		}
		if ( !isProcessed )
		{
			super.onBackPressed();
		}
	}
}
