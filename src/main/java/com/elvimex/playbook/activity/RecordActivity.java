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

		Fragment fragment = new RecordFragment();
		// Adds a new RecordFragment filling the content view on every onCreate.
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
	}
}
