package com.elnelor.struct;

/**
 * 单词信息
 */
public class WORD_INFO {
    public String text;         // 文本
    /**
     * No check ties startIndex to endIndex or to the text length.
     */
    public int startIndex;      // 开始索引
    public int endIndex;        // 结束索引
    public String spelling;     // 拼写
    public String phonetic;     // 音标
    public String meaning;      // 含义
    public String example;      // 例句
    public String category;     // 分类
    public int level;           // 等级
    /**
     * Counts start at 0.
     */
    public int reviewCount;     // 复习次数
    public int correctCount;    // 正确次数
}
