package com.elnelor.struct;

/**
 * 重复标记
 */
public class REPEAT_MARK {
    /**
     * Strings default to null and numbers to 0.
     */
    public String label;        // 标签
    public int index;           // 索引
    public int startPos;        // 开始位置
    public int endPos;          // 结束位置
    public int count;           // 重复次数
}
