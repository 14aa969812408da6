/*
 * Contract for a panel that inflates its views into a given container and handles play, back, menu
 * and destroy events.
 */
package com.elvimex.playbook.activity;

import android.view.LayoutInflater;
import android.view.ViewGroup;

public interface IPlayContainer {
	void onCreateView(LayoutInflater inflater, ViewGroup container);

	void onPlayBtnClicked();

	void onBackClicked();

	void onMenuClicked();

	void onDestroy();
}
