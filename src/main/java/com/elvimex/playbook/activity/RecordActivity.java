package com.elvimex.playbook.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.WindowManager;

import com.elvimex.playbook.BookApplication;

public class RecordActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		BookApplication.getInstance().getCurrBook();

		super.onCreate(savedInstanceState);
		// Keeps the screen on while this activity is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Adds a RecordFragment filling the content view; on recreation the fragment manager has
		// restored it already.
		if (savedInstanceState == null) {
			Fragment fragment = new RecordFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
}
