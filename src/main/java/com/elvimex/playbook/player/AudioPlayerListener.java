/*
 * Callbacks through which AudioPlayerApi reports range ends, errors and audio-focus events.
 */
package com.elvimex.playbook.player;

public interface AudioPlayerListener {
	void onCompletion(AudioPlayerApi player);
	void onError(String message);
	void onInterrupted();
	void onResumePlay();
}
