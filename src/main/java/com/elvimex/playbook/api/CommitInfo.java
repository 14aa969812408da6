package com.elvimex.playbook.api;

import java.util.List;

/**
 * 提交更新的录制音频文件信息
 *
 */
public class CommitInfo {
    /**
     * 绘本的ID
     */
    public int book_id;
    /**
     * 片头是否上传了
     */
    public int have_intro_page;
    /**
     * 片尾是否上传了
     */
    public int have_ending_page;
    /**
     * 音频文件文件key（sha1值）列表
     */
    public List<String> file_keys;
    /**
     * 分享等级：2允许所有人保存和分亭；1允许所有人分亭；0默认，允许同学和家人保存和分享；-1不允许除自己外的所有人分亭；-2不允许打印机打印
     */
    public int publish_level;
}
