/*
 * Contract for page narration players: start a page, resume, pause, release, query state, and
 * receive play-status changes.
 */
package com.elvimex.playbook.player;

public interface IPagePlayer {

	public abstract void playNewPage(int pageIndex);

	public abstract void playContinue(int pageIndex);

	public abstract void pause();

	public abstract void destroy();

	public abstract boolean isPlaying();

	public abstract boolean isInterrupted();

	public abstract void onPlayStatusChanged(boolean playing);
}
