/*
 * Interface that RecordFragment implements and passes to the presenter as its view, covering
 * loading state, page rendering and upload progress and outcome.
 */
package com.elvimex.playbook.activity;

import com.elvimex.playbook.model.RecordPage;

import java.util.List;

/**
 * 录音相关View代理
 */
public interface RecordPageView extends IView {

    void showLoading();

    void hideLoading();

    void renderRecorder(List<RecordPage> data);

    void onUploading(long total, long curr);

    void onUploadError();

    void onUploadSuccess();

}
