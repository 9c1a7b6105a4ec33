package com.elnelor.struct;

/**
 * 教材信息
 */
public class BOOK_INFO {
    /**
     * All fields are public and unvalidated, so any field may be null or zero.
     */
    public String bookId;         // 教材ID
    public String title;        // 标题
    public String coverPath;    // 封面图片路径
    public String coverImage;       // 封面图片
    public String description;  // 描述
    public boolean downloaded;  // 是否已下载
    public int tag;             // 标签
}
