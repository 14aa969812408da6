/*
 * Holds a local file path and the URL it is downloaded from, as an IFile for DownloadTask.
 */
package com.elvimex.playbook.api;

public class DownloadFile implements IFile {

    String file, url;

    public DownloadFile(String file, String url) {
        this.file = file;
        this.url = url;
    }

    @Override
    public String getFile() {
        return file;
    }

    @Override
    public String getUrl() {
        return url;
    }
}
