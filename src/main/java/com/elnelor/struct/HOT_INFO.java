/*
 * Mutable record pairing a text span, given by start and end index, with a float box of position
 * and size.
 */
package com.elnelor.struct;

/**
 * 热点信息
 */
public class HOT_INFO {
    public float y;
    public String text;
    public String description;  // 描述
    public String word;         // 热点词语
    public float width;
    public float height;
    public int startIndex;      // 开始索引
    public int endIndex;        // 结束索引
    public float x;
}
