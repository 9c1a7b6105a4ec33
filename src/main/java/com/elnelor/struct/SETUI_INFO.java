/*
 * Mutable record of path, text and value strings plus an int mode; the strings start null.
 */
package com.elnelor.struct;

/**
 * UI设置信息
 */
public class SETUI_INFO {
    public String path;
    public String text;
    public String value;
    public int mode;
}
