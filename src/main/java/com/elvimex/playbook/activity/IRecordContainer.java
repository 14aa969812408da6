/*
 * Contract for a panel that inflates its views into a container and then exposes its root view.
 */
package com.elvimex.playbook.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface IRecordContainer {
	void onCreateView(LayoutInflater inflater, ViewGroup container);

	View getContentView();
}
