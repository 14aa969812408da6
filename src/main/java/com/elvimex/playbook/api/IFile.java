/*
 * Pairs a local file path with the URL it is downloaded from.
 */
package com.elvimex.playbook.api;

/**
 * 文件、URL 接口
 * 
 */
public interface IFile {

    public String getFile();

    public String getUrl();
}
