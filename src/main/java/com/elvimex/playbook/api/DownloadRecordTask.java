/*
 * Runs the base DownloadTask behaviour, taking a RecordBook along with the result callback in its
 * constructor.
 */
package com.elvimex.playbook.api;

import com.elvimex.playbook.model.RecordBook;

public class DownloadRecordTask extends DownloadTask {

	public DownloadRecordTask(RecordBook recordBook, DownLoadResultCallBack callBack) {
		super(callBack);
	}
}
